/*
 * Checks each job under the Settings screen, which is reached from the center tab's tv_right.
 * Tests add accounts on the shared server and set fields such as balance, VIP days or validity,
 * then sign in through settings. They check screen texts, toasts, preferences and the account data
 * the server keeps. Per-account preferences are read with prefs(acc) under a name built from the
 * uid, and app-wide ones with AppRun.prefs(). Tests that change the static ServiceActions release
 * fields put them back in finally, because the server and those fields outlive each test.
 */
package com.lanvevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;

import com.jalritor.R;
import com.lanvevio.AppRun;
import com.lanvevio.activity.AboutActivity;
import com.lanvevio.activity.DialogAct;
import com.lanvevio.activity.DisplayActivity;
import com.lanvevio.activity.FamilyPhoneActivity;
import com.lanvevio.activity.GuidesActivity;
import com.lanvevio.activity.HelpActivity;
import com.lanvevio.activity.LocalCodeActivity;
import com.lanvevio.activity.RechargeActivity;
import com.lanvevio.activity.SetAccountActivity;
import com.lanvevio.activity.SettingActivity;
import com.lanvevio.activity.WebViewActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import server.ServiceActions;
import server.StandIn;

/** Services and settings: each job from the launcher through Tab Center's gear. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
	/**
	 * Robolectric gives each test its own application, which this field reads for strings, system
	 * services and preferences.
	 */
	private Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	/** Signed in as phone, Tab Center → gear: the Settings screen. */
	private static Activity settings(String phone) {
		// Signs in with password 123456, switches to the button6 tab and clicks its tv_right, then
		// checks that Settings opened.
		Activity s = AppRun.click(AppRun.tab(AppRun.signIn(phone, "123456"), R.id.button6), R.id.tv_right, 500);
		assertEquals(SettingActivity.class, s.getClass());
		return s;
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).isShown();
	}

	/** Enters the text in the field, then clicks the button and follows the app. */
	private static Activity type(Activity a, int id, String s, int button, long ms) {
		AppRun.type(a, id, s);
		return AppRun.click(a, button, ms);
	}

	@Test
	public void settingsHubShowsTheAccountAndTheCallerIdState() {
		StandIn.Account acc = AppRun.server.addAccount("13300000361", "123456");
		acc.displayValidDate = "12天";
		// The preference is written under the account's uid before sign-in, so Settings reads it
		// and shows the enabled state.
		prefs(acc).edit().putBoolean("openshowcall", true).commit();
		Activity s = settings("13300000361");
		// The account line shows the uid, not the phone number.
		assertEquals(acc.uid, AppRun.text(s, R.id.tvaccount));
		assertEquals("已启用", AppRun.text(s, R.id.tvshowcall));
		assertEquals(SetAccountActivity.class, AppRun.click(s, R.id.setset, 300).getClass());
	}

	@Test
	public void callerIdDisplayIsSwitchedAndRenewedFromTheBalance() {
		StandIn.Account acc = AppRun.server.addAccount("13300000371", "123456");
		// With a balance of 20.00, the 8-yuan renewal below leaves 12.00, which the center tab
		// must show at the end.
		acc.balance = "20.00";
		Activity s = settings("13300000371");
		assertEquals("未启用", AppRun.text(s, R.id.tvshowcall));
		Activity d = AppRun.click(s, R.id.setshowcall, 300);
		assertEquals(DisplayActivity.class, d.getClass());
		assertFalse(shown(d, R.id.linshwocall));

		d = AppRun.click(d, R.id.cb_open, 100);
		assertEquals("已启用去电显号", ShadowToast.getTextOfLatestToast());
		// Auto renewal waits 1000 ms because it involves the server; afterwards the local
		// preference and the server's autoDisplay both hold true.
		d = AppRun.click(d, R.id.cb_renew, 1000);
		assertEquals("已启用去电显号自动续费", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs(acc).getBoolean("com.wjt.auto.display", false));
		assertEquals(Boolean.TRUE, acc.data.get("autoDisplay"));

		// The renewal dialog names the 8-yuan fee; after OK, the validity row appears and shows 30
		// days.
		d = AppRun.click(d, R.id.btn_renew, 100);
		assertTrue(AppRun.dialogTexts().contains("扣除功能费8元"));
		d = AppRun.press(d, R.id.btnOk, 1500);
		assertEquals("恭喜！续费成功!", ShadowToast.getTextOfLatestToast());
		Activity display = d;
		AppRun.until(d, () -> shown(display, R.id.linshwocall));
		assertEquals("30天", AppRun.text(d, R.id.tvValidity));

		// tv_left goes back first to Settings, which now reads enabled, and then to the center
		// tab.
		s = AppRun.click(d, R.id.tv_left, 300);
		assertEquals("已启用", AppRun.text(s, R.id.tvshowcall));
		Activity center = AppRun.click(s, R.id.tv_left, 300);
		assertTrue(AppRun.texts(center), AppRun.texts(center).contains("12.00"));
	}

	@Test
	public void callerIdRenewalsWithoutTheFeeAreRefused() {
		// The balance is left unset, so the 8-yuan fee is never covered: auto renewal is refused,
		// its box stays unchecked, and nothing is stored.
		StandIn.Account acc = AppRun.server.addAccount("13300000372", "123456");
		Activity d = AppRun.click(settings("13300000372"), R.id.setshowcall, 300);
		d = AppRun.click(d, R.id.cb_renew, 1000);
		assertEquals("您的账户余额不足8元, 请先充值后再开启自动续费", ShadowToast.getTextOfLatestToast());
		assertFalse(((CheckBox) d.findViewById(R.id.cb_renew)).isChecked());
		assertFalse(prefs(acc).getBoolean("com.wjt.auto.display", false));

		// A manual renewal is refused too, so the validity row stays hidden and the account's
		// displayValidDate is not set.
		d = AppRun.click(d, R.id.btn_renew, 100);
		d = AppRun.press(d, R.id.btnOk, 1000);
		assertEquals("您的账户余额不足8元, 请先充值", ShadowToast.getTextOfLatestToast());
		assertFalse(shown(d, R.id.linshwocall));
		assertEquals("", acc.displayValidDate);
	}

	@Test
	public void familyNumberIsBoundAndShown() {
		StandIn.Account acc = AppRun.server.addAccount("13300000381", "123456");
		// VIP time and days make the account eligible, so the bind field and button are shown.
		acc.vipValidTime = "2030-01-01";
		acc.vipValidDay = "200";
		Activity f = AppRun.click(settings("13300000381"), R.id.setfamilymobile, 1000);
		assertEquals(FamilyPhoneActivity.class, f.getClass());
		assertEquals("每月可免费拨打亲情号码60分钟，请输入您要绑定的电信手机号码：", AppRun.text(f, R.id.ftv));
		assertTrue(shown(f, R.id.setfamilyphone));

		// Binding asks for confirmation first; after OK, the server stores familyNo and the screen
		// swaps the button for the bound number.
		f = type(f, R.id.phoneet, "18912345678", R.id.setfamilyphone, 100);
		assertTrue(AppRun.dialogTexts().contains("您确定将18912345678设置为亲情号码吗"));
		f = AppRun.press(f, R.id.btnOk, 1500);
		assertEquals("18912345678", acc.data.get("familyNo"));
		assertEquals("18912345678", AppRun.text(f, R.id.familyphone));
		assertTrue(shown(f, R.id.familyphone));
		assertFalse(shown(f, R.id.setfamilyphone));
	}

	@Test
	public void familyNumberChecks() {
		StandIn.Account acc = AppRun.server.addAccount("13300000382", "123456");
		Activity f = AppRun.click(settings("13300000382"), R.id.setfamilymobile, 1000);
		// Not VIP: only the way to open it.
		assertEquals("充值开通亲情号码", AppRun.text(f, R.id.btn_recharge));
		assertFalse(shown(f, R.id.phoneet));

		acc.vipValidTime = "2030-01-01";
		acc.vipValidDay = "200";
		// The screen is left and reopened so that it loads the account again with the new VIP
		// fields.
		f = AppRun.click(AppRun.click(f, R.id.tv_left, 300), R.id.setfamilymobile, 1000);
		// A 138 number is refused by the app itself with a toast, before any request.
		f = type(f, R.id.phoneet, "13812345678", R.id.setfamilyphone, 100);
		assertEquals(app.getString(R.string.inputvalidatefamilyphone), ShadowToast.getTextOfLatestToast());
		// The account's own number passes the local check, but after OK the dialog says the number
		// is the same one, and the server stores no familyNo.
		f = type(f, R.id.phoneet, "13300000382", R.id.setfamilyphone, 100);
		f = AppRun.press(f, R.id.btnOk, 500);
		assertTrue(AppRun.dialogTexts().contains(app.getString(R.string.bindfamilyphoneNoTheSame)));
		assertNull(acc.data.get("familyNo"));
		// The recharge button leads to the main screen with the recharge tab selected.
		Activity main = AppRun.click(f, R.id.btn_recharge, 500);
		assertEquals(RechargeActivity.class, AppRun.tab(main).getClass());
	}

	@Test
	public void localAreaCodeIsSaved() {
		Activity a = AppRun.click(settings("13300000391"), R.id.setset, 300);
		Activity c = AppRun.click(a, R.id.setlocalcode, 300);
		assertEquals(LocalCodeActivity.class, c.getClass());
		// An empty code and "10" are both refused on the field; "010" is saved, shown on the
		// account screen and stored under localcode.
		c = type(c, R.id.et_loclocode, "", R.id.btn_ok, 100);
		assertEquals("请输入区号", AppRun.error(c, R.id.et_loclocode));
		c = type(c, R.id.et_loclocode, "10", R.id.btn_ok, 100);
		assertEquals("不是一个有效的区号", AppRun.error(c, R.id.et_loclocode));

		a = type(c, R.id.et_loclocode, "010", R.id.btn_ok, 300);
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		assertEquals(SetAccountActivity.class, a.getClass());
		assertEquals("010", AppRun.text(a, R.id.tvlocalcode));
		assertEquals("010", AppRun.prefs().getString("localcode", null));
	}

	@Test
	public void keyTonesAreSwitched() {
		Activity a = AppRun.click(settings("13300000401"), R.id.setset, 300);
		// Key tones start off; one click stores tone=true, and leaving and reopening shows the box
		// checked from that preference.
		assertFalse(((CheckBox) a.findViewById(R.id.cbtone)).isChecked());
		a = AppRun.click(a, R.id.cbtone, 100);
		assertTrue(AppRun.prefs().getBoolean("tone", false));
		a = AppRun.click(AppRun.click(a, R.id.tv_left, 300), R.id.setset, 300);
		assertTrue(((CheckBox) a.findViewById(R.id.cbtone)).isChecked());
	}

	@Test
	public void newerVersionIsDownloadedAndOffered() throws Exception {
		// Version 2 on the server makes the upgrade check find a newer release; finally puts back
		// 1 and the empty description.
		ServiceActions.releaseVersion = 2;
		ServiceActions.releaseDescription = "新版本: 通话更清晰";
		try {
			Activity s = AppRun.click(settings("13300000411"), R.id.setuprage, 1000);
			assertTrue(AppRun.dialogTexts().contains("新版本: 通话更清晰"));
			s = AppRun.press(s, R.id.btnOk, 300);
			ShadowDownloadManager dm = Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));
			// The app keeps the download id in its com.wjt.download preferences, and that id finds
			// the request queued with the download manager.
			long id = app.getSharedPreferences("com.wjt.download", 0).getLong("id", -1);
			DownloadManager.Request request = dm.getRequest(id);
			ShadowDownloadManager.ShadowRequest r = Shadow.extract(request);
			assertEquals(ServiceActions.releaseUrl, r.getUri().toString());
			assertTrue(MobclickAgent.calls.toString().contains("normal(2)"));

			// The download ends: the file is there and DownloadManager says so.
			File apk = new File(r.getDestination().getPath());
			apk.getParentFile().mkdirs();
			new FileOutputStream(apk).close();
			r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
			app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
			Activity d = AppRun.follow(s, 300);
			assertEquals(DialogAct.class, d.getClass());
			assertTrue(AppRun.texts(d.getWindow().getDecorView()).contains(apk.getName() + "已下载完成！"));
			// OK on the finished-download dialog starts an install intent with the package-archive
			// type and the file's path.
			d.findViewById(R.id.btnOk).performClick();
			Intent install = shadowOf(app).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(apk.getPath(), install.getData().getPath());

			// Checked again once downloaded: straight to the install offer.
			s = AppRun.press(AppRun.click(AppRun.follow(d, 300), R.id.setuprage, 1000), R.id.btnOk, 300);
			assertEquals(DialogAct.class, s.getClass());
			assertEquals(1, dm.getRequestCount());
		} finally {
			ServiceActions.releaseVersion = 1;
			ServiceActions.releaseDescription = "";
		}
	}

	@Test
	public void updateCheckSaysLatestAndNeedsTheNetwork() {
		// With the default release version, the check answers that this is the latest version.
		Activity s = AppRun.click(settings("13300000412"), R.id.setuprage, 1000);
		assertEquals("你的拨拨是最新版本", ShadowToast.getTextOfLatestToast());
		// Removing the active network must stop the check before any request, so the count of
		// upgrade requests stays the same.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		int asked = AppRun.requests("upgrade", null).size();
		AppRun.click(s, R.id.setuprage, 300);
		assertTrue(AppRun.dialogTexts().contains(app.getString(R.string.noNet)));
		assertEquals(asked, AppRun.requests("upgrade", null).size());
	}

	@Test
	public void feedbackOpensTheBrowserWithTheAccount() {
		Activity s = settings("13300000421");
		// Feedback opens a browser view whose address carries the client version and the account's
		// uid.
		s.findViewById(R.id.feedback).performClick();
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertTrue(web.getDataString().contains("feedback.clientVer=1.0&feedback.uid=" + AppRun.server.find("13300000421").uid));
	}

	@Test
	public void tariffExplanationOpensInTheApp() {
		Activity w = AppRun.click(settings("13300000431"), R.id.setexplain, 300);
		assertEquals(WebViewActivity.class, w.getClass());
		assertEquals("资费说明", AppRun.text(w, R.id.tv_title));
	}

	@Test
	public void helpShowsTheQuestionsAndItsLinks() {
		Activity h = AppRun.click(settings("13300000441"), R.id.problemsnotice, 300);
		assertEquals(HelpActivity.class, h.getClass());
		assertTrue(AppRun.text(h, R.id.tv_content).contains("拨拨是怎样打电话的？"));
		// The help link opens an external browser view at a fixed address.
		h.findViewById(R.id.tv_severwap).performClick();
		assertEquals("http://wap.vendorapp.example", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void aboutShowsTheVersionAndTheGuides() {
		Activity a = AppRun.click(settings("13300000451"), R.id.setAbout, 300);
		assertEquals(AboutActivity.class, a.getClass());
		assertEquals("1.0", AppRun.text(a, R.id.txt_version));
		// The guides' end button leads back to the About screen.
		Activity g = AppRun.click(a, R.id.new_lead, 300);
		assertEquals(GuidesActivity.class, g.getClass());
		assertEquals(AboutActivity.class, AppRun.click(g, R.id.btn_user_guides_end, 300).getClass());
	}

	/**
	 * Private per-account preferences whose name ends in the account's uid; the app reads
	 * caller-ID state from this file.
	 */
	private android.content.SharedPreferences prefs(StandIn.Account acc) {
		return app.getSharedPreferences("com.okboo.preferences." + acc.uid, Context.MODE_PRIVATE);
	}
}
