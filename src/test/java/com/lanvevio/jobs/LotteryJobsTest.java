/*
 * Tests for the lucky-draw screens reached from the User Center tab. Each test adds its own
 * account to AppRun.server, seeds its data map (luckdraws, leftCount, yesterdayCT), its balance or
 * its packages, then signs in with password "123456". The app's replies come asynchronously, so
 * the tests wait with AppRun.until or follow before checking screen text, dialogs and toasts.
 * Afterwards they read the account object and the recorded requests to confirm what the service
 * received and stored.
 */
package com.lanvevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalritor.R;
import com.lanvevio.AppRun;
import com.lanvevio.activity.LotteryNumActivity;
import com.lanvevio.activity.ShareActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StandIn;

/** The lucky draw, buying draws, draw records and rules, yesterday's ranking. */
@RunWith(RobolectricTestRunner.class)
public class LotteryJobsTest {
	/**
	 * The nine grid cells in screen order. Position i in this array is draw cell i+1, the number
	 * the share request reports.
	 */
	private static final int[] CELLS = { R.id.iv_lottery1, R.id.iv_lottery2, R.id.iv_lottery3, R.id.iv_lottery4,
			R.id.iv_lottery5, R.id.iv_lottery6, R.id.iv_lottery7, R.id.iv_lottery8, R.id.iv_lottery9 };

	/**
	 * Run once for the class, so all accounts live on one shared server, and each test uses a
	 * distinct phone number.
	 */
	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	/** Signs in (the stand-in's account for phone) and opens the lottery from Tab Center. */
	private static Activity lottery(String phone) {
		return AppRun.click(center(phone), R.id.v_draw, 1500);
	}

	private static Activity center(String phone) {
		// button6 is the User Center tab of MainTab.
		return AppRun.tab(AppRun.signIn(phone, "123456"), R.id.button6);
	}

	@Test
	public void drawStopsOnThePrizeCellShowsThePrizeAndSharesIt() {
		// Another account's past draw feeds the winners ticker, where its phone is shown masked as
		// 139****0046.
		StandIn.Account other = AppRun.server.addAccount("13946460046", "x");
		other.data.put("luckdraws", draws("2020-01-01 08:00:00", "30分钟通话时长"));
		StandIn.Account a = AppRun.server.addAccount("13846460001", "123456");
		Activity center = center(a.phone);
		Activity lottery = AppRun.click(center, R.id.v_draw, 1500);

		// the grid image is fetched from the service's address and kept for this lottery id
		assertEquals("1", AppRun.prefs().getString("drawing", ""));
		assertTrue(((ImageView) lottery.findViewById(R.id.iv_choujianggongge)).getDrawable() instanceof BitmapDrawable);
		String screen = AppRun.texts(lottery);
		// A new account starts with one chance, so the screen shows a remaining count of 1 beside
		// the prize stock figures.
		assertTrue(screen, screen.contains("剩余次数：1") && screen.contains("2份") && screen.contains("500份"));
		assertTrue(screen, screen.contains("139****0046 抽中了30分钟通话时长"));

		lottery.findViewById(R.id.btn_startlottery).performClick();
		AppRun.until(lottery, () -> AppRun.dialogTexts().contains("分享"));
		// The account had no draws before, so entry 0 of its luckdraws is the draw just made.
		String prize = ((JSONArray) a.data.get("luckdraws")).getJSONObject(0).getString("prize");
		assertTrue(AppRun.dialogTexts(), AppRun.dialogTexts().contains(prize));
		// With the only chance used, the count button turns into the exchange button.
		assertEquals("兑换", ((TextView) lottery.findViewById(R.id.btn_lotteryNum)).getText().toString());
		// When the animation stops, exactly one cell keeps a background, and cell records its
		// 1-based position.
		int lit = 0, cell = 0;
		for (int i = 0; i < 9; i++) {
			if (lottery.findViewById(CELLS[i]).getBackground() != null) {
				lit++;
				cell = i + 1;
			}
		}
		assertEquals(1, lit);

		// the balance refresh after the draw comes within seconds and Tab Center shows the service's figures
		int asked = AppRun.requests("search_balance", a.uid).size();
		a.balance = "8.80";
		long end = System.currentTimeMillis() + 20000;
		while (AppRun.requests("search_balance", a.uid).size() == asked && System.currentTimeMillis() < end) AppRun.follow(lottery, 50);
		AppRun.follow(lottery, 200);
		assertTrue(AppRun.texts(center), AppRun.texts(center).contains("8.80"));

		// The dialog's OK button shares the prize, and the content query carries the lit cell and
		// type=3.
		Activity share = AppRun.press(lottery, R.id.btnOk, 1500); // 分享
		assertEquals(ShareActivity.class, share.getClass());
		String query = AppRun.lastRequest("query_share_content", a.uid);
		assertTrue(query, query.contains("drawPosition=" + cell + ",") && query.contains("type=3"));
	}

	@Test
	public void drawNeedsTheNetworkAndAChanceAndRetriesWhenTheServiceRefuses() {
		StandIn.Account a = AppRun.server.addAccount("13846460002", "123456");
		Activity center = center(a.phone);
		ConnectivityManager cm = (ConnectivityManager) center.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo net = cm.getActiveNetworkInfo();
		// The current network info is saved before it is cleared, so it can be restored for the
		// rest of the test.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity lottery = AppRun.click(center, R.id.v_draw, 1500);
		assertTrue(AppRun.dialogTexts(), AppRun.dialogTexts().contains("无法连接，请确认网络正常！"));
		shadowOf(cm).setActiveNetworkInfo(net);
		// The offline lottery screen is closed and reopened, so the next attempt loads with the
		// network back.
		lottery.finish();
		lottery = AppRun.click(center, R.id.v_draw, 1500);

		// the draw left on screen was used meanwhile (e.g. on another phone): the service refuses
		a.data.put("leftCount", 0);
		lottery.findViewById(R.id.btn_startlottery).performClick();
		final Activity l = lottery;
		// The service refuses the draw with code 886. Pressing OK retries, and the retry learns
		// that no chance is left, which flips the button to exchange.
		AppRun.until(l, () -> AppRun.dialogTexts().contains("系统繁忙(886), 请稍后再试!"));
		AppRun.press(l, R.id.btnOk, 0); // 重试: asks the service again
		AppRun.until(l, () -> "兑换".equals(((TextView) l.findViewById(R.id.btn_lotteryNum)).getText().toString()));

		// A second attempt is now refused locally with the no-chance dialog, and its OK button
		// opens LotteryNumActivity to buy draws.
		lottery.findViewById(R.id.btn_startlottery).performClick();
		assertTrue(AppRun.dialogTexts(), AppRun.dialogTexts().contains("对不起, 您现在没有抽奖机会,\n马上使用话费兑换即可获得！"));
		assertEquals(LotteryNumActivity.class, AppRun.press(lottery, R.id.btnOk, 1500).getClass()); // 兑换
	}

	@Test
	public void buyDrawsWithTheBalance() {
		StandIn.Account a = AppRun.server.addAccount("13847470001", "123456");
		// At 0.50 per draw, buying 2 costs 1.00, so the balance goes from 3.00 to 2.00 and the
		// count from 1 to 3.
		a.balance = "3.00";
		Activity lottery = lottery(a.phone);
		Activity num = AppRun.click(lottery, R.id.btn_lotteryNum, 1500);
		String screen = AppRun.texts(num);
		assertTrue(screen, screen.contains("3.00") && screen.contains("0.5元/次"));

		((EditText) num.findViewById(R.id.et_inputnum)).setText("2");
		num.findViewById(R.id.btn_duihuan).performClick();
		AppRun.until(num, () -> AppRun.dialogTexts().contains("兑换成功"));
		assertTrue(AppRun.dialogTexts(), AppRun.dialogTexts().contains("兑换成功，本次兑换消耗您1.00\n元话费，您获得了2次抽奖机会！"));
		assertEquals("2.00", a.balance);
		final TextView count = (TextView) num.findViewById(R.id.tv_lotterynum);
		final TextView balance = (TextView) num.findViewById(R.id.tv_zhangHuYuE);
		// The screen refreshes after the dialog, so the test waits for both the new count and the
		// new balance.
		AppRun.until(num, () -> "3".equals(count.getText().toString()) && "2.00".equals(balance.getText().toString()));
		assertEquals("2.00", balance.getText().toString());

		// Going back updates the lottery screen's remaining count too.
		AppRun.click(num, R.id.tv_left, 500);
		assertEquals("剩余次数：3", ((TextView) lottery.findViewById(R.id.btn_lotteryNum)).getText().toString());
	}

	@Test
	public void exchangeChecksTheCountAndTheServiceChecksTheBalance() {
		// no balance, but a call package the phone counts as 10 x 0.15 = 1.50 yuan
		StandIn.Account a = AppRun.server.addAccount("13847470002", "123456");
		JSONObject pack = new JSONObject();
		pack.put("packagename", "包月套餐");
		pack.put("call_time", "600");
		pack.put("exp_time", "2099-12-31 00:00:00");
		a.packages.add(pack);
		Activity num = AppRun.click(lottery(a.phone), R.id.btn_lotteryNum, 1500);
		EditText input = (EditText) num.findViewById(R.id.et_inputnum);

		// Each bad input is rejected by a toast before any request is sent: empty, zero, and a
		// leading zero.
		String[][] refused = { { "", "请输入您要兑换的次数!" }, { "0", "兑换的次数不能为0，请重新输入！" },
				{ "01", "非法输入，次数开头不能为0,请重新输入！" } };
		for (String[] r : refused) {
			input.setText(r[0]);
			num.findViewById(R.id.btn_duihuan).performClick();
			assertEquals(r[1], ShadowToast.getTextOfLatestToast());
		}
		// 4 draws cost 2.00, more than the 1.50 the package is worth, so the phone refuses without
		// asking the service.
		input.setText("4");
		num.findViewById(R.id.btn_duihuan).performClick();
		assertTrue(AppRun.dialogTexts(), AppRun.dialogTexts().contains("对不起, 您的话费余额不足,\n请充值后重试！"));
		AppRun.press(num, R.id.btnCancel, 0);

		// 1 draw costs 0.50, within 1.50, so the request goes out. The service then checks the
		// real balance of 0.00 and refuses, and the balance stays unchanged.
		input.setText("1");
		num.findViewById(R.id.btn_duihuan).performClick();
		AppRun.until(num, () -> AppRun.dialogTexts().contains("余额不足"));
		assertTrue(AppRun.dialogTexts(), AppRun.dialogTexts().contains("您的话费余额为0.00元, 兑换1次需要0.50元, 余额不足"));
		assertEquals("0.00", a.balance);
		assertNotNull(AppRun.lastRequest("ex4LuckDraw", a.uid));
	}

	@Test
	public void drawRecordsAndRules() {
		StandIn.Account a = AppRun.server.addAccount("13848480001", "123456");
		a.data.put("luckdraws", draws("2024-05-01 10:00:00", "10分钟通话时长"));
		Activity lottery = lottery(a.phone);
		// The records screen lists each draw's time and prize on consecutive lines.
		Activity records = AppRun.click(lottery, R.id.btn_lotteryrecord, 1500);
		assertTrue(AppRun.texts(records), AppRun.texts(records).contains("2024-05-01 10:00:00\n10分钟通话时长"));

		AppRun.click(records, R.id.tv_back, 500);
		Activity rules = AppRun.click(lottery, R.id.btn_lotteryruei, 1500);
		// The rules screen shows the text of the lottery1 string resource.
		assertTrue(AppRun.texts(rules), AppRun.texts(rules).contains(rules.getString(R.string.lottery1)));
	}

	@Test
	public void yesterdaysRankingShowsTheRankAndGivesFreeDraws() {
		StandIn.Account a = AppRun.server.addAccount("13849490001", "123456");
		// A large call-time figure puts the account first in yesterday's ranking, which grants 3
		// free draws.
		a.data.put("yesterdayCT", 100000);
		Activity rank = AppRun.click(AppRun.click(center(a.phone), R.id.tv_right, 1500), R.id.setrank, 1500);
		String screen = AppRun.texts(rank);
		assertTrue(screen, screen.contains("您的昨日排名：1\n赠送抽奖：3"));
		assertTrue(screen, screen.contains("昨日排行榜\n1\n138****0001\n100000分钟"));

		Activity lottery = AppRun.click(rank, R.id.bt_lottery, 1500);
		// The lottery then shows 4: the starting chance plus the 3 granted ones.
		assertEquals("剩余次数：4", ((TextView) lottery.findViewById(R.id.btn_lotteryNum)).getText().toString());
	}

	/**
	 * Builds a one-entry luckdraws array with the keys the account data holds: drawTime and prize.
	 */
	private static JSONArray draws(String time, String prize) {
		JSONObject d = new JSONObject();
		d.put("drawTime", time);
		d.put("prize", prize);
		JSONArray list = new JSONArray();
		list.add(d);
		return list;
	}
}
