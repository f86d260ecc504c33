/*
 * Builds the contact list for SharedList. load reads every phone row of the Contacts provider and
 * groups the rows by contact id into one ContactData holding its distinct numbers. Contacts
 * without a name are named after their first number, and every contact gets its pinyin. Then, on
 * the main thread, the custom contacts are put in front, index letters are assigned, and the list
 * is sorted and numbered before it is swapped in and broadcast. resort repeats only the letter and
 * sort step on the current list.
 */
package com.wjt.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.wjt.lib.objects.ContactData;
import com.wjt.lib.objects.PhoneData;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The contacts: the given custom ones plus every phone contact that has a number, with pinyin,
 * initials and index letter, ordered ★, A..Z, #. The list is one shared instance, changed only
 * on the main thread; each load ends with the broadcast com.wjt.contact.update. Changes in the
 * Contacts provider load it again.
 */
public class ContactUtil extends SharedList<ContactData> {

	private static ContactUtil instance;

	/**
	 * Kept so that every reload, including those the observer triggers, adds the same custom
	 * contacts back.
	 */
	private List<ContactData> custom;

	public static synchronized ContactUtil getInstance() {
		if (instance == null) {
			instance = new ContactUtil();
		}
		return instance;
	}

	/** The shared list; empty until loaded. */
	public List<ContactData> getList() {
		return list;
	}

	/**
	 * Loads the contacts; the custom ones (already named, with alpha "★") come first. Every call
	 * loads anew, so the last argument changes nothing.
	 */
	public void initContacts(Context context, List<ContactData> custom, boolean force) {
		this.custom = custom;
		watch(context, ContactsContract.Contacts.CONTENT_URI);
	}

	@Override
	synchronized void load() {
		Map<Long, ContactData> byId = new LinkedHashMap<Long, ContactData>();
		Cursor c = context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE },
				null, null, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					long id = c.getLong(0);
					String number = filterNumber(c.getString(2));
					// Rows whose number has no digits are skipped, so a contact that has only such
					// numbers never appears.
					if (number == null || number.length() == 0) {
						continue;
					}
					ContactData cd = byId.get(id);
					if (cd == null) {
						cd = new ContactData();
						cd.contact_id = (int) id;
						cd.name = c.getString(1);
						byId.put(id, cd);
					}
					// Removes duplicate numbers within one contact after normalisation:
					// "138-1234-5678" and "+8613812345678" collapse into one entry.
					boolean known = false;
					for (PhoneData pd : cd.phones) {
						known |= pd.getPhone().equals(number);
					}
					if (!known) {
						cd.phones.add(new PhoneData(number, c.getInt(3),
								PlaceUtil.isMobileNumber(number) ? 1 : 0));
					}
				}
			} finally {
				c.close();
			}
		}

		final List<ContactData> fresh = new ArrayList<ContactData>();
		if (custom != null) {
			fresh.addAll(custom);
		}
		for (ContactData cd : byId.values()) {
			// Every contact in byId holds at least one number, because one is added in the same
			// pass that creates it, so phones.get(0) exists.
			if (cd.name == null || cd.name.trim().length() == 0) {
				cd.name = cd.phones.get(0).getPhone();
			}
			spell(cd);
			fresh.add(cd);
		}
		publish(new Runnable() {
			@Override
			public void run() {
				// Sorting happens on the main thread right before the swap, while fresh is not yet
				// visible to readers of list.
				arrange(fresh);
				synchronized (list) {
					list.clear();
					list.addAll(fresh);
				}
				broadcast();
			}
		});
	}

	/** Orders the list again (after a contact is pinned or unpinned) and broadcasts. */
	public void resort() {
		if (context == null) {
			return;
		}
		onMain(new Runnable() {
			@Override
			public void run() {
				synchronized (list) {
					arrange(list);
				}
				broadcast();
			}
		});
	}

	/** Index letters (pinned contacts under "★"), order and positions. */
	private void arrange(List<ContactData> contacts) {
		for (ContactData cd : contacts) {
			// Entries with contact_id 0 keep whatever alpha they already carry; all others are
			// refiled each time by favourite state or by PY.
			if (cd.contact_id != 0) {
				cd.alpha = cd.getFavorite(context) ? "★" : letter(cd.PY);
			}
		}
		Collections.sort(contacts, ORDER);
		for (int i = 0; i < contacts.size(); i++) {
			// position equals the index after sorting and holds only until the next arrange.
			contacts.get(i).position = i;
		}
	}

	private void broadcast() {
		context.sendBroadcast(new Intent("com.wjt.contact.update")
				.setPackage(context.getPackageName()));
	}

	private static final Comparator<ContactData> ORDER = new Comparator<ContactData>() {
		@Override
		public int compare(ContactData a, ContactData b) {
			// ★ ranks 0, A to Z rank 1 to 26 and # ranks 27. Within one rank, pinyin decides
			// without regard to case, and the raw name breaks remaining ties.
			int r = rank(a.alpha) - rank(b.alpha);
			if (r == 0 && a.pinyin != null && b.pinyin != null) {
				r = String.CASE_INSENSITIVE_ORDER.compare(a.pinyin, b.pinyin);
			}
			return r != 0 ? r : a.name.compareTo(b.name);
		}

		private int rank(String alpha) {
			if ("★".equals(alpha)) {
				return 0;
			}
			if ("#".equals(alpha)) {
				return 27;
			}
			// Meant for the single upper-case letters that letter() produces; any other text ranks
			// by its first character's distance from 'A'.
			return alpha.charAt(0) - 'A' + 1;
		}
	};

	private static String letter(String py) {
		// An empty PY, or one that starts with a digit or a symbol, files the contact under #.
		char first = py.length() > 0 ? Character.toUpperCase(py.charAt(0)) : '#';
		return first >= 'A' && first <= 'Z' ? String.valueOf(first) : "#";
	}

	/**
	 * Fills pinyin ("ZhangSan"), PY ("ZS", one letter per name character) and isEngilshName;
	 * a character without pinyin stands for itself, as typed, in both.
	 */
	private static void spell(ContactData cd) {
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		StringBuilder pinyin = new StringBuilder();
		StringBuilder py = new StringBuilder();
		boolean chinese = false;
		for (char ch : cd.name.toCharArray()) {
			String[] all = null;
			try {
				// Set to lower case, no tone marks and v for ü; only the first reading of a
				// character with several readings is used.
				all = PinyinHelper.toHanyuPinyinStringArray(ch, format);
			} catch (Exception e) {
				all = null;
			}
			if (all != null && all.length > 0) {
				chinese = true;
				String s = all[0];
				// Each syllable is capitalised, so 李四 gives pinyin "LiSi" and PY "LS".
				pinyin.append(Character.toUpperCase(s.charAt(0))).append(s.substring(1));
				py.append(Character.toUpperCase(s.charAt(0)));
			} else {
				// Latin letters, digits and symbols pass through as typed, so "Tom" gives "Tom"
				// for both fields and isEngilshName true.
				pinyin.append(ch);
				py.append(ch);
			}
		}
		cd.pinyin = pinyin.toString();
		cd.PY = py.toString();
		cd.isEngilshName = !chinese;
	}

	/** The contact that has this number, or null. */
	public ContactData getContactData(String phone) {
		// null gives null. Input without digits becomes "", and load keeps no empty numbers.
		phone = filterNumber(phone);
		if (phone == null) {
			return null;
		}
		synchronized (list) {
			for (ContactData cd : list) {
				for (PhoneData pd : cd.phones) {
					if (phone.equals(pd.getPhone())) {
						return cd;
					}
				}
			}
		}
		return null;
	}

	/** For one index letter: the first contact of each distinct first name character. */
	public List<ContactData> getLetter(String letter) {
		List<ContactData> result = new ArrayList<ContactData>();
		Set<String> firsts = new HashSet<String>();
		synchronized (list) {
			for (ContactData cd : list) {
				// firsts.add returns false for a character already seen, so only the first contact
				// of each first name character, in sorted order, is kept.
				if (letter.equals(cd.alpha) && firsts.add(cd.name.substring(0, 1))) {
					result.add(cd);
				}
			}
		}
		return result;
	}

	/** The digits of a number ("tel:", spaces, "-" and "+" go; +86/0086 before a mobile goes). */
	public static String filterNumber(String phone) {
		if (phone == null) {
			return null;
		}
		// Strips every non-digit, then drops a 0086 or 86 prefix only when an 11-digit number
		// starting with 1 follows: "+86 138 1234 5678" gives "13812345678", while "8601012345678"
		// keeps its prefix.
		String digits = phone.replaceAll("[^0-9]", "");
		if (digits.matches("(0086|86)1\\d{10}")) {
			digits = digits.substring(digits.length() - 11);
		}
		return digits;
	}
}
