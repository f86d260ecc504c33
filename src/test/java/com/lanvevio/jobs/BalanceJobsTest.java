/*
 * Covers the balance screens: the summary on Tab Center, the details reached from the keypad tab,
 * the monthly call bills, the gift and refund records, and the VIP page. Each test seeds balance,
 * packages or record lists on the server's account record before opening a screen, then reads the
 * shown texts back. Several tests change the account's password on the server so that one request
 * is refused, then restore it. This checks how paging, footers and tabs recover.
 */
package com.lanvevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalritor.R;
import com.lanvevio.AppRun;
import com.lanvevio.activity.AccountActivity;
import com.lanvevio.activity.MainTabActivity;
import com.lanvevio.activity.RechargeActivity;
import com.lanvevio.activity.RecordActivity;
import com.lanvevio.activity.RecordCallActivity;
import com.lanvevio.activity.VipActivity;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StandIn;

/** The account summary, balance details, call bills, gift and refund records, VIP. */
@RunWith(RobolectricTestRunner.class)
public class BalanceJobsTest {
	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	/** Tab Keypad -> keypad_balance -> the balance details, once their refresh is answered. */
	private static Activity account(Activity main, StandIn.Account a) {
		Activity acc = AppRun.click(AppRun.tab(main, R.id.button1), R.id.keypad_balance, 500);
		assertEquals(AccountActivity.class, acc.getClass());
		// The screen is read only after at least two search_balance requests for this uid and a
		// one-second follow, so its texts come from a finished answer.
		AppRun.until(acc, () -> AppRun.requests("search_balance", a.uid).size() >= 2);
		AppRun.follow(acc, 1000);
		return acc;
	}

	@Test
	public void centerTabShowsTheAccountSummaryAndLeadsToRecharge() {
		StandIn.Account a = AppRun.savedAccount("13800082701", "pw2701");
		a.balance = "1.50";
		a.vipValidTime = "2027-01-15";
		a.vipValidDay = "30";
		JSONObject pack = new JSONObject();
		pack.put("packagename", "[回拨]30元包月");
		pack.put("call_time", "18000");
		pack.put("exp_time", "2027-01-15 23:59:59");
		a.packages.add(pack);
		Activity main = AppRun.launch(3000);
		Activity center = AppRun.tab(main, R.id.button6);
		// The test waits for the computed total instead of a fixed time, because the tab fills in
		// only after the server answers.
		AppRun.until(main, () -> AppRun.texts(center).contains("46.50"));
		String shown = AppRun.texts(center);
		// 1.50 yuan + 300 package minutes at 0.15; minutes and validity from the package.
		assertTrue(shown, shown.contains("拨拨号：" + a.uid) && shown.contains("手机号：13800082701"));
		// A call_time of 18000 is read as seconds, giving 18000 / 60 = 300 minutes, the minutes
		// shown here.
		assertTrue(shown, shown.contains("余额：46.50元") && shown.contains("约可通话300分钟"));
		assertTrue(shown, shown.contains("有效期至：2027-01-15\n") && shown.contains("VIP剩余30天"));

		AppRun.click(main, center.findViewById(R.id.v_balance_recharge), 500);
		// The recharge shortcut changes main's current tab to RechargeActivity and does not start
		// a separate screen.
		assertEquals(RechargeActivity.class, AppRun.tab(main).getClass());
	}

	@Test
	public void balanceDetailsShowTheAccountAndRefreshFromTheTitle() {
		StandIn.Account a = AppRun.savedAccount("13800082801", "pw2801");
		Activity acc = account(AppRun.launch(3000), a);
		String shown = AppRun.texts(acc);
		// This screen groups the phone number 3-4-4, unlike Tab Center.
		assertTrue(shown, shown.contains("拨拨号：" + a.uid) && shown.contains("手机号：138 0008 2801"));
		// A new account shows zero balance and minutes and no VIP, with the gift link and the
		// package block hidden.
		assertTrue(shown, shown.contains("总余额：0.00（国内0分钟）") && shown.contains("您还不是VIP会员"));
		assertFalse(acc.findViewById(R.id.tv_gift).isShown());
		assertFalse(acc.findViewById(R.id.linContent).isShown());

		// Changing the server record only shows after the refresh that tapping the title triggers.
		a.giftbalance = "3.00";
		JSONObject pack = new JSONObject();
		pack.put("packagename", "[回拨]50元包月");
		pack.put("call_time", "36000");
		pack.put("exp_time", "2027-02-01 00:00:00");
		a.packages.add(pack);
		acc.findViewById(R.id.tv_title).performClick();
		// The progress view appears at once on tap and is swapped back for ivRefresh when the
		// answer arrives.
		assertTrue(acc.findViewById(R.id.prbRefresh).isShown());
		AppRun.until(acc, () -> !acc.findViewById(R.id.prbRefresh).isShown());
		shown = AppRun.texts(acc);
		// 36000 seconds becomes 600 minutes, and the bracketed prefix of packagename is not shown.
		assertTrue(shown, shown.contains("余额：3.00元") && shown.contains("套餐：50元包月\n有效期：2027-02-01\n通话时长：600分钟"));
		assertTrue(acc.findViewById(R.id.ivRefresh).isShown());
	}

	@Test
	public void monthlyBillsListTheRecordedCallsWithMoreAndEmptyMonths() {
		StandIn.Account a = AppRun.savedAccount("13800082901", "pw2901");
		JSONArray calls = new JSONArray();
		// Makes 31 calls one minute apart, oldest first. Only i = 29 and i = 30 cost anything: 12
		// + 3 = 15 minutes and 1.20 + 0.30 = 1.50, the month totals checked below.
		for (int i = 0; i < 31; i++) {
			JSONObject c = new JSONObject();
			c.put("called_number", "139000029" + (10 + i));
			c.put("display", "off");
			c.put("time", System.currentTimeMillis() - 60000L * (31 - i));
			c.put("minutes", i == 30 ? 3 : i == 29 ? 12 : 0);
			c.put("cost", i == 30 ? 0.3 : i == 29 ? 1.2 : 0.0);
			calls.add(c);
		}
		a.data.put("calls", calls); // as the stand-in's "call" action records them, two of them bridged
		Activity bills = AppRun.click(account(AppRun.launch(3000), a), R.id.btnRecord, 500);
		assertEquals(RecordCallActivity.class, bills.getClass());
		ListView list = (ListView) bills.findViewById(R.id.lv_record);
		AppRun.until(bills, () -> list.getAdapter().getCount() > 1);
		assertTrue(AppRun.texts(bills), AppRun.texts(bills).startsWith("查询话单\n本月\n15分钟\n1.50元\n"));
		// Page one holds 30 of the 31 calls, plus the footer row.
		assertEquals(31, list.getAdapter().getCount()); // 30 rows and the footer
		// The regex removes each start-time line (a ten-character date, a space, an
		// eight-character time) so that the rows can be compared.
		String rows = AppRun.texts(bills).replaceAll("[-0-9]{10} [:0-9]{8}\n", ""); // without start times
		// i = 30 has the smallest offset and is the newest, so 13900002940 comes first.
		assertTrue(rows, rows.contains("13900002940\n3分钟\n0.30元\n13900002939\n12分钟\n1.20元\n")); // newest first
		View footer = (View) bills.findViewById(R.id.btn_more).getParent();
		assertEquals(View.VISIBLE, footer.getVisibility());

		// A "more" that fails keeps the footer, and the next one asks for the same page.
		int asked = AppRun.requests("search_bill", a.uid).size();
		a.pwd = "changed";
		bills.findViewById(R.id.btn_more).performClick();
		AppRun.until(bills, () -> AppRun.requests("search_bill", a.uid).size() > asked);
		AppRun.follow(bills, 300);
		a.pwd = "pw2901";
		assertEquals(View.VISIBLE, footer.getVisibility());
		bills.findViewById(R.id.btn_more).performClick();
		AppRun.until(bills, () -> list.getAdapter().getCount() == 32);
		// The retry still asks for page 2, so the failed request did not move the page counter on.
		assertTrue(AppRun.lastRequest("search_bill", a.uid).contains("page=2,"));
		// The count of 32 is all 31 calls plus the footer, which stays in the adapter but is
		// hidden now that nothing is left.
		assertEquals(View.GONE, footer.getVisibility());

		// Last month: asked for once, and empty.
		Calendar before = Calendar.getInstance();
		before.add(Calendar.MONTH, -1);
		// Formats the first day of the previous month as four-digit year, two-digit month, then
		// 01. Calendar.add rolls January back to December of the year before.
		String start = String.format("startdate=%1$tY%1$tm01", before);
		bills.findViewById(R.id.tvMonth1).performClick();
		AppRun.until(bills, () -> AppRun.requests("search_bill", a.uid).stream().anyMatch(l -> l.contains(start)));
		AppRun.follow(bills, 500);
		// An empty month shows tvNullpro in place of the content block.
		assertTrue(bills.findViewById(R.id.tvNullpro).isShown());
		assertFalse(bills.findViewById(R.id.llyt_content).isShown());
	}

	@Test
	public void giftAndRefundRecordsPageAndKeepEachTab() {
		StandIn.Account a = AppRun.savedAccount("13800083001", "pw3001");
		a.giftbalance = "2.00";
		JSONArray gifts = new JSONArray();
		// Twelve gift records make one full page of 10 and a second page of 2.
		for (int i = 1; i <= 12; i++) {
			JSONObject g = new JSONObject();
			g.put("type", "分享赠送" + i);
			g.put("giveTime", "2026-12-" + (10 + i));
			g.put("timeCount", "5");
			gifts.add(g);
		}
		a.data.put("gift_rec", gifts);
		Activity acc = account(AppRun.launch(3000), a);
		assertTrue(AppRun.texts(acc), AppRun.texts(acc).contains("余额：2.00元"));
		Activity rec = AppRun.click(acc, R.id.tv_gift, 500);
		assertEquals(RecordActivity.class, rec.getClass());
		ListView list = (ListView) rec.findViewById(R.id.lvcharts);
		AppRun.until(rec, () -> list.getAdapter().getCount() > 1);
		assertEquals(11, list.getAdapter().getCount()); // one page of 10 and the footer
		assertTrue(AppRun.texts(rec), AppRun.texts(rec).contains("分享赠送12\n2026-12-22\n5分钟\n"));
		View more = rec.findViewById(R.id.linshowmore);
		assertEquals(View.VISIBLE, more.getVisibility());

		rec.findViewById(R.id.rb_return).performClick();
		// "More" tapped while the refunds are still asked for has no page to add to.
		list.performItemClick((View) more.getParent(), 10, 10);
		// No refunds are seeded yet, so the refund query ends with tvcharts shown.
		AppRun.until(rec, () -> rec.findViewById(R.id.tvcharts).isShown());
		// Back on the gift tab its rows and its "more" come back.
		rec.findViewById(R.id.rb_gift).performClick();
		assertTrue(rec.findViewById(R.id.lincharts).isShown());
		assertEquals(View.VISIBLE, more.getVisibility());

		list.performItemClick((View) more.getParent(), 10, 10);
		// 13 is all 12 gifts plus the footer, which is hidden because nothing remains.
		AppRun.until(rec, () -> list.getAdapter().getCount() == 13);
		assertEquals(View.GONE, more.getVisibility());
		assertTrue(AppRun.server.received.stream().anyMatch(l -> l.startsWith("search_gift_rec") && l.contains("pageNo=2")));

		// A refused query shows the service's reason.
		rec.finish();
		// Finishing the records screen returns to the balance details, from which the gifts are
		// opened again.
		acc = AppRun.follow(rec, 300);
		a.pwd = "changed";
		// again is declared final outside the try so that the lambdas below can capture it. The
		// finally block puts the password back even if the wait or assertion throws.
		final Activity again;
		try {
			again = AppRun.click(acc, R.id.tv_gift, 500);
			AppRun.until(again, () -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
		} finally {
			a.pwd = "pw3001";
		}

		// The refunds' failed "more" can be tapped again; its answer, come while the user is back on
		// the gifts (asked for anew), stays with the refunds.
		JSONArray refunds = new JSONArray();
		for (int i = 1; i <= 12; i++) {
			JSONObject r = new JSONObject();
			r.put("rebundType", "通话返还" + i);
			r.put("rebundDate", "2026-11-" + (10 + i));
			r.put("rebundTime", "1");
			refunds.add(r);
		}
		// Refunds are seeded only now, since the refund tab asks the server when it is selected.
		a.data.put("rebund_rec", refunds);
		ListView rows = (ListView) again.findViewById(R.id.lvcharts);
		View more2 = again.findViewById(R.id.linshowmore);
		again.findViewById(R.id.rb_return).performClick();
		// 11 is one page of 10 refunds plus the footer.
		AppRun.until(again, () -> rows.getAdapter().getCount() == 11);
		a.pwd = "changed";
		rows.performItemClick((View) more2.getParent(), 10, 10);
		AppRun.until(again, () -> AppRun.lastRequest("search_rebund_rec", a.uid).contains("pageNo=2"));
		AppRun.follow(again, 300);
		a.pwd = "pw3001";
		// Tapping "more" again and switching to gifts at once makes the refund page 2 answer
		// arrive while the gift tab is shown.
		rows.performItemClick((View) more2.getParent(), 10, 10);
		again.findViewById(R.id.rb_gift).performClick();
		AppRun.until(again, () -> AppRun.texts(again).contains("分享赠送12\n"));
		// The gift tab was asked for anew and holds only its first page of 10 plus the footer.
		assertEquals(11, rows.getAdapter().getCount());
		again.findViewById(R.id.rb_return).performClick();
		// The late answer landed in the refund list: 12 refunds plus the footer.
		assertEquals(13, rows.getAdapter().getCount());
	}

	@Test
	public void vipInformationLeadsToTheRechargeTab() {
		AppRun.savedAccount("13800083101", "pw3101");
		Activity main = AppRun.launch(3000);
		Activity vip = AppRun.click(AppRun.tab(main, R.id.button6), R.id.v_vip_renew, 500);
		assertEquals(VipActivity.class, vip.getClass());
		assertTrue(AppRun.texts(vip), AppRun.texts(vip).contains("VIP会员特权"));

		Activity front = AppRun.click(vip, R.id.btnRecharge, 500);
		// btnRecharge finishes the VIP screen and brings MainTabActivity to the front with its
		// recharge tab current.
		assertTrue(vip.isFinishing());
		assertEquals(MainTabActivity.class, front.getClass());
		assertEquals(RechargeActivity.class, AppRun.tab(front).getClass());
	}
}
