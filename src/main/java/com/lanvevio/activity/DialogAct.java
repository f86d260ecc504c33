/*
 * Shows one dialog-style screen whose content is chosen by the launching intent's action: an
 * install prompt after a download, the stored account credentials after first registration, a
 * queued server message, or a single notice. Queued messages live in the static
 * BoBoService.popArray. Each launch shows the first non-null entry and nulls that slot. On
 * dismissal the activity relaunches itself with the same action after 1.5 s, so the entries appear
 * one at a time. After the last index has been shown, the shared array is cleared instead. A
 * button action either switches a main tab, opens an activity by simple class name, or opens the
 * browser.
 */
package com.lanvevio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanvevio.service.BoBoService;
import com.lanvevio.utils.Tools;
import com.jalritor.R;
import com.wjt.lib.utils.DownloadUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogAct extends BaseActivity {
	private TextView tvTitle, tvMsg;
	private Button btnOk, btnCancel;
	/**
	 * Set true only when the entry just shown sits at the array's last index, which tells onDismis
	 * to clear the queue instead of relaunching.
	 */
	private boolean isNull = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dialog);
		tvTitle = (TextView) findViewById(R.id.dialog_title);
		tvMsg = (TextView) findViewById(R.id.dialog_msg);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnCancel = (Button) findViewById(R.id.btndCancel);
		Intent intent = getIntent();

		// An action not matched below sets no text and attaches no listeners, leaving the layout's
		// defaults.
		if ("com.okboo.downloadReceiver".equals(intent.getAction())) {
			downloaded(intent);
		} else if ("firstRegist".equals(intent.getAction())) {
			firstRegist();
		} else if ("msg_dialog".equals(intent.getAction())) {
			// The queue is read from the service's static field, not from intent extras.
			msgDialog(BoBoService.popArray);
		} else if ("msg_dialog_notice".equals(intent.getAction())) {
			msgNotice(intent.getStringExtra("title"),
					intent.getStringExtra("content"),
					intent.getStringExtra("action"));
		}
	}

	private void msgDialog(JSONArray popArray) {
		try {
			// A null or empty queue finishes at once; this is also what a relaunch sees after
			// onDismis has cleared the array.
			if (popArray != null && popArray.length() > 0) {
				// Example: with [null, A, B] (n = 3), i = 1 shows A, nulls slot 1 and sets isNull
				// false; the relaunch then finds B at i = 2 and sets isNull true.
				for (int i = 0, n = popArray.length(); i < n; i++) {
					if (!popArray.isNull(i)) {
						JSONObject json = popArray.getJSONObject(i);
						// Each entry needs "action", "title" and "content"; a missing key throws
						// JSONException and the catch below finishes the screen.
						final String action = json.getString("action");
						tvTitle.setText(json.getString("title"));
						tvMsg.setText(json.getString("content"));

						// Here the cancel button is labelled OK and advances the queue through
						// onDismis.
						btnCancel.setVisibility(View.VISIBLE);
						btnCancel.setText(R.string.comm_ok);
						btnCancel.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								onDismis();
							}
						});

						if (!TextUtils.isEmpty(action)) {
							btnOk.setVisibility(View.VISIBLE);
							btnOk.setText(R.string.comm_go);
							btnOk.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										// Main tab names switch tabs, and the return skips
										// onDismis, so no next message is queued. Any other action
										// is used as a simple class name in com.lanvevio.activity; if
										// no such class exists, the string is handed to the
										// browser.
										if (MainTabActivity.isMainTab(action)) {
											slideToMainTab(DialogAct.this,
													action);
											return;
										}
										Intent intent = new Intent();
										intent.setClass(
												DialogAct.this,
												Class.forName("com.lanvevio.activity."
														+ action));
										startActivity(intent);
									} catch (ClassNotFoundException e) {
										Tools.browseWeb(DialogAct.this, action);
										e.printStackTrace();
									}
									onDismis();
								}
							});
						}
						// Mark this entry as shown
						BoBoService.popArray.put(i, null);

						isNull = i == n - 1 ? true : false;
						return;
					}
				}
			} else {
				finish();
			}
		} catch (JSONException e) {
			finish();
			e.printStackTrace();
		}
	}

	/**
	 * finish() runs first; the posted Runnable then starts a fresh DialogAct 1500 ms later, which
	 * picks up the next non-null entry.
	 */
	private void onDismis() {
		finish();
		if (!isNull) {
			// Show the next pending message after a short delay
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					Intent intentt = new Intent(DialogAct.this, DialogAct.class);
					intentt.setAction("msg_dialog");
					startActivity(intentt);
				}
			}, 1500);
		} else {
			// Clearing the array makes the next msg_dialog launch finish immediately.
			BoBoService.popArray = null;
		}
	}

	/**
	 * Shows a single notice from intent extras; the queue and isNull are not touched. Buttons
	 * route actions the same way as msgDialog, but they close with finish() and do not advance the
	 * queue.
	 */
	private void msgNotice(String title, String content, final String action) {
		tvTitle.setText(title);
		tvMsg.setText(content);

		btnCancel.setVisibility(View.VISIBLE);
		btnCancel.setText(R.string.comm_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (!TextUtils.isEmpty(action)) {
			btnOk.setVisibility(View.VISIBLE);
			btnOk.setText(R.string.comm_ok);
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// As in msgDialog, a main-tab action returns before finish().
						if (MainTabActivity.isMainTab(action)) {
							slideToMainTab(DialogAct.this, action);
							return;
						}
						Intent intent = new Intent();
						intent.setClass(DialogAct.this,
								Class.forName("com.lanvevio.activity." + action));
						startActivity(intent);
					} catch (ClassNotFoundException e) {
						Tools.browseWeb(DialogAct.this, action);
						e.printStackTrace();
					}
					finish();
				}
			});
		}
	}

	private void firstRegist() {
		// Both values come from default preferences; a missing key is concatenated as the text
		// "null".
		tvMsg.setText("\n" + "你的账号：" + getDefaultPreferences().getString(
				"username", null)
				+ ",\n"
				+ "你的密码："
				+ getDefaultPreferences().getString("password", null)
				+ "。\n"
				+ "请妥善保管！" + "\n");
		btnOk.setVisibility(View.VISIBLE);
		btnOk.setText(R.string.comm_ok);
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * When getSavePath returns null, no text is set and no button is wired.
	 */
	private void downloaded(Intent intent) {
		final String savePath = DownloadUtil.getInstace().getSavePath(
				DialogAct.this);
		if (savePath != null) {
			// Example: "/sdcard/dl/app.apk" gives substring "/app.apk", then replaceAll drops the
			// slash, leaving "app.apk".
			final String fileName = savePath
					.substring(savePath.lastIndexOf('/')).replaceAll("/", "");
			Log.d("DoalogAct", fileName);
			tvMsg.setText("\n" + fileName + "已下载完成！" + "\n");
			btnOk.setVisibility(View.VISIBLE);
			btnOk.setText(R.string.install);
			btnOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						// A failure to open the file is only logged; the dialog closes either way.
						Tools.openFile(new File(savePath));
					} catch (Exception e) {
						e.printStackTrace();
					}
					finish();
				}
			});

			btnCancel.setVisibility(View.VISIBLE);
			btnCancel.setText(R.string.comm_cancel);
			btnCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

}
