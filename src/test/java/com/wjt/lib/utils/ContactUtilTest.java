/*
 * Checks that ContactUtil.initContacts puts the given custom contacts ahead of those read from the
 * phone-number table. It also expects rows that share a contact_id to merge into one contact,
 * pinyin keys to be filled for Chinese names, and each contact to be indexed by number and by
 * letter. The Phone rows live in an in-memory TableProvider that is registered under
 * ContactsContract.AUTHORITY before initContacts runs. The custom entry is built by hand with its
 * pinyin fields already set, so only the table's contacts need them derived.
 */
package com.wjt.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.wjt.lib.objects.ContactData;
import com.wjt.lib.objects.PhoneData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactUtilTest {

	@Test
	public void readsPhoneContactsAfterTheCustomOnes() {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(TableProvider.Phones.class, ContactsContract.AUTHORITY);
		// Both rows with contact_id 1 are expected to become one contact with two phones; this
		// first row carries the +86 prefix and dashes.
		addPhone(app, 1, "张三", "+86 138-0013-8000");
		addPhone(app, 1, "张三", "010 12345678");
		addPhone(app, 2, "Tom", "13912345678");
		addPhone(app, 3, "李四", "13312345678");

		// as BoBoApplication.getCustomContacts
		List<ContactData> custom = new ArrayList<ContactData>();
		ContactData bobo = new ContactData();
		bobo.name = "拨拨客服";
		bobo.phones.add(new PhoneData("075512345678", 0, 0));
		bobo.pinyin = "BoBoKeFu";
		bobo.PY = "BBKF";
		bobo.alpha = "★";
		custom.add(bobo);

		ContactUtil.getInstance().initContacts(app, custom, false);

		List<ContactData> list = ContactUtil.getInstance().getList();
		// Four contacts: one custom entry plus three distinct ids, because the two rows of id 1
		// merge.
		assertEquals(4, list.size());
		// After the custom entry the expected order is 李四 (L), Tom (T), 张三 (Z), following the
		// first letter of the pinyin or English name.
		assertEquals("拨拨客服|李四|Tom|张三", list.get(0).name + "|" + list.get(1).name + "|"
				+ list.get(2).name + "|" + list.get(3).name);
		ContactData zhang = list.get(3);
		assertEquals("ZhangSan", zhang.pinyin);
		assertEquals("ZS", zhang.PY);
		assertEquals("Z", zhang.alpha);
		// position is expected to be the contact's index in the whole list, with the custom entry
		// counted.
		assertEquals(3, zhang.position);
		assertEquals(2, zhang.phones.size());
		// A name written in Latin letters is expected to set isEngilshName.
		assertTrue(list.get(2).isEngilshName);
		// The bare 11-digit number is expected to find the very same object that was stored from
		// "+86 138-0013-8000", so the prefix and dashes must be stripped when the number is
		// indexed.
		assertSame(zhang, ContactUtil.getInstance().getContactData("13800138000"));
		// 张三 is the only Z contact, so it is expected as the first item of getLetter("Z").
		assertSame(zhang, ContactUtil.getInstance().getLetter("Z").get(0));
		assertEquals("com.wjt.contact.update",
				shadowOf(app).getBroadcastIntents().get(0).getAction());

		// the Contacts screen's search: upper-case pattern, matches kept in the contact's case
		assertTrue(zhang.matchContact(Pattern.compile("ZHANG"), Pattern.compile("^ZHANG")));
		assertEquals("Zhang", zhang.matchPinyin);
	}

	/**
	 * Writes one mobile-typed phone row; rows that share a CONTACT_ID are read back as a single
	 * contact.
	 */
	private static void addPhone(Application app, int id, String name, String number) {
		ContentValues v = new ContentValues();
		v.put(Phone.CONTACT_ID, id);
		v.put(Phone.DISPLAY_NAME, name);
		v.put(Phone.NUMBER, number);
		v.put(Phone.TYPE, Phone.TYPE_MOBILE);
		app.getContentResolver().insert(Phone.CONTENT_URI, v);
	}
}
