/*
 * End-to-end Robolectric tests that drive the app from its launcher through the guide pages,
 * registration, sign-in, password recovery and the main tabs, against the StandIn server that
 * AppRun starts once for the whole class. Each test launches with AppRun, then clicks, types and
 * follows to the next activity. It checks the screen it lands on, the shared preferences, toasts,
 * dialogs and the request lines the server logged in received. Every test works with its own phone
 * numbers on that one server. Dialogs are compared through the string AppRun.awaitDialog returns,
 * in which each text is followed by a '|'.
 */
package com.lanvevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalritor.R;
import com.lanvevio.AppRun;
import com.lanvevio.activity.BoBoTreatyActivity;
import com.lanvevio.activity.ContactsActivity;
import com.lanvevio.activity.FirstProAct;
import com.lanvevio.activity.GuidesActivity;
import com.lanvevio.activity.KeypadActivity;
import com.lanvevio.activity.LoginActivity;
import com.lanvevio.activity.MainTabActivity;
import com.lanvevio.activity.PasswordFindActivity;
import com.lanvevio.activity.RechargeActivity;
import com.lanvevio.activity.RegisterActivity;
import com.lanvevio.activity.UserCenterActivity;
import com.lanvevio.view.ProgressDialog;
import com.wjt.extralib.utils.UserData;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.NewsActions;
import server.StandIn;

/** Start, sign-in and account jobs, run from the launcher against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StartAccountJobsTest {
	/**
	 * Six letters and digits, so it passes both the length check and the letters-and-digits check
	 * that registrationChecksAndRefusals probes with "ab12" and "ab12_34".
	 */
	static final String PWD = "abc123";

	/**
	 * Runs once before any test, so every launch and request in the class reaches the same server
	 * instance.
	 */
	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	@Test
	public void guidePagesSwipeOnToRegistration() {
		// A fresh start with no saved account lands on the guide pages.
		Activity a = AppRun.launch(1500);
		assertEquals(GuidesActivity.class, a.getClass());
		// The default is true, so this only passes if the launcher has already written needGuides
		// as false by the time the guides show.
		assertFalse(AppRun.prefs().getBoolean("needGuides", true));
		// Back is swallowed on the guides; the activity must not start finishing.
		a.onBackPressed();
		assertFalse(a.isFinishing());
		LinearLayout dots = (LinearLayout) a.findViewById(R.id.layPoint);
		// There are four pages and four dots. After swipe number page, the dot at that index alone
		// uses banner_point and the other three use banner_point_secected. For example, after the
		// first swipe dot 1 differs and dots 0, 2 and 3 match.
		for (int page = 1; page <= 3; page++) {
			swipeLeft(a);
			a = AppRun.follow(a, 300);
			for (int i = 0; i < 4; i++) {
				// getCreatedFromResId reports which drawable resource the dot's image was loaded
				// from.
				int res = shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
				assertEquals(i == page ? R.drawable.banner_point : R.drawable.banner_point_secected, res);
			}
		}
		// One more swipe past the last page leaves the guides for registration, where the link to
		// sign-in is visible.
		swipeLeft(a);
		a = AppRun.follow(a, 300);
		assertEquals(RegisterActivity.class, a.getClass());
		assertTrue(a.findViewById(R.id.tv_login).isShown());
	}

	@Test
	public void savedAccountSignsInToTheFourTabs() {
		// The balance set on the returned account is what the sign-in must later show on the dial
		// pad.
		StandIn.Account acc = AppRun.savedAccount("13910000002", PWD);
		acc.balance = "12.50";
		Activity main = AppRun.launch(2500);
		assertEquals(MainTabActivity.class, main.getClass());
		assertTrue(UserData.getInstance().isLogin);
		// The exact logged balance request, with keys in alphabetical order; any added or renamed
		// parameter changes this string.
		assertTrue(AppRun.server.received.contains("search_balance {channel=1239, invite=0000, newClient=1, pwd=" + PWD + ", uid=" + acc.uid + ", version=1.0}"));
		// With no button given, tab returns the current tab's activity, which after sign-in is the
		// dial pad.
		Activity keypad = AppRun.tab(main);
		assertEquals(KeypadActivity.class, keypad.getClass());
		// The balance arrives after the request answers, so the main activity is run until the
		// text appears.
		AppRun.until(main, () -> AppRun.texts(keypad.findViewById(R.id.keypad_balance)).contains("12.50"));
		assertTrue(AppRun.texts(keypad.findViewById(R.id.keypad_balance)).contains("12.50"));
		// Each button id is paired by index with the tab class it must open: button2 with
		// contacts, button3 with recharge and button6 with the user center.
		int[] buttons = { R.id.button2, R.id.button3, R.id.button6 };
		Class<?>[] tabs = { ContactsActivity.class, RechargeActivity.class, UserCenterActivity.class };
		for (int i = 0; i < 3; i++) {
			assertEquals(tabs[i], AppRun.tab(main, buttons[i]).getClass());
		}
		// The last tab opened, the user center, shows the account's phone number.
		assertTrue(AppRun.texts(AppRun.tab(main)).contains("13910000002"));
	}

	@Test
	public void startGoesToLoginWithoutPasswordAndToGuidesOnAnotherSim() {
		AppRun.savedAccount("13910000003", PWD);
		// Only the saved password is removed, so the launcher stops at sign-in with the name field
		// holding the uid the server gave, not the phone.
		AppRun.prefs().edit().remove("password").commit();
		Activity a = AppRun.launch(1500);
		assertEquals(LoginActivity.class, a.getClass());
		assertEquals(AppRun.server.find("13910000003").uid, AppRun.text(a, R.id.user_login_name));

		// The account is saved again in full, but a different SIM subscriber ID sends the launcher
		// to the guides instead of signing in.
		AppRun.savedAccount("13910000003", PWD);
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId("460009999999999");
		assertEquals(GuidesActivity.class, AppRun.launch(1500).getClass());
	}

	@Test
	public void registerWithSmsCodeAndPassword() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The line number's leading +86 is dropped and the rest is grouped 3-4-4 in the phone
		// field.
		shadowOf(tm).setLine1Number("+8613910000004");
		Activity a = register();
		assertEquals("139 1000 0004", AppRun.text(a, R.id.user_register_phone));
		a = AppRun.click(a, R.id.btnVerifyCode, 300);
		// The code button is disabled as soon as it is pressed, for the countdown.
		assertFalse(a.findViewById(R.id.btnVerifyCode).isClickable());
		AppRun.until(a, () -> "验证码已发送, 请留意接收短信".equals(ShadowToast.getTextOfLatestToast()));
		// Ties the toast literal waited on above to the string resource.
		assertEquals(a.getString(R.string.rebind_toast_code_send), ShadowToast.getTextOfLatestToast());
		final Activity reg = a;
		AppRun.until(a, () -> AppRun.text(reg, R.id.btnVerifyCode).endsWith("秒后重新获取"));
		// The countdown text shows between 170 and 179 seconds left.
		assertTrue(AppRun.text(a, R.id.btnVerifyCode).matches("17\\d秒后重新获取"));
		// The server keeps the code it sent in codes, keyed by phone, so typing that value passes
		// verification.
		AppRun.type(a, R.id.etVerify, AppRun.server.codes.get("13910000004"));
		AppRun.type(a, R.id.etPassword, PWD);
		// Clicked directly, then the loop runs until the screen finishes, because registration
		// ends only after the server answers.
		reg.findViewById(R.id.user_register).performClick();
		AppRun.until(reg, () -> reg.isFinishing());
		a = AppRun.follow(reg, 1500);
		StandIn.Account acc = AppRun.server.find("13910000004");
		assertEquals(PWD, acc.pwd);
		// The preferences keep the uid, not the phone, as the user name, next to the plain
		// password.
		assertEquals(acc.uid, AppRun.prefs().getString("username", null));
		assertEquals(PWD, AppRun.prefs().getString("password", null));
		// a new user gets the first-use tip over the dial pad, and the service's welcome pop-up
		assertEquals(FirstProAct.class, a.getClass());
		// A touch down at (5, 5) on the tip dismisses it and opens the main tabs.
		a.findViewById(R.id.firstpro).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		a = AppRun.follow(a, 300);
		assertEquals(MainTabActivity.class, a.getClass());
		// Robolectric only records started services, so the service is run by hand to post its
		// welcome dialog carrying the new uid.
		AppRun.runService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertTrue(AppRun.awaitDialog(a).contains("注册成功! 您的拨拨号是" + acc.uid));
	}

	@Test
	public void registrationChecksAndRefusals() {
		Activity a = register();
		// Seven digits fail the phone check. The error is set on the field itself, both for the
		// code button and for register.
		AppRun.type(a, R.id.user_register_phone, "1391000");
		a = AppRun.click(a, R.id.btnVerifyCode, 300);
		assertEquals(a.getString(R.string.register_phone_error), AppRun.error(a, R.id.user_register_phone));
		a = AppRun.click(a, R.id.user_register, 300);
		assertEquals(a.getString(R.string.register_phone_error), AppRun.error(a, R.id.user_register_phone));
		// With a valid phone, the checks run in order: empty code, empty password, then length and
		// characters. Each one shows its own toast.
		AppRun.type(a, R.id.user_register_phone, "13910000005");
		a = AppRun.click(a, R.id.user_register, 300);
		assertEquals(a.getString(R.string.register_verify_null), ShadowToast.getTextOfLatestToast());
		AppRun.type(a, R.id.etVerify, "123456");
		a = AppRun.click(a, R.id.user_register, 300);
		assertEquals(a.getString(R.string.register_password_null), ShadowToast.getTextOfLatestToast());
		// Four characters is too short. The next value, seven characters, passes length and fails
		// only on the underscore.
		AppRun.type(a, R.id.etPassword, "ab12");
		a = AppRun.click(a, R.id.user_register, 300);
		assertEquals(a.getString(R.string.register_password_length), ShadowToast.getTextOfLatestToast());
		AppRun.type(a, R.id.etPassword, "ab12_34");
		a = AppRun.click(a, R.id.user_register, 300);
		assertEquals(a.getString(R.string.register_password_wrong), ShadowToast.getTextOfLatestToast());
		// None of these refusals reached the server: no logged request carries this phone.
		assertFalse(AppRun.server.received.toString().contains("phone=13910000005"));

		// a code the service did not send
		AppRun.type(a, R.id.etPassword, PWD);
		// 123456 is not a code the server issued, so the server refuses it with an error dialog.
		a = AppRun.click(a, R.id.user_register, 300);
		assertEquals("提示|验证码错误, 请重新获取|确定|", AppRun.awaitDialog(a));
		// Dismisses the dialog without waiting for another activity.
		AppRun.press(a, R.id.btnNeutral, 0);

		// a phone that already has an account
		AppRun.server.addAccount("13910000006", PWD);
		AppRun.type(a, R.id.user_register_phone, "13910000006");
		// Setting the code by hand lets verification pass without asking the server to send one.
		AppRun.server.codes.put("13910000006", "654321");
		AppRun.type(a, R.id.etVerify, "654321");
		a = AppRun.click(a, R.id.user_register, 300);
		assertTrue(AppRun.awaitDialog(a).contains("您已经是拨拨用户, 请使用账号密码登录!"));
		// No progress dialog is left showing behind the refusal.
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());
		// The button of the "already a user" dialog leads to sign-in.
		a = AppRun.press(a, R.id.btnNeutral, 300);
		assertEquals(LoginActivity.class, a.getClass());

		// unticking the agreement locks the phone field and the register button
		a = register();
		((android.widget.CheckBox) a.findViewById(R.id.LicenceView)).setChecked(false);
		// Unticking the agreement disables both the register button and the phone field.
		assertFalse(a.findViewById(R.id.user_register).isEnabled());
		assertFalse(a.findViewById(R.id.user_register_phone).isEnabled());
	}

	@Test
	public void agreementFromRegistration() {
		Activity reg = register();
		// The agreement text link opens the agreement screen.
		Activity a = AppRun.click(reg, R.id.LicenceTempView, 300);
		assertEquals(BoBoTreatyActivity.class, a.getClass());
		String[] items = a.getResources().getStringArray(R.array.bobotreaty);
		LinearLayout content = (LinearLayout) a.findViewById(R.id.content);
		// One child view per item of the bobotreaty string array.
		assertEquals(items.length, content.getChildCount());
		// Child 14 is laid out as a heading: it holds item 14's trimmed text, in larger type than
		// the body text of child 15.
		TextView heading = (TextView) content.getChildAt(14), body = (TextView) content.getChildAt(15);
		assertTrue(heading.getText().toString().contains(items[14].trim()));
		assertTrue(heading.getTextSize() > body.getTextSize());
		a = AppRun.click(a, R.id.tv_left, 300);
		// The back control returns to the same registration instance, not a new one.
		assertEquals(reg, a);
	}

	@Test
	public void logInAndWrongPasswordRefused() {
		StandIn.Account acc = AppRun.server.addAccount("13910000007", PWD);
		// Sign-in is reached from registration through the tv_login link.
		Activity a = AppRun.click(register(), R.id.tv_login, 300);
		assertEquals(LoginActivity.class, a.getClass());
		AppRun.type(a, R.id.user_login_name, "13910000007");
		AppRun.type(a, R.id.user_login_pwd, "abc999");
		a = AppRun.click(a, R.id.user_login, 300);
		// A wrong password shows the server's reason in a dialog.
		assertEquals("提示|密码错误, 请重新输入|确定|", AppRun.awaitDialog(a));
		AppRun.press(a, R.id.btnNeutral, 0);

		AppRun.type(a, R.id.user_login_pwd, PWD);
		final Activity login = a;
		// Clicked directly and waited on until the sign-in screen finishes, since that happens
		// only after the server answers.
		login.findViewById(R.id.user_login).performClick();
		AppRun.until(a, () -> login.isFinishing());
		a = AppRun.follow(a, 800);
		assertEquals(MainTabActivity.class, a.getClass());
		// Sign-in is by phone, but the uid is what gets stored as user name and in UserData.kcid;
		// the phone is kept under its own key.
		assertEquals(acc.uid, AppRun.prefs().getString("username", null));
		assertEquals("13910000007", AppRun.prefs().getString("phone", null));
		assertEquals(acc.uid, UserData.getInstance().kcid);
	}

	@Test
	public void loginChecks() {
		Activity a = AppRun.click(register(), R.id.tv_login, 300);
		AppRun.type(a, R.id.user_login_name, "");
		a = AppRun.click(a, R.id.user_login, 300);
		// Checks run in order: empty account, empty password, unknown account, then no network.
		assertEquals("请输入登录账号", ShadowToast.getTextOfLatestToast());
		AppRun.type(a, R.id.user_login_name, "13910000008");
		a = AppRun.click(a, R.id.user_login, 300);
		assertEquals("请输入登录密码", ShadowToast.getTextOfLatestToast());
		AppRun.type(a, R.id.user_login_pwd, PWD);
		a = AppRun.click(a, R.id.user_login, 300);
		assertEquals("提示|该账号不存在, 请先注册|确定|", AppRun.awaitDialog(a));
		AppRun.press(a, R.id.btnNeutral, 0);
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, a dialog offers network settings or cancel.
		shadowOf(cm).setActiveNetworkInfo(null);
		a = AppRun.click(a, R.id.user_login, 300);
		assertEquals("提示|当前网络不可用, 请检查您的网络设置!|设置网络|取消|", AppRun.awaitDialog(a));
	}

	@Test
	public void recoverPasswordBySms() {
		AppRun.server.addAccount("13910000009", PWD);
		// Two ads are added for the password-recovery screen, so its banner shows with the first
		// dot selected.
		NewsActions.of(AppRun.server).addAd(null, "PasswordFindActivity", "充值送话费", "RechargeActivity");
		NewsActions.of(AppRun.server).addAd(null, "PasswordFindActivity", "推荐有礼", "RecommendActivity");
		Activity login = AppRun.click(register(), R.id.tv_login, 300);
		Activity a = AppRun.click(login, R.id.user_forget_passsword, 300);
		assertEquals(PasswordFindActivity.class, a.getClass());
		// its ad banner, the first ad's dot marked
		final Activity find = a;
		AppRun.until(a, () -> find.findViewById(R.id.adsView).isShown());
		assertTrue(((LinearLayout) a.findViewById(R.id.dotView)).getChildAt(0).isSelected());
		AppRun.type(a, R.id.user_register_phone, "1391000");
		a = AppRun.click(a, R.id.user_register, 300);
		// A seven-digit number is refused with a toast here, not a field error as on registration.
		assertEquals("请输入一个有效的手机号码", ShadowToast.getTextOfLatestToast());
		AppRun.type(a, R.id.user_register_phone, "13910000010");
		a = AppRun.click(a, R.id.user_register, 300);
		assertEquals("提示|该手机号尚未注册拨拨账号|确定|", AppRun.awaitDialog(a));
		AppRun.press(a, R.id.btnNeutral, 0);

		AppRun.type(a, R.id.user_register_phone, "13910000009");
		a = AppRun.click(a, R.id.user_register, 300);
		assertEquals("您的请求已经提交成功, 请留意接收短信!|知道了|", AppRun.awaitDialog(a));
		// The last logged request is the password-recovery call for the registered phone.
		assertTrue(last().startsWith("find_password") && last().contains("phone=13910000009"));
		// Closing the success dialog returns to the same sign-in instance.
		assertEquals(login, AppRun.press(a, R.id.btnNeutral, 300));
	}

	@Test
	public void doubleBackLeavesTheApp() {
		AppRun.savedAccount("13910000011", PWD);
		Activity main = AppRun.launch(3000);
		Activity keypad = AppRun.tab(main);
		// The first back press hides the dial pad instead of leaving.
		assertTrue(keypad.findViewById(R.id.dialpad).isShown());
		back(keypad);
		main = AppRun.follow(main, 300);
		assertFalse(keypad.findViewById(R.id.dialpad).isShown());
		back(keypad);
		// The second press only shows the "press again" toast; the app stays.
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// Advances the clock one second. A third press that late still counts as the second press,
		// finishing both activities and signing the user out.
		SystemClock.sleep(1000);
		back(keypad);
		assertTrue(main.isFinishing() && keypad.isFinishing());
		assertFalse(UserData.getInstance().isLogin);
	}

	// ---- helpers

	/** A new user's way to registration: launcher, guides, skip. */
	static Activity register() {
		// Skips the guides with their cancel control instead of swiping through all four pages.
		Activity a = AppRun.launch(1500);
		return AppRun.click(a, R.id.guides_cancel1, 300);
	}

	/**
	 * The most recent request line the server logged.
	 */
	static String last() {
		return AppRun.server.received.get(AppRun.server.received.size() - 1);
	}

	/**
	 * Sends a full press, down then up with the same timestamps, as a key handler that acts on
	 * either event needs.
	 */
	static void back(Activity a) {
		long now = SystemClock.uptimeMillis();
		a.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		a.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
	}

	/**
	 * The finger moves from x=250 to x=50 at y=200 over 100 ms, a 200-pixel leftward drag that
	 * turns to the next page.
	 */
	static void swipeLeft(Activity a) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 150, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_MOVE, 60, 200, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 200, 0));
	}
}
