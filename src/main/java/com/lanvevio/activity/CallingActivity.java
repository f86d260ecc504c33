/*
 * Places a call through a server-side callback and shows a waiting screen until it connects. The
 * dialed number comes from the intent and is normalized: a 5-digit prefix is stripped from
 * 16-digit numbers, and the local area code is added to short landline numbers. The screen shows
 * the contact or area while a background "call" request runs, and the result code decides whether
 * to wait for the callback or show a reason and close. A 500 ms handler loop animates the screen,
 * and a 20-second timeout closes it. onDestroy undoes the receiver registration, callback flag,
 * timeout and animation set up along the way.
 */
package com.lanvevio.activity;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevio.utils.Tools;
import com.lanvevio.view.BaseDialog;
import com.jalritor.R;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;
import com.wjt.lib.objects.ContactData;
import com.wjt.lib.objects.PhoneData;
import com.wjt.lib.service.PhoneReceiver;
import com.wjt.lib.utils.CallLogUtil;
import com.wjt.lib.utils.ContactUtil;
import com.wjt.lib.utils.PlaceUtil;

import org.json.JSONObject;

public class CallingActivity extends BaseActivity {
	private static final int MESSAGE_HANDUP = 0;
	private static final int MESSAGE_TIMEOUT = 1;// 回拨请求超时
	/**
	 * Timeout in milliseconds (20 s) for the callback request; it is armed at the end of init.
	 */
	private int CALLBACK_TIMEOUT = 20000;

	private TextView nameTextView;
	private TextView phoneTextView;
	private TextView areaTextView;
	
	private View display;
	
	private String callphone = "";
	private String phone ="";
	private String name = "";
	
	/**
	 * Set when the number came from the intent data rather than a "phone" extra; onResume then
	 * hides the app after finishing.
	 */
	private boolean appisHide;
	/**
	 * Once set, any return to the foreground finishes the activity.
	 */
	private boolean onpause;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 注册receiver
		IntentFilter filter = new IntentFilter("com.wjt.phone.offhook");
		// Registered before the savedInstanceState check, so the unregister in onDestroy has a
		// matching registration even when a restored instance finishes at once.
		registerReceiver(receiver, filter);

		// A recreated instance finishes instead of sending a second call request.
		if (savedInstanceState != null) {
			finish();
		} else {
			setContentView(R.layout.layout_calling2);
			if (!Tools.isNetworkAvailable()) {
				final BaseDialog dialog = new BaseDialog(this);
				dialog.setTitle(R.string.comm_pro);
				dialog.setMessage(R.string.noNet);
				dialog.setPositiveButton(R.string.netSet,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Tools.showNetworkSetting();
								dialog.dismiss();
								finish();
							}
						});
				dialog.setNegativeButton(R.string.comm_cancel,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
								finish();
							}
						});
				dialog.show();
			} else {
				// Any exception from init, such as a missing number, closes the screen one second
				// later through des.
				try {
					init();
				} catch (Exception e) {
					des();
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The finish is delayed by one second so the user can see a toast shown just before.
	 */
	void des() {
		// 1秒后退出
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				finish();
			}
		}, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		onpause = true;
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(onpause){
			finish();
			if(appisHide){
				Tools.hideApp(this);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		PhoneReceiver.inCallback = false;
		mHandler.removeMessages(MESSAGE_TIMEOUT);
		mHandler.removeCallbacks(runnable);
		unregisterReceiver(receiver);
	}
	

	/**
	 * Animation state: currpo indexes the five drawables, add is its direction, and currIndex
	 * indexes the six text views.
	 */
	int currpo = 0;
	boolean add = true;
	int currIndex = 0;
	/**
	 * Only the timeout message is handled here; the animation and des use posted runnables on the
	 * same handler.
	 */
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_TIMEOUT:
            	commitUEvent("timeout");
                finish();
                break;
            }
        };
    };
	Runnable runnable;
    Runnable runnableanim;
    
	void initState() {
		ImageView v = (ImageView) findViewById(R.id.iv_call_dr);
		final int dr[] = new int[]{R.drawable.ic_call1, R.drawable.ic_call2,
				R.drawable.ic_call3, R.drawable.ic_call4, R.drawable.ic_call5};
		final int ids[] = new int[]{R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4,
				R.id.tv5, R.id.tv6};
		final TextView tvs[] = new TextView[ids.length];

		int size =ids.length;
		for (int i = 0; i < size; i++) {
			tvs[i] = (TextView) findViewById(ids[i]);
		}

		runnable = new Runnable() {

			@Override
			public void run() {
				// This resets the previous view's colour, wrapping to the last one, then makes the
				// current view white. For example, with currIndex 0, tvs[5] is reset, tvs[0] turns
				// white and currIndex becomes 1.
				if (currIndex != 0) {
					tvs[currIndex - 1].setTextColor(Color.parseColor("#31B0E9"));
				} else {
					tvs[tvs.length - 1]
							.setTextColor(Color.parseColor("#31B0E9"));
				}
				tvs[currIndex].setTextColor(Color.parseColor("#ffffffff"));
				currIndex = (currIndex + 1) % tvs.length;
				v.setImageResource(dr[currpo]);
				// The frames bounce without repeating the end frames: 0,1,2,3,4, then 5 resets to
				// 3 going down (3,2,1,0), then -1 resets to 1 going up.
				if (add) {
					currpo++;
				} else {
					currpo--;
				}
				if(currpo == 5){
					add = false;
					currpo = 3;
				}else if(currpo == -1){
					add = true;
					currpo = 1;
				}
				// The runnable reschedules itself; only removeCallbacks in onDestroy stops it.
				mHandler.postDelayed(this, 500);
			}
		};
		mHandler.postDelayed(runnable, 500);
	}

	private void init() throws Exception {
		// When this check is true, the showcall view is never looked up and display stays null.
		if(!UserData.getInstance().isNoneDisplayValidDay()){
			// 显示
			 display = findViewById(R.id.showcall);
			display.setVisibility(getUserPreferences().getBoolean("openshowcall", false)?View.VISIBLE:View.GONE);
		}
		Intent intent = getIntent();
		phone = intent.getStringExtra("phone");
		name = intent.getStringExtra("name");

		if (phone == null) {// 从拨号盘  或者其他应用电话
			
			appisHide = true;
			phone = intent.getData().toString();
		}
		// 过滤phone
		phone = ContactUtil.filterNumber(phone);
		// A 16-digit number starting with 12593 or 17951 loses those five digits, leaving 11
		// digits.
		if (phone.length() == 16) {
			String s = phone.substring(0, 5);// 如果过滤后号码为16位 高位取5位
			if (s.equals("12593") || s.equals("17951")) {
				phone = phone.substring(5);
			}
		}
		// callphone is the number sent to the server; phone is used for display, contact lookup
		// and the call log.
		callphone = phone;

		// 7- or 8-digit numbers get the area code added, except telecom numbers and those starting
		// with 800 or 400. The area code is the localcode preference, falling back to phonecode;
		// if neither is set, a toast is shown and the screen closes.
		if ((phone.length() == 8 || phone.length() == 7)
				&& !PlaceUtil.isTelecomNumber(phone)
				&& !phone.startsWith("800") && !phone.startsWith("400")) {
			String localarea = getDefaultPreferences().getString("localcode",
					getDefaultPreferences().getString("phonecode", ""));
			if ("".equals(localarea)) {
				showToast(R.string.phone_area);
				finish();
				return;
			} else {
				callphone = localarea + callphone;
			}
		}
		nameTextView = (TextView) findViewById(R.id.txt_call_name);
		phoneTextView = (TextView) findViewById(R.id.txt_phone);
		areaTextView = (TextView) findViewById(R.id.txt_Location_Info);
		ContactData cd = ContactUtil.getInstance().getContactData(phone);
		String area;
		if (cd!=null) {
			nameTextView.setText(name = cd.name);
  			phoneTextView.setText(phone);
  			area=cd.getAreaByPhone(phone);
		} else {
			PhoneData phoneData = new PhoneData();// 判断类型 区号
			phoneData.setPhone(callphone);
			area = phoneData.getArea();
			nameTextView.setText(phoneData.getDisplayPhone());
		}
		areaTextView.setText(area);
		callOutAction();
		initState();
		// This timeout is cancelled only in onDestroy, so a successful request does not stop it.
		mHandler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT, CALLBACK_TIMEOUT);
	}

	/**
	 * 向服务器发送打电话消息
	 */
	private void callOutAction() {
		createUEvent("call", "normal");
		// doInBackground returns null when the stored username or password is missing; otherwise
		// it returns whatever requestAction gives.
		AsyncHttp.Handler handler = new AsyncHttp.Handler() {
			@Override
			public Object doInBackground() {
				JSONObject object = null;
				ContentValues attr = new ContentValues();
				String pwd = getDefaultPreferences().getString("password", null);
				String kcid = getDefaultPreferences().getString("username", null);
				String s = getUserPreferences().getBoolean("openshowcall", false)?"on":"off";
				if (pwd!=null && kcid!=null) {
					attr.put("uid", kcid);   // 账号
					attr.put("pwd", pwd);    // 本地登陆密码
					attr.put("called_number", callphone);  //被叫号码
					attr.put("display", s);
					object = NetTools.getInstance().requestAction("call", attr);
				}
				return object;
			}

			@Override
			public void onPostExecute(Object result) {
				// A null result, whether from missing credentials or from requestAction, sends the
				// user to login.
				if (result ==null) {
					showToast("请先登录");
					gotoActivity(LoginActivity.class);
					finish();
				}else {
					parserResult(result);
				}
			}
		};
		new AsyncHttp(this, handler).execute();
	}
	
	private void parserResult(Object result){
		
		// No result is shown if the activity is already closing, for example after the timeout or
		// a pause.
		if (isFinishing()) {
			return;
		}
		String reason = "网络请求失败, 请重试";
		try {
			if (result!=null) {
				JSONObject json = (JSONObject) result;
				reason = Tools.getJsonReason(json);
				// Each code is reported through commitUEvent. "0" and "-6" start waiting for the
				// callback, and "-6" also shows the server's reason. "-1" and "-3" get local
				// messages, and other codes keep the server's reason.
				String resultCode = json.get("result")+"";
				commitUEvent(resultCode);
				if ("0".equals(resultCode)) {
					phoneListener();
					return;
				}else if("-6".equals(resultCode)){//余额不足回拨成功,提示消息
					phoneListener();
					reason = Tools.getJsonReason(json);
					showToast(reason);
					return;
				}else if ("-1".equals(resultCode)) {// 余额不足
					reason = "您账号的余额不足, 请及时充值!";
				} else if ("-3".equals(resultCode)) {
					if(phone.replace("tel:", "").startsWith("400")){
						reason = "很抱歉，"+getResources().getString(R.string.app_name)+"暂不支持拨打400电话！";
					}else{
						reason = "您拨打的号码为空号,请检查!";
					}
				}
			}else {
				commitUEvent("404");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The failure path shows the reason, then closes after one second.
		showToast(reason);
		des();
	}
	
	/**
	 * This runs after a successful request: it logs the call, sets the callback flag (cleared in
	 * onDestroy), and broadcasts to clear the keypad number.
	 */
	private void phoneListener(){
		CallLogUtil.getInstance().insert(phone, name);
		Log.i("CallingActivity", "回拔请求成功, 监听来电");
		PhoneReceiver.inCallback = true;
		sendBroadcast(new Intent("com.okboo.clear.kepadnum"));
		createUEvent("offhook", "auto");
	}

	/**
	 * When the offhook broadcast arrives, this reports the "0" event as an automatic answer.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.wjt.phone.offhook".equals(intent.getAction())) {
				commitUEvent("0");
				Log.i("CallingActivity", "----------自动接听成功--------");
			}
		}
	};
}
