/*
 * Settings screen for outgoing caller-number display. It has a local on/off switch, a server-side
 * auto-renewal toggle, and a manual renewal that runs after a confirmation dialog. The validity
 * row is rebuilt from UserData whenever the balance-update broadcast arrives, and after a
 * successful manual renewal. Both server calls run in an AsyncTask, and their results are handled
 * back on the UI thread, where toasts and preference writes happen.
 */
package com.lanvevio.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lanvevio.utils.Tools;
import com.lanvevio.view.BaseDialog;
import com.jalritor.R;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.NetTools;

import org.json.JSONObject;

public class DisplayActivity extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	private TextView tvValidity;
	private CheckBox cbOpen, cbRenew;

	/**
	 * 自动续费标识
	 */
	private final String PREFS_AUTO = "com.wjt.auto.display";
	private View linshowcall;
	private View sccon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_showcall);

		init();
	}

	private void init() {
		setCustomTitle("去电显号");
		setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, this);
		sccon = findViewById(R.id.scCon);
		tvValidity = (TextView) findViewById(R.id.tvValidity);
		cbOpen = (CheckBox) findViewById(R.id.cb_open);
		// Checked states are set before the listeners are attached below, so restoring them fires
		// no toast and no server request.
		cbOpen.setChecked(getUserPreferences().getBoolean("openshowcall", false));

		cbRenew = (CheckBox) findViewById(R.id.cb_renew);
		cbRenew.setChecked(getUserPreferences().getBoolean(PREFS_AUTO, false));
		linshowcall = findViewById(R.id.linshwocall);
		cbOpen.setOnCheckedChangeListener(this);
		cbRenew.setOnCheckedChangeListener(this);
		findViewById(R.id.btn_renew).setOnClickListener(this);
		// Registered here and unregistered in onDestroy; the pair must stay matched.
		registerReceiver(receiver, new IntentFilter("com.okboo.balance.update"));
		
		updateInfo();
	}

	/** The validity row follows the balance refresh that a renewal starts. */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateInfo();
		}
	};

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	private void updateInfo(){
		// The whole row is hidden when UserData reports no validity, and otherwise shows
		// UserData.displayValidDay as is.
		if(UserData.getInstance().isNoneDisplayValidDay()){
			linshowcall.setVisibility(View.GONE);
		}else{
			linshowcall.setVisibility(View.VISIBLE);
			tvValidity.setText(UserData.getInstance().displayValidDay);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_left:
			finish();
			break;
		case R.id.btn_renew:
			// Only the positive button starts manual(); both buttons dismiss the dialog first.
			final BaseDialog dialog = new BaseDialog(this);
			dialog.setMessage("增加去电显号有效期30天，将从您的拨拨账户中扣除功能费8元。");
			dialog.setPositiveButton(R.string.comm_ok, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					manual();
				}
			});
			dialog.setNegativeButton(R.string.comm_cancel, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// cb_open only changes a local preference. cb_renew goes to the server, and its saved
		// preference is updated only on result 0. A failed request turns the checkbox back.
		switch (buttonView.getId()) {
		case R.id.cb_open:
			getUserPreferences().edit().putBoolean("openshowcall", isChecked)
					.commit();
			showToast(isChecked?"已启用去电显号":"已停用去电显号");
			break;
		case R.id.cb_renew:
			auto(isChecked ? "on" : "off");
			break;
		default:
			break;
		}
	}

	/**
	 * The reason starts as whatever Tools.getJsonReason gives for the response and is replaced by
	 * the success text only when result is 0. Any exception, such as a missing "result" key, is
	 * logged, and the reason obtained so far is still toasted.
	 */
	private void manual() {
		showProgressDialog("", "正在为您续费...", true, true);
		new AsyncTask<String, String, JSONObject>() {

			@Override
			protected JSONObject doInBackground(String... params) {
				return NetTools.getInstance().requestAction("manualDisplayPay");
			}

			@Override
			protected void onPostExecute(JSONObject json) {
				dismissProgressDialog();
				String reason = "";
				try {
					reason = Tools.getJsonReason(json);
					if (json != null) {
						if (json.getInt("result") == 0) {
							reason = "恭喜！续费成功!";
							getApp().updateBalance(0);
							// Refreshes the row right away from the current UserData, without
							// waiting for the broadcast.
							updateInfo();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				showToast(reason);
			}

		}.execute("");
	}

	/**
	 * openauto is "on" or "off" and is sent unchanged as the "operator" value.
	 */
	private void auto(final String openauto) {
		final boolean isOn = "on".equals(openauto);
		showProgressDialog("", isOn ? "正在开启..." : "正在关闭...", true, true);
		new AsyncTask<String, String, JSONObject>() {

			@Override
			protected JSONObject doInBackground(String... params) {
				final ContentValues values = new ContentValues();
				values.put("operator", openauto);
				return NetTools.getInstance().requestAction("autoDisplayPay",
						values);
			}

			@Override
			protected void onPostExecute(JSONObject json) {
				dismissProgressDialog();
				String reason = "";
				try {
					reason = Tools.getJsonReason(json);
					if (json != null) {
						if (json.getInt("result") == 0) {
							if (isOn) {
								reason = "已启用去电显号自动续费";
							} else {
								reason = "已停用去电显号自动续费";
							}
							// The preference changes only here, on result 0; the check below
							// compares against it.
							getUserPreferences().edit().putBoolean(PREFS_AUTO, isOn)
									.commit();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Example: the user checks the box (isOn true) and the server fails, so the
				// preference stays false, which differs from true, and the box is set back to
				// false. The listener is detached meanwhile so that setChecked does not call
				// auto() again.
				if (getUserPreferences().getBoolean(PREFS_AUTO, false) != isOn) {
					cbRenew.setOnCheckedChangeListener(null);
					cbRenew.setChecked(!isOn);
					cbRenew.setOnCheckedChangeListener(DisplayActivity.this);
				}
				showToast(reason);
			}

		}.execute("");
	}

}
