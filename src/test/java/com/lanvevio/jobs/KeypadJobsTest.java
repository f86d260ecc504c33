/*
 * Robolectric tests drive the keypad tab of the running app through the AppRun helpers, against a
 * server started once for the class. Each test seeds phone providers, and where needed contacts or
 * call-log rows, signs in with its own phone number and switches to the keypad tab. It then
 * presses views by id and checks shown text, visibility, played DTMF tones, the vibration pattern,
 * started intents and the call-log provider. The calls helper reads the stored numbers back, so
 * deletions are checked against the provider and not only against the list adapter.
 */
package com.lanvevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalritor.R;
import com.lanvevio.AppRun;
import com.lanvevio.activity.ContactDetailActivity;
import com.lanvevio.activity.KeypadActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.List;

/** The dial pad, T9 search, the call log and its filter, deleting calls, saving a number. */
@RunWith(RobolectricTestRunner.class)
public class KeypadJobsTest {
	/**
	 * Static and run once before any test, so every test in the class shares the same running
	 * server.
	 */
	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	/** The numbers the call log holds. */
	static List<String> calls() {
		// The query has no selection and no sort order, so it returns every stored call. The tests
		// compare whole lists, so they depend on the order the cursor yields the rows.
		List<String> l = new ArrayList<>();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Calls.CONTENT_URI,
				new String[] { Calls.NUMBER }, null, null, null);
		while (c.moveToNext()) l.add(c.getString(0));
		// The cursor is closed before returning, so repeated calls within one test do not leak it.
		c.close();
		return l;
	}

	@Test
	public void typeOnTheDialPad() {
		AppRun.phoneProviders();
		AppRun.savedAccount("13900110001", "abc123");
		// The tone preference is switched on before launch so that key presses play DTMF tones the
		// shadow can record.
		AppRun.prefs().edit().putBoolean("tone", true).commit();
		Activity main = AppRun.launch(3000);
		Activity kp = AppRun.tab(main);
		assertEquals(KeypadActivity.class, kp.getClass());

		// Seven keys give seven tones, and '#' plays TONE_DTMF_P. The display puts a space after
		// the first three digits, so "13800#0" shows as "138 00#0".
		AppRun.dial(main, kp, "13800#0");
		assertEquals("138 00#0", AppRun.text(kp, R.id.hint_phone_number_view));
		assertTrue(AppRun.popup().isShowing());
		assertEquals(View.GONE, kp.findViewById(R.id.hint_view).getVisibility());
		List<Integer> tones = new ArrayList<>();
		for (ShadowToneGenerator.Tone t : ShadowToneGenerator.getPlayedTones()) tones.add(t.type());
		assertEquals(List.of(ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_8,
				ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_P,
				ToneGenerator.TONE_DTMF_0), tones);

		// A single click on the delete key removes only the last character, "#0" becoming "#".
		AppRun.click(main, kp.findViewById(R.id.ivDelNum), 200);
		assertEquals("138 00#", AppRun.text(kp, R.id.hint_phone_number_view));

		// A long click clears the whole entry. follow then lets the posted work run, after which
		// the popup closes and the hint returns.
		kp.findViewById(R.id.ivDelNum).performLongClick();
		AppRun.follow(main, 200);
		assertEquals("", AppRun.text(kp, R.id.hint_phone_number_view));
		assertFalse(AppRun.popup().isShowing());
		assertEquals(View.VISIBLE, kp.findViewById(R.id.hint_view).getVisibility());
		Vibrator vib = (Vibrator) kp.getSystemService(Context.VIBRATOR_SERVICE);
		// In a vibration pattern, index 1 is the first "on" duration, so each key press vibrates
		// for 10 ms.
		assertEquals(10, shadowOf(vib).getPattern()[1]);
	}

	/**
	 * Three contacts with ids 1 to 3 and distinct numbers, used by the T9 tests.
	 */
	private static void threeContacts() {
		AppRun.addContact(1, "张三", "13800138000");
		AppRun.addContact(2, "李四", "13312345678");
		AppRun.addContact(3, "Tom", "13912345678");
	}

	@Test
	public void findAContactByT9() {
		AppRun.phoneProviders();
		threeContacts();
		Activity main = AppRun.signIn("13900110002", "abc123");
		Activity kp = AppRun.tab(main);
		// T9 matches the pinyin initials of the first contact: the initials Z and S fall on keys 9
		// and 7, so "97" finds exactly one contact. The call list is hidden while results are
		// shown.
		AppRun.dial(main, kp, "97");
		assertEquals("\"97\"1个结果", AppRun.text(kp, R.id.tvTotal));
		assertEquals(View.GONE, kp.findViewById(R.id.call_list).getVisibility());
		// shown joins the row's texts with '|'. The row carries the name, its pinyin, the grouped
		// number and the area.
		assertEquals("张三|ZhangSan|138 0013 8000|北京|", AppRun.shown(AppRun.row(kp, R.id.cotnact_list, 0)));
		kp.findViewById(R.id.ivDelNum).performLongClick();
		// Here "866" spells T-O-M on the keypad, matching the third contact by its Latin name.
		AppRun.dial(main, kp, "866");
		assertEquals("\"866\"1个结果", AppRun.text(kp, R.id.tvTotal));
		assertTrue(AppRun.shown(AppRun.row(kp, R.id.cotnact_list, 0)).startsWith("Tom|139 1234 5678|"));
		kp.findViewById(R.id.ivDelNum).performLongClick();
		AppRun.dial(main, kp, "97");

		// The detail icon inside the result row opens ContactDetailActivity for that contact, not
		// a call.
		Activity detail = AppRun.click(main, AppRun.row(kp, R.id.cotnact_list, 0).findViewById(R.id.ivDetail), 300);
		assertEquals(ContactDetailActivity.class, detail.getClass());
		assertEquals("张三", AppRun.text(detail, R.id.tvName));
	}

	@Test
	public void noMatchShowsTheNumberWithItsArea_hashIsAKey() {
		AppRun.phoneProviders();
		threeContacts();
		Activity main = AppRun.signIn("13900110003", "abc123");
		Activity kp = AppRun.tab(main);
		// With no match, the typed number is offered as a new number, grouped as "139 1012",
		// together with the area looked up from its prefix.
		AppRun.dial(main, kp, "1391012");
		assertEquals("\"1391012\"无结果", AppRun.text(kp, R.id.tvTotal));
		assertEquals(View.VISIBLE, kp.findViewById(R.id.linNewNumber).getVisibility());
		assertEquals("139 1012", AppRun.text(kp, R.id.tvNewNumber));
		assertEquals("北京", AppRun.text(kp, R.id.tvNewArea));
		// one digit deleted: six digits have no area
		AppRun.click(main, kp.findViewById(R.id.ivDelNum), 200);
		assertEquals("", AppRun.text(kp, R.id.tvNewArea));

		kp.findViewById(R.id.ivDelNum).performLongClick();
		// '#' counts as part of the query, so "97#" finds nothing even though "97" matched, and
		// the result list is empty.
		AppRun.dial(main, kp, "97#");
		assertEquals("\"97#\"无结果", AppRun.text(kp, R.id.tvTotal));
		assertEquals(0, ((ListView) kp.findViewById(R.id.cotnact_list)).getAdapter().getCount());

		// Clearing the filter brings the call list back and hides the result total.
		AppRun.click(main, kp.findViewById(R.id.ivDelFilter), 200);
		assertEquals(View.VISIBLE, kp.findViewById(R.id.call_list).getVisibility());
		assertEquals(View.GONE, kp.findViewById(R.id.linTotal).getVisibility());
	}

	/**
	 * Four calls from three numbers, the last two both missed from the same number. The keypad
	 * merges them into one row with a count.
	 */
	static void fourCalls() {
		AppRun.addCall("13800138000", Calls.INCOMING_TYPE, 10);
		AppRun.addCall("13912345678", Calls.OUTGOING_TYPE, 20);
		AppRun.addCall("13312345678", Calls.MISSED_TYPE, 30);
		AppRun.addCall("13312345678", Calls.MISSED_TYPE, 40);
	}

	/**
	 * Reads the name view of row i of the call list. For numbers without a contact, this view
	 * holds the grouped number.
	 */
	static String name(Activity kp, int i) {
		return ((TextView) AppRun.row(kp, R.id.call_list, i).findViewById(R.id.call_log_name)).getText().toString();
	}

	@Test
	public void browseAndFilterTheCallLog() {
		AppRun.phoneProviders();
		AppRun.addContact(1, "张三", "13800138000");
		fourCalls();
		Activity main = AppRun.signIn("13900110004", "abc123");
		Activity kp = AppRun.tab(main);
		// Four calls give three rows because the two missed calls merge into "(2)". A contact's
		// row shows its name with a trailing space and the number and area below it.
		assertEquals(3, ((ListView) kp.findViewById(R.id.call_list)).getAdapter().getCount());
		assertEquals("张三 ", name(kp, 0));
		assertTrue(AppRun.texts(AppRun.row(kp, R.id.call_list, 0)).contains("138 0013 8000\n北京\n"));
		assertEquals("133 1234 5678(2)", name(kp, 2));
		assertEquals(View.GONE, kp.findViewById(R.id.tvProCalllog).getVisibility());

		// The title opens a filter popup, and choosing missed calls retitles the screen and leaves
		// only the merged row.
		kp.findViewById(R.id.calllog_title).performClick();
		AppRun.click(main, AppRun.popup().getContentView().findViewById(R.id.tvMis), 200);
		assertEquals("未接来电", AppRun.text(kp, R.id.tv_title));
		assertEquals(1, ((ListView) kp.findViewById(R.id.call_list)).getAdapter().getCount());
		assertEquals("133 1234 5678(2)", name(kp, 0));

		// A digit typed and deleted again brings back the filtered log, whose rows can be deleted.
		AppRun.dial(main, kp, "1");
		AppRun.click(main, kp.findViewById(R.id.ivDelNum), 200);
		assertEquals(1, ((ListView) kp.findViewById(R.id.call_list)).getAdapter().getCount());
		View row = AppRun.row(kp, R.id.call_list, 0);
		// A long click reveals the row's delete button. Deleting the merged row removes both
		// stored missed calls, so two numbers remain.
		row.findViewById(R.id.layout_enter).performLongClick();
		AppRun.click(main, row.findViewById(R.id.callItemDel), 300);
		assertEquals(List.of("13800138000", "13912345678"), calls());
	}

	@Test
	public void anEmptyCallLogSaysSo() {
		AppRun.phoneProviders();
		Activity main = AppRun.signIn("13900110005", "abc123");
		Activity kp = AppRun.tab(main);
		// With no calls, the hint is visible and the edit (left) button is disabled.
		assertEquals(View.VISIBLE, kp.findViewById(R.id.tvProCalllog).getVisibility());
		assertTrue(AppRun.text(kp, R.id.tvProCalllog).startsWith("暂无通话记录"));
		assertFalse(kp.findViewById(R.id.ivLeftBtn).isEnabled());
	}

	@Test
	public void deleteOneCallThenSeveral() {
		AppRun.phoneProviders();
		fourCalls();
		Activity main = AppRun.signIn("13900110006", "abc123");
		Activity kp = AppRun.tab(main);
		// Row 1 is the outgoing call, so deleting it leaves the other three stored calls and two
		// rows.
		View second = AppRun.row(kp, R.id.call_list, 1);
		second.findViewById(R.id.layout_enter).performLongClick();
		View del = second.findViewById(R.id.callItemDel);
		assertEquals(View.VISIBLE, del.getVisibility());
		AppRun.click(main, del, 300);
		assertEquals(List.of("13800138000", "13312345678", "13312345678"), calls());
		assertEquals(2, ((ListView) kp.findViewById(R.id.call_list)).getAdapter().getCount());

		// The left button opens a second KeypadActivity in edit mode. The dial pad is hidden
		// there, and the right button stays disabled until a row is ticked.
		Activity edit = AppRun.click(main, kp.findViewById(R.id.ivLeftBtn), 300);
		assertTrue(edit instanceof KeypadActivity && edit != kp);
		assertEquals(View.GONE, edit.findViewById(R.id.dialpad).getVisibility());
		assertFalse(edit.findViewById(R.id.ivRightBtn).isEnabled());
		AppRun.row(edit, R.id.call_list, 1).findViewById(R.id.layout_enter).performClick();
		assertTrue(edit.findViewById(R.id.ivRightBtn).isEnabled());
		edit.findViewById(R.id.ivRightBtn).performClick();
		// Row 1 is now the merged missed row. Confirming deletes both of its calls, so only the
		// incoming call remains.
		AppRun.press(main, R.id.btnOk, 300);
		assertEquals(List.of("13800138000"), calls());

		// The left button in edit mode returns to MainTab, and the original keypad list has
		// refreshed to one row.
		assertEquals(main, AppRun.click(main, edit.findViewById(R.id.ivLeftBtn), 300));
		assertEquals(1, ((ListView) kp.findViewById(R.id.call_list)).getAdapter().getCount());
	}

	@Test
	public void saveTheTypedNumberToContacts() {
		AppRun.phoneProviders();
		Activity main = AppRun.signIn("13900110007", "abc123");
		Activity kp = AppRun.tab(main);
		// With nothing typed, the add button goes straight to an insert intent carrying an empty
		// phone extra, and no popup appears.
		kp.findViewById(R.id.ivAddcontact).performClick();
		Intent blank = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, blank.getAction());
		assertEquals("", blank.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		AppRun.dial(main, kp, "13912345678");
		kp.findViewById(R.id.ivAddcontact).performClick();
		// With a number typed, a popup offers two choices. btnnew inserts a raw contact with the
		// number in the Insert.PHONE extra.
		AppRun.popup().getContentView().findViewById(R.id.btnnew).performClick();
		Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals("vnd.android.cursor.dir/raw_contact", add.getType());
		assertEquals("13912345678", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));

		kp.findViewById(R.id.ivAddcontact).performClick();
		// btnreset starts ACTION_INSERT_OR_EDIT instead and passes the number under the plain
		// "phone" key.
		AppRun.popup().getContentView().findViewById(R.id.btnreset).performClick();
		Intent edit = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, edit.getAction());
		assertEquals("13912345678", edit.getStringExtra("phone"));
	}
}
