package com.lanvevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalritor.R;
import com.lanvevio.AppRun;
import com.lanvevio.activity.EarnActivity;
import com.lanvevio.activity.RecommendActivity;
import com.lanvevio.activity.ShareActivity;
import com.lanvevio.activity.ShopBuyRecoderActivity;
import com.wjt.ads.AdManager;

import cn.sharesdk.framework.Platform;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import server.StandIn;

/** Sharing, inviting by SMS, rating, the offer wall, the shop and the Earn hub. */
@RunWith(RobolectricTestRunner.class)
public class EarnJobsTest {

	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	private static Activity center(StandIn.Account a) {
		// Signs in with the account's own phone and password, so they must match what was
		// registered.
		return AppRun.tab(AppRun.signIn(a.phone, a.pwd), R.id.button6);
	}

	private static StandIn.Account account(String phone) {
		// Registers a fresh account with a fixed password; since the server is shared, each test
		// passes its own phone number.
		return AppRun.server.addAccount(phone, "123456");
	}

	/** Earn, the way the app reaches it: the lottery finds none running and its dialog's OK. */
	private static Activity earn(StandIn.Account a) {
		// lotteryOff in the account data makes the draw find no lottery, and the OK of its dialog
		// leads on to Earn.
		a.data.put("lotteryOff", Boolean.TRUE);
		Activity lottery = AppRun.click(center(a), R.id.v_draw, 1500);
		return AppRun.press(lottery, R.id.btnOk, 1500);
	}

	/** The market app is in front from now on (as after the user opened it). */
	private static void marketInFront() {
		inFront(new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity"));
	}

	private static void inFront(ComponentName top) {
		// Replaces the shadow ActivityManager's task list with a single task topped by the given
		// component, so a query for running tasks reports it in front.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top;
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/** Whether a rating watcher thread of that activity still runs. */
	private static boolean watching(Activity a) {
		// Scans every live thread's stack for a run frame in an inner or anonymous class of the
		// activity; any such runnable counts, not only the watcher.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement e : stack) {
				if (e.getClassName().startsWith(a.getClass().getName() + "$") && "run".equals(e.getMethodName())) return true;
			}
		}
		return false;
	}

	/** Follows the app while the rating watcher counts its 30 s of real time. */
	private static void waitFor(Activity a, java.util.function.BooleanSupplier done) {
		// Runs at most five rounds of AppRun.until and stops early once done holds, so a watcher
		// needing more real time than one round can still finish.
		for (int i = 0; i < 5 && !done.getAsBoolean(); i++) {
			AppRun.until(a, done);
		}
	}

	@Test
	public void shareTheAppRewardedOncePerPlatform() {
		StandIn.Account a = account("13850500001");
		Activity center = center(a);
		Activity share = AppRun.click(center, R.id.v_share, 1500);
		// Opening the share screen asks the server for share content of type 1 for this account.
		assertTrue(AppRun.lastRequest("query_share_content", a.uid).contains("type=1"));
		ViewGroup rows = (ViewGroup) share.findViewById(R.id.llyt_share);
		assertTrue(AppRun.texts(share), AppRun.texts(share).contains("QQ好友\nQQ空间\n新浪微博\n腾讯微博"));

		// The first QQ share earns five minutes: a dialog announces it, commit_share carries
		// platform=QQ and the center tab shows the new talk time.
		rows.getChildAt(0).performClick();
		AppRun.until(share, () -> AppRun.dialogTexts().contains("分享成功"));
		assertTrue(AppRun.dialogTexts(), AppRun.dialogTexts().contains("分享成功, 您获得了5分钟通话时长"));
		assertTrue(AppRun.lastRequest("commit_share", a.uid).contains("platform=QQ"));
		AppRun.until(share, () -> AppRun.texts(center).contains("约可通话5分钟"));
		assertTrue(AppRun.texts(center), AppRun.texts(center).contains("约可通话5分钟"));

		// Sharing to the same platform again gives just the plain success toast, with no reward
		// dialog.
		rows.getChildAt(0).performClick();
		AppRun.until(share, () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		// With cancelNext set, the next share ends cancelled and the last commit_share still names
		// QQ, so the cancelled share commits nothing.
		Platform.cancelNext = true;
		rows.getChildAt(1).performClick();
		AppRun.until(share, () -> "分享取消".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("分享取消", ShadowToast.getTextOfLatestToast());
		assertTrue(AppRun.lastRequest("commit_share", a.uid).contains("platform=QQ"));
	}

	@Test
	public void inviteATypedNumberAndAPickedContactBySms() {
		AppRun.phoneProviders();
		AppRun.addContact(1, "王五", "13751510001");
		StandIn.Account a = account("13851510001");
		Activity recommend = AppRun.click(center(a), R.id.v_recommend, 1500);

		((EditText) recommend.findViewById(R.id.recomNums)).setText("13951510002");
		// The typed number plus every contact picked with select-all gives two invitees back on
		// the invite screen.
		Activity contacts = AppRun.click(recommend, R.id.btnAddReocm, 1500);
		contacts.findViewById(R.id.tv_recomall).performClick();
		assertEquals(RecommendActivity.class, AppRun.click(contacts, R.id.bt_recom_ok, 1500).getClass());
		assertTrue(AppRun.texts(recommend), AppRun.texts(recommend).contains("2人\n王五\n13951510002"));

		// the phone's SIM sends the SMS (Robolectric's SmsManager records it)
		recommend.findViewById(R.id.btnRecommend).performClick();
		// Both invitees are reported comma-joined in one request and stored on the account. The
		// last SMS goes to the typed number, with text ending in a followed by the uid.
		AppRun.until(recommend, () -> "你已推荐2个好友!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("你已推荐2个好友!", ShadowToast.getTextOfLatestToast());
		assertTrue(AppRun.lastRequest("Invite_Notice", a.uid).contains("invitee=13751510001,13951510002"));
		assertEquals(Arrays.asList("13751510001", "13951510002"), a.data.get("invites"));
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("13951510002", sms.getDestinationAddress());
		assertTrue(sms.getParts().toString(), String.join("", sms.getParts()).endsWith("a" + a.uid));
		assertEquals(View.GONE, recommend.findViewById(R.id.tvtotal).getVisibility());
	}

	@Test
	public void inviteChecksTheNumbers() {
		Activity recommend = AppRun.click(center(account("13851510003")), R.id.v_recommend, 1500);
		// Sending with no numbers is refused.
		recommend.findViewById(R.id.btnRecommend).performClick();
		assertEquals("请选择您要邀请的好友", ShadowToast.getTextOfLatestToast());

		EditText input = (EditText) recommend.findViewById(R.id.recomNums);
		// An 11-digit entry not accepted as a mobile number raises the toast and loses its last
		// digit.
		input.setText("12345678901");
		assertEquals("请输入11位有效手机号码", ShadowToast.getTextOfLatestToast());
		assertEquals("1234567890", input.getText().toString());
		// Entering a number already added toasts and clears the field.
		input.setText("13951510004");
		input.setText("13951510004");
		assertEquals("已添加相同号码", ShadowToast.getTextOfLatestToast());
		assertEquals("", input.getText().toString());

		// Numbers 13951510010 to 13951510028 add 19 to the one above, making 20, the limit.
		for (int i = 10; i < 29; i++) {
			input.setText("139515100" + i);
		}
		assertTrue(AppRun.texts(recommend), AppRun.texts(recommend).contains("20人"));
		// Any input past the limit is refused, with zero numbers left.
		input.setText("1");
		assertEquals("你还可输入0个号码", ShadowToast.getTextOfLatestToast());

		// a chip tapped goes away
		ViewGroup chips = (ViewGroup) recommend.findViewById(R.id.linCon);
		// Tapping the first chip removes it, bringing both the chip row and the counter to 19.
		AppRun.click(recommend, chips.getChildAt(0), 1000);
		assertEquals(19, chips.getChildCount());
		assertTrue(AppRun.texts(recommend), AppRun.texts(recommend).contains("19人"));
	}

	@Test
	public void rateTheAppInTheMarketForFiveMinutes() {
		StandIn.Account a = account("13852520001");
		Activity center = center(a);
		final View entry = center.findViewById(R.id.v_comment);
		// The rating entry becomes visible asynchronously, so the test waits for it before
		// clicking.
		AppRun.until(center, () -> entry.getVisibility() == View.VISIBLE);
		// back before the market was seen in front: the watcher stops
		inFront(new ComponentName(center, center.getClass()));
		entry.performClick();
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		AppRun.follow(center, 500);
		assertTrue(watching(center));
		shadowOf(center).receiveResult(market, Activity.RESULT_CANCELED, null);
		AppRun.until(center, () -> !watching(center));
		assertFalse(watching(center));

		// With the market in front, the click opens the market's details page for the app's own
		// package. Given enough real time, the watcher grants five minutes, saves the uid under
		// EARN_HAOPING_FIRST and raises calltime to 5.
		marketInFront();
		entry.performClick();
		market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=" + center.getPackageName(), market.getDataString());

		waitFor(center, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("您获得了5分钟赠送话费！", ShadowToast.getTextOfLatestToast());
		assertEquals(a.uid, AppRun.prefs().getString("EARN_HAOPING_FIRST", ""));
		assertEquals(5, a.calltime);
	}

	@Test
	public void ratingNeedsAMarketAndARepeatIsKeptWithoutReward() {
		// rated before (e.g. on another phone): this phone has no mark yet
		StandIn.Account a = account("13852520002");
		// goodComment on the server marks the account as having rated before.
		a.data.put("goodComment", Boolean.TRUE);
		Activity earn = earn(a);
		// checkActivities(true) makes starting an activity with no handler fail, so the rating
		// click reports that no market is installed.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		earn.findViewById(R.id.llyt_rating).performClick();
		assertEquals("您还没有安装应用市场", ShadowToast.getTextOfLatestToast());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		marketInFront();
		// The repeat still sends exactly one goodComment request and records the uid, but half a
		// second later the no-market toast is still the latest and calltime stays 0.
		earn.findViewById(R.id.llyt_rating).performClick();
		waitFor(earn, () -> a.uid.equals(AppRun.prefs().getString("EARN_HAOPING_FIRST", "")));
		assertEquals(a.uid, AppRun.prefs().getString("EARN_HAOPING_FIRST", ""));
		assertEquals(1, AppRun.requests("goodComment", a.uid).size());
		AppRun.follow(earn, 500);
		assertEquals("您还没有安装应用市场", ShadowToast.getTextOfLatestToast());
		assertEquals(0, a.calltime);
	}

	@Test
	public void offerWallAwardIsNotifiedAndRefreshesTheBalance() {
		StandIn.Account a = account("13853530001");
		Activity wall = AppRun.click(center(a), R.id.v_download, 1500);
		AdManager ads = AdManager.getInstance();
		// Read before the click so the increment is measured on the shared AdManager instance.
		int shown = ads.offersWallShown;
		wall.findViewById(R.id.v_ad).performClick();
		assertEquals(shown + 1, ads.offersWallShown);
		// The wall is opened with the account's uid as user id and BoBo as brand.
		assertEquals(a.uid + " BoBo", ads.userId + " " + ads.brand);

		NotificationManager nm = (NotificationManager) wall.getSystemService(Context.NOTIFICATION_SERVICE);
		// An empty award posts no notification; an amount posts one with the amount in its text
		// and triggers a balance query.
		ads.earn("");
		AppRun.follow(wall, 500);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		// Read once into a local that never changes, so the lambda can compare the growing count
		// of search_balance requests against it.
		int before = AppRun.requests("search_balance", a.uid).size();
		ads.earn("0.50元");
		AppRun.until(wall, () -> AppRun.requests("search_balance", a.uid).size() > before);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("超级赚话费", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("您通过超级赚话费获得的0.50元话费奖励已到账，欢迎使用！", n.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(AppRun.requests("search_balance", a.uid).size() > before);
	}

	@Test
	public void shopListsTheGoodsAndTheOrders() {
		StandIn.Account a = account("13854540001");
		// One order is stored in mall_buy so the orders page has a row to show.
		JSONObject order = new JSONObject();
		order.put("orderId", "M0001");
		order.put("name", "蓝牙耳机");
		order.put("money", "99.00");
		order.put("state", "已发货");
		order.put("time", "2024-05-02 09:30");
		JSONArray bought = new JSONArray();
		bought.add(order);
		a.data.put("mall_buy", bought);
		Activity shop = AppRun.click(center(a), R.id.v_shop, 1500);
		assertTrue(AppRun.texts(shop), AppRun.texts(shop).contains("拨拨定制充电宝") && AppRun.texts(shop).contains("去电显号30天"));
		// The tab cursor is half the screen width left after both side margins: a 480 px screen
		// with 16 px margins gives (480 - 32) / 2 = 224.
		int margin = shop.getResources().getDimensionPixelOffset(R.dimen.shop_list_margin);
		int width = shop.getResources().getDisplayMetrics().widthPixels;
		assertEquals((width - 2 * margin) / 2, shop.findViewById(R.id.v_cursor).getLayoutParams().width);

		// The title's right button opens the order history, which lists the stored order's id and
		// state.
		Activity orders = AppRun.click(shop, R.id.tv_right, 1500);
		assertEquals(ShopBuyRecoderActivity.class, orders.getClass());
		assertTrue(AppRun.texts(orders), AppRun.texts(orders).contains("M0001") && AppRun.texts(orders).contains("已发货"));
	}

	@Test
	public void earnHubOpensWhenNoLotteryRunsAndLeadsToTheRewards() {
		StandIn.Account a = account("13855550001");
		Activity earn = earn(a);
		assertEquals(EarnActivity.class, earn.getClass());
		assertTrue(AppRun.texts(earn), AppRun.texts(earn).contains("邀请好友") && AppRun.texts(earn).contains("好评送话费"));
		// The invite screen is finished and followed away before the share link is used, and the
		// share screen again queries content of type 1.
		Activity recommend = AppRun.click(earn, R.id.llyt_recom, 1500);
		assertEquals(RecommendActivity.class, recommend.getClass());
		recommend.finish();
		AppRun.follow(recommend, 500);
		assertEquals(ShareActivity.class, AppRun.click(earn, R.id.llyt_share, 1500).getClass());
		assertTrue(AppRun.lastRequest("query_share_content", a.uid).contains("type=1"));
	}
}
