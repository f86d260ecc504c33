/*
 * Drives the recharge tab from end to end under Robolectric, against the server that AppRun starts
 * once for the class. Each test signs in with its own phone number through rechargeTab, which
 * waits until the goods have been drawn. It then goes from a package row through way to the
 * payment-way screen, and on to online or card payment, checking views, toasts, dialog texts and
 * what the server received. Tests that change shared static state, either ChargeHelper.testPaid or
 * a server action, put it back in finally so later tests see the default answers.
 */
package com.lanvevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.jalritor.R;
import com.lanvevio.AppRun;
import com.lanvevio.activity.RechargeCardActivity;
import com.lanvevio.activity.RechargeExplainAct;
import com.lanvevio.activity.RechargeWayActivity;
import com.wjt.lib.ChargeHelper;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.StandIn;

/** Recharge packages, paying online, paying by card, mobile-data recharge. */
@RunWith(RobolectricTestRunner.class)
public class RechargeJobsTest {
	/**
	 * Set by every rechargeTab call and read by way and by the tests as the activity that
	 * AppRun.click and AppRun.until start from; it holds only the latest signed-in session.
	 */
	private static Activity main;

	@BeforeClass
	public static void server() throws Exception {
		// All tests share this one server and its accounts, so each test signs in with a phone
		// number no other test uses.
		AppRun.startServer();
	}

	/** Signed in, on Tab Recharge once the service's goods are shown. */
	private static Activity rechargeTab(String phone) {
		// The password is "pw" plus the digits from index 7 on, so 13800083201 signs in with
		// "pw3201"; a phone number shorter than seven characters would throw here.
		main = AppRun.signIn(phone, "pw" + phone.substring(7));
		Activity recharge = AppRun.tab(main, R.id.button3);
		// "80元包月" marks that the goods reply has been drawn; without this wait, the text checks
		// would read a tab that is still empty.
		AppRun.until(main, () -> AppRun.texts(recharge).contains("80元包月"));
		return recharge;
	}

	/** The stand-in's actions by name, to put one back after a test changed it. */
	private static Map<String, StandIn.Action> actions() {
		// Reads the private "actions" map by reflection, so a test can keep the current entry
		// before AppRun.server.on replaces it and pass it back in finally.
		return ReflectionHelpers.getField(AppRun.server, "actions");
	}

	/** Package row -> RechargeWayActivity, once pay_type_config unhid the ways. */
	private static Activity way(Activity recharge, View row) {
		// The row opens the payment-way screen; the 500 ms lets that activity start before its
		// class is checked.
		Activity way = AppRun.click(main, row, 500);
		assertEquals(RechargeWayActivity.class, way.getClass());
		// The union way starts hidden, so its visibility shows that the pay-type config was
		// applied; without this wait, a later GONE check could pass only because nothing had been
		// configured yet.
		AppRun.until(way, () -> way.findViewById(R.id.recharge_union).isShown());
		return way;
	}

	@Test
	public void rechargeTabListsTheServiceGoodsSwitchesPagesAndExplains() {
		Activity recharge = rechargeTab("13800083201");
		String shown = AppRun.texts(recharge);
		// AppRun.texts joins the visible texts with newlines, so each expected block is price,
		// title and description in that order.
		assertTrue(shown, shown.contains("80元\n80元包月\n每月国内通话1000分钟，有效期30天"));
		assertTrue(shown, shown.contains("500元\n充500元送600元\n到账1100元话费，有效期24个月"));
		// showSeq=0 marks a first load for this phone; after the reply, the prefs hold 3 under
		// rcshowSeq.
		assertTrue(AppRun.server.received.stream().anyMatch(l -> l.startsWith("getGoods")
				&& l.contains("phone=13800083201") && l.contains("showSeq=0")));
		assertEquals(3, AppRun.prefs().getInt("rcshowSeq", 0));

		ViewPager pager = (ViewPager) recharge.findViewById(R.id.vp_pages);
		// The shop title moves the pager to page 1; on that page tv_left becomes INVISIBLE and the
		// balance block GONE. The recharge title then brings it back to 0.
		AppRun.click(main, recharge.findViewById(R.id.v_page_title_shop), 500);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.INVISIBLE, recharge.findViewById(R.id.tv_left).getVisibility());
		assertEquals(View.GONE, recharge.findViewById(R.id.llyt_balance).getVisibility());
		AppRun.click(main, recharge.findViewById(R.id.v_page_title_recharge), 500);
		assertEquals(0, pager.getCurrentItem());

		// Back on page 0, tv_left opens the recharge explanation.
		Activity explain = AppRun.click(main, recharge.findViewById(R.id.tv_left), 500);
		assertEquals(RechargeExplainAct.class, explain.getClass());
		assertTrue(AppRun.texts(explain), AppRun.texts(explain).contains("1. 充值成功后，话费将充入您当前登录的拨拨账户"));
		explain.finish();
		// Finishing and then following lets the app settle back on the recharge tab before the
		// next click.
		AppRun.follow(explain, 300);

		// A monthly package offers no card payment.
		ViewGroup month = (ViewGroup) recharge.findViewById(R.id.vg_month);
		Activity way = way(recharge, month.getChildAt(0).findViewById(R.id.v_month));
		assertTrue(AppRun.texts(way), AppRun.texts(way).contains("30元包月\n每月国内通话300分钟，有效期30天"));
		assertEquals(View.GONE, way.findViewById(R.id.recharge_yd).getVisibility());
		assertEquals(View.GONE, way.findViewById(R.id.recharge_bobo).getVisibility());
		assertEquals(View.GONE, way.findViewById(R.id.v_card_notice).getVisibility());
	}

	@Test
	public void payOnlineAnswersUnpaidUnlessTheBillingSaysPaid() {
		Activity recharge = rechargeTab("13800083301");
		// The hot-package row opens the 100-yuan package, and both the Alipay and Unicom ways must
		// show.
		Activity way = way(recharge, recharge.findViewById(R.id.rlyt_hotmealy));
		assertTrue(AppRun.texts(way), AppRun.texts(way).contains("充100元送100元\n到账200元话费，有效期12个月"));
		assertTrue(way.findViewById(R.id.recharge_zhifubao).isShown() && way.findViewById(R.id.recharge_lt).isShown());

		// The Alipay way answers only with an "unsupported" toast. The union way goes through
		// ChargeHelper, which reports unpaid while testPaid is false.
		AppRun.click(way, R.id.recharge_zhifubao, 500);
		assertEquals("支付失败, 暂不支持该支付方式", ShadowToast.getTextOfLatestToast());
		AppRun.click(way, R.id.recharge_union, 500);
		assertTrue(AppRun.dialogTexts(), AppRun.dialogTexts().startsWith("支付结果通知") && AppRun.dialogTexts().contains("支付失败！"));

		// testPaid is static and shared by every test, so it is cleared in finally even when an
		// assertion fails.
		ChargeHelper.testPaid = true;
		try {
			AppRun.click(way, R.id.recharge_union, 500);
			assertTrue(AppRun.dialogTexts(), AppRun.dialogTexts().startsWith("支付结果通知") && AppRun.dialogTexts().contains("支付成功！"));
			Intent service, noticeMode = null;
			// Drains every started service and keeps the last one with the notice-mode action; if
			// none was started, noticeMode stays null and the next line throws, which fails the
			// test.
			while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if ("com.okboo.notice.mode".equals(service.getAction())) noticeMode = service;
			}
			assertEquals(1, noticeMode.getIntExtra("mode", 0));
		} finally {
			ChargeHelper.testPaid = false;
		}
	}

	@Test
	public void payWithACmccCardChecksTheFieldsAndAnswersUnpaid() {
		Activity recharge = rechargeTab("13800083401");
		Activity way = way(recharge, recharge.findViewById(R.id.rlyt_hotmealy));
		Activity card = AppRun.click(way, R.id.recharge_yd, 500);
		assertEquals(RechargeCardActivity.class, card.getClass());
		assertTrue(AppRun.texts(card), AppRun.texts(card).startsWith("移动充值卡充值\n"));
		// Seventeen digits are shown in groups of four, separated by spaces, with the last digit
		// alone.
		AppRun.type(card, R.id.etCardNum, "12345678901234567");
		assertEquals("1234 5678 9012 3456 7", ((TextView) card.findViewById(R.id.etCardNum)).getText().toString());

		// Five digits fail the card-number check, so the error sits on etCardNum and no request is
		// made.
		AppRun.type(card, R.id.etCardNum, "12345");
		card.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请输入正确的移动充值卡卡号!", AppRun.error(card, R.id.etCardNum));
		AppRun.type(card, R.id.etCardNum, "12345678901234567");
		// With a valid number, a ten-digit password fails the password check instead.
		AppRun.type(card, R.id.etCardPwd, "1234567890");
		card.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请输入正确的移动充值卡密码!", AppRun.error(card, R.id.etCardPwd));

		// A ten-digit number with an eight-digit password passes both checks; the submit then
		// reaches the server, which answers with a failed recharge.
		AppRun.type(card, R.id.etCardNum, "1234567890");
		AppRun.type(card, R.id.etCardPwd, "12345678");
		AppRun.click(card, R.id.btnSubmit, 500);
		assertTrue(AppRun.dialogTexts(), AppRun.dialogTexts().startsWith("提示") && AppRun.dialogTexts().contains("充值失败！"));
	}

	@Test
	public void unicomAndBoboCardChecks() {
		Activity recharge = rechargeTab("13800083402");
		// The 500 yuan package (third later row of its group) shows the tip for more than 100.
		ViewGroup year = (ViewGroup) recharge.findViewById(R.id.linyear);
		// Index 2 is the third row of the year group; its package is above 100 yuan, so
		// tv_up100_tips must show.
		Activity way = way(recharge, year.getChildAt(2));
		Activity unicom = AppRun.click(way, R.id.recharge_lt, 500);
		assertTrue(unicom.findViewById(R.id.tv_up100_tips).isShown());
		// Unicom card numbers of 14 digits are refused and 15 are accepted; an 18-digit password
		// is then refused.
		AppRun.type(unicom, R.id.etCardNum, "12345678901234");
		unicom.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请输入正确的联通充值卡卡号!", AppRun.error(unicom, R.id.etCardNum));
		AppRun.type(unicom, R.id.etCardNum, "123456789012345");
		AppRun.type(unicom, R.id.etCardPwd, "123456789012345678");
		unicom.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请输入正确的联通充值卡密码!", AppRun.error(unicom, R.id.etCardPwd));
		unicom.finish();
		AppRun.follow(unicom, 300);

		// The recharge_bobo card screen hides the card-number field and checks only the password:
		// 7 digits are refused, 8 pass, and the recharge still fails while testPaid is false.
		Activity bobo = AppRun.click(way, R.id.recharge_bobo, 500);
		assertTrue(AppRun.texts(bobo), AppRun.texts(bobo).startsWith("拨拨充值卡充值\n"));
		assertEquals(View.GONE, bobo.findViewById(R.id.etCardNum).getVisibility());
		AppRun.type(bobo, R.id.etCardPwd, "1234567");
		bobo.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请输入正确的拨拨充值卡密码!", AppRun.error(bobo, R.id.etCardPwd));
		AppRun.type(bobo, R.id.etCardPwd, "12345678");
		AppRun.click(bobo, R.id.btnSubmit, 500);
		assertTrue(AppRun.dialogTexts(), AppRun.dialogTexts().startsWith("提示") && AppRun.dialogTexts().contains("充值失败！"));

		// Goods without a price still pay; a card screen without goods answers failed.
		ChargeHelper.testPaid = true;
		try {
			// The json extra carries only a goodsId and no price, but with testPaid set the submit
			// still ends in the success dialog.
			Activity noPrice = AppRun.start(new Intent(bobo, RechargeCardActivity.class).putExtra("json", "{\"goodsId\":\"2003\"}"));
			AppRun.type(noPrice, R.id.etCardPwd, "12345678");
			AppRun.click(noPrice, R.id.btnSubmit, 500);
			assertTrue(AppRun.dialogTexts(), AppRun.dialogTexts().contains("成功提交充值信息"));
			// With no json extra at all, the card screen answers failed even though testPaid is
			// set.
			Activity noGoods = AppRun.start(new Intent(bobo, RechargeCardActivity.class));
			AppRun.type(noGoods, R.id.etCardPwd, "12345678");
			AppRun.click(noGoods, R.id.btnSubmit, 500);
			assertTrue(AppRun.dialogTexts(), AppRun.dialogTexts().contains("充值失败！"));
		} finally {
			ChargeHelper.testPaid = false;
		}
	}

	@Test
	public void mobileDataRechargeChecksAndTakesTheOrder() {
		Activity recharge = rechargeTab("13800083501");
		// The account's uid is needed below, because the order number is built from it.
		StandIn.Account account = AppRun.server.find("13800083501");
		recharge.findViewById(R.id.v_page_title_shop).performClick();
		GridView grid = (GridView) recharge.findViewById(R.id.gvMeal);
		// The shop page loads its packages after the click, so the grid is read only once it holds
		// five cells.
		AppRun.until(main, () -> grid.getChildCount() == 5);
		assertTrue(AppRun.texts(grid), AppRun.texts(grid).startsWith("10M\n30M\n70M\n"));

		// An empty phone field gives the phone error first; with a valid phone but no package
		// picked, the toast asks for a package.
		recharge.findViewById(R.id.btnRecharge).performClick();
		assertEquals(recharge.getString(R.string.register_phone_error), AppRun.error(recharge, R.id.etPhone));
		AppRun.type(recharge, R.id.etPhone, "13912345678");
		recharge.findViewById(R.id.btnRecharge).performClick();
		assertEquals("请选择套餐", ShadowToast.getTextOfLatestToast());

		// Unicom and next month show the 20M and 50M packages; position 1 picks the second cell,
		// and the two money views then read ¥5.70 and ¥6.
		recharge.findViewById(R.id.tvCUCC).performClick();
		AppRun.click(main, recharge.findViewById(R.id.tvNextMonth), 300);
		assertTrue(AppRun.texts(grid), AppRun.texts(grid).startsWith("20M\n50M\n"));
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals("¥5.70", ((TextView) recharge.findViewById(R.id.tvMoney)).getText().toString());
		assertEquals("¥6", ((TextView) recharge.findViewById(R.id.tvAllMoney)).getText().toString());

		// Another carrier's tab drops the package picked under this one.
		AppRun.click(main, recharge.findViewById(R.id.tvCTCC), 300);
		assertEquals("", ((TextView) recharge.findViewById(R.id.tvMoney)).getText().toString());
		// Reset so that the toast read next comes from this click and not from the identical
		// earlier one.
		ShadowToast.reset();
		recharge.findViewById(R.id.btnRecharge).performClick();
		assertEquals("请选择套餐", ShadowToast.getTextOfLatestToast());
		AppRun.click(main, recharge.findViewById(R.id.tvCUCC), 300);
		grid.performItemClick(grid.getChildAt(1), 1, 1);

		recharge.findViewById(R.id.btnRecharge).performClick();
		// The number ends in "-1" because this is the account's first flow order; the server files
		// the order under flow_orders in the account data.
		String reason = "流量充值订单已提交，订单号：" + account.uid + "-1";
		AppRun.until(main, () -> reason.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(reason, ShadowToast.getTextOfLatestToast());
		String orders = String.valueOf(account.data.get("flow_orders"));
		assertTrue(orders, orders.contains("\"mobile\":\"13912345678\"") && orders.contains("\"prokey\":\"LT2\"")
				&& orders.contains("\"type\":\"2\""));

		// An order the service fails to answer is told as failed.
		StandIn.Action order = actions().get("flowOrderInfo.act");
		// The replacement throws, so the order call fails and the app must report a connection
		// failure.
		AppRun.server.on("flowOrderInfo.act", (s, p) -> {
			throw new IllegalStateException("service error");
		});
		try {
			ShadowToast.reset();
			recharge.findViewById(R.id.btnRecharge).performClick();
			// After the reset, any toast at all means the app has answered the failed call.
			AppRun.until(main, () -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("与服务器连接失败, 请检查网络!", ShadowToast.getTextOfLatestToast());
		} finally {
			// Puts the normal order action back, so later tests get real answers.
			AppRun.server.on("flowOrderInfo.act", order);
		}
	}

	@Test
	public void packagesLoadedLateShowUnderThePickedCarrier() {
		// Kept so that the replacement can build the normal reply and so that finally can restore
		// it.
		StandIn.Action flows = actions().get("findFlow.act");
		CountDownLatch picked = new CountDownLatch(1);
		// The reply, sent once the user picked Unicom, names no China Mobile packages.
		AppRun.server.on("findFlow.act", (s, p) -> {
			// Holds the reply until Unicom has been picked, or for at most 10 seconds, so the
			// packages arrive after the carrier was chosen.
			picked.await(10, TimeUnit.SECONDS);
			JSONObject j = flows.run(s, p);
			j.remove("CMCC");
			return j;
		});
		try {
			Activity recharge = rechargeTab("13800083502");
			recharge.findViewById(R.id.v_page_title_shop).performClick();
			AppRun.click(main, recharge.findViewById(R.id.tvCUCC), 300);
			// Releases the reply only after the Unicom tab was clicked.
			picked.countDown();
			GridView grid = (GridView) recharge.findViewById(R.id.gvMeal);
			AppRun.until(main, () -> grid.getChildCount() == 5);
			assertTrue(AppRun.texts(grid), AppRun.texts(grid).startsWith("20M\n50M\n"));
			// The reply has no CMCC entry, so the China Mobile tab shows an empty grid.
			AppRun.click(main, recharge.findViewById(R.id.tvCMCC), 300);
			assertEquals(0, grid.getChildCount());
		} finally {
			AppRun.server.on("findFlow.act", flows);
		}
	}
}
