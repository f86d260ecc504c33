/*
 * Changes the account password from a form with the old, new and confirmation fields. A checkbox
 * toggles plain-text display of all three fields. Submitting checks the fields in order, then
 * sends change_password with both passwords RC4-encoded to hex. A result of 0 stores the new
 * password in UserData, the default preferences and NetTools' account, and shows a dialog that
 * closes the screen. Any other outcome shows the server's reason, and either way the usage event
 * opened before the request is committed with the code.
 */
package com.lanvevio.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvevio.utils.Tools;
import com.lanvevio.view.BaseDialog;
import com.jalritor.R;
import com.wjt.extralib.utils.RC4;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;

import org.json.JSONObject;

public class PasswordSetActivity extends BaseActivity implements View.OnClickListener{
	private EditText etPassword,etPasswordnew,etPasswordsure;
	/**
	 * Held in fields rather than locals, so the request handler reads them after onClick returns;
	 * by sending time pwdsure equals pwdnew.
	 */
	private String pwdsure = "";
	private String pwdnew = "";



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_passwordset);		
		init();
	}
	void init(){
		setCustomTitle(R.string.pwdsettitle);
		setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, this);
		TextView tvforgetpwd = (TextView) findViewById(R.id.user_forget_passsword);
		tvforgetpwd.setOnClickListener(this);

		etPassword = (EditText) findViewById(R.id.et_password);
		etPasswordnew = (EditText) findViewById(R.id.et_passwordnew);
		etPasswordsure = (EditText) findViewById(R.id.et_passwordsure);
		CheckBox cb_showpwd=(CheckBox) findViewById(R.id.cb_showpwd);
		cb_showpwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Checking shows plain text in all three fields and unchecking masks them; the
				// third line writes the condition inverted with the same effect.
				etPassword.setInputType(isChecked?InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				etPasswordnew.setInputType(isChecked?InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				etPasswordsure.setInputType(!isChecked?InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD:InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				// Moves each cursor back to the end after the input type change.
				etPassword.setSelection(etPassword.length());
				etPasswordnew.setSelection(etPasswordnew.length());
				etPasswordsure.setSelection(etPasswordsure.length());
			}
		});

		findViewById(R.id.btn_passwordset).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.tv_left:
			finish();
			break;
		case R.id.user_forget_passsword:
			gotoActivity(PasswordFindActivity.class);
			break;
		case R.id.btn_passwordset:
			// Checks stop at the first failure: old password non-empty, new at least 6 characters,
			// confirmation non-empty, confirmation equal to new. Example: a new password "12345"
			// has length 5 and shows the length hint, while an empty one shows its own message.
			final String pwd = etPassword.getText().toString();
			if(pwd.length()==0){
				alertToast(etPassword, R.string.pwdset11);
				break;
			}
			pwdnew = etPasswordnew.getText().toString();
			if(pwdnew.length()<6){
				alertToast(etPasswordnew, pwdnew.length()==0?R.string.pwdset33:R.string.pwdlengthpro);
				break;
			}
			pwdsure = etPasswordsure.getText().toString();
			if(pwdsure.length()==0){
				alertToast(etPasswordsure, R.string.pwdset66);
				break;
			}
			if(!pwdsure.equals(pwdnew)){
				alertToast(etPasswordsure, R.string.pwdsetsurepro);
				break;
			}

			createUEvent("password", "reset");
			AsyncHttp.Handler handler2 = new AsyncHttp.Handler(){
				@Override
				public Object doInBackground() {
					ContentValues attr = new ContentValues();
					// Both passwords are sent as the hex output of RC4.rc4toHexWithKey.
					attr.put("oldpwd", RC4.rc4toHexWithKey(pwd));
					attr.put("newpwd", RC4.rc4toHexWithKey(pwdsure));
					return NetTools.getInstance().requestAction("change_password", attr);
				}

				@Override
				public void onPostExecute(Object result) {
					dismissProgressDialog();
					JSONObject json = (JSONObject) result;
					String reason = Tools.getJsonReason(json);

					String code = null;
					boolean success = false;
					if (json != null){
						try {
							// Concatenating with an empty string accepts result as a number or a
							// string, so 0 and "0" both count as success.
							code = "" + json.get("result");
							if ("0".equals(code)) {
								success = true;
								// The new password goes into UserData before setAccount reads it
								// back, and is then saved to preferences, so later requests use
								// it.
								UserData.getInstance().password = pwdsure;
								getDefaultPreferences().edit().putString("password", pwdsure).commit();
								NetTools.getInstance().setAccount(UserData.getInstance().kcid, UserData.getInstance().password);
								final BaseDialog dialog = new BaseDialog(PasswordSetActivity.this);
								dialog.setTitle(R.string.comm_pro);
								dialog.setMessage("\n密码修改成功, 请保管好您的密码!\n");
								dialog.setNeutralButton(R.string.comm_ok, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										finish();
									}
								});
								dialog.show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Runs for every reply, with a null code when the reply was empty.
					commitUEvent(code);
					// Any non-success, including a null reply or a parse error, shows the server
					// reason.
					if (!success) {
						showDialog("提示", reason);
					}
				}
			};
			new AsyncHttp(this, handler2).execute();
			break;
		}
	}
}
