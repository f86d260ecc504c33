/*
 * Lets a user request password recovery by phone number. init fills the field from the stored user
 * phone, falling back to the device's number. findAction validates the number, checks the network,
 * then sends a find_password request with it as both uid and phone. The reply's result code closes
 * a usage event and picks either a success dialog that closes the screen or a failure dialog with
 * the server's reason.
 */
package com.lanvevio.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import com.lanvevio.utils.Tools;
import com.lanvevio.view.BaseDialog;
import com.lanvevio.view.CommDialog;
import com.jalritor.R;
import com.wjt.extralib.utils.UserData;
import com.wjt.extralib.utils.Utils;
import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;

import org.json.JSONObject;

public class PasswordFindActivity extends AdsActivity implements View.OnClickListener {

	private EditText phoneEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_password);

		init();
		initAdsView();
	}

	private void init() {
		setCustomTitle("找回密码");
		setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, this);

		phoneEditText = (EditText) findViewById(R.id.user_register_phone);
		findViewById(R.id.user_register).setOnClickListener(this);
		String phone = UserData.getInstance().phone;
		// Falls back to the device number only when no phone is stored.
		if (phone == null) {
			phone = Tools.getDevicePhone(this);
		}
		phoneEditText.setText(phone);
		// Puts the cursor after the prefilled number.
		phoneEditText.setSelection(phoneEditText.length());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_left:
			finish();
			break;
		case R.id.user_register:
			findAction();
			break;
		}

	}

	private void findAction() {
		final String phone = phoneEditText.getText().toString();
		// An invalid number shakes the field and refocuses it, and no request is sent.
		if (!Utils.isPhoneNumber(phone)) {
			showToast("请输入一个有效的手机号码");
			phoneEditText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
			phoneEditText.requestFocus();
		} else {
			if (Tools.isNetworkAvailable()) {
				showProgressDialog("", "正在处理, 请稍后", true, true);

				// Opens a usage event that onPostExecute closes with the result code.
				createUEvent("password", "find");
				AsyncHttp.Handler handler = new AsyncHttp.Handler() {
					@Override
					public Object doInBackground() {
						ContentValues attr = new ContentValues();
						attr.put("uid", phone);
						attr.put("phone", phone);
						return NetTools.getInstance().requestAction("find_password", attr);
					}

					@Override
					public void onPostExecute(Object obj) {
						dismissProgressDialog();
						JSONObject json = (JSONObject) obj;
						// Defaults for a null reply: code stays 404, and the failure dialog shows
						// the generic reason.
						String code = "404";
						String reason = "请求失败, 请重试";
						try {
							// The server reason is taken first and replaced by the success text
							// only for result 0. An exception here skips commitUEvent and keeps
							// whatever code was read.
							reason = Tools.getJsonReason(json);
							if (json != null) {
								code = json.getString("result");
								if ("0".equals(code))
									reason = "您的请求已经提交成功, 请留意接收短信!";
							}
							commitUEvent(code);
						} catch (Exception e) {
							e.printStackTrace();
						}

						if ("0".equals(code)) {
							// On success, dismissing the dialog also closes the screen.
							final BaseDialog dialog = new BaseDialog(PasswordFindActivity.this);
							dialog.setMessage(reason);
							dialog.setNeutralButton("知道了", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									finish();
								}
							});
							dialog.show();
						} else {
							showDialog("提示", reason);
						}
					}
				};
				new AsyncHttp(PasswordFindActivity.this, handler).execute();
			} else {
				CommDialog.checkNet(this);
			}

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back always just finishes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			ret = true;
		} else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}

}
