package com.lanvevio.jobs;

import static com.lanvevio.jobs.LotteryJobsTest.dialog;
import static com.lanvevio.jobs.LotteryJobsTest.press;
import static com.lanvevio.jobs.LotteryJobsTest.sent;
import static com.lanvevio.jobs.LotteryJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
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
import com.wjt.lib.utils.TableProvider;

import cn.sharesdk.framework.Platform;

import java.util.Arrays;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.StandIn;

/** J50-J55: sharing, inviting by SMS, rating, the offer wall, the shop and the Earn hub. */
@RunWith(RobolectricTestRunner.class)
public class EarnJobsTest {

	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	private static Activity center(StandIn.Account a) {
		AppRun.savedAccount(a.phone, a.pwd);
		Activity main = AppRun.launch(3000);
		main.findViewById(R.id.button6).performClick();
		return AppRun.tab(AppRun.follow(main, 500));
	}

	private static Activity click(Activity from, int id) {
		from.findViewById(id).performClick();
		return AppRun.follow(from, 1500);
	}

	private static StandIn.Account account(String phone) {
		return AppRun.server.addAccount(phone, "123456");
	}

	/** Earn, the way the app reaches it: the lottery finds none running and its dialog's OK. */
	private static Activity earn(StandIn.Account a) {
		a.data.put("lotteryOff", Boolean.TRUE);
		Activity lottery = click(center(a), R.id.v_draw);
		press(R.id.btnOk);
		return AppRun.follow(lottery, 1500);
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.okboo.preferences.default", Context.MODE_PRIVATE);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static int count(String action, StandIn.Account a) {
		int n = 0;
		synchronized (AppRun.server.received) {
			for (String line : AppRun.server.received) {
				if (line.startsWith(action + " ") && line.contains("uid=" + a.uid + ",")) {
					n++;
				}
			}
		}
		return n;
	}

	/** The market app is in front from now on (as after the user opened it). */
	private static void marketInFront() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(task));
	}

	/** Follows the app while the rating watcher counts its 30 s of real time. */
	private static void waitFor(Activity a, java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 5 && !done.getAsBoolean(); i++) {
			AppRun.until(a, done);
		}
	}

	@Test
	public void shareTheAppRewardedOncePerPlatform() {
		StandIn.Account a = account("13850500001");
		Activity center = center(a);
		Activity share = click(center, R.id.v_share);
		assertTrue(sent("query_share_content", a).contains("type=1"));
		ViewGroup rows = (ViewGroup) share.findViewById(R.id.llyt_share);
		assertTrue(texts(share), texts(share).contains("QQ好友\nQQ空间\n新浪微博\n腾讯微博"));

		rows.getChildAt(0).performClick();
		AppRun.until(share, () -> dialog().contains("分享成功"));
		assertTrue(dialog(), dialog().contains("分享成功, 您获得了5分钟通话时长"));
		assertTrue(sent("commit_share", a).contains("platform=QQ"));
		AppRun.until(share, () -> texts(center).contains("约可通话5分钟"));
		assertTrue(texts(center), texts(center).contains("约可通话5分钟"));

		rows.getChildAt(0).performClick();
		AppRun.until(share, () -> "分享成功".equals(toast()));
		assertEquals("分享成功", toast());

		Platform.cancelNext = true;
		rows.getChildAt(1).performClick();
		AppRun.until(share, () -> "分享取消".equals(toast()));
		assertEquals("分享取消", toast());
		assertTrue(sent("commit_share", a).contains("platform=QQ"));
	}

	@Test
	public void inviteATypedNumberAndAPickedContactBySms() {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(TableProvider.Phones.class, ContactsContract.AUTHORITY);
		ContentValues v = new ContentValues();
		v.put(Phone.CONTACT_ID, 1);
		v.put(Phone.DISPLAY_NAME, "王五");
		v.put(Phone.NUMBER, "13751510001");
		v.put(Phone.TYPE, Phone.TYPE_MOBILE);
		app.getContentResolver().insert(Phone.CONTENT_URI, v);
		StandIn.Account a = account("13851510001");
		Activity recommend = click(center(a), R.id.v_recommend);

		((EditText) recommend.findViewById(R.id.recomNums)).setText("13951510002");
		Activity contacts = click(recommend, R.id.btnAddReocm);
		contacts.findViewById(R.id.tv_recomall).performClick();
		assertEquals(RecommendActivity.class, click(contacts, R.id.bt_recom_ok).getClass());
		assertTrue(texts(recommend), texts(recommend).contains("2人\n王五\n13951510002"));

		// the phone's SIM sends the SMS (Robolectric's SmsManager records it)
		ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
		recommend.findViewById(R.id.btnRecommend).performClick();
		AppRun.until(recommend, () -> "你已推荐2个好友!".equals(toast()));
		assertEquals("你已推荐2个好友!", toast());
		assertTrue(sent("Invite_Notice", a).contains("invitee=13751510001,13951510002"));
		assertEquals(Arrays.asList("13751510001", "13951510002"), a.data.get("invites"));
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("13951510002", sms.getDestinationAddress());
		assertTrue(sms.getParts().toString(), String.join("", sms.getParts()).endsWith("a" + a.uid));
		assertEquals(View.GONE, recommend.findViewById(R.id.tvtotal).getVisibility());
	}

	@Test
	public void inviteChecksTheNumbers() {
		Activity recommend = click(center(account("13851510003")), R.id.v_recommend);
		recommend.findViewById(R.id.btnRecommend).performClick();
		assertEquals("请选择您要邀请的好友", toast());

		EditText input = (EditText) recommend.findViewById(R.id.recomNums);
		input.setText("12345678901");
		assertEquals("请输入11位有效手机号码", toast());
		assertEquals("1234567890", input.getText().toString());
		input.setText("13951510004");
		input.setText("13951510004");
		assertEquals("已添加相同号码", toast());
		assertEquals("", input.getText().toString());

		for (int i = 10; i < 29; i++) {
			input.setText("139515100" + i);
		}
		assertTrue(texts(recommend), texts(recommend).contains("20人"));
		input.setText("1");
		assertEquals("你还可输入0个号码", toast());

		// a chip tapped goes away
		ViewGroup chips = (ViewGroup) recommend.findViewById(R.id.linCon);
		chips.getChildAt(0).performClick();
		AppRun.follow(recommend, 1000);
		assertEquals(19, chips.getChildCount());
		assertTrue(texts(recommend), texts(recommend).contains("19人"));
	}

	@Test
	public void rateTheAppInTheMarketForFiveMinutes() {
		StandIn.Account a = account("13852520001");
		Activity center = center(a);
		final View entry = center.findViewById(R.id.v_comment);
		AppRun.until(center, () -> entry.getVisibility() == View.VISIBLE);
		marketInFront();
		entry.performClick();
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=" + center.getPackageName(), market.getDataString());

		waitFor(center, () -> toast() != null);
		assertEquals("您获得了5分钟赠送话费！", toast());
		assertEquals(a.uid, prefs().getString("EARN_HAOPING_FIRST", ""));
		assertEquals(5, a.calltime);
	}

	@Test
	public void ratingNeedsAMarketAndARepeatIsKeptWithoutReward() {
		// rated before (e.g. on another phone): this phone has no mark yet
		StandIn.Account a = account("13852520002");
		a.data.put("goodComment", Boolean.TRUE);
		Activity earn = earn(a);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		earn.findViewById(R.id.llyt_rating).performClick();
		assertEquals("您还没有安装应用市场", toast());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		marketInFront();
		earn.findViewById(R.id.llyt_rating).performClick();
		waitFor(earn, () -> a.uid.equals(prefs().getString("EARN_HAOPING_FIRST", "")));
		assertEquals(a.uid, prefs().getString("EARN_HAOPING_FIRST", ""));
		assertEquals(1, count("goodComment", a));
		AppRun.follow(earn, 500);
		assertEquals("您还没有安装应用市场", toast());
		assertEquals(0, a.calltime);
	}

	@Test
	public void offerWallAwardIsNotifiedAndRefreshesTheBalance() {
		StandIn.Account a = account("13853530001");
		Activity wall = click(center(a), R.id.v_download);
		AdManager ads = AdManager.getInstance();
		int shown = ads.offersWallShown;
		wall.findViewById(R.id.v_ad).performClick();
		assertEquals(shown + 1, ads.offersWallShown);
		assertEquals(a.uid + " BoBo", ads.userId + " " + ads.brand);

		NotificationManager nm = (NotificationManager) wall.getSystemService(Context.NOTIFICATION_SERVICE);
		ads.earn("");
		AppRun.follow(wall, 500);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		int before = count("search_balance", a);
		ads.earn("0.50元");
		AppRun.until(wall, () -> count("search_balance", a) > before);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("超级赚话费", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("您通过超级赚话费获得的0.50元话费奖励已到账，欢迎使用！", n.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(count("search_balance", a) > before);
	}

	@Test
	public void shopListsTheGoodsAndTheOrders() {
		StandIn.Account a = account("13854540001");
		JSONObject order = new JSONObject();
		order.put("orderId", "M0001");
		order.put("name", "蓝牙耳机");
		order.put("money", "99.00");
		order.put("state", "已发货");
		order.put("time", "2024-05-02 09:30");
		JSONArray bought = new JSONArray();
		bought.add(order);
		a.data.put("mall_buy", bought);
		Activity shop = click(center(a), R.id.v_shop);
		assertTrue(texts(shop), texts(shop).contains("拨拨定制充电宝") && texts(shop).contains("去电显号30天"));
		int margin = shop.getResources().getDimensionPixelOffset(R.dimen.shop_list_margin);
		int width = shop.getResources().getDisplayMetrics().widthPixels;
		assertEquals((width - 2 * margin) / 2, shop.findViewById(R.id.v_cursor).getLayoutParams().width);

		Activity orders = click(shop, R.id.tv_right);
		assertEquals(ShopBuyRecoderActivity.class, orders.getClass());
		assertTrue(texts(orders), texts(orders).contains("M0001") && texts(orders).contains("已发货"));
	}

	@Test
	public void earnHubOpensWhenNoLotteryRunsAndLeadsToTheRewards() {
		StandIn.Account a = account("13855550001");
		Activity earn = earn(a);
		assertEquals(EarnActivity.class, earn.getClass());
		assertTrue(texts(earn), texts(earn).contains("邀请好友") && texts(earn).contains("好评送话费"));
		Activity recommend = click(earn, R.id.llyt_recom);
		assertEquals(RecommendActivity.class, recommend.getClass());
		recommend.finish();
		AppRun.follow(recommend, 500);
		assertEquals(ShareActivity.class, click(earn, R.id.llyt_share).getClass());
		assertTrue(sent("query_share_content", a).contains("type=1"));
	}
}
