/*
 * Pays for goods with a prepaid card. The caller passes the card kind in the "rcCard" extra and
 * the goods as a JSON string in "json", from which a ChargeHelper is built. On submit, the typed
 * number and password are stripped of spaces and checked against the length rules for that card
 * kind. They are then passed to the matching ChargeHelper pay method, and results come back
 * through the callback Handler as a dialog. A Watcher on each field regroups its text into blocks
 * of four while typing.
 */
package com.lanvevio.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalritor.R;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.ChargeHelper;

import org.json.JSONObject;

public class RechargeCardActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * 0 selects cmccPay, 1 unicomPay and 2 bobocardPay; 2 is also the default when the extra is
	 * absent.
	 */
	private int cardType = 2;
	private EditText etCardNum;
	private EditText etCardPwd;
	private Button btnSubmit;
	private ChargeHelper mHelper;
	private int payMoney;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_recharge_card);

		cardType = getIntent().getIntExtra("rcCard", 2);

		// Any failure here is swallowed, including a missing "json" extra. A missing or non-numeric
		// price leaves payMoney 0, so the tip below stays hidden, and the goods can still be paid.
		try {
			String jsonString = getIntent().getStringExtra("json");
			JSONObject json = new JSONObject(jsonString);
			payMoney = json.optInt("price");

			mHelper = new ChargeHelper(this, UserData.getInstance().kcid,
					UserData.getInstance().password, json, callback);
		} catch (Exception e) {
		}

		init();
	}

	private void init() {
		switch (cardType) {
		case 0:
			setCustomTitle(R.string.rechcard_yd);
			break;
		case 1:
			setCustomTitle(R.string.rechcard_lt);
			break;
		case 2:
			setCustomTitle(R.string.rechcard_bobo);
			// Only the password is used for this kind, so the number field is hidden, though it is
			// still looked up and watched below.
			findViewById(R.id.etCardNum).setVisibility(View.GONE);
			break;
		}
		setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, this);
		setTitleButton(R.id.tv_right, R.drawable.dot, R.string.rechtitleright,
				this);
		
		findViewById(R.id.tv_right).setPadding(5, 0, 5, 0);
		etCardNum = (EditText) findViewById(R.id.etCardNum);
		etCardPwd = (EditText) findViewById(R.id.etCardPwd);
		etCardNum.addTextChangedListener(new Watcher(etCardNum));
		etCardPwd.addTextChangedListener(new Watcher(etCardPwd));
		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(this);
		// The tip shows only when the price is above 100; payMoney is 0 when the json could not be
		// read.
		findViewById(R.id.tv_up100_tips).setVisibility(payMoney>100?View.VISIBLE:View.GONE);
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
		case R.id.btnSubmit:
			chargeAction();
			break;
		}
	}

	private void chargeAction() {
		String cardnum = etCardNum.getText().toString().replaceAll(" ", "");
		String cardpwd = etCardPwd.getText().toString().replaceAll(" ", "");
		if (mHelper == null) {
			// Started without the goods' json: there is nothing to pay for.
			showDialog("提示", "充值失败！");
			return;
		}
		switch (cardType) {
		case 0:
			// 移动充值卡：按卡号长度校验密码长度
			int lenc = cardnum.length();
			int lenp = cardpwd.length();
			if (lenc != 17 && lenc != 10 && lenc != 16) {
				etCardNum.setError("请输入正确的移动充值卡卡号!");
			} else if (lenc == 17 && lenp != 18) {
				etCardPwd.setError("请输入正确的移动充值卡密码!");
			} else if (lenc == 10 && lenp != 8) {
				etCardPwd.setError("请输入正确的移动充值卡密码!");
			} else if (lenc == 16 && (lenp != 17 && lenp != 21)) {
				etCardPwd.setError("请输入正确的移动充值卡密码!");
			} else {
				mHelper.cmccPay(cardnum, cardpwd);
			}

			break;
		case 1:
			if (cardnum == null || cardnum.length() != 15) {
				etCardNum.setError("请输入正确的联通充值卡卡号!");
			} else if (cardpwd == null || cardpwd.length() != 19) {
				etCardPwd.setError("请输入正确的联通充值卡密码!");
			} else {
				mHelper.unicomPay(cardnum, cardpwd);
			}
			break;
		case 2:
			// Any password of 8 or more characters is accepted.
			if (cardpwd == null || cardpwd.length() < 8) {
				etCardPwd.setError("请输入正确的拨拨充值卡密码!");
			} else {
				mHelper.bobocardPay(cardpwd);
			}
			break;
		}
	}

	/**
	 * A msg.what of 0, 1 or 2 replaces the reason with fixed success, failure or cancel texts; any
	 * other code shows msg.obj as it came.
	 */
	private Handler callback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.i("ChargeActivity", "result = " + msg.obj);
			int result = msg.what;
			int payType = msg.arg1;
			String reason = (String) msg.obj;
			Log.i("ChargeActivity", "pay type:" + payType + ", reason:"
					+ reason);
			if (result == 0) {
				Log.i("ChargeActivity", "支付成功！");
				reason = "成功提交充值信息, 请稍候查看用户详情！";
			} else if (result == 1) {
				Log.i("ChargeActivity", "支付失败！");
				reason = "充值失败！";
			} else if (result == 2) {
				Log.i("ChargeActivity", "用户取消了支付");
				reason = "用户取消了支付！";
			}
			showDialog("提示", reason);
		};
	};

	class Watcher implements TextWatcher {
		/**
		 * Last text this watcher wrote. setText fires afterTextChanged again, and matching against
		 * this value stops that second call from reformatting and looping.
		 */
		String t = "";
		EditText et;

		public Watcher(EditText v) {
			et = v;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String p = s.toString();
			if (t.equals(p)) {
			} else {
				t = "";
				// 去空格:
				p = p.replace(" ", "");
				// 按块分开:

				int size = p.length();
				// For "12345678", i = 0 appends "1234 ", then i = 4 reaches the end and appends
				// "5678", giving "1234 5678" with no trailing space.
				for (int i = 0; i < size; i += 4) {
					if(i + 4 >= size){
						t += p.substring(i, size);
					}else{						
						t += p.substring(i, i + 4) + " ";
					}
				}

				et.setText(t);
			}

			// Runs on both branches, so the cursor always ends after the last character.
			et.setSelection(et.length());

		}

	}

}
