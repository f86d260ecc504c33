/*
 * Base activity for login and registration screens. It logs in or auto-registers through
 * background HTTP requests, listens for the confirmation SMS, and on success stores the account
 * and opens the main tabs. addSmsListener starts two SMS sources at once: a high-priority
 * SMS_RECEIVED broadcast receiver, and a content observer whose change events reach mHandler,
 * which re-reads the newest unread inbox message. Both sources feed parserMessage, which accepts
 * only the first matching message, cancels the 30-second timeout and reports through empty hook
 * methods that subclasses override. onDestroy undoes whatever addSmsListener registered.
 */
package com.lanvevio.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.lanvevio.service.BoBoService;
import com.lanvevio.utils.Tools;
import com.jalritor.R;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class BaseRLActivity extends AdsActivity {

	public static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";

	/**
	 * In milliseconds. addSmsListener posts timoutRunnable this far ahead, so onSmsTimeout fires
	 * 30 s after listening starts unless parserMessage removes it first.
	 */
	public static final int SMS_TIME_OUT = 30 * 1000;

	/**
	 * Set only by addSmsListener. onDestroy checks it because unregistering a receiver that was
	 * never registered throws IllegalArgumentException.
	 */
	private boolean isSMSReceiver;

	private final int SMSCHANGE = 0; // SMS数据库内容发生改变

	/**
	 * 短信数据库变化时读取最新一条未读短信并解析
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == SMSCHANGE) {
				// The query selects read = 0, newest first, with "limit 1" appended to the sort
				// order, so only the latest unread inbox message is parsed. managedQuery ties the
				// cursor to the activity lifecycle.
				Cursor cursor = managedQuery(Uri.parse("content://sms/inbox"),
						null, "read=?", new String[] { "0" },
						"date desc limit 1");
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							parserMessage(cursor.getString(cursor
									.getColumnIndex("body")));
						}
					} catch (Exception e) {
					}
				}
			}
		}
	};

	private SmsChangeLis smslis;

	/** The SMS read so far that held a code or the account; only the first one is handled. */
	private int smsComing = 0;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		dismissProgressDialog();
		if (isSMSReceiver) {
			unregisterReceiver(receiver);
		}
		if (smslis != null) {
			getContentResolver().unregisterContentObserver(smslis);
		}
		// Removing the timeout means onSmsTimeout cannot fire after the activity is gone. Removing
		// one that was never posted does nothing.
		mHandler.removeCallbacks(timoutRunnable);
	}

	/**
	 * Called by timoutRunnable when no matching SMS arrived within SMS_TIME_OUT. It is empty here
	 * so each subclass chooses its own reaction.
	 */
	protected void onSmsTimeout() {

	}

	/**
	 * Receives the account number and password parsed from an account SMS. parserMessage always
	 * passes "sms" as loginModel.
	 */
	protected void onSmsReceiver(String username, String password,
			String loginModel) {

	}

	protected void onRegistFaild(String msg) {

	}

	/**
	 * Called by autoRegistAction with isSet true when the server reports success but "first" is
	 * not "1".
	 */
	protected void onRegistFaild(String phone, boolean isSet) {

	}

	protected void onLoginFaild(String msg) {

	}

	public void setUserInfo(String username, String phone, String password,
			String first, String msg) {
		// Completes a login. It closes open activities, fills the UserData singleton, asks the
		// launcher for a shortcut once, saves the account, then opens MainTabActivity and starts
		// BoBoService with the com.okboo.login action.
		closeAllActivity();

		UserData.getInstance().isLogin = true;
		UserData.getInstance().password = password;
		UserData.getInstance().kcid = username;
		UserData.getInstance().phone = phone;

		String imsi = Tools.getIMSI(this);
		boolean hasCut = getDefaultPreferences().getBoolean("shortcut", false);
		if (!hasCut) {
			hasCut = true;
			makeShortCut();
		}

		SharedPreferences.Editor editer = getDefaultPreferences().edit();
		editer.putString("username", UserData.getInstance().kcid);
		editer.putString("password", password);
		editer.putString("imsi", imsi);
		editer.putString("phone", phone);
		// Stored as true after the first call, so later logins skip makeShortCut.
		editer.putBoolean("shortcut", hasCut);
		editer.commit();

		Intent locationIntent = new Intent(this, MainTabActivity.class);
		locationIntent.putExtra("first", first);
		this.startActivity(locationIntent);

		// Both calls read kcid and password from UserData, so they must come after the assignments
		// above. A delay of 0 makes updateBalance query at once, without waiting for a network.
		getApp().updateBalance(0);
		getApp().initBoboData();

		Intent iet = new Intent(this, BoBoService.class);
		iet.putExtra("first", first);
		iet.putExtra("msg", msg);
		iet.setAction("com.okboo.login");
		startService(iet);
	}

	protected void loginAction(final String username, final String password,
			final String level) {
		// The analytics event opened here is always closed by commitUEvent with the request's
		// result code, whichever branch runs.
		createUEvent("login", level);
		final NetTools request = new NetTools();
		AsyncHttp.Handler handler = new AsyncHttp.Handler() {
			@Override
			public Object doInBackground() {
				request.setAccount(username, password);
				return request.requestAction("login");
			}

			@Override
			public void onPostExecute(Object object) {
				dismissProgressDialog();
				// If the reply lacks kcid, mobile or first, get throws. setUserInfo is then
				// skipped and only the stack trace is printed. Each value is turned into a String
				// with "" + before use.
				JSONObject json = (JSONObject) object;

				if (request.lastResultSuccess) {
					try {
						setUserInfo("" + json.get("kcid"),
								"" + json.get("mobile"), password, ""
										+ json.get("first"), null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					onLoginFaild(Tools.getJsonReason(json));
				}
				commitUEvent(request.lastResultCode);
			}
		};
		new AsyncHttp(this, handler).execute();
	}

	protected void registAction(final String phone) {
	}

	protected void autoRegistAction(final String phone, final long time,
			final String pwd, final String vcode) {
		// A null phone selects the wap path, and the event label follows the same choice.
		createUEvent("regist", phone == null ? "wap" : "device");
		final NetTools request = new NetTools();
		AsyncHttp.Handler handler = new AsyncHttp.Handler() {
			@Override
			public Object doInBackground() {
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				TelephonyManager tm2 = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				// The wap path has no phone: it then adds nothing to the IMEI and the uid.
				String number = phone == null ? "" : phone;
				String imei = tm2.getDeviceId();
				if (TextUtils.isEmpty(imei)) {
					imei = "0086" + number;
				}
				String imsi = tm.getSubscriberId();
				if (TextUtils.isEmpty(imsi)) {
					imsi = "0000";
				}

				ContentValues user = new ContentValues();
				user.put("sn", imsi);
				user.put("imei", imei);
				// For example, IMSI "0000", phone "123" and time 456 give the uid "0000123456".
				user.put("uid", imsi + number + time);
				user.put("phone", phone);
				user.put("pwd", pwd);
				user.put("vcode", vcode);
				user.put("timestamp", time);
				return request.requestAction("smsreg", user);
			}

			@Override
			public void onPostExecute(Object object) {
				JSONObject object2 = (JSONObject) object;
				try {
					// On success the outcome depends on first. "1" commits the server result code
					// and logs in with the returned uid and pwd. Any other value hands the phone
					// back through onRegistFaild(phone, true) and commits "success". A missing key
					// throws into the catch, so neither branch runs.
					if (request.lastResultSuccess) {
						String username = object2.get("uid").toString();
						String first = object2.get("first").toString();
						String password = object2.get("pwd").toString();
						String msg = object2.get("msg").toString();
						if (!"1".equals(first)) {

							onRegistFaild(phone, true);
							commitUEvent("success");
						} else {
							commitUEvent(request.lastResultCode);
							setUserInfo(username, phone, password, first, msg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This check sits outside the try, so it runs even when parsing threw. A failure
				// is always reported as "404".
				if (!request.lastResultSuccess) {
					commitUEvent("404");
					onRegistFaild(Tools.getJsonReason(object2));
				}
			}
		};
		new AsyncHttp(this, handler).execute();
	}

	/**
	 * 添加SMS短信接收处理
	 */
	protected void addSmsListener() {
		// Both channels listen at the same time. Whichever sees the message first wins, because
		// parserMessage counts smsComing.
		isSMSReceiver = true;
		IntentFilter filter = new IntentFilter(SMS_RECEIVED_ACTION);
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(receiver, filter);

		smslis = new SmsChangeLis(mHandler);
		getContentResolver().registerContentObserver(
				Uri.parse("content://sms/"), true, smslis);

		mHandler.postDelayed(timoutRunnable, SMS_TIME_OUT);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isReceiver = SMS_RECEIVED_ACTION.equals(intent.getAction());

			try {
				if (isReceiver) {
					// The pdus extra holds one byte array per SMS part. If the extra is missing,
					// the resulting exception is only printed.
					Object[] objs = (Object[]) intent.getExtras().get("pdus");
					SmsMessage[] messages = new SmsMessage[objs.length];
					// A long SMS comes in several parts; they are joined and read as one.
					StringBuilder body = new StringBuilder();
					for (int i = 0; i < objs.length; i++) {
						messages[i] = SmsMessage
								.createFromPdu((byte[]) objs[i]);

						body.append(messages[i].getDisplayMessageBody());
					}
					parserMessage(body.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Runnable timoutRunnable = new Runnable() {

		@Override
		public void run() {
			commitUEvent("timeout");
			onSmsTimeout();
		}
	};

	/**
	 * Broadcasts the launcher's INSTALL_SHORTCUT intent for an icon that opens MainTabActivity as
	 * a launcher entry. Setting "duplicate" to false asks the launcher not to add a second icon
	 * with the same name.
	 */
	public void makeShortCut() {
		Intent shortcutIntent = new Intent(this, MainTabActivity.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		Intent intent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");

		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		String title = getString(R.string.app_name);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		intent.putExtra("duplicate", false);
		Intent.ShortcutIconResource icon = Intent.ShortcutIconResource
				.fromContext(this, R.drawable.icon);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		sendBroadcast(intent);
	}

	/**
	 * synchronized because both the receiver and the observer path call it. Together with the
	 * smsComing check, this lets only one message through. Null bodies and bodies under 10
	 * characters are ignored.
	 */
	protected synchronized void parserMessage(String sms) {
		if (smsComing < 1 && sms != null && sms.length() >= 10) {
			Pattern pa = Pattern.compile("拨拨提示([\\s\\S]*)验证码(\\d+)");
			Matcher ma = pa.matcher(sms);
			// The first pattern captures the digits after the verification-code label. Otherwise
			// the body must hold both the account digits ending at a full-width comma and a
			// password ending at the next full-width comma. For example, account 12345 and
			// password ab9 reach the hook as "12345" and "ab9".
			if (ma.find()) {
				smsComing++;
				// The code path calls the one-argument hook and commits no event. The account path
				// below commits "0".
				onSmsReceiver(ma.group(2));
				mHandler.removeCallbacks(timoutRunnable);
			} else {
				Pattern p = Pattern.compile("拨拨帐户：(\\d+)，");
				Matcher m = p.matcher(sms);
				if (m.find()) {
					String username = m.group(1);

					// The lazy .+? stops at the first full-width comma after the password label,
					// so a password containing one would be cut short.
					m = Pattern.compile("登录密码：(.+?)，").matcher(sms);
					if (m.find()) {
						String password = m.group(1);
						smsComing++;

						onSmsReceiver(username, password, "sms");
						commitUEvent("0");
						Log.i(TAG(), "mHandler.removeCallbacks(timoutRunnable)");
						mHandler.removeCallbacks(timoutRunnable);
					}
				}
			}
		}
	}

	protected void onSmsReceiver(String vcode) {
	}

	/**
	 * Forwards provider change notifications to mHandler. That Handler was created on the main
	 * thread, so the inbox query in handleMessage runs there.
	 */
	class SmsChangeLis extends ContentObserver {

		Handler handler;

		public SmsChangeLis(Handler handler) {
			super(handler);
			this.handler = handler;
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			handler.sendEmptyMessage(SMSCHANGE);
		}
	}

}
