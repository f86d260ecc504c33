/*
 * Tests for messages, pop-ups, notifications, ad banners and the forced update, all fed by the
 * background service. signIn records the uid and the BoBoService intent the app started. pull then
 * runs that intent and waits until an upgrade request appears, which marks the end of the news
 * pull. News is queued on the server through NewsActions before pull, and the returned JSON
 * objects can still be changed until the pull reads them. After a pull, the tests walk the User
 * Center, the lists, dialogs and notifications, and check the stored counts through MessageHelper.
 */
package com.lanvevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalritor.R;
import com.lanvevio.AppRun;
import com.lanvevio.activity.DialogAct;
import com.lanvevio.activity.FreeActivity;
import com.lanvevio.activity.FreeDetailActivity;
import com.lanvevio.activity.MainTabActivity;
import com.lanvevio.activity.MessageActivity;
import com.lanvevio.activity.RechargeActivity;
import com.lanvevio.activity.ShareActivity;
import com.lanvevio.activity.UserCenterActivity;
import com.lanvevio.helper.BoboAlarm;
import com.lanvevio.helper.MessageHelper;
import com.lanvevio.service.BoBoService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import server.NewsActions;
import server.ServiceActions;

/**
 * Messages, pop-ups, notifications and ads, and the background service they rest on.
 * The harness starts no services: BoBoService is brought up here with the intent the app started
 * it with after sign-in, as the system would (AppRun.runService).
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest {
	/**
	 * Category names. They are both the server's category field and the key MessageHelper counts
	 * by.
	 */
	private static final String PRIVILEGE = "优惠活动", NOTICE = "温馨提示";
	/**
	 * Shared by all tests and built once the server is up.
	 */
	private static NewsActions news;
	/**
	 * app, uid and login are set by signIn. pull and notification read them, so signIn must come
	 * first in every test.
	 */
	private Application app;
	private String uid;
	private Intent login;

	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
		news = NewsActions.of(AppRun.server);
	}

	/** Signs in as a saved account and lands on MainTab; the service the app started is BoBoService. */
	private Activity signIn(String phone) {
		app = RuntimeEnvironment.getApplication();
		Activity main = AppRun.signIn(phone, "123456");
		uid = AppRun.server.find(phone).uid;
		// This takes the next queued service intent, which right after sign-in is the one the app
		// started.
		login = shadowOf(app).getNextStartedService();
		assertEquals(BoBoService.class.getName(), login.getComponent().getClassName());
		return main;
	}

	/** BoBoService runs its sign-in command: news pull, then the update check. */
	private Activity pull(Activity main) {
		// Requests accumulate across pulls, so the wait is for the count to grow, not merely to be
		// non-zero. This lets a second pull in the same test wait too.
		final int before = AppRun.requests("upgrade", uid).size();
		AppRun.runService(login);
		AppRun.until(main, () -> AppRun.requests("upgrade", uid).size() > before);
		// The extra 500 ms lets the UI apply the stored news. The activity in front is returned
		// because pop-ups and screens may have changed it.
		return AppRun.follow(main, 500);
	}

	/** Clicks a view that has a click listener, then follows the app. */
	private static Activity click(Activity front, View v) {
		// Checking for a listener first makes a click on a view with no handler fail loudly
		// instead of doing nothing.
		assertTrue(v.hasOnClickListeners());
		return AppRun.click(front, v, 800);
	}

	/** The User Center tab, reached by its tab button. */
	private static Activity center(Activity main) {
		// Following first lets pending badge updates land before the tab is read.
		AppRun.follow(main, 300);
		return AppRun.tab(main, R.id.button6);
	}

	/** The list row showing that text. */
	private static View row(Activity list, String text) {
		// Only attached children are searched, so rows scrolled out of view are not found. null
		// means no such row, which the tests use to prove a deletion.
		ListView lv = (ListView) list.findViewById(R.id.lv_list);
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (AppRun.texts(lv.getChildAt(i)).contains(text)) return lv.getChildAt(i);
		}
		return null;
	}

	/** A finger held on the row past the long-press time, then lifted; returns the activity in front. */
	private static Activity hold(Activity list, View row) {
		ListView lv = (ListView) list.findViewById(R.id.lv_list);
		// The point is the row's centre in list coordinates. The up event reuses down time t so
		// the list sees one continuous gesture, and the 200 ms margin past the long-press timeout
		// makes the long press fire.
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		AppRun.follow(list, ViewConfiguration.getLongPressTimeout() + 200);
		lv.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		return AppRun.follow(list, 800);
	}

	private static String title(Dialog d) {
		return ((TextView) d.findViewById(R.id.dialog_title)).getText().toString();
	}

	private Notification notification(int id) {
		// Returns null once the notification with that id has been cancelled.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void promotionsAreListedAndOneOpens() throws Exception {
		Activity main = signIn("13511110011");
		// addNews returns the queued item, so the button text and activity dates set next reach
		// the app on the following pull.
		JSONObject item = news.addNews(uid, PRIVILEGE, "center", "周末充值狂欢", "周末充值一律九折。", "RechargeActivity");
		item.put("btText", "马上充值");
		item.put("actStartTime", "2024-05-01 00:00:00");
		item.put("actEndTime", "2099-05-03 23:59:59");
		main = pull(main);
		// Counts include items the server gives every account. The promotion list also holds a row
		// this test never added, so the center badge reads 3 and the promotion badge 2.
		assertEquals("3", AppRun.texts(main.findViewById(R.id.tv_center_msg_count)).trim());
		Activity center = center(main);
		assertEquals(UserCenterActivity.class, center.getClass());
		assertEquals("2", AppRun.texts(center.findViewById(R.id.tv_privilege_count)).trim());

		Activity list = click(main, center.findViewById(R.id.v_privilege));
		assertEquals(FreeActivity.class, list.getClass());
		assertNotNull(row(list, "充值送话费"));
		View row = row(list, "周末充值狂欢");
		// The list shows only the date parts of the start and end times, joined by " ~ ".
		assertTrue(AppRun.texts(row).contains("2024-05-01 ~ 2099-05-03"));
		ListView lv = (ListView) list.findViewById(R.id.lv_list);
		// performItemClick needs the position, and indexOfChild gives it only while the list has
		// not scrolled.
		lv.performItemClick(row, lv.indexOfChild(row), 0);
		Activity detail = AppRun.follow(list, 500);
		assertEquals(FreeDetailActivity.class, detail.getClass());
		String shown = AppRun.texts(detail);
		assertTrue(shown, shown.contains("周末充值狂欢\n活动时间：2024-05-01 ~ 2099-05-03\n周末充值一律九折。\n马上充值"));
		assertNotNull(((BitmapDrawable) ((ImageView) detail.findViewById(R.id.iv_msg)).getDrawable()).getBitmap());

		// The action button goes to its target, a MainTab page, here the recharge tab, and the
		// promotion badge disappears.
		Activity front = click(detail, detail.findViewById(R.id.bt_action));
		assertEquals(MainTabActivity.class, front.getClass());
		assertEquals(RechargeActivity.class, AppRun.tab(front).getClass());
		assertEquals(View.GONE, center.findViewById(R.id.tv_privilege_count).getVisibility());
	}

	@Test
	public void promotionsLoadTwentyAtATimeAndOneIsDeleted() throws Exception {
		Activity main = signIn("13511110012");
		// 21 added items plus the server's own promotion make 22 in all. The first page shows 20
		// with the more toolbar, and loading more shows all 22 and hides the toolbar.
		for (int i = 1; i <= 21; i++) news.addNews(uid, PRIVILEGE, "center", "活动" + i, "第" + i + "期", "");
		main = pull(main);
		Activity list = click(main, center(main).findViewById(R.id.v_privilege));
		ListView lv = (ListView) list.findViewById(R.id.lv_list);
		assertEquals(20, lv.getAdapter().getCount());
		assertEquals(View.VISIBLE, list.findViewById(R.id.toolbar).getVisibility());
		click(list, list.findViewById(R.id.btn_more));
		assertEquals(22, lv.getAdapter().getCount());
		assertEquals(View.GONE, list.findViewById(R.id.toolbar).getVisibility());

		// Holding a row leaves the list in front and opens the delete dialog. Confirming removes
		// the row from both the list and the store.
		assertEquals(FreeActivity.class, hold(list, lv.getChildAt(0)).getClass());
		Dialog d = AppRun.dialog();
		assertTrue(AppRun.dialogTexts().contains("是否删除此条消息"));
		click(list, d.findViewById(R.id.btnOk));
		assertEquals(21, lv.getAdapter().getCount());
		assertEquals(21, MessageHelper.getInstance().queryCount(uid, PRIVILEGE));
	}

	@Test
	public void emptyPromotionListShowsTheHint() throws Exception {
		Activity main = signIn("13511110013");
		// Without a pull nothing is stored, so the empty hint shows in place of the list.
		Activity list = click(main, center(main).findViewById(R.id.v_privilege));
		assertEquals(View.VISIBLE, list.findViewById(R.id.none_tips).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.lv_list).getVisibility());

		// The list of another category: its right button clears it once confirmed.
		pull(main);
		// After the pull, the notice category has rows. Its right button clears all of them once
		// confirmed, and the stored count drops to 0.
		list = AppRun.start(new Intent(app, FreeActivity.class).putExtra("category", NOTICE));
		assertEquals(View.VISIBLE, list.findViewById(R.id.lv_list).getVisibility());
		click(list, list.findViewById(R.id.tv_right));
		assertTrue(AppRun.dialogTexts().contains("确认清空当前所有信息？"));
		click(list, AppRun.dialog().findViewById(R.id.btnOk));
		assertEquals(View.VISIBLE, list.findViewById(R.id.none_tips).getVisibility());
		assertEquals(0, MessageHelper.getInstance().queryCount(uid, NOTICE));
	}

	@Test
	public void noticesAreReadFollowedAndDeleted() throws Exception {
		Activity main = signIn("13511110021");
		news.addNews(uid, "系统公告", "center", "邀请好友送话费", "分享给好友, 双方各得话费。", "ShareActivity");
		// The item sent as "push" becomes a notification whose id is its newsId.
		JSONObject push = news.addNews(uid, NOTICE, "push", "话费到账", "您的赠送话费已到账。", "");
		main = pull(main);
		assertNotNull(notification(push.getIntValue("newsId")));
		Activity center = center(main);
		assertEquals("2", AppRun.texts(center.findViewById(R.id.tv_notice_count)).trim());

		Activity list = click(main, center.findViewById(R.id.v_notice));
		assertEquals(MessageActivity.class, list.getClass());
		// Opening the list clears the badge and cancels the pushed item's notification.
		assertEquals(View.GONE, center.findViewById(R.id.tv_notice_count).getVisibility());
		assertNull("its notification is cancelled", notification(push.getIntValue("newsId")));

		// Delete mode: nothing chosen, then the tip chosen and deleted.
		click(list, list.findViewById(R.id.tv_right));
		assertEquals(View.VISIBLE, row(list, "拨拨使用小贴士").findViewById(R.id.cbSelect).getVisibility());
		click(list, list.findViewById(R.id.tv_right));
		assertTrue(AppRun.dialogTexts().contains("你还未选择任何消息"));
		AppRun.dialog().dismiss();
		click(list, row(list, "拨拨使用小贴士").findViewById(R.id.cbSelect));
		click(list, list.findViewById(R.id.tv_right));
		Dialog confirm = AppRun.dialog();
		assertTrue(AppRun.dialogTexts().contains("确认删除选中的消息？"));
		click(list, confirm.findViewById(R.id.btnOk));
		assertNull(row(list, "拨拨使用小贴士"));
		assertEquals(2, MessageHelper.getInstance().queryCount(uid, NOTICE));

		// A long press on a message with an action asks to delete it and stays on the list.
		assertEquals(MessageActivity.class, hold(list, row(list, "邀请好友送话费")).getClass());
		assertTrue(AppRun.dialogTexts().contains("是否删除此条消息"));
		click(list, AppRun.dialog().findViewById(R.id.btnCancel));
		click(list, list.findViewById(R.id.tv_left));
		assertEquals(View.GONE, row(list, "话费到账").findViewById(R.id.cbSelect).getVisibility());
		View row = row(list, "邀请好友送话费");
		ListView lv = (ListView) list.findViewById(R.id.lv_list);
		lv.performItemClick(row, lv.indexOfChild(row), 0);
		assertEquals(ShareActivity.class, AppRun.follow(list, 800).getClass());
	}

	@Test
	public void resentNewsReplacesItsStoredRow() throws Exception {
		Activity main = signIn("13511110022");
		JSONObject item = news.addNews(uid, "系统公告", "center", "系统维护通知", "今晚维护。", "");
		main = pull(main);
		// The item is changed and sent again with the same newsId, so the second pull overwrites
		// the stored row instead of adding one, and the title appears once.
		item.put("content", "维护改到明晚。");
		news.send(item);
		main = pull(main);
		Activity list = click(main, center(main).findViewById(R.id.v_notice));
		String shown = AppRun.texts(list);
		assertTrue(shown, shown.contains("维护改到明晚。"));
		assertEquals(shown, shown.indexOf("系统维护通知"), shown.lastIndexOf("系统维护通知"));

		// Brought back from a notification with that message's row, then for the category again.
		int rowid = MessageHelper.getInstance().queryROWID(uid, NOTICE, item.getIntValue("newsId"));
		ListView lv = (ListView) list.findViewById(R.id.lv_list);
		AppRun.start(new Intent(app, MessageActivity.class).putExtra("category", NOTICE).putExtra("notifyId", rowid));
		assertEquals(1, lv.getAdapter().getCount());
		AppRun.start(new Intent(app, MessageActivity.class).putExtra("category", NOTICE));
		assertEquals(2, lv.getAdapter().getCount());
	}

	@Test
	public void popUpsShowOneByOneAndStayReadOnceAnswered() throws Exception {
		Activity main = signIn("13511110031");
		// News ids are the server's, shared by all accounts: they differ from the rows on the phone.
		news.addNews("10000000", NOTICE, "center", "别人的消息", "这条不是你的。", "");
		news.addNews(uid, NOTICE, "pop", "签到提醒", "今天还没有签到哦。", "");
		news.addNews(uid, PRIVILEGE, "pop", "充值有礼", "充值即送话费。", "RechargeActivity").put("btText", "去充值");
		main = pull(main);
		List<String> shown = new ArrayList<>();
		Dialog d;
		// Dialogs come one at a time from a queue, and answering one shows the next until none is
		// left. The other account's item never appears, so exactly two titles are collected.
		while ((d = AppRun.dialog()) != null) {
			shown.add(title(d));
			if (title(d).equals("签到提醒")) {
				assertTrue(AppRun.dialogTexts().contains("今天还没有签到哦。"));
				// A pop-up without an action hides OK and is answered with Cancel. One with an
				// action labels OK with btText and opens its target tab.
				assertEquals(View.GONE, d.findViewById(R.id.btnOk).getVisibility());
				click(main, d.findViewById(R.id.btnCancel));
			} else {
				assertEquals("去充值", ((TextView) d.findViewById(R.id.btnOk)).getText().toString());
				main = click(main, d.findViewById(R.id.btnOk));
				assertEquals(RechargeActivity.class, AppRun.tab(main).getClass());
			}
		}
		assertEquals(2, shown.size());

		// The next pop brings the unread ones of today back to the queue, not the answered one.
		news.addNews(uid, NOTICE, "pop", "流量包上新", "新流量包已上架。", "");
		main = pull(main);
		assertEquals("流量包上新", title(AppRun.dialog()));
		click(main, AppRun.dialog().findViewById(R.id.btnCancel));
		shown.clear();
		while ((d = AppRun.dialog()) != null) {
			shown.add(title(d));
			click(main, d.findViewById(R.id.btnCancel));
		}
		// The answered pop-up stays read, so only the unanswered ones of the day return after the
		// new one.
		assertFalse(shown.toString(), shown.contains("签到提醒"));
	}

	@Test
	public void pushNotificationOpensItsMessage() throws Exception {
		Activity main = signIn("13511110041");
		JSONObject push = news.addNews(uid, PRIVILEGE, "push", "限时特惠", "今日充值送双倍。", "");
		// desc becomes the notification's text, while the title stays the item's title.
		push.put("desc", "充值送双倍话费");
		main = pull(main);
		Notification n = notification(push.getIntValue("newsId"));
		assertEquals("限时特惠", shadowOf(n).getContentTitle());
		assertEquals("充值送双倍话费", shadowOf(n).getContentText());

		// The notification's PendingIntent opens the promotion detail and cancels the
		// notification.
		n.contentIntent.send();
		Activity detail = AppRun.follow(main, 800);
		assertEquals(FreeDetailActivity.class, detail.getClass());
		assertTrue(AppRun.texts(detail).contains("限时特惠\n活动时间："));
		assertNull(notification(push.getIntValue("newsId")));
		detail.finish();
		// Only that message is read: the other promotion stays unread.
		Activity center = center(AppRun.follow(detail, 500));
		// Only the opened promotion is marked read, so the server's own promotion keeps the badge
		// at 1.
		assertEquals("1", AppRun.texts(center.findViewById(R.id.tv_privilege_count)).trim());
	}

	@Test
	public void reminderNotificationOpensTheApp() throws Exception {
		Activity main = signIn("13511110042");
		// The reminder receiver is invoked directly, and it posts a notification under the id
		// R.string.app_name.
		new BoboAlarm().onReceive(app, new Intent(app, BoboAlarm.class));
		Notification n = notification(R.string.app_name);
		assertEquals("拨拨很想你", shadowOf(n).getContentTitle());
		n.contentIntent.send();
		assertEquals(MainTabActivity.class, AppRun.follow(main, 500).getClass());
	}

	@Test
	public void adBannersOpenTheirTargetsAndNoAdsKeepsTheDefault() throws Exception {
		// The ad is queued for the saved account's uid before sign-in, so the keypad loads it on
		// first show.
		news.addAd(AppRun.savedAccount("13511110051", "123456").uid, "KeypadActivity", "活动详情", "http://www.provider.example/act.html");
		Activity main = signIn("13511110051");
		Activity keypad = AppRun.tab(main);
		assertEquals(View.VISIBLE, keypad.findViewById(R.id.adsView).getVisibility());
		assertEquals(View.GONE, keypad.findViewById(R.id.iv_ads_default).getVisibility());
		ViewGroup slides = (ViewGroup) keypad.findViewById(R.id.vffree);
		// The ad view holds two slides. Slide 1 opens its web address with ACTION_VIEW, and slide
		// 0 opens an app page, here the recharge tab.
		assertEquals(2, slides.getChildCount());
		assertNotNull(((BitmapDrawable) ((ImageView) slides.getChildAt(0)).getDrawable()).getBitmap());
		slides.getChildAt(1).performClick();
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.provider.example/act.html", web.getDataString());

		main = click(main, slides.getChildAt(0));
		Activity recharge = AppRun.tab(main);
		assertEquals(RechargeActivity.class, recharge.getClass());
		// 4.5 s lets the recharge page fill in its delayed content before it is checked.
		AppRun.follow(main, 4500);
		assertTrue(AppRun.texts(recharge.findViewById(R.id.linscy)).contains("包月套餐更划算"));

		Activity contacts = AppRun.tab(main, R.id.button2);
		AppRun.follow(main, 1000);
		// The contacts tab has no ad, so the default image stays and the ad view is hidden.
		assertEquals(View.VISIBLE, contacts.findViewById(R.id.iv_ads_default).getVisibility());
		assertEquals(View.GONE, contacts.findViewById(R.id.adsView).getVisibility());
	}

	@Test
	public void forcedUpdateIsDownloadedThenTheInstallPromptShows() throws Exception {
		Activity main = signIn("13511110061");
		// These static fields are shared by the whole server, which is why the finally block
		// restores them even when the wait fails. Otherwise later tests would see a forced update.
		ServiceActions.releaseVersion = 2;
		ServiceActions.releaseDescription = "修复通话问题";
		ServiceActions.releaseMust = "y";
		try {
			main = pull(main);
			AppRun.until(main, () -> AppRun.dialog() != null);
		} finally {
			ServiceActions.releaseVersion = 1;
			ServiceActions.releaseDescription = "";
			ServiceActions.releaseMust = "n";
		}
		Dialog d = AppRun.dialog();
		assertEquals("更新提示", title(d));
		assertTrue(AppRun.dialogTexts().contains("修复通话问题"));
		// A forced update cannot be dismissed: the dialog is not cancelable and has no cancel
		// button.
		assertFalse(shadowOf(d).isCancelable());
		assertEquals(View.GONE, d.findViewById(R.id.btnCancel).getVisibility());
		click(main, d.findViewById(R.id.btnOk));

		// The system finishes the download and tells the app.
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager sdm = Shadow.extract(dm);
		assertEquals(1, sdm.getRequestCount());
		// The app keeps the download id under "id" in the com.wjt.download preferences, and the
		// test uses it to find the request.
		long id = app.getSharedPreferences("com.wjt.download", 0).getLong("id", -1);
		DownloadManager.Request req = sdm.getRequest(id);
		ShadowDownloadManager.ShadowRequest sr = Shadow.extract(req);
		// The download is finished by hand: the request is marked successful, an empty file is
		// written at its destination, and the completion broadcast carries the same id.
		sr.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		File apk = new File(sr.getDestination().getPath());
		apk.getParentFile().mkdirs();
		new FileOutputStream(apk).close();
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		Activity prompt = AppRun.follow(main, 500);
		assertEquals(DialogAct.class, prompt.getClass());
		assertTrue(AppRun.texts(prompt).contains(apk.getName() + "已下载完成！"));
		// OK starts the package-archive install intent and finishes the prompt.
		prompt.findViewById(R.id.btnOk).performClick();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(prompt.isFinishing());
	}
}
