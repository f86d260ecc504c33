/*
 * Sets up the application and keeps the account data current. onCreate stores the instance in
 * appContext and configures WJT, NetTools (with a channel from resources and the version name),
 * MessageHelper and PlaceUtil. updateBalance runs the search_balance request on a worker thread
 * and copies the reply into the UserData singleton. It then broadcasts com.okboo.balance.update
 * through mHandler and retries after failures. initBoboData, called after login, sets the account
 * on NetTools and loads the call log, phone area and contacts on two threads.
 */
package com.lanvevio.activity;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.lanvevio.helper.MessageHelper;
import com.lanvevio.utils.Tools;
import com.jalritor.R;
import com.wjt.extralib.WJT;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.NetTools;
import com.wjt.lib.objects.ContactData;
import com.wjt.lib.objects.PhoneData;
import com.wjt.lib.utils.CallLogUtil;
import com.wjt.lib.utils.ContactUtil;
import com.wjt.lib.utils.PlaceUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoBoApplication extends Application {
	private static final String THIS_FILE = "BoBoApplication";

	public static BoBoApplication appContext = null;

	public static final int MSG_INIT_DATA = 999;

	/**
	 * Keeps updateBalance to one query thread at a time. It is cleared just before a retry so that
	 * the retry is not blocked.
	 */
	private boolean isQueryBalance = false;

	/**
	 * Counts failed queries in a row and is reset to 0 on success. Retries stop once it reaches
	 * tryMax, so at most 10 failing queries run in a chain.
	 */
	private int balanceTry;

	private final int tryMax = 10;

	@Override
	public void onCreate() {
		super.onCreate();

		appContext = this;
		WJT.init(this, "203.0.113.10", 2011, false);

		String channel = "1239";
		String version = Tools.getVersionName(this);
		String channelString;
		channelString = getResources().getString(R.string.app_channel);
		if (channelString != null) {
			// The resource value replaces the fallback with all ASCII letters removed, so "abc123"
			// becomes "123".
			channelString = channelString.replaceAll("[A-Za-z]", "");
			channel = channelString;
		}
		NetTools.init(WJT.BaseUrl, channel, version);
		MessageHelper.getInstance().init(this);
		PlaceUtil.init(this);

		String info = BoBoApplication.getDeviceInfo(this);
		Log.i(THIS_FILE, "deviceInfo = " + info);
	}

	public void getFromAssets(String fileName) {
	}

	// 获取设备相关信息
	public static String getDeviceInfo(Context context) {
		try {
			JSONObject json = new JSONObject();
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String device_id = tm.getDeviceId();
			WifiManager wifi = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);

			String mac = wifi.getConnectionInfo().getMacAddress();
			json.put("mac", mac);

			if (TextUtils.isEmpty(device_id)) {
				device_id = mac;
			}

			if (TextUtils.isEmpty(device_id)) {
				device_id = Settings.Secure.getString(context
						.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}

			json.put("device_id", device_id);

			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void updateBalance(int delay) {
		// delay is the number of seconds to wait for a network after a fixed 5 s pause. A delay of
		// 0 skips both waits.
		Log.w(THIS_FILE, " updateBalance searchBalance .isQueryBalance = "
				+ isQueryBalance);
		if (!isQueryBalance) {
			isQueryBalance = true;

			new Thread() {
				@Override
				public void run() {
					Log.w(THIS_FILE, " updateBalance delay = " + delay);
					if (delay > 0) {
						try {
							Thread.sleep(5000);
							waiting(delay);
						} catch (Exception e) {

						}
					}

					boolean isBalance = false;
					try {
						ContentValues user = new ContentValues();
						user.put("newClient", 1);
						final String username = UserData.getInstance().kcid;
						final String password = UserData.getInstance().password;
						user.put("uid", username);
						user.put("pwd", password);
						JSONObject json = NetTools.getInstance()
								.requestAction("search_balance", user);
						UserData.getInstance().balance = json.get("balance")
								.toString();

						UserData.getInstance().setGiftbalance(
								json.get("giftbalance").toString());
						UserData.getInstance().phone = json.get("phone")
								.toString();
						UserData.getInstance().vipValidTime = json.get(
								"vip_validtime").toString();
						UserData.getInstance().valitydate = json.get(
								"valid_date").toString();
						UserData.getInstance().callTime = json.get("calltime")
								.toString();
						UserData.getInstance().vipvalidday = json.get(
								"vipvalidday").toString();
						UserData.getInstance().displayValidDay = json.get(
								"display_vaild_date").toString();

						UserData.getInstance().totalbalance = UserData
								.getInstance().balance;
						UserData.getInstance().totalCallTime = Integer
								.parseInt(UserData.getInstance().callTime);
						// getJSONArray throws when the key is missing, so a reply without
						// packagelist counts as a failed query and triggers a retry.
						JSONArray packagelist = json.getJSONArray("packagelist");
						UserData.getInstance().packagelist = packagelist;
						if (packagelist != null) {
							int mealcalltime = 0;
							// call_time is divided by 60 as an integer, and each whole minute adds
							// 0.15 to the balance. For example, balance "2.00", calltime "30" and
							// one package with call_time 125 give 2 minutes, totalbalance "2.30"
							// and totalCallTime 32.
							for (int i = 0; i < packagelist.length(); i++) {
								JSONObject item = packagelist.getJSONObject(i);
								mealcalltime = mealcalltime
										+ Integer
												.parseInt(item.get("call_time")
														.toString()) / 60;
							}
							DecimalFormat df = new DecimalFormat("0.00");
							UserData.getInstance().totalbalance = ""
									+ df.format(Double.parseDouble(UserData
											.getInstance().totalbalance)
											+ mealcalltime * 0.15);

							UserData.getInstance().totalCallTime = Integer
									.parseInt(UserData.getInstance().callTime == null ? "0"
											: UserData.getInstance().callTime)
									+ mealcalltime;
						}
						// When UserData reports no valid day to display, the openshowcall user
						// preference is switched off.
						if (UserData.getInstance().isNoneDisplayValidDay()) {
							Tools.getUserPreferences(BoBoApplication.this)
									.edit().putBoolean("openshowcall", false)
									.commit();
						}
						isBalance = true;
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The update broadcast is sent whether or not the query worked.
					Message msg = new Message();
					msg.obj = "com.okboo.balance.update";
					mHandler.sendMessage(msg);
					isQueryBalance = false;
					if (isBalance) {
						balanceTry = 0;
					} else {
						balanceTry++;
						if (balanceTry < tryMax) {
							Log.w(THIS_FILE,
									"********* updateBalance retry ********* ");
							// Each retry passes delay 1, so it waits 5 s plus up to one second for
							// a network.
							updateBalance(1);
						}
					}
				}
			}.start();
		}

	}

	protected void initBoboData() {

		// Must run after UserData holds kcid and password, as setUserInfo arranges. The call log
		// and the contacts load on separate threads, with no ordering between them.
		NetTools.getInstance().setAccount(UserData.getInstance().kcid,
				UserData.getInstance().password);
		new Thread() {
			public void run() {
				CallLogUtil.getInstance().init(BoBoApplication.this);
			};
		}.start();
		new Thread() {
			public void run() {
				initPhoneArea();
				ContactUtil
						.getInstance()
						.initContacts(BoBoApplication.this,
								BoBoApplication.this.getCustomContacts(), false);
			};
		}.start();
	}

	/**
	 * Built when the application is constructed, so it belongs to the main thread, and worker
	 * results are broadcast from there. Any non-null obj must be a String action.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Object obj = msg.obj;
			if (obj != null) {
				String action = (String) obj;
				Intent dataUpdateIntent = new Intent(action);
				BoBoApplication.this.sendBroadcast(dataUpdateIntent);
				Log.i(THIS_FILE, " sendBroadcast action = " + action);
			}
		}

	};

	/**
	 * Polls NetTools.getNetExtraInfo once per second, at most second times. Returns time < second.
	 * For example, with second 3 and a network on the first check, time becomes 1 and it returns
	 * true; with no network, time ends at 3 and it returns false.
	 */
	private boolean waiting(int second) {
		int time = 0;
		boolean noNet = true;
		for (; time < second; time++) {
			String network = NetTools.getNetExtraInfo(getApplicationContext());
			Log.w(THIS_FILE, "waiting net = " + network);
			if (network == null) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {

				}
			} else {
				time++;
				break;
			}
		}
		noNet = time < second;
		return noNet;
	}

	private void initPhoneArea() {

		// Writes nothing when phone is null. Otherwise it stores the code PlaceUtil derives from
		// the mobile lookup, or "0755" when that lookup returns null.
		String phone = UserData.getInstance().phone;
		if (phone != null) {
			String mobile = PlaceUtil.queryMobile(phone);
			String phonecode = "0755";
			if (mobile != null) {
				phonecode = PlaceUtil.queryTelecomCode(mobile);
			}
			getSharedPreferences("com.okboo.preferences.default", Context.MODE_PRIVATE).edit()
					.putString("phonecode", phonecode).commit();
		}
	}

	private List<ContactData> getCustomContacts() {
		// The list given to ContactUtil.initContacts holds one fixed entry for Tools.PHONE_KEFU,
		// with its name, pinyin, initials and alpha set directly.
		List<ContactData> rgs = new ArrayList<ContactData>();

		ContactData bobo = new ContactData();
		bobo.name = "拨拨客服";
		bobo.phones.add(new PhoneData(Tools.PHONE_KEFU, 0, 0));
		bobo.pinyin = "BoBoKeFu";
		bobo.PY = "BBKF";
		bobo.alpha = "★";
		bobo.isEngilshName = false;
		rgs.add(bobo);

		return rgs;
	}

}
