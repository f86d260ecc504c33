package com.lanvevio.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.jalritor.R;
import com.lanvevio.AppRun;
import com.lanvevio.activity.RechargeCardActivity;
import com.lanvevio.activity.RechargeExplainAct;
import com.lanvevio.activity.RechargeWayActivity;
import com.wjt.lib.ChargeHelper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandIn;

/** J32-J35: recharge packages, paying online, paying by card, mobile-data recharge. */
@RunWith(RobolectricTestRunner.class)
public class RechargeJobsTest {
	private static Activity main;

	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	private static String texts(View v) {
		return AppRun.texts(v);
	}

	private static String texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	private static String dialog() {
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** Signed in, on Tab Recharge once the service's goods are shown. */
	private static Activity rechargeTab(StandIn.Account[] account, String phone) {
		StandIn.Account a = AppRun.savedAccount(phone, "pw" + phone.substring(7));
		if (account != null) account[0] = a;
		main = AppRun.launch(3000);
		main.findViewById(R.id.button3).performClick();
		AppRun.follow(main, 500);
		Activity recharge = AppRun.tab(main);
		AppRun.until(main, () -> texts(recharge).contains("80元包月"));
		return recharge;
	}

	private static Activity click(Activity from, View v) {
		v.performClick();
		return AppRun.follow(from, 500);
	}

	/** Package row -> RechargeWayActivity, once pay_type_config unhid the ways. */
	private static Activity way(Activity recharge, View row) {
		Activity way = click(main, row);
		assertEquals(RechargeWayActivity.class, way.getClass());
		AppRun.until(way, () -> way.findViewById(R.id.recharge_union).isShown());
		return way;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static CharSequence error(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getError();
	}

	@Test
	public void j32RechargeTabListsTheServiceGoodsSwitchesPagesAndExplains() {
		Activity recharge = rechargeTab(null, "13800083201");
		String shown = texts(recharge);
		assertTrue(shown, shown.contains("80元\n80元包月\n每月国内通话1000分钟，有效期30天"));
		assertTrue(shown, shown.contains("500元\n充500元送600元\n到账1100元话费，有效期24个月"));
		assertTrue(AppRun.server.received.stream().anyMatch(l -> l.startsWith("getGoods")
				&& l.contains("phone=13800083201") && l.contains("showSeq=0")));
		assertEquals(3, recharge.getSharedPreferences("com.okboo.preferences.default", 0).getInt("rcshowSeq", 0));

		ViewPager pager = (ViewPager) recharge.findViewById(R.id.vp_pages);
		recharge.findViewById(R.id.v_page_title_shop).performClick();
		AppRun.follow(main, 500);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.INVISIBLE, recharge.findViewById(R.id.tv_left).getVisibility());
		assertEquals(View.GONE, recharge.findViewById(R.id.llyt_balance).getVisibility());
		recharge.findViewById(R.id.v_page_title_recharge).performClick();
		AppRun.follow(main, 500);
		assertEquals(0, pager.getCurrentItem());

		Activity explain = click(main, recharge.findViewById(R.id.tv_left));
		assertEquals(RechargeExplainAct.class, explain.getClass());
		assertTrue(texts(explain), texts(explain).contains("1. 充值成功后，话费将充入您当前登录的拨拨账户"));
		explain.finish();
		AppRun.follow(explain, 300);

		// A monthly package offers no card payment.
		ViewGroup month = (ViewGroup) recharge.findViewById(R.id.vg_month);
		Activity way = way(recharge, month.getChildAt(0).findViewById(R.id.v_month));
		assertTrue(texts(way), texts(way).contains("30元包月\n每月国内通话300分钟，有效期30天"));
		assertEquals(View.GONE, way.findViewById(R.id.recharge_yd).getVisibility());
		assertEquals(View.GONE, way.findViewById(R.id.recharge_bobo).getVisibility());
		assertEquals(View.GONE, way.findViewById(R.id.v_card_notice).getVisibility());
	}

	@Test
	public void j33PayOnlineAnswersUnpaidUnlessTheBillingSaysPaid() {
		Activity recharge = rechargeTab(null, "13800083301");
		Activity way = way(recharge, recharge.findViewById(R.id.rlyt_hotmealy));
		assertTrue(texts(way), texts(way).contains("充100元送100元\n到账200元话费，有效期12个月"));
		assertTrue(way.findViewById(R.id.recharge_zhifubao).isShown() && way.findViewById(R.id.recharge_lt).isShown());

		click(way, way.findViewById(R.id.recharge_zhifubao));
		assertEquals("支付失败, 暂不支持该支付方式", ShadowToast.getTextOfLatestToast());
		click(way, way.findViewById(R.id.recharge_union));
		assertTrue(dialog(), dialog().startsWith("支付结果通知") && dialog().contains("支付失败！"));

		ChargeHelper.testPaid = true;
		try {
			click(way, way.findViewById(R.id.recharge_union));
			assertTrue(dialog(), dialog().startsWith("支付结果通知") && dialog().contains("支付成功！"));
			Intent service, noticeMode = null;
			while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				if ("com.okboo.notice.mode".equals(service.getAction())) noticeMode = service;
			}
			assertEquals(1, noticeMode.getIntExtra("mode", 0));
		} finally {
			ChargeHelper.testPaid = false;
		}
	}

	@Test
	public void j34PayWithACmccCardChecksTheFieldsAndAnswersUnpaid() {
		Activity recharge = rechargeTab(null, "13800083401");
		Activity way = way(recharge, recharge.findViewById(R.id.rlyt_hotmealy));
		Activity card = click(way, way.findViewById(R.id.recharge_yd));
		assertEquals(RechargeCardActivity.class, card.getClass());
		assertTrue(texts(card), texts(card).startsWith("移动充值卡充值\n"));
		type(card, R.id.etCardNum, "12345678901234567");
		assertEquals("1234 5678 9012 3456 7", ((TextView) card.findViewById(R.id.etCardNum)).getText().toString());

		type(card, R.id.etCardNum, "12345");
		card.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请输入正确的移动充值卡卡号!", String.valueOf(error(card, R.id.etCardNum)));
		type(card, R.id.etCardNum, "12345678901234567");
		type(card, R.id.etCardPwd, "1234567890");
		card.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请输入正确的移动充值卡密码!", String.valueOf(error(card, R.id.etCardPwd)));

		type(card, R.id.etCardNum, "1234567890");
		type(card, R.id.etCardPwd, "12345678");
		click(card, card.findViewById(R.id.btnSubmit));
		assertTrue(dialog(), dialog().startsWith("提示") && dialog().contains("充值失败！"));
	}

	@Test
	public void j34UnicomAndBoboCardChecks() {
		Activity recharge = rechargeTab(null, "13800083402");
		// The 500 yuan package (third later row of its group) shows the tip for more than 100.
		ViewGroup year = (ViewGroup) recharge.findViewById(R.id.linyear);
		Activity way = way(recharge, year.getChildAt(2));
		Activity unicom = click(way, way.findViewById(R.id.recharge_lt));
		assertTrue(unicom.findViewById(R.id.tv_up100_tips).isShown());
		type(unicom, R.id.etCardNum, "12345678901234");
		unicom.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请输入正确的联通充值卡卡号!", String.valueOf(error(unicom, R.id.etCardNum)));
		type(unicom, R.id.etCardNum, "123456789012345");
		type(unicom, R.id.etCardPwd, "123456789012345678");
		unicom.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请输入正确的联通充值卡密码!", String.valueOf(error(unicom, R.id.etCardPwd)));
		unicom.finish();
		AppRun.follow(unicom, 300);

		Activity bobo = click(way, way.findViewById(R.id.recharge_bobo));
		assertTrue(texts(bobo), texts(bobo).startsWith("拨拨充值卡充值\n"));
		assertEquals(View.GONE, bobo.findViewById(R.id.etCardNum).getVisibility());
		type(bobo, R.id.etCardPwd, "1234567");
		bobo.findViewById(R.id.btnSubmit).performClick();
		assertEquals("请输入正确的拨拨充值卡密码!", String.valueOf(error(bobo, R.id.etCardPwd)));
		type(bobo, R.id.etCardPwd, "12345678");
		click(bobo, bobo.findViewById(R.id.btnSubmit));
		assertTrue(dialog(), dialog().startsWith("提示") && dialog().contains("充值失败！"));
	}

	@Test
	public void j35MobileDataRechargeChecksAndTakesTheOrder() {
		StandIn.Account[] account = new StandIn.Account[1];
		Activity recharge = rechargeTab(account, "13800083501");
		recharge.findViewById(R.id.v_page_title_shop).performClick();
		GridView grid = (GridView) recharge.findViewById(R.id.gvMeal);
		AppRun.until(main, () -> grid.getChildCount() == 5);
		assertTrue(texts(grid), texts(grid).startsWith("10M\n30M\n70M\n"));

		recharge.findViewById(R.id.btnRecharge).performClick();
		assertEquals(recharge.getString(R.string.register_phone_error), String.valueOf(error(recharge, R.id.etPhone)));
		type(recharge, R.id.etPhone, "13912345678");
		recharge.findViewById(R.id.btnRecharge).performClick();
		assertEquals("请选择套餐", ShadowToast.getTextOfLatestToast());

		recharge.findViewById(R.id.tvCUCC).performClick();
		recharge.findViewById(R.id.tvNextMonth).performClick();
		AppRun.follow(main, 300);
		assertTrue(texts(grid), texts(grid).startsWith("20M\n50M\n"));
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals("¥5.70", ((TextView) recharge.findViewById(R.id.tvMoney)).getText().toString());
		assertEquals("¥6", ((TextView) recharge.findViewById(R.id.tvAllMoney)).getText().toString());

		recharge.findViewById(R.id.btnRecharge).performClick();
		String reason = "流量充值订单已提交，订单号：" + account[0].uid + "-1";
		AppRun.until(main, () -> reason.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(reason, ShadowToast.getTextOfLatestToast());
		String orders = String.valueOf(account[0].data.get("flow_orders"));
		assertTrue(orders, orders.contains("\"mobile\":\"13912345678\"") && orders.contains("\"prokey\":\"LT2\"")
				&& orders.contains("\"type\":\"2\""));
	}
}
