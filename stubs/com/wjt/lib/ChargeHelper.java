package com.wjt.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * Billing stand-in. It stands for the payment SDKs and charging calls (Alipay, UnionPay, WeChat,
 * phone cards, BoBo card), which are not part of this build: billing is not rebuilt, so every
 * payment answers unpaid. Card payments post what=1 (failed) to the Handler, with arg1 = pay type
 * and obj = reason; UnionPay returns "pay_result" = "fail" to the Activity's onActivityResult
 * through UnionPayActivity; Alipay and WeChat, whose caller passes no Handler, show a toast.
 */
public class ChargeHelper {

	/**
	 * Only for tests: a test's own call may set it so payments answer paid. App code never sets
	 * it.
	 */
	public static boolean testPaid = false;

	private static final int PAY_ALIPAY = 239;
	private static final int PAY_UNIONPAY = 225;
	private static final int PAY_CMCC = 301;
	private static final int PAY_UNICOM = 302;
	private static final int PAY_WEIXIN = 801;
	private static final int PAY_BOBOCARD = 0;

	private static final int REQUEST_UNIONPAY = 10;

	private final Activity activity;
	private final Handler callback;

	public ChargeHelper(Activity activity, String uid, String pwd, JSONObject goods, Handler callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void aliPay() {
		answer(PAY_ALIPAY);
	}

	public void weiXinPay(String appId, String partnerId, String apiKey) {
		answer(PAY_WEIXIN);
	}

	public void cmccPay(String cardNo, String cardPwd) {
		answer(PAY_CMCC);
	}

	public void unicomPay(String cardNo, String cardPwd) {
		answer(PAY_UNICOM);
	}

	public void bobocardPay(String cardPwd) {
		answer(PAY_BOBOCARD);
	}

	/** The result comes back to the Activity's onActivityResult with the extra "pay_result". */
	public void unionPay() {
		activity.startActivityForResult(new Intent(activity, UnionPayActivity.class),
				REQUEST_UNIONPAY);
	}

	private void answer(int payType) {
		String reason = testPaid ? "支付成功" : "支付失败, 暂不支持该支付方式";
		if (callback != null) {
			Message.obtain(callback, testPaid ? 0 : 1, payType, 0, reason).sendToTarget();
		} else {
			Toast.makeText(activity, reason, Toast.LENGTH_SHORT).show();
		}
	}

	/** Stands for the UnionPay plugin screen: it returns at once with the payment's result. */
	public static class UnionPayActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent data = new Intent();
			data.putExtra("pay_result", testPaid ? "success" : "fail");
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
