package com.lanvevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalritor.R;
import com.lanvevio.AppRun;
import com.lanvevio.activity.ContactDetailActivity;
import com.lanvevio.activity.KeypadActivity;
import com.wjt.lib.utils.TableProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.List;

/** J11 dial pad, J12 T9 search, J17 call log and its filter, J18 deleting calls, J19 saving a number. */
@RunWith(RobolectricTestRunner.class)
public class KeypadJobsTest {
	static final int[] KEYS = { R.id.DigitButton10, R.id.DigitButton01, R.id.DigitButton02, R.id.DigitButton03,
			R.id.DigitButton04, R.id.DigitButton05, R.id.DigitButton06, R.id.DigitButton07, R.id.DigitButton08,
			R.id.DigitButton09 };

	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	/** The phone's contacts and call log as the test fills them (Robolectric's providers). */
	static void providers() {
		Robolectric.setupContentProvider(TableProvider.Phones.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(TableProvider.CallLog.class, android.provider.CallLog.AUTHORITY);
	}

	static void contact(int id, String name, String... numbers) {
		for (String n : numbers) {
			ContentValues v = new ContentValues();
			v.put(Phone.CONTACT_ID, id);
			v.put(Phone.DISPLAY_NAME, name);
			v.put(Phone.NUMBER, n);
			v.put(Phone.TYPE, Phone.TYPE_MOBILE);
			RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, v);
		}
	}

	static void call(String number, int type, long minutesAgo) {
		ContentValues v = new ContentValues();
		v.put(Calls.NUMBER, number);
		v.put(Calls.TYPE, type);
		v.put(Calls.DATE, System.currentTimeMillis() - minutesAgo * 60000);
		v.put(Calls.DURATION, 30);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Calls.CONTENT_URI, v);
	}

	/** The numbers the call log holds. */
	static List<String> calls() {
		List<String> l = new ArrayList<>();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Calls.CONTENT_URI,
				new String[] { Calls.NUMBER }, null, null, null);
		while (c.moveToNext()) l.add(c.getString(0));
		c.close();
		return l;
	}

	/** Signed in as that phone, the app started from the launcher: MainTabActivity. */
	static Activity signIn(String phone) {
		AppRun.savedAccount(phone, "abc123");
		return AppRun.launch(3000);
	}

	/** Presses the keys ("0".."9", "#") and lets the pad react. */
	static void dial(Activity main, Activity kp, String digits) {
		for (char c : digits.toCharArray()) {
			kp.findViewById(c == '#' ? R.id.DigitButton11 : KEYS[c - '0']).performClick();
		}
		AppRun.follow(main, 300);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Row i of a list as its adapter shows it, laid out (the list may be too short to show it). */
	static View row(Activity a, int listId, int i) {
		ListView lv = (ListView) a.findViewById(listId);
		View v = lv.getAdapter().getView(i, null, lv);
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		return v;
	}

	/** The texts a laid-out view shows, "|" after each (read from the text layouts). */
	static String shown(View v) {
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			return tv.getLayout() == null || tv.getLayout().getText().length() == 0 ? "" : tv.getLayout().getText() + "|";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(shown(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	@Test
	public void J11_typeOnTheDialPad() {
		providers();
		AppRun.savedAccount("13900110001", "abc123");
		RuntimeEnvironment.getApplication().getSharedPreferences("com.okboo.preferences.default", 0).edit()
				.putBoolean("tone", true).commit();
		Activity main = AppRun.launch(3000);
		Activity kp = AppRun.tab(main);
		assertEquals(KeypadActivity.class, kp.getClass());

		dial(main, kp, "13800#0");
		assertEquals("138 00#0", text(kp, R.id.hint_phone_number_view));
		assertTrue(popup().isShowing());
		assertEquals(View.GONE, kp.findViewById(R.id.hint_view).getVisibility());
		List<Integer> tones = new ArrayList<>();
		for (ShadowToneGenerator.Tone t : ShadowToneGenerator.getPlayedTones()) tones.add(t.type());
		assertEquals(List.of(ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_8,
				ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_P,
				ToneGenerator.TONE_DTMF_0), tones);

		kp.findViewById(R.id.ivDelNum).performClick();
		AppRun.follow(main, 200);
		assertEquals("138 00#", text(kp, R.id.hint_phone_number_view));

		kp.findViewById(R.id.ivDelNum).performLongClick();
		AppRun.follow(main, 200);
		assertEquals("", text(kp, R.id.hint_phone_number_view));
		assertFalse(popup().isShowing());
		assertEquals(View.VISIBLE, kp.findViewById(R.id.hint_view).getVisibility());
		Vibrator vib = (Vibrator) kp.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(10, shadowOf(vib).getPattern()[1]);
	}

	static void threeContacts() {
		contact(1, "张三", "13800138000");
		contact(2, "李四", "13312345678");
		contact(3, "Tom", "13912345678");
	}

	@Test
	public void J12_findAContactByT9() {
		providers();
		threeContacts();
		Activity main = signIn("13900110002");
		Activity kp = AppRun.tab(main);
		dial(main, kp, "97");
		assertEquals("\"97\"1个结果", text(kp, R.id.tvTotal));
		assertEquals(View.GONE, kp.findViewById(R.id.call_list).getVisibility());
		assertEquals("张三|ZhangSan|138 0013 8000|北京|", shown(row(kp, R.id.cotnact_list, 0)));

		row(kp, R.id.cotnact_list, 0).findViewById(R.id.ivDetail).performClick();
		Activity detail = AppRun.follow(main, 300);
		assertEquals(ContactDetailActivity.class, detail.getClass());
		assertEquals("张三", text(detail, R.id.tvName));
	}

	@Test
	public void J12_noMatchShowsTheNumberWithItsArea_hashIsAKey() {
		providers();
		threeContacts();
		Activity main = signIn("13900110003");
		Activity kp = AppRun.tab(main);
		dial(main, kp, "1391012");
		assertEquals("\"1391012\"无结果", text(kp, R.id.tvTotal));
		assertEquals(View.VISIBLE, kp.findViewById(R.id.linNewNumber).getVisibility());
		assertEquals("139 1012", text(kp, R.id.tvNewNumber));
		assertEquals("北京", text(kp, R.id.tvNewArea));

		kp.findViewById(R.id.ivDelNum).performLongClick();
		dial(main, kp, "97#");
		assertEquals("\"97#\"无结果", text(kp, R.id.tvTotal));
		assertEquals(0, ((ListView) kp.findViewById(R.id.cotnact_list)).getAdapter().getCount());

		kp.findViewById(R.id.ivDelFilter).performClick();
		AppRun.follow(main, 200);
		assertEquals(View.VISIBLE, kp.findViewById(R.id.call_list).getVisibility());
		assertEquals(View.GONE, kp.findViewById(R.id.linTotal).getVisibility());
	}

	static void fourCalls() {
		call("13800138000", Calls.INCOMING_TYPE, 10);
		call("13912345678", Calls.OUTGOING_TYPE, 20);
		call("13312345678", Calls.MISSED_TYPE, 30);
		call("13312345678", Calls.MISSED_TYPE, 40);
	}

	static String name(Activity kp, int i) {
		return ((TextView) row(kp, R.id.call_list, i).findViewById(R.id.call_log_name)).getText().toString();
	}

	@Test
	public void J17_browseAndFilterTheCallLog() {
		providers();
		contact(1, "张三", "13800138000");
		fourCalls();
		Activity main = signIn("13900110004");
		Activity kp = AppRun.tab(main);
		assertEquals(3, ((ListView) kp.findViewById(R.id.call_list)).getAdapter().getCount());
		assertEquals("张三 ", name(kp, 0));
		assertTrue(AppRun.texts(row(kp, R.id.call_list, 0)).contains("138 0013 8000\n北京\n"));
		assertEquals("133 1234 5678(2)", name(kp, 2));
		assertEquals(View.GONE, kp.findViewById(R.id.tvProCalllog).getVisibility());

		kp.findViewById(R.id.calllog_title).performClick();
		popup().getContentView().findViewById(R.id.tvMis).performClick();
		AppRun.follow(main, 200);
		assertEquals("未接来电", text(kp, R.id.tv_title));
		assertEquals(1, ((ListView) kp.findViewById(R.id.call_list)).getAdapter().getCount());
		assertEquals("133 1234 5678(2)", name(kp, 0));
	}

	@Test
	public void J17_anEmptyCallLogSaysSo() {
		providers();
		Activity main = signIn("13900110005");
		Activity kp = AppRun.tab(main);
		assertEquals(View.VISIBLE, kp.findViewById(R.id.tvProCalllog).getVisibility());
		assertTrue(text(kp, R.id.tvProCalllog).startsWith("暂无通话记录"));
		assertFalse(kp.findViewById(R.id.ivLeftBtn).isEnabled());
	}

	@Test
	public void J18_deleteOneCallThenSeveral() {
		providers();
		fourCalls();
		Activity main = signIn("13900110006");
		Activity kp = AppRun.tab(main);
		View second = row(kp, R.id.call_list, 1);
		second.findViewById(R.id.layout_enter).performLongClick();
		View del = second.findViewById(R.id.callItemDel);
		assertEquals(View.VISIBLE, del.getVisibility());
		del.performClick();
		AppRun.follow(main, 300);
		assertEquals(List.of("13800138000", "13312345678", "13312345678"), calls());
		assertEquals(2, ((ListView) kp.findViewById(R.id.call_list)).getAdapter().getCount());

		kp.findViewById(R.id.ivLeftBtn).performClick();
		Activity edit = AppRun.follow(main, 300);
		assertTrue(edit instanceof KeypadActivity && edit != kp);
		assertEquals(View.GONE, edit.findViewById(R.id.dialpad).getVisibility());
		assertFalse(edit.findViewById(R.id.ivRightBtn).isEnabled());
		row(edit, R.id.call_list, 1).findViewById(R.id.layout_enter).performClick();
		assertTrue(edit.findViewById(R.id.ivRightBtn).isEnabled());
		edit.findViewById(R.id.ivRightBtn).performClick();
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		AppRun.follow(main, 300);
		assertEquals(List.of("13800138000"), calls());

		edit.findViewById(R.id.ivLeftBtn).performClick();
		assertEquals(main, AppRun.follow(main, 300));
		assertEquals(1, ((ListView) kp.findViewById(R.id.call_list)).getAdapter().getCount());
	}

	@Test
	public void J19_saveTheTypedNumberToContacts() {
		providers();
		Activity main = signIn("13900110007");
		Activity kp = AppRun.tab(main);
		kp.findViewById(R.id.ivAddcontact).performClick();
		Intent blank = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, blank.getAction());
		assertEquals("", blank.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		dial(main, kp, "13912345678");
		kp.findViewById(R.id.ivAddcontact).performClick();
		popup().getContentView().findViewById(R.id.btnnew).performClick();
		Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals("vnd.android.cursor.dir/raw_contact", add.getType());
		assertEquals("13912345678", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		kp.findViewById(R.id.ivAddcontact).performClick();
		popup().getContentView().findViewById(R.id.btnreset).performClick();
		Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, edit.getAction());
		assertEquals("13912345678", edit.getStringExtra("phone"));
	}
}
