/*
 * Shows the user's family-number binding and lets them bind a new number or go to recharge.
 * onCreate wires the views, keeps the scroll container hidden, and asks the server for the
 * "Query_FamilyNo" data. When that reply has result 0, freshUI turns its status code into the text
 * and visibility of every widget. Binding runs in three steps: the typed number is validated, the
 * user confirms it in a dialog, and bindNumberAction posts "Add_FamilyNo". After a successful bind
 * the query runs again, so the screen always shows the server's current state.
 */
package com.lanvevio.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvevio.utils.Tools;
import com.lanvevio.view.BaseDialog;
import com.lanvevio.view.CommDialog;
import com.jalritor.R;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;
import com.wjt.lib.utils.PlaceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyPhoneActivity extends AdsActivity implements View.OnClickListener {
	private TextView msgTextView, subtitletv, familyphone,
			prompttv, ftv, validtimetv, freecallTipsTextView, waitTextView;
	private TextView titletv;
	private EditText phoneet;
	private Button setfamilyphone, rechargeButton;
	private LinearLayout familyll, promptll, msgll;
	private ImageView qinqingtishi;
	private View familysv, permissionTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_family);
		setCustomTitle("设置亲情号码");
		initUI();
		requestQinqingInfo();
		initAdsView();
	}

	/**
	 * Reads each field with a fallback, so a missing key never throws here. Status defaults to 5,
	 * freetime to 0, enable to true and strings to empty. Status then selects which widgets show.
	 * For example, status 2 shows the title, subtitle, free-time hint, message and prompt blocks,
	 * the input box and the set button, and hides the bound number. A missing status (5) shows
	 * only the waiting text. A value outside 1–5 hides every status-gated widget.
	 */
	private void freshUI(JSONObject json) throws JSONException {
		int status = json.isNull("status") ? 5 : json.getInt("status");
		String title = json.isNull("title") ? "" : json.getString("title");
		String msg = json.isNull("msg") ? "" : json.getString("msg");
		String prompt = json.isNull("prompt") ? "" : json.getString("prompt");
		int freetime = json.isNull("freetime") ? 0 : json.getInt("freetime");
		String bindNumber = json.isNull("bindNumber") ? "" : json
				.getString("bindNumber");
		String validtime = json.isNull("validtime") ? "" : json
				.getString("validtime");
		String subtitle = json.isNull("subtitle") ? "" : json
				.getString("subtitle");
		boolean enable = json.isNull("enable") ? true : json
				.getBoolean("enable");

		titletv.setText(title);
		subtitletv.setText(subtitle);
		validtimetv.setText(validtime);
		// msg and prompt may carry HTML markup, so they are rendered through Html.fromHtml rather
		// than set as plain text.
		msgTextView.setText(Html.fromHtml(msg));
		prompttv.setText(Html.fromHtml(prompt));
		familyphone.setText(bindNumber);
		// freetime is substituted into the inputfamilyphone format string, so that resource must
		// hold a matching integer placeholder.
		ftv.setText(String.format(
				getResources().getString(R.string.inputfamilyphone), freetime));
		rechargeButton.setEnabled(enable);

		// initUI hid this container, so it stays invisible until a successful query has filled in
		// the widgets.
		familysv.setVisibility(View.VISIBLE);
		// Status 1 labels the button as opening the service; every other status uses the
		// longer-recharge label.
		rechargeButton
				.setText((status == 1) ? R.string.rechargeopenfamilyphone
						: R.string.rechargeforlong);

		titletv.setVisibility(((status == 1) || (status == 2) || (status == 3)) ? View.VISIBLE : View.GONE);
		subtitletv.setVisibility(((status == 1) || (status == 2) || (status == 3)) ? View.VISIBLE : View.GONE);
		permissionTextView.setVisibility((status == 1) ? View.VISIBLE : View.GONE);
		msgTextView.setVisibility((status == 1) ? View.VISIBLE : View.GONE);
		familyphone.setVisibility(((status == 3) || (status == 4)) ? View.VISIBLE : View.GONE);
		validtimetv.setVisibility(((status == 3) || (status == 4)) ? View.VISIBLE : View.GONE);
		ftv.setVisibility((status == 2) ? View.VISIBLE : View.GONE);
		familyll.setVisibility(((status == 3) || (status == 4)) ? View.VISIBLE : View.GONE);
		msgll.setVisibility(((status == 1) || (status == 2)) ? View.VISIBLE : View.GONE);
		promptll.setVisibility(((status == 1) || (status == 2) || (status == 3) || (status == 4)) ? View.VISIBLE : View.GONE);
		phoneet.setVisibility(((status == 2) || (status == 3)) ? View.VISIBLE : View.GONE);
		rechargeButton.setVisibility(((status == 1) || (status == 2) || (status == 3)) ? View.VISIBLE : View.GONE);
		setfamilyphone.setVisibility((status == 2) ? View.VISIBLE : View.GONE);
		qinqingtishi.setVisibility(((status == 2) || (status == 3) || (status == 4)) ? View.VISIBLE: View.GONE);
		prompttv.setVisibility(((status == 2) || (status == 3)) ? View.VISIBLE	: View.GONE);
		freecallTipsTextView.setVisibility((status == 4) ? View.VISIBLE : View.GONE);
		waitTextView.setVisibility((status == 5) ? View.VISIBLE : View.GONE);
		familysv.setVisibility(View.VISIBLE);
		Tools.underlineTextView(familyphone);
	}

	/**
	 * Only binds views and listeners; all content and visibility come later from freshUI.
	 */
	private void initUI() {
		setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, this);

		permissionTextView = findViewById(R.id.tv_permission);
		msgTextView = (TextView) findViewById(R.id.tv_msg);
		titletv = (TextView) findViewById(R.id.title);
		subtitletv = (TextView) findViewById(R.id.subtitle);
		familyphone = (TextView) findViewById(R.id.familyphone);
		familyphone.setOnClickListener(this);
		validtimetv = (TextView) findViewById(R.id.validtime);
		ftv = (TextView) findViewById(R.id.ftv);
		familyll = (LinearLayout) findViewById(R.id.familyll);
		msgll = (LinearLayout) findViewById(R.id.msgll);
		promptll = (LinearLayout) findViewById(R.id.promptll);
		phoneet = (EditText) findViewById(R.id.phoneet);
		rechargeButton = (Button) findViewById(R.id.btn_recharge);
		rechargeButton.setOnClickListener(this);
		setfamilyphone = (Button) findViewById(R.id.setfamilyphone);
		setfamilyphone.setOnClickListener(this);
		qinqingtishi = (ImageView) findViewById(R.id.qinqingtishi);
		prompttv = (TextView) findViewById(R.id.tv_prompt);
		familysv = findViewById(R.id.familysv);
		freecallTipsTextView = (TextView) findViewById(R.id.tv_freecalltip);
		waitTextView = (TextView) findViewById(R.id.tv_watingFor);
		// Hidden so the empty layout is not shown before the server reply arrives.
		familysv.setVisibility(View.GONE);
	}

	/**
	 * Without a network it shows the check-network dialog and returns before the progress dialog
	 * is opened. Otherwise the handler's doInBackground performs the request, and onPostExecute
	 * receives that return value.
	 */
	private void requestQinqingInfo() {
		if (!Tools.isNetworkAvailable()) {
			CommDialog.checkNet(this);
			return;
		}

		showProgressDialog("", "正在连接服务器...", true, false);
		AsyncHttp.Handler handler = new AsyncHttp.Handler() {

			@Override
			public Object doInBackground() {
				return NetTools.getInstance().requestAction("Query_FamilyNo");
			}

			@Override
			public void onPostExecute(Object result) {
				// The cast relies on requestAction returning a JSONObject. A null result only
				// closes the progress dialog and shows nothing.
				JSONObject json = (JSONObject) result;
				dismissProgressDialog();
				if (null != json) {
					try {
						// A missing "result" key throws JSONException, which is printed; the
						// screen keeps its earlier state.
						int res = json.getInt("result");
						if (res == 0) {
							freshUI(json);
						} else {
							showDialog("提示", Tools.getJsonReason(json));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		new AsyncHttp(this, handler).execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_left:
			finish();
			break;
		case R.id.familyphone:
			// Tapping the bound number places a call to exactly the text shown.
			String phone = this.familyphone.getText().toString();
			callPhone(phone);
			break;
		case R.id.setfamilyphone:
			final String bindPhone = this.phoneet.getText().toString();
			// The number must pass both the mobile check and the telecom check. If either fails,
			// the user gets a toast, the field shakes and regains focus, and no dialog opens.
			if (!PlaceUtil.isMobileNumber(bindPhone)
					|| !PlaceUtil.isTelecomNumber(bindPhone)) {
				this.showToast(R.string.inputvalidatefamilyphone);
				this.phoneet.startAnimation(AnimationUtils.loadAnimation(this,
						R.anim.shake));
				this.phoneet.requestFocus();
				return;
			} else {
				final BaseDialog dialog = new BaseDialog(this);
				dialog.setTitle(R.string.comfirmfamilyphone);
				String comfirmmsg = getResources().getString(
						R.string.comfirmfamilyphone_msg);
				dialog.setMessage(String.format(comfirmmsg, bindPhone));
				dialog.setPositiveButton(R.string.comm_ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Binding the account's own phone number is refused with a message, and no
						// request is sent. The dialog closes in both cases.
						if (!UserData.getInstance().phone.equals(bindPhone)) {	
							bindNumberAction(bindPhone);							
						} else { // 绑定的亲情号码与主账号一致
							String bindfamilyphoneNoTheSame = getResources().getString(R.string.bindfamilyphoneNoTheSame);
							showDialog("提示", bindfamilyphoneNoTheSame);
						}
						dialog.dismiss();
					}
				});
				dialog.setNegativeButton(R.string.comm_cancel,new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
			break;
		case R.id.btn_recharge:
			// Opens the main tab screen with a "tab" extra naming the recharge page, then finishes
			// this screen.
			Intent intentm = new Intent();
			intentm.putExtra("tab", "RechargeActivity");
			intentm.setClass(this, MainTabActivity.class);
			startActivity(intentm);
			this.finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Follows the same network check and progress flow as requestQinqingInfo. The only difference
	 * is that newPhone is sent as the "familyNo" parameter.
	 */
	private void bindNumberAction(final String newPhone) {
		if (!Tools.isNetworkAvailable()) {
			CommDialog.checkNet(this);
			return;
		}

		this.showProgressDialog("", "正在连接服务器...", true, false);
		AsyncHttp.Handler handler = new AsyncHttp.Handler() {

			@Override
			public Object doInBackground() {
				ContentValues attr = new ContentValues();
				attr.put("familyNo", newPhone);
				return NetTools.getInstance().requestAction("Add_FamilyNo", attr);
			}

			@Override
			public void onPostExecute(Object result) {
				dismissProgressDialog();
				JSONObject json = (JSONObject) result;
				// A null reply counts as a failed bind and gets its own message, because there is
				// no server reason to show.
				if (json == null) {
					String bindfamilyphonefaile = getResources().getString(
							R.string.bindfamilyphonefaile);
					showDialog("提示", bindfamilyphonefaile);
					return;
				}

				try {
					int res = json.getInt("result");
					if (res == 0) {
						// On success the info query runs again, so the new number and status come
						// from the server rather than from local edits.
						requestQinqingInfo();
					} else {
						showDialog("提示", Tools.getJsonReason(json));
					}
				} catch (Exception e) {
				}
			}
		};
		new AsyncHttp(this, handler).execute();
	}
}
