/*
 * Shows the payment methods for a recharge package that arrives as JSON in the "json" extra, then
 * asks the server on a worker thread which pay types are enabled and reveals the matching rows on
 * the UI thread through myHandler. Clicks go to ChargeHelper for wallet and bank payments, or
 * forward the same JSON and a card index to RechargeCardActivity. payJSON and mHelper are set only
 * in init, and the click handlers depend on them. If parsing fails, both are left null. Payment
 * results come back through onActivityResult and are shown as a dialog.
 */
package com.lanvevio.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevio.utils.Tools;
import com.lanvevio.view.BaseDialog;
import com.lanvevio.view.CommDialog;
import com.jalritor.R;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.ChargeHelper;
import com.wjt.lib.NetTools;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeWayActivity extends BaseActivity implements android.view.View.OnClickListener {

	private static final int DIALOG_ALIPAYPRO = 0;

	private ProgressDialog mProgress = null;

	public static final String KEY_TYPE = "Type";

	public static final int TYPE_MONTH = 1;

	private ChargeHelper mHelper;

	private String rcName;

	private JSONObject payJSON;
	/**
	 * Card index passed on as "rcCard": 0, 1 or 2, set by the three card rows just before
	 * gotoRecharge.
	 */
	private int cardtype;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_recharge_way);
		init();
	}

	private void init() {
		setCustomTitle(R.string.rechway_title);
		setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, this);
		setTitleButton(R.id.tv_right, R.drawable.dot, R.string.rechtitleright, this);
		findViewById(R.id.tv_right).setPadding(5, 0, 5, 0);

		Intent intent = getIntent();
		String jsonString = intent.getStringExtra("json");
		try {
			// The extra must parse and contain "detail" and "title". A missing key throws, and the
			// catch then skips the rest of the block, so mHelper is never created.
			payJSON = new JSONObject(jsonString);
			String detail = payJSON.getString("detail");
			rcName = payJSON.getString("title");
			if (!TextUtils.isEmpty(rcName)) {
				TextView tvRcName = (TextView) findViewById(R.id.tvRechName);
				tvRcName.setText(rcName);
			}
			if (!TextUtils.isEmpty(detail)) {
				TextView tvRcDetail = (TextView) findViewById(R.id.tvRechDetaild);
				tvRcDetail.setText(detail);
			}
			// The helper gets the account fields from the UserData singleton and the whole package
			// JSON, and all later payment calls go through it.
			mHelper = new ChargeHelper(this, UserData.getInstance().kcid, UserData.getInstance().password, payJSON,
					null);
			if (!TextUtils.isEmpty(rcName)) {
				TextView tvRcName = (TextView) findViewById(R.id.tvRechName);
				tvRcName.setText(rcName);
			}
			if (!TextUtils.isEmpty(detail)) {
				TextView tvRcDetail = (TextView) findViewById(R.id.tvRechDetaild);
				tvRcDetail.setText(detail);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		findViewById(R.id.recharge_zhifubao).setOnClickListener(this);
		findViewById(R.id.recharge_union).setOnClickListener(this);
		findViewById(R.id.recharge_weixin).setOnClickListener(this);
		View yd = findViewById(R.id.recharge_yd);
		View lt = findViewById(R.id.recharge_lt);
		View bobo = findViewById(R.id.recharge_bobo);
		// Monthly packages hide the card rows and their notice. payTypeBiz repeats the same test,
		// so a server reply cannot show the card rows again.
		if (getIntent().getIntExtra(KEY_TYPE, 0) == TYPE_MONTH) {
			yd.setVisibility(View.GONE);
			lt.setVisibility(View.GONE);
			bobo.setVisibility(View.GONE);
			findViewById(R.id.v_card_notice).setVisibility(View.GONE);
		}
		yd.setOnClickListener(this);
		lt.setOnClickListener(this);
		bobo.setOnClickListener(this);
		// Runs after every listener is attached, so rows revealed by the reply are already
		// clickable.
		getPayType();
	}

	private final int PAYTYPE_SUCCESS = 10, PAYTYPE_FAIL = 11;

	public void getPayType() {
		// The Message and Bundle are created here, filled on the worker thread and sent exactly
		// once.
		final Message msg = new Message();
		final Bundle bun = new Bundle();
		new Thread() {
			@Override
			public void run() {
				JSONObject json;
				json = NetTools.getInstance().requestAction("pay_type_config");
				try {
					// A "result" of "0" means success. The whole reply is passed on as a string
					// and parsed again in the handler.
					if (json.getString("result").equals("0")) {
						bun.putString("msg", json.toString());
						msg.what = PAYTYPE_SUCCESS;
					} else {
						bun.putString("msg", json.getString("reason"));
						msg.what = PAYTYPE_FAIL;
					}
				} catch (Exception e) {
					// No reply, or one without result and reason: the user is told so.
					e.printStackTrace();
					bun.putString("msg", Tools.getJsonReason(json));
					msg.what = PAYTYPE_FAIL;
				}
				msg.setData(bun);
				myHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there; that is what
	 * allows it to change views.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			JSONObject jsonObj;
			JSONObject jsonObject;
			Bundle bun = msg.getData();
			switch (msg.what) {
			case PAYTYPE_SUCCESS:
				try {
					jsonObj = new JSONObject(bun.getString("msg"));
					JSONArray jsonArray = jsonObj.getJSONArray("paytypes");
					// Any entry that throws in payTypeBiz ends the loop, so the entries after it
					// are never applied.
					for (int i = 0; i < jsonArray.length(); i++) {
						jsonObject = jsonArray.getJSONObject(i);
						payTypeBiz(jsonObject);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case PAYTYPE_FAIL:
				Toast.makeText(RechargeWayActivity.this, bun.getString("msg"), Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	/**
	 * Maps each server pay type code to a row. This only ever makes rows visible, and codes not
	 * listed leave every view unchanged.
	 */
	public void payTypeBiz(JSONObject data) throws Exception {
		String paytype = data.getString("paytype");
		if ("239".equals(paytype)) {
			findViewById(R.id.recharge_zhifubao).setVisibility(View.VISIBLE);
		} else if ("801".equals(paytype)) {

		} else if ("301".equals(paytype) && getIntent().getIntExtra(KEY_TYPE, 0) != TYPE_MONTH) {
			findViewById(R.id.recharge_yd).setVisibility(View.VISIBLE);
		} else if ("302".equals(paytype) && getIntent().getIntExtra(KEY_TYPE, 0) != TYPE_MONTH) {
			findViewById(R.id.recharge_lt).setVisibility(View.VISIBLE);
		} else if ("225".equals(paytype)) {
			findViewById(R.id.recharge_union).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_right:
			callServer();
			break;
		case R.id.tv_left:
			finish();
			break;
		case R.id.recharge_zhifubao:
			mHelper.aliPay();
			break;
		case R.id.recharge_union:
			unionpay();
			break;
		case R.id.recharge_weixin:
			mHelper.weiXinPay("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_PARTNER_ID", "YOUR_WEIXIN_API_KEY");
			break;
		case R.id.recharge_yd:
			cardtype = 0;
			gotoRecharge();
			break;
		case R.id.recharge_lt:
			cardtype = 1;
			gotoRecharge();
			break;
		case R.id.recharge_bobo:
			cardtype = 2;
			gotoRecharge();
			break;

		default:
			break;
		}
	}

	/**
	 * The same JSON string is forwarded so the card screen sees the same package.
	 */
	private void gotoRecharge() {
		Intent intent = new Intent(this, RechargeCardActivity.class);
		intent.putExtra("rcCard", cardtype);
		intent.putExtra("json", payJSON.toString());
		startActivity(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only DIALOG_ALIPAYPRO builds a dialog; any other id returns null. Its continue button
		// calls gotoRecharge with the current cardtype.
		BaseDialog dialog = new BaseDialog(this);
		dialog.setTitle(R.string.comm_pro);
		switch (id) {
		case DIALOG_ALIPAYPRO:
			dialog.setMessage(R.string.rechargeway_up100);
			final BaseDialog dialog1 = dialog;
			dialog.setPositiveButton("继续充值", new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog1.dismiss();
					gotoRecharge();
				}
			});
			dialog.setNegativeButton("重新选择", new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog1.dismiss();
				}
			});
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	private void unionpay() {
		// With no network a notice is shown and the helper is never called.
		if (!Tools.isNetworkAvailable()) {
			CommDialog.checkNet(this);
		} else {
			mHelper.unionPay();
		}
	}

	/**
	 * 接收支付结果.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result that carries no Intent is ignored without any message.
		if (data == null) {
			return;
		}
		/*
		 * 结果data.getExtras().getString("pay_result")： success：代表支付成功 fail：代表支付失败
		 * cancel：代表用户中断了支付，取消支付
		 */
		String msg = "";
		// Any value other than the three listed leaves msg empty, and the dialog is still shown.
		String str = data.getExtras().getString("pay_result");
		if (str.equalsIgnoreCase("success")) {
			msg = "支付成功！";
			// Only a successful payment changes the notice mode.
			changeNoticeMode();
		} else if (str.equalsIgnoreCase("fail")) {
			msg = "支付失败！";
		} else if (str.equalsIgnoreCase("cancel")) {
			msg = "用户取消了支付";
		}
		showDialog("支付结果通知", msg);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissal is guarded because the dialog may already be detached while the activity is
		// being torn down.
		try {
			if (mProgress != null) {
				mProgress.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
