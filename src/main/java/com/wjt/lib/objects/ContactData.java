package com.wjt.lib.objects;

import android.content.Context;
import android.content.SharedPreferences;

import com.wjt.lib.utils.ContactUtil;
import com.wjt.lib.utils.PlaceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One contact: name with its pinyin ("ZhangSan"), initials ("ZS", one per name character) and
 * index letter ("★", "A".."Z", "#"), and its numbers. The default number and the pinned
 * (置顶) state are kept per contact in the SharedPreferences PREFS.
 */
public class ContactData {

	static final String PREFS = "com.wjt.contact";

	public String name;
	public String pinyin;
	public String PY;
	public String alpha = "#";
	public boolean isEngilshName;
	public List<PhoneData> phones = new ArrayList<PhoneData>();
	public int contact_id;

	/** The number of the last search match. */
	public String phone;
	public String matchName;
	public String matchPinyin;
	public String matchPY;
	public String matchPhone;

	public boolean recommend;
	public int index;
	/** Row of this contact in ContactUtil.getList(). */
	public int position;

	/** The default number: the one saved with setDefaultPhone, else the first. */
	public PhoneData getDefaultPhoneData(Context context) {
		if (phones.size() == 0) {
			return null;
		}
		String saved = prefs(context).getString("default_" + contact_id, null);
		for (PhoneData pd : phones) {
			if (pd.getPhone().equals(saved)) {
				return pd;
			}
		}
		return phones.get(0);
	}

	/** The number of the last search match, else the default number. */
	public PhoneData getSearchPhoneData(Context context) {
		if (matchPhone != null && phone != null) {
			for (PhoneData pd : phones) {
				if (phone.equals(pd.getPhone())) {
					return pd;
				}
			}
		}
		return getDefaultPhoneData(context);
	}

	public void setDefaultPhone(Context context, PhoneData pd) {
		prefs(context).edit().putString("default_" + contact_id, pd.getPhone()).commit();
	}

	public boolean getFavorite(Context context) {
		return prefs(context).getBoolean("fav_" + contact_id, false);
	}

	/** Pins or unpins the contact; pinned contacts head the list under "★". */
	public void setFavorite(Context context, boolean favorite) {
		SharedPreferences.Editor editor = prefs(context).edit();
		if (favorite) {
			editor.putBoolean("fav_" + contact_id, true);
		} else {
			editor.remove("fav_" + contact_id);
		}
		editor.commit();
		ContactUtil.getInstance().resort();
	}

	public int getFavoriteCount(Context context) {
		int count = 0;
		for (Map.Entry<String, ?> e : prefs(context).getAll().entrySet()) {
			if (e.getKey().startsWith("fav_") && Boolean.TRUE.equals(e.getValue())) {
				count++;
			}
		}
		return count;
	}

	public String getAreaByPhone(String phone) {
		for (PhoneData pd : phones) {
			if (pd.getPhone().equals(phone)) {
				return pd.getArea();
			}
		}
		return PlaceUtil.queryMobile(phone);
	}

	/**
	 * Text search: p is tried on the name, the initials and every number, pStart on the full
	 * pinyin. The patterns are upper case; letters match in any case and the match fields keep
	 * the contact's own case. The last matching number sets matchPhone and phone.
	 */
	public boolean matchContact(Pattern p, Pattern pStart) {
		matchPhone = null;
		matchName = find(p, name);
		matchPY = find(p, PY);
		matchPinyin = find(pStart, pinyin);
		boolean match = matchName != null || matchPY != null || matchPinyin != null;
		for (PhoneData pd : phones) {
			String m = find(p, pd.getPhone());
			if (m != null) {
				matchPhone = m;
				phone = pd.getPhone();
				match = true;
			}
		}
		return match;
	}

	private static String find(Pattern p, String text) {
		if (text == null) {
			return null;
		}
		String upper = text.toUpperCase();
		Matcher m = p.matcher(upper.length() == text.length() ? upper : text);
		return m.find() ? text.substring(m.start(), m.end()) : null;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
