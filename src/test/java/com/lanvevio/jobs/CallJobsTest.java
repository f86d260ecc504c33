package com.lanvevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.telephony.TelephonyManager;
import android.view.View;

import com.jalritor.R;
import com.lanvevio.AppRun;
import com.lanvevio.activity.CallingActivity;
import com.lanvevio.activity.DisplayActivity;
import com.lanvevio.activity.SettingActivity;
import com.lanvevio.activity.TicketActivity;
import com.wjt.lib.service.PhoneReceiver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StandIn;

/** Callback calls, customer service, caller-ID display, train tickets. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	/** A system broadcast, delivered as the system does to the receivers the manifest declares. */
	private static void systemBroadcast(Intent intent) {
		// Unlike sendBroadcast, this calls onReceive synchronously on a fresh instance of each
		// receiver the package manager matches, so the receiver's effects can be checked as soon
		// as the loop ends.
		Application app = RuntimeEnvironment.getApplication();
		for (ResolveInfo ri : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			try {
				((BroadcastReceiver) Class.forName(ri.activityInfo.name).newInstance()).onReceive(app, intent);
			} catch (ReflectiveOperationException e) {
				// A receiver class that cannot be loaded or built with its no-argument constructor
				// fails the test here instead of being skipped.
				throw new IllegalStateException(e);
			}
		}
	}

	/** The newest outgoing call in the phone's call log: "number|name". */
	private static String lastCall() {
		// Only outgoing calls are selected, sorted newest first, so the first row is the latest
		// call; the cached name column is where the tests expect the contact's name or a label.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Calls.CONTENT_URI,
				new String[] { Calls.NUMBER, Calls.CACHED_NAME }, Calls.TYPE + "=?",
				new String[] { String.valueOf(Calls.OUTGOING_TYPE) }, Calls.DATE + " DESC");
		// An empty log yields null instead of a string, and the cursor is closed either way before
		// returning.
		String s = c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) : null;
		c.close();
		return s;
	}

	/**
	 * Registers the account through AppRun.savedAccount with a fixed password, then sets its
	 * balance string: the tests use 5.00 to call freely, 0.00 to be refused and 0.50 to get the
	 * low-balance warning.
	 */
	private static StandIn.Account account(String phone, String balance) {
		StandIn.Account a = AppRun.savedAccount(phone, "abc123");
		a.balance = balance;
		return a;
	}

	/** Dials on the keypad and presses the popup's call button: the screen in front after a while. */
	private static Activity callFromKeypad(Activity main, Activity kp, String number) {
		// The popup lookup relies on dial having left the call popup showing; its call button is
		// clicked and the app is followed for one second.
		AppRun.dial(main, kp, number);
		return AppRun.click(main, AppRun.popup().getContentView().findViewById(R.id.bt_call), 1000);
	}

	@Test
	public void placeACallbackCall() {
		AppRun.phoneProviders();
		AppRun.addContact(1, "张三", "13800138000");
		StandIn.Account a = account("13900120001", "5.00");
		Activity main = AppRun.launch(3000);
		Activity kp = AppRun.tab(main);
		// On the callback path the calling screen shows the contact's name and location, and the
		// server records the number with display off. The receiver flags a pending callback, the
		// keypad entry is cleared and the call is logged under the contact's name.
		Activity calling = callFromKeypad(main, kp, "13800138000");
		assertEquals(CallingActivity.class, calling.getClass());
		assertEquals("张三", AppRun.text(calling, R.id.txt_call_name));
		assertEquals("北京", AppRun.text(calling, R.id.txt_Location_Info));
		assertEquals("13800138000/off", AppRun.acceptedCalls(a));
		assertTrue(PhoneReceiver.inCallback);
		assertEquals("", AppRun.text(kp, R.id.hint_phone_number_view));
		assertEquals("13800138000|张三", lastCall());

		// the service rings back and the user answers
		Application app = RuntimeEnvironment.getApplication();
		// OFFHOOK while inCallback is set stands for the ring-back being answered; the receiver
		// clears the flag and the app sends its own com.wjt.phone.offhook broadcast.
		systemBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
		AppRun.follow(main, 100);
		assertFalse(PhoneReceiver.inCallback);
		boolean answered = false;
		// Every broadcast sent since the test began is scanned, so other broadcasts and their
		// order do not matter.
		for (Intent i : shadowOf(app).getBroadcastIntents()) answered |= "com.wjt.phone.offhook".equals(i.getAction());
		assertTrue(answered);
		// After twenty seconds of following, the calling screen has gone and the main screen is in
		// front again.
		assertEquals(main, AppRun.follow(main, 20000));
	}

	@Test
	public void theServiceRefusesOrWarns_localNumbersGetTheAreaCode() {
		AppRun.phoneProviders();
		StandIn.Account a = account("13900120002", "0.00");
		Activity main = AppRun.launch(3000);
		Activity kp = AppRun.tab(main);
		// A bare 8-digit local number is sent with the area code in front, so 88886666 becomes
		// 075588886666; the zero balance is refused by a toast and main stays in front.
		callFromKeypad(main, kp, "88886666");
		assertEquals("您账号的余额不足, 请及时充值!", ShadowToast.getTextOfLatestToast());
		assertTrue(AppRun.server.received.toString().contains("called_number=075588886666"));
		assertEquals(main, AppRun.follow(main, 1200));

		// A long click on the delete key clears the typed number, so the next dial starts empty.
		kp.findViewById(R.id.ivDelNum).performLongClick();
		callFromKeypad(main, kp, "4001234567");
		assertEquals("很抱歉，拨拨暂不支持拨打400电话！", ShadowToast.getTextOfLatestToast());
		AppRun.follow(main, 1200);

		// With a balance between zero and one the call goes through but a low-balance toast is
		// shown, and the callback is flagged as before.
		a.balance = "0.50";
		kp.findViewById(R.id.ivDelNum).performLongClick();
		Activity calling = callFromKeypad(main, kp, "13912345678");
		assertEquals(CallingActivity.class, calling.getClass());
		assertEquals("您的余额已不足1元, 请尽快充值", ShadowToast.getTextOfLatestToast());
		assertEquals("13912345678/off", AppRun.acceptedCalls(a));
		assertTrue(PhoneReceiver.inCallback);
		// Closing the calling screen brings main back to the front before the next dial.
		calling.finish();
		AppRun.follow(main, 200);

		// This 400 number, unlike 4001234567, is handed to the system dialer: the click starts an
		// ACTION_CALL intent, read from the shadow's queue without following the app.
		AppRun.dial(main, kp, "4000000000");
		AppRun.popup().getContentView().findViewById(R.id.bt_call).performClick();
		Intent dialer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dialer.getAction());
		assertEquals("tel:4000000000", dialer.getDataString());
	}

	@Test
	public void callCustomerServiceFromSettings() {
		StandIn.Account a = account("13900120003", "5.00");
		Activity main = AppRun.launch(3000);
		// The tab under button6 opens settings through its right title button; in settings the
		// same id opens a confirm dialog whose OK calls the service number.
		Activity settings = AppRun.click(AppRun.tab(main, R.id.button6), R.id.tv_right, 500);
		assertEquals(SettingActivity.class, settings.getClass());
		settings.findViewById(R.id.tv_right).performClick();
		assertEquals(CallingActivity.class, AppRun.press(main, R.id.btnOk, 1000).getClass());
		assertEquals("055500000001/off", AppRun.acceptedCalls(a));
	}

	@Test
	public void callerIdDisplayOnThenCall() {
		StandIn.Account a = account("13900120004", "5.00");
		// A validity value on the account lets the toggle turn caller-ID display on, so the
		// following call is accepted with /on.
		a.displayValidDate = "30";
		Activity main = AppRun.launch(3000);
		Activity kp = AppRun.tab(main);
		kp.findViewById(R.id.cb_showcall).performClick();
		assertEquals("已启用去电显号", ShadowToast.getTextOfLatestToast());
		assertTrue(kp.findViewById(R.id.cb_showcall).isSelected());
		Activity calling = callFromKeypad(main, kp, "13912345678");
		assertEquals(View.VISIBLE, calling.findViewById(R.id.showcall).getVisibility());
		assertEquals("13912345678/on", AppRun.acceptedCalls(a));
	}

	@Test
	public void withoutTheServiceTheKeypadOffersIt() {
		// No validity is set here, so the same toggle shows a not-enabled toast and half a second
		// later the display page is in front.
		account("13900120005", "5.00");
		Activity main = AppRun.launch(3000);
		AppRun.tab(main).findViewById(R.id.cb_showcall).performClick();
		assertEquals("您还未开通去电显号功能！", ShadowToast.getTextOfLatestToast());
		assertEquals(DisplayActivity.class, AppRun.follow(main, 500).getClass());
	}

	@Test
	public void trainTicketsByPhone() {
		AppRun.phoneProviders();
		// The ticket service number shows under H with an extra label, and calling from its row
		// sends 0755 in front of the number.
		AppRun.addContact(1, "火车票", "95105105");
		AppRun.addContact(2, "张三", "13800138000");
		AppRun.addContact(3, "李四", "13312345678");
		StandIn.Account a = account("13802551234", "5.00");
		Activity main = AppRun.launch(3000);
		Activity contacts = AppRun.tab(main, R.id.button2);
		View row = AppRun.row(contacts, R.id.all_contact_list, 1);
		assertEquals("H|火车票|95105105|火车票订票|", AppRun.shown(row));
		assertEquals(CallingActivity.class, AppRun.click(main, row.findViewById(R.id.layout_enter), 1000).getClass());
		assertEquals("075595105105/off", AppRun.acceptedCalls(a));
		// Twenty seconds of following let the calling screen close before the detail button on the
		// same row view is used.
		AppRun.follow(main, 20000);

		Activity ticket = AppRun.click(main, row.findViewById(R.id.ivDetail), 300);
		assertEquals(TicketActivity.class, ticket.getClass());
		((android.widget.EditText) ticket.findViewById(R.id.et_area)).setText("010");
		assertEquals(CallingActivity.class, AppRun.click(main, ticket.findViewById(R.id.v_buy), 1000).getClass());
		assertEquals("01095105105|火车票订票", lastCall());
		assertEquals("075595105105/off 01095105105/off", AppRun.acceptedCalls(a));
		assertEquals("010", RuntimeEnvironment.getApplication().getSharedPreferences("Ticket", 0).getString("Code", null));
	}
}
