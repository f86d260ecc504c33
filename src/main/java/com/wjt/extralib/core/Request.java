package com.wjt.extralib.core;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;

import com.wjt.extralib.utils.UserData;
import com.wjt.lib.NetTools;

import org.json.JSONObject;

/**
 * One call to the service: onStart on the main thread, the request on a thread of its own, then
 * on the main thread the success or failure and always onFinish. A reply with "result" 0 is a
 * success; otherwise its "reason" (or a network message when there is no reply) is the failure.
 */
abstract class Request<L extends RequestListener> {
	private static final String NO_REPLY = "网络连接失败，请检查网络后重试";
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	final L listener;

	Request(L listener) {
		this.listener = listener;
	}

	abstract void onSuccess(JSONObject json);

	void onFailed(String reason) {
		listener.onFailed(reason);
	}

	/** The signed-in account's uid and pwd, to which the call's own values are added. */
	static ContentValues account() {
		ContentValues values = new ContentValues();
		UserData ud = UserData.getInstance();
		if (ud.kcid != null) {
			values.put("uid", ud.kcid);
			values.put("pwd", ud.password);
		}
		return values;
	}

	void send(final String action, final ContentValues values) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
				new Thread(action) {
					@Override
					public void run() {
						JSONObject reply = null;
						try {
							reply = NetTools.getInstance().requestAction(action, values);
						} catch (Exception e) {
							reply = null;
						}
						final JSONObject json = reply;
						MAIN.post(new Runnable() {
							@Override
							public void run() {
								try {
									if (json == null) {
										onFailed(NO_REPLY);
									} else if (json.optInt("result", -1) == 0) {
										onSuccess(json);
									} else {
										String reason = json.optString("reason", "");
										onFailed(reason.length() != 0 ? reason : "请求失败(" + json.opt("result") + ")");
									}
								} finally {
									listener.onFinish();
								}
							}
						});
					}
				}.start();
			}
		});
	}

	private static void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			MAIN.post(r);
		}
	}
}
