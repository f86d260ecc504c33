/*
 * Login screen that validates the account and password, then calls loginAction from
 * BaseRLActivity. The account field is prefilled from the saved "username" preference, or from the
 * device phone number if none is saved. Focus goes to whichever field still needs input. A
 * checkbox switches the password between hidden and visible. The order in onClick is: account not
 * empty, then password not empty, then network available, then progress dialog and login request.
 * A failure comes back through onLoginFaild, which closes the dialog and shows the message.
 */
package com.lanvevio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvevio.utils.Tools;
import com.lanvevio.view.CommDialog;
import com.jalritor.R;

public class LoginActivity extends BaseRLActivity implements View.OnClickListener {

	private EditText loginNameEditText;
	private EditText loginPasswordEditText;
	/**
	 * Holds the password from the latest submit attempt; it is written just before the login
	 * request.
	 */
	private String pwd = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_login);
		init();
	}

	private void init() {
		setCustomTitle("登录");
		
		// A screen opened with the logout extra gets no register button in the title bar.
		boolean logout = getIntent().getBooleanExtra("logout", false);
		
		if (!logout) {
			setTitleButton(R.id.tv_right, 0, R.string.registchy, this);
		}
		findViewById(R.id.user_login).setOnClickListener(this);
		TextView tvforgetpwd = (TextView) findViewById(R.id.user_forget_passsword);
		tvforgetpwd.setOnClickListener(this);

		loginNameEditText = (EditText) findViewById(R.id.user_login_name);
		loginPasswordEditText = (EditText) findViewById(R.id.user_login_pwd);
		String name = getDefaultPreferences().getString("username",
				null);
		// A missing or empty saved name falls back to the device phone number.
		if (name != null && name.length() > 0) {
			loginNameEditText.setText(name);
		} else
			loginNameEditText.setText(Tools.getDevicePhone(this));

		// Focus goes to the account field only when it is still empty after prefilling; otherwise
		// to the password.
		if (loginNameEditText.getText().length() == 0) {
			loginNameEditText.requestFocus();
		} else {
			loginPasswordEditText.requestFocus();
		}
		
		CheckBox cb_showpwd=(CheckBox) findViewById(R.id.cb_showpwd);
		cb_showpwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Turning "show password" on uses text plus visible password. Turning it off restores
				// text plus password.
				loginPasswordEditText.setInputType(isChecked?
				(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD):
				(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD));
				// Puts the cursor back at the end of the password after the input type changes.
				loginPasswordEditText.setSelection(loginPasswordEditText.length());
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_right:
			gotoActivity(RegisterActivity.class);
			break;
		case R.id.tv_left:
			finish();
			break;
		case R.id.user_forget_passsword: // 忘记密码
			Intent intent = new Intent(this, PasswordFindActivity.class);
			intent.putExtra("isLogin", true);
			gotoActivity(intent);
			break;
		case R.id.user_login: // 登录
			// 验证用户输入合法性
			String name = loginNameEditText.getText().toString();
			// Each empty field shakes, gets focus and stops the submit before any network work.
			if (name.length() == 0) {
				showToast("请输入登录账号");
				loginNameEditText.startAnimation(AnimationUtils.loadAnimation(
						this, R.anim.shake));
				loginNameEditText.requestFocus();
				return;
			}
			pwd = loginPasswordEditText.getText().toString();
			if (pwd.length() == 0) {
				showToast("请输入登录密码");
				loginPasswordEditText.startAnimation(AnimationUtils
						.loadAnimation(this, R.anim.shake));
				loginPasswordEditText.requestFocus();
				return;
			}

			// The network check runs after the input checks, so input errors are reported first,
			// even offline.
			if (!Tools.isNetworkAvailable()) {
				CommDialog.checkNet(this);
				return;
			}
			// This dialog is dismissed in onLoginFaild when login fails.
			showProgressDialog("", "正在登录...", true, true);
			// Passes the name, the password and the "loginAct" tag to BaseRLActivity's
			// loginAction.
			loginAction(name, pwd, "loginAct");
			break;
		case R.id.user_login_register:
			gotoActivity(RegisterActivity.class);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onLoginFaild(String result) {
		dismissProgressDialog();
		showDialog("提示", result);
	}
}
