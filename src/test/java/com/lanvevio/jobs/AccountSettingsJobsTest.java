/*
 * Drives the account jobs under Settings end to end against the shared server, which is started
 * once per class. Each test saves a signed-in account under its own phone number, so tests never
 * see each other's accounts. It then walks from the launcher through Tab Center and Settings using
 * the helpers at the bottom, and types into the screens. Finally it checks toasts, dialogs, the
 * server's account record and the saved preferences.
 */
package com.lanvevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.jalritor.R;
import com.lanvevio.AppRun;
import com.lanvevio.activity.LoginActivity;
import com.lanvevio.activity.PasswordSetActivity;
import com.lanvevio.activity.RebindActivity;
import com.lanvevio.activity.SetAccountActivity;
import com.lanvevio.activity.SettingActivity;
import com.wjt.extralib.utils.UserData;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StandIn;

/** Account jobs reached from Settings: change password, rebind the phone, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsJobsTest {
	/**
	 * Every saved account starts with this password, and checks compare against it both before and
	 * after a change.
	 */
	private static final String PWD = "abc123";

	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	@Test
	public void changePassword() {
		// The returned record is the server's own account, so acc.pwd and acc.phone later show
		// what the server holds after a change.
		StandIn.Account acc = AppRun.savedAccount("13920000001", PWD);
		Activity a = AppRun.click(accountSettings(), R.id.setpwd, 300);
		assertEquals(PasswordSetActivity.class, a.getClass());
		AppRun.type(a, R.id.et_password, PWD);
		AppRun.type(a, R.id.et_passwordnew, "new456");
		AppRun.type(a, R.id.et_passwordsure, "new456");
		a = AppRun.click(a, R.id.btn_passwordset, 300);
		// The check uses contains because the dialog text also holds the title and button labels
		// joined by "|", as the exact check in changePasswordChecks shows.
		assertTrue(AppRun.awaitDialog(a).contains("密码修改成功, 请保管好您的密码!"));
		assertEquals("new456", acc.pwd);
		assertEquals("new456", AppRun.prefs().getString("password", null));
		a = AppRun.press(a, R.id.btnNeutral, 300);
		assertEquals(SetAccountActivity.class, a.getClass());
		// the next call to the service goes with the new password
		a = AppRun.click(a, R.id.setrebind, 300);
		a = AppRun.click(a, R.id.gcb_get_code, 300);
		// Waiting until the server has issued a code for the number shows that the request
		// arrived.
		AppRun.until(a, () -> AppRun.server.codes.containsKey("13920000001"));
		// The logged request must carry the new password, which proves the app uses the updated
		// credential and not the one it signed in with.
		assertTrue(AppRun.server.received.toString().contains("get_old_phone_code {channel=1239, invite=0000, pwd=new456, uid=" + acc.uid));
	}

	@Test
	public void changePasswordChecks() {
		AppRun.savedAccount("13920000002", PWD);
		Activity a = AppRun.click(accountSettings(), R.id.setpwd, 300);
		// Column i is one attempt and toasts[i] is its expected toast. Each column fills more of
		// the fields than the one before. For example, column 2 has a four-character new password
		// and expects pwdlengthpro, and column 4 has a confirmation that differs from the new
		// password.
		String[] olds = { "", PWD, PWD, PWD, PWD, "abc999" };
		String[] news = { "", "", "new4", "new456", "new456", "new456" };
		String[] sures = { "", "", "", "", "new457", "new456" };
		int[] toasts = { R.string.pwdset11, R.string.pwdset33, R.string.pwdlengthpro, R.string.pwdset66, R.string.pwdsetsurepro };
		// The loop covers only the five local checks. Column 5 is well formed but has a wrong old
		// password, so it goes to the server and is checked separately below.
		for (int i = 0; i < toasts.length; i++) {
			AppRun.type(a, R.id.et_password, olds[i]);
			AppRun.type(a, R.id.et_passwordnew, news[i]);
			AppRun.type(a, R.id.et_passwordsure, sures[i]);
			a = AppRun.click(a, R.id.btn_passwordset, 300);
			assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		AppRun.type(a, R.id.et_password, olds[5]);
		AppRun.type(a, R.id.et_passwordnew, news[5]);
		AppRun.type(a, R.id.et_passwordsure, sures[5]);
		a = AppRun.click(a, R.id.btn_passwordset, 300);
		// The server's refusal comes back as a dialog in title|message|button| form, and the saved
		// password stays unchanged.
		assertEquals("提示|原密码错误, 请重新输入|确定|", AppRun.awaitDialog(a));
		assertEquals(PWD, AppRun.prefs().getString("password", null));
	}

	@Test
	public void rebindThePhoneInTwoSteps() {
		StandIn.Account acc = AppRun.savedAccount("13920000003", PWD);
		Activity a = AppRun.click(accountSettings(), R.id.setrebind, 300);
		assertEquals(RebindActivity.class, a.getClass());
		// Both steps' fragments live in the activity at once, so their views are fetched up front
		// and visibility shows which step is current.
		View first = step(a, R.id.fragment_rebind_first), second = step(a, R.id.fragment_rebind_second);
		assertTrue(AppRun.texts(first).contains(acc.uid) && AppRun.texts(first).contains("13920000003"));
		first.findViewById(R.id.gcb_get_code).performClick();
		AppRun.until(a, () -> AppRun.server.codes.containsKey("13920000003"));
		a = AppRun.follow(a, 300);
		assertEquals(a.getString(R.string.rebind_toast_code_send), ShadowToast.getTextOfLatestToast());
		// After a successful send, the get-code button stays disabled.
		assertFalse(first.findViewById(R.id.gcb_get_code).isEnabled());
		((EditText) first.findViewById(R.id.cet_code)).setText(AppRun.server.codes.get("13920000003"));
		// The code typed here is the one the server recorded for the old phone, so step one
		// passes.
		first.findViewById(R.id.v_next).performClick();
		AppRun.until(a, () -> second.isShown());
		// Passing step one hides it in favour of step two.
		assertFalse(first.isShown());

		((EditText) second.findViewById(R.id.cet_phone)).setText("13920000033");
		second.findViewById(R.id.gcb_get_code).performClick();
		AppRun.until(a, () -> AppRun.server.codes.containsKey("13920000033"));
		((EditText) second.findViewById(R.id.cet_code)).setText(AppRun.server.codes.get("13920000033"));
		second.findViewById(R.id.v_bind).performClick();
		// Binding asks for confirmation first, and pressing btnOk goes on.
		assertTrue(AppRun.awaitDialog(a).contains(a.getString(R.string.rebind_dl_bind_notice)));
		AppRun.press(a, R.id.btnOk, 0);
		// This final copy is needed because a is reassigned and the lambda below may only capture
		// an effectively final local.
		final Activity rebind = a;
		// The rebind screen finishes by itself once the bind succeeds; only after that does
		// following reach the screen beneath it.
		AppRun.until(a, () -> rebind.isFinishing());
		a = AppRun.follow(a, 500);
		assertEquals(a.getString(R.string.rebind_bind_success), ShadowToast.getTextOfLatestToast());
		// The new number must appear on the server record, in the preferences and in the tvrebind
		// text.
		assertEquals("13920000033", acc.phone);
		assertEquals("13920000033", AppRun.prefs().getString("phone", null));
		assertEquals(SetAccountActivity.class, a.getClass());
		assertEquals("13920000033", AppRun.text(a, R.id.tvrebind));
	}

	@Test
	public void rebindChecksAndRefusals() {
		AppRun.savedAccount("13920000004", PWD);
		// This number already has an account on the server but is not the signed-in one; it serves
		// as a rebind target that must be refused.
		AppRun.server.addAccount("13920000005", PWD);
		Activity a = AppRun.click(accountSettings(), R.id.setrebind, 300);
		View first = step(a, R.id.fragment_rebind_first), second = step(a, R.id.fragment_rebind_second);
		// With no code typed, v_next sets an error on cet_code and does not call the server.
		first.findViewById(R.id.v_next).performClick();
		assertEquals(a.getString(R.string.rebind_error_input_code), AppRun.error(first, R.id.cet_code));
		((EditText) first.findViewById(R.id.cet_code)).setText("000000");
		first.findViewById(R.id.v_next).performClick();
		// A wrong code does reach the server, which refuses it with a toast, and step one stays
		// shown.
		AppRun.until(a, () -> "验证码错误, 请重新获取".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(first.isShown());

		first.findViewById(R.id.gcb_get_code).performClick();
		AppRun.until(a, () -> AppRun.server.codes.containsKey("13920000004"));
		((EditText) first.findViewById(R.id.cet_code)).setText(AppRun.server.codes.get("13920000004"));
		first.findViewById(R.id.v_next).performClick();
		AppRun.until(a, () -> second.isShown());

		// step two's own checks, and a phone that has an account already
		second.findViewById(R.id.gcb_get_code).performClick();
		// Asking for a code with an empty phone sets an error on the phone field.
		assertEquals(a.getString(R.string.rebind_error_input_phone), AppRun.error(second, R.id.cet_phone));
		((EditText) second.findViewById(R.id.cet_phone)).setText("1392000");
		second.findViewById(R.id.v_bind).performClick();
		// A seven-digit number is rejected as malformed when binding.
		assertEquals(a.getString(R.string.rebind_error_phone), AppRun.error(second, R.id.cet_phone));
		((EditText) second.findViewById(R.id.cet_phone)).setText("13920000044");
		second.findViewById(R.id.v_bind).performClick();
		// Once the number is well formed but no code is typed, the error moves to the code field.
		assertEquals(a.getString(R.string.rebind_error_input_code), AppRun.error(second, R.id.cet_code));
		((EditText) second.findViewById(R.id.cet_phone)).setText("13920000005");
		second.findViewById(R.id.gcb_get_code).performClick();
		AppRun.until(a, () -> "该手机号已绑定拨拨账号".equals(ShadowToast.getTextOfLatestToast()));
		// After the server refuses an already bound number, the get-code button is enabled again.
		assertTrue(second.findViewById(R.id.gcb_get_code).isEnabled());
	}

	@Test
	public void logOutFromSettings() {
		StandIn.Account acc = AppRun.savedAccount("13920000006", PWD);
		Activity a = AppRun.click(settings(), R.id.logout, 300);
		assertTrue(AppRun.awaitDialog(a).contains("退出当前账号吗？"));
		a = AppRun.press(a, R.id.btnOk, 500);
		assertEquals(LoginActivity.class, a.getClass());
		// Log-out leaves the login screen as the only started activity.
		assertEquals(1, AppRun.started.size());
		// The login screen still shows the uid, while the saved password has been removed and the
		// user data is marked as logged out.
		assertEquals(acc.uid, AppRun.text(a, R.id.user_login_name));
		assertNull(AppRun.prefs().getString("password", null));
		assertFalse(UserData.getInstance().isLogin);
		// With no password left, a later launch stops at the login screen.
		assertEquals(LoginActivity.class, AppRun.launch(1500).getClass());
	}

	// ---- helpers

	/** Signed in from the launcher, then Tab Center, its gear to Settings. */
	static Activity settings() {
		// A launch wait of 2500 lets sign-in finish before button6 selects Tab Center.
		Activity a = AppRun.click(AppRun.tab(AppRun.launch(2500), R.id.button6), R.id.tv_right, 300);
		assertEquals(SettingActivity.class, a.getClass());
		return a;
	}

	/** Settings, then its account settings. */
	static Activity accountSettings() {
		return AppRun.click(settings(), R.id.setset, 300);
	}

	/**
	 * Returns a fragment's root view by its container id; if no fragment is attached there, this
	 * throws NullPointerException.
	 */
	static View step(Activity a, int id) {
		return ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(id).getView();
	}
}
