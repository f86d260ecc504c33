package com.lanvevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalritor.R;
import com.lanvevio.AppRun;
import com.lanvevio.activity.CallingActivity;
import com.lanvevio.activity.ContactDetailActivity;
import com.lanvevio.activity.WebViewActivity;
import com.lanvevio.view.AlphaView;
import com.wjt.extralib.utils.UserData;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StandIn;

/** The A-Z index, search, a contact's numbers and calls, the default number, pins, editing, info pages. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {

	/**
	 * One server serves all tests here; each signs in with its own phone number.
	 */
	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	/** Signed in, on the Contacts tab: {main, contacts}. */
	private static Activity[] contactsTab(String phone) {
		// Index 0 is the main activity that AppRun.click and follow wait on, index 1 the Contacts
		// tab; the helpers below rely on this order.
		Activity main = AppRun.signIn(phone, "abc123");
		return new Activity[] { main, AppRun.tab(main, R.id.button2) };
	}

	private static void touch(View v, int action, float y) {
		// Down time and event time are the same instant and x is fixed at 5 pixels, so only y
		// chooses the letter; the event goes straight to the view's dispatch.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, y, 0));
	}

	@Test
	public void browseContactsWithTheIndex() {
		AppRun.phoneProviders();
		String[] names = { "Adam", "Bob", "Cindy", "David", "Eric", "李四", "Mike", "Nancy", "Oscar", "Peter", "Tom", "张三" };
		// Each number ends in its index, so no two collide: i = 5 gives 139123456055 and i = 11
		// gives 1391234560111.
		for (int i = 0; i < names.length; i++) AppRun.addContact(i + 1, names[i], "1391234560" + (i % 10) + i);
		Activity[] m = contactsTab("13900130001");
		Activity contacts = m[1];
		ListView list = (ListView) contacts.findViewById(R.id.all_contact_list);
		// Twelve contacts plus the service row at position 0 make 13; the L contact sits at row 6,
		// after the five names from A to E.
		assertEquals(13, list.getAdapter().getCount());
		assertEquals("★|拨拨客服|0755 00000000|广东深圳|", AppRun.shown(AppRun.row(contacts, R.id.all_contact_list, 0)));
		assertEquals("L|李四|", AppRun.shown(AppRun.row(contacts, R.id.all_contact_list, 6)).substring(0, 5));

		View strip = contacts.findViewById(R.id.aazz);
		assertEquals(View.VISIBLE, strip.getVisibility());
		// The strip is split into 28 equal rows. A y of rowHeight * 12.5 lands mid-way in
		// zero-based row 12, which the strip maps to L; likewise 20.5 gives T and 26.5 gives Z.
		float rowHeight = strip.getHeight() / 28f;
		touch(strip, MotionEvent.ACTION_DOWN, rowHeight * 12.5f); // the "L" row
		// 100 ms of following lets the list jump and the letter overlay appear before the checks.
		AppRun.follow(m[0], 100);
		assertEquals("L", lit(strip));
		assertEquals(6, list.getFirstVisiblePosition());
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.llyt_letter).getVisibility());
		assertEquals("L", AppRun.text(contacts, R.id.tv_letter));
		ListView letters = (ListView) contacts.findViewById(R.id.lv_letter);
		// The overlay's list holds one row for the single contact under L.
		assertEquals("李|", AppRun.shown(AppRun.row(contacts, R.id.lv_letter, 0)));

		touch(strip, MotionEvent.ACTION_MOVE, rowHeight * 20.5f); // "T"
		AppRun.follow(m[0], 100);
		assertEquals("T", AppRun.text(contacts, R.id.tv_letter));
		touch(strip, MotionEvent.ACTION_UP, rowHeight * 20.5f);
		// After lifting, 1.1 s of following hides the overlay; its list still has one row, for the
		// single T contact.
		AppRun.follow(m[0], 1100);
		assertEquals(View.GONE, contacts.findViewById(R.id.llyt_letter).getVisibility());
		assertEquals(1, letters.getAdapter().getCount());

		// a drag off the top of the strip reports no row
		final StringBuilder told = new StringBuilder();
		((AlphaView) strip).setOnRulerChangedListener(new AlphaView.OnAlphaChangedListener() {
			public void onTextChanged(char c) { told.append(c); }
			public void onActionChanged(boolean pressed) {}
			public void onSearchPressed() { told.append("search"); }
		});
		// With the listener replaced, the press reports Z, while the move to y = -5 above the
		// strip and the lift add nothing, so the record is just Z.
		touch(strip, MotionEvent.ACTION_DOWN, rowHeight * 26.5f);
		touch(strip, MotionEvent.ACTION_MOVE, -5);
		touch(strip, MotionEvent.ACTION_UP, -5);
		assertEquals("Z", told.toString());
	}

	/** The letters the strip draws highlighted. */
	private static String lit(View strip) {
		final StringBuilder sb = new StringBuilder();
		// A Canvas subclass intercepts drawText while the strip draws itself and keeps only text
		// whose paint has exactly the highlight colour; other draw calls go to the base Canvas.
		strip.draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				if (paint.getColor() == 0xFFDD5F00) sb.append(text);
			}
		});
		return sb.toString();
	}

	@Test
	public void fewContactsShowAPrompt() {
		AppRun.phoneProviders();
		AppRun.addContact(1, "张三", "13800138000");
		Activity contacts = contactsTab("13900130002")[1];
		// With a single contact the list gives way to the empty prompt and the index strip is
		// hidden.
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.linempty).getVisibility());
		assertEquals(View.GONE, contacts.findViewById(R.id.aazz).getVisibility());
		assertTrue(AppRun.text(contacts, R.id.empty).contains("拨拨"));
	}

	@Test
	public void searchContactsByText_noResultOffersToSave() {
		AppRun.phoneProviders();
		AppRun.addContact(1, "张三", "13800138000");
		AppRun.addContact(2, "李四", "13312345678");
		AppRun.addContact(3, "Tom", "13912345678");
		AppRun.addContact(4, "王五(公司)", "13600000000");
		Activity[] m = contactsTab("13900130003");
		Activity contacts = m[1];
		// The title's right button flips the view flipper to the search bar.
		contacts.findViewById(R.id.tv_right).performClick();
		ViewFlipper flipper = (ViewFlipper) contacts.findViewById(R.id.vf_contact);
		assertEquals(R.id.contact_searchbar, flipper.getCurrentView().getId());
		EditText search = (EditText) contacts.findViewById(R.id.input_search_edittext_activity);
		// Typed initials match by pinyin: zs finds the one contact, whose row shows the romanised
		// name and the grouped number.
		search.setText("zs");
		AppRun.follow(m[0], 100);
		assertEquals("1", AppRun.text(contacts, R.id.total));
		assertEquals("张三|ZhangSan|138 0013 8000|北京|", AppRun.shown(AppRun.row(contacts, R.id.all_contact_list, 0)));
		search.setText("to");
		AppRun.follow(m[0], 100);
		assertEquals("1", AppRun.text(contacts, R.id.total));
		assertTrue(AppRun.shown(AppRun.row(contacts, R.id.all_contact_list, 0)).startsWith("Tom|139 1234 5678|"));

		// A bracket is taken literally and matches the one name that contains it.
		search.setText("(");
		AppRun.follow(m[0], 100);
		assertEquals("1", AppRun.text(contacts, R.id.total));
		assertTrue(AppRun.shown(AppRun.row(contacts, R.id.all_contact_list, 0)).startsWith("王五(公司)|"));

		// Digits with no match hide the list and show the save options; the new-contact button
		// starts an insert intent with the digits as the phone.
		search.setText("999");
		AppRun.follow(m[0], 100);
		assertEquals("0", AppRun.text(contacts, R.id.total));
		assertEquals(View.GONE, contacts.findViewById(R.id.all_contact_list).getVisibility());
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.filter_editContact).getVisibility());
		contacts.findViewById(R.id.filter_newContact).performClick();
		Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals("999", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
		// For non-digit text the edit option goes away, and the insert intent carries the text as
		// the name.
		search.setText("老王");
		AppRun.follow(m[0], 100);
		assertEquals(View.GONE, contacts.findViewById(R.id.filter_editContact).getVisibility());
		contacts.findViewById(R.id.filter_newContact).performClick();
		add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("老王", add.getStringExtra(ContactsContract.Intents.Insert.NAME));

		// Cancelling clears the field, restores the four contacts plus the service row and flips
		// back to the list.
		AppRun.click(m[0], contacts.findViewById(R.id.btn_cancel_search), 100);
		assertEquals("", search.getText().toString());
		assertEquals(5, ((ListView) contacts.findViewById(R.id.all_contact_list)).getAdapter().getCount());
		assertEquals(0, flipper.getDisplayedChild());
	}

	/** The Contacts tab's row i: its detail button pressed; the screen in front. */
	private static Activity detail(Activity[] m, int i) {
		// Follows for 300 ms so the detail page is in front when returned.
		return AppRun.click(m[0], AppRun.row(m[1], R.id.all_contact_list, i).findViewById(R.id.ivDetail), 300);
	}

	/** tvPhone and tvArea of each row in a detail page's panel. */
	private static String rows(Activity a, int panel) {
		// Children without a tvPhone view are skipped, so only number rows count; an empty area
		// still leaves the space, as in "12345 |".
		ViewGroup g = (ViewGroup) a.findViewById(panel);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < g.getChildCount(); i++) {
			View phone = g.getChildAt(i).findViewById(R.id.tvPhone);
			if (phone != null) sb.append(((TextView) phone).getText()).append(' ')
					.append(((TextView) g.getChildAt(i).findViewById(R.id.tvArea)).getText()).append('|');
		}
		return sb.toString();
	}

	private static View numberRow(Activity detail, int i) {
		// Index i counts all children of the panel, which in these tests are the number rows in
		// display order.
		return ((ViewGroup) detail.findViewById(R.id.linContact)).getChildAt(i);
	}

	private static void zhangSan() {
		// Contact 1 has a mobile, a landline and a five-digit number, and sorts to row 3 after the
		// service row, L and T. Two calls of different types to the mobile fill its call log.
		AppRun.addContact(1, "张三", "13800138000", "01012345678", "12345");
		AppRun.addContact(2, "李四", "13312345678");
		AppRun.addContact(3, "Tom", "13912345678");
		AppRun.addCall("13800138000", Calls.INCOMING_TYPE, 10);
		AppRun.addCall("13800138000", Calls.OUTGOING_TYPE, 20);
	}

	@Test
	public void aContactsNumbersAndCalls() {
		AppRun.phoneProviders();
		zhangSan();
		// A third call, to the landline, makes the call-log panel list three rows.
		AppRun.addCall("01012345678", Calls.OUTGOING_TYPE, 30);
		AppRun.savedAccount("13900130004", "abc123").balance = "5.00";
		Activity[] m = contactsTab("13900130004");
		Activity detail = detail(m, 3);
		assertEquals(ContactDetailActivity.class, detail.getClass());
		assertEquals("张三", AppRun.text(detail, R.id.tvName));
		// Numbers are grouped and located: 01012345678 shows as 010 12345678, and 12345 gets no
		// area.
		assertEquals("138 0013 8000 北京|010 12345678 北京|12345 |", rows(detail, R.id.linContact));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ivRecom).getVisibility());
		assertEquals("138 0013 8000 北京|138 0013 8000 北京|010 12345678 北京|", rows(detail, R.id.linCallLog));

		// Row 2 is the five-digit number, which the app refuses to dial with a toast.
		numberRow(detail, 2).findViewById(R.id.item).performClick();
		assertEquals("号码有误，无法拨打", ShadowToast.getTextOfLatestToast());
		// The landline already carries its area code, so it is sent unchanged as
		// called_number=01012345678.
		Activity calling = AppRun.click(m[0], numberRow(detail, 1).findViewById(R.id.item), 1000);
		assertEquals("张三", AppRun.text(calling, R.id.txt_call_name));
		assertTrue(AppRun.server.received.toString().contains("called_number=01012345678"));
	}

	@Test
	public void anUnknownNumbersCallsFromTheCallLog() {
		AppRun.phoneProviders();
		// A missed call from a number that belongs to no contact appears as row 0 of the keypad's
		// call list.
		AppRun.addCall("12345", Calls.MISSED_TYPE, 5);
		Activity main = AppRun.signIn("13900130005", "abc123");
		Activity kp = AppRun.tab(main);
		Activity detail = AppRun.click(main, AppRun.row(kp, R.id.call_list, 0).findViewById(R.id.ivDetail), 300);
		assertEquals("未命名", AppRun.text(detail, R.id.tvName));
		assertTrue(((RadioButton) detail.findViewById(R.id.rbCallLog)).isChecked());
		// The page opens on its call-log tab; dialing the short entry is refused as for a saved
		// one, and the page stays in front.
		assertEquals("12345 |", rows(detail, R.id.linCallLog));
		((ViewGroup) detail.findViewById(R.id.linCallLog)).getChildAt(0).findViewById(R.id.item).performClick();
		assertEquals("号码有误，无法拨打", ShadowToast.getTextOfLatestToast());
		assertEquals(detail, AppRun.follow(main, 300));

		// Adding the unknown number starts an insert intent with it as the phone.
		detail.findViewById(R.id.ivAddContact).performClick();
		Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals("12345", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void setTheDefaultNumber() {
		AppRun.phoneProviders();
		zhangSan();
		Activity[] m = contactsTab("13900130006");
		Activity detail = detail(m, 3);
		CheckBox second = (CheckBox) numberRow(detail, 1).findViewById(R.id.cbDefault);
		// Checking row 1's box moves the default: row 0's box is cleared, so one number at a time
		// holds it.
		AppRun.click(m[0], second, 200);
		assertTrue(((CheckBox) numberRow(detail, 1).findViewById(R.id.cbDefault)).isChecked());
		assertFalse(((CheckBox) numberRow(detail, 0).findViewById(R.id.cbDefault)).isChecked());
		// Back on the list, the contact's row shows the new default number.
		AppRun.click(m[0], detail.findViewById(R.id.tv_left), 300);
		assertEquals("Z|张三|010 12345678|北京|", AppRun.shown(AppRun.row(m[1], R.id.all_contact_list, 3)));
	}

	private static Activity back(Activity[] m, Activity detail) {
		return AppRun.click(m[0], detail.findViewById(R.id.tv_left), 300);
	}

	@Test
	public void pinAndUnpin_atMostFour() {
		AppRun.phoneProviders();
		String[] names = { "Adam", "Bob", "Cindy", "David", "张三" };
		for (int i = 0; i < names.length; i++) AppRun.addContact(i + 1, names[i], "1391234561" + i);
		// Four contact ids are marked pinned directly in the app's preferences before signing in,
		// so every pin slot is taken.
		android.content.SharedPreferences.Editor pins = RuntimeEnvironment.getApplication()
				.getSharedPreferences("com.wjt.contact", 0).edit();
		for (int id = 1; id <= 4; id++) pins.putBoolean("fav_" + id, true);
		pins.commit();
		// Pinned contacts lead the list, so row 0 is Adam and the unpinned fifth contact is at row
		// 5.
		Activity[] m = contactsTab("13900130007");
		Activity detail = detail(m, 5);
		CheckBox pin = (CheckBox) detail.findViewById(R.id.cbEnshrine);
		// A fifth pin is refused with a toast and the box stays unchecked.
		pin.performClick();
		assertEquals("置顶名额已满", ShadowToast.getTextOfLatestToast());
		assertFalse(pin.isChecked());
		back(m, detail);

		detail = detail(m, 0);
		assertEquals("Adam", AppRun.text(detail, R.id.tvName));
		// Unpinning frees a slot and Adam drops back among the A contacts at row 4, with his
		// section letter.
		detail.findViewById(R.id.cbEnshrine).performClick();
		assertEquals("该联系人置顶已取消", ShadowToast.getTextOfLatestToast());
		back(m, detail);
		assertEquals("A|Adam|", AppRun.shown(AppRun.row(m[1], R.id.all_contact_list, 4)).substring(0, 7));

		detail = detail(m, 5);
		// The freed slot now takes the fifth contact, whose pinned row at 4 starts with the name
		// and no section letter.
		detail.findViewById(R.id.cbEnshrine).performClick();
		assertEquals("该联系人已置顶", ShadowToast.getTextOfLatestToast());
		back(m, detail);
		assertEquals("张三|", AppRun.shown(AppRun.row(m[1], R.id.all_contact_list, 4)).substring(0, 3));
	}

	@Test
	public void editAContactInTheContactsApp() {
		AppRun.phoneProviders();
		zhangSan();
		Activity[] m = contactsTab("13900130008");
		Activity detail = detail(m, 3);
		// The title's right button opens the system contacts editor on this contact's URI, and
		// UserData's refreshContactDetail is set to 1.
		detail.findViewById(R.id.tv_right).performClick();
		Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals("content://com.android.contacts/contacts/1", edit.getDataString());
		assertEquals(1, UserData.getInstance().refreshContactDetail);
	}

	@Test
	public void customerServicePage() {
		AppRun.phoneProviders();
		// A logged call to the service number is shown in the keypad log under the service's name,
		// with a trailing space.
		AppRun.addCall("075500000000", Calls.OUTGOING_TYPE, 5);
		StandIn.Account a = AppRun.savedAccount("13900130009", "abc123");
		a.balance = "5.00";
		Activity main = AppRun.launch(3000);
		Activity kp = AppRun.tab(main);
		View row = AppRun.row(kp, R.id.call_list, 0);
		assertEquals("示例客服 ", ((TextView) row.findViewById(R.id.call_log_name)).getText().toString());
		Activity detail = AppRun.click(main, row.findViewById(R.id.ivDetail), 300);
		assertEquals("拨拨客服", AppRun.text(detail, R.id.tvName));
		// The service's detail page hides the linc section and offers a web page and a call
		// button; the call reaches the server unchanged.
		assertEquals(View.GONE, detail.findViewById(R.id.linc).getVisibility());
		detail.findViewById(R.id.tv_severwap).performClick();
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("http://wap.dialer.example", web.getDataString());
		assertEquals(CallingActivity.class, AppRun.click(main, detail.findViewById(R.id.tv_serverPhone), 1000).getClass());
		assertEquals("075500000000/off", AppRun.acceptedCalls(a));
	}

	@Test
	public void the58InfoPage() {
		AppRun.phoneProviders();
		AppRun.addContact(1, "58资讯", "58");
		AppRun.addContact(2, "张三", "13800138000");
		AppRun.addContact(3, "李四", "13312345678");
		Activity[] m = contactsTab("13900130010");
		// The digit-named entry is filed under #, so it sits at row 3, after the service row and
		// the L and Z sections.
		View row = AppRun.row(m[1], R.id.all_contact_list, 3);
		assertEquals("#|58资讯|", AppRun.shown(row));
		// For this entry a row tap opens the detail page instead of calling. llyt_zhaopin opens
		// the web view with its own title, and the web page's back button returns to the detail
		// page.
		Activity detail = AppRun.click(m[0], row.findViewById(R.id.layout_enter), 300);
		assertEquals("58资讯", AppRun.text(detail, R.id.tvName));
		Activity web = AppRun.click(m[0], detail.findViewById(R.id.llyt_zhaopin), 300);
		assertEquals(WebViewActivity.class, web.getClass());
		assertEquals("58招聘", AppRun.text(web, R.id.tv_title));
		assertTrue(shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl().startsWith("http://jump.luna.58.com/"));
		assertEquals(detail, AppRun.click(m[0], web.findViewById(R.id.tv_left), 300));
	}
}
