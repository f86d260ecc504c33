/*
 * Base screen for the app's activities. It locks portrait orientation, sets up the action bar or
 * title bar, and keeps one static list of live activities, which lets code close or finish screens
 * by class and switch to the main tab host. It also records timed analytics events through
 * MobclickAgent, using a create-then-commit pair of calls, and offers shared helpers for
 * navigation, calling, dialogs, toasts and broadcasts. Subclasses should call setContentView only
 * after super.onCreate, because initActionBar may request a window feature.
 */
package com.lanvevio.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevio.data.EventConstants;
import com.lanvevio.helper.BoboAlarm;
import com.lanvevio.service.BoBoService;
import com.lanvevio.utils.Tools;
import com.lanvevio.view.BaseDialog;
import com.lanvevio.view.ProgressDialog;
import com.jalritor.R;
import com.umeng.analytics.MobclickAgent;
import com.wjt.extralib.utils.Phone;
import com.wjt.extralib.utils.UmengEvent;
import com.wjt.extralib.utils.UserData;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("NewApi")
public class BaseActivity extends FragmentActivity implements EventConstants {
	public static final String PREFERENCES_DEFAULT = "com.okboo.preferences.default";
	public static final String ACTION_LOGIN = "com.okboo.login";
	public static final String ACTION_KEYPAD_STATE = "com.okboo.keypad.state";
	public static final String ACTION_KEYPAD_NUMBER = "com.okboo.keypad.number";
	public static final String ACTION_CLEARKEPADNUM = "com.okboo.clear.kepadnum";
	public static final String ACTION_NOTICE_PUSH = "cn.bobo.notice.push";
	public static final String ACTION_NOTICE_POP = "cn.bobo.notice.pop";
	public static final String ACTION_NOTICE_CENTER = "cn.bobo.notice.center";
	public static final String ACTION_NOTICE_MODE = "com.okboo.notice.mode";
	public static final String ACTION_SLIDE_TAB = "com.lanvevio.slide.tab";	
	public static final String ACTION_DOWNLOADED="com.okboo.downloadReceiver";
	// 刷新联系人
	public static final String ACTION_REFRESH_CONTCT = "com.okboo.refresh.contact";
	// 余额刷新
	public static final String ACTION_BALANCE_UPDATE = "com.okboo.balance.update";
	public static final String EXTRA_LT = "extra.lt";
	public static final String EXTRA_DX = "extra.dx";
	public static final String EXTRA_YD = "extra.yd";
	
	
	public static final String URL_JIAZHENG = "http://jump.luna.58.com/jump/sclk?url=UWd1sHcYP1n3P193n1EOrHN3syd1symVuZRfUA-6UzuW5y6dmyOMXyNhHZTq07GLyHKJEvu1I-b3ND9OrAdv0Ru1Ibu20LuZwvdMwYPdXNqP0YdEEY-Ku7tdX--wND6upYuPN--RNMDQRNQiXhdvHM7REiY30ZGdnHKKygDkX--lNACkngFJnjPzphOu0b6BuZF6u7mkXhwC0L-Lu7RvNNIVXgE307GiP-RCiNqdpgN3Ig-imMRni1DdiDE&lat=39.904214&lon=116.40741300000002";	
	public static final String URL_ZHAOPIN = "http://jump.luna.58.com/jump/sclk?url=UWd1sHcYP1n3P193n1EOrHN3syd1symVuZRfUA-6UzuW5gGCmyqkpy3hHZTq07GLyHKJEvu1I-b3ND9OrAdv0Ru1Ibu20LuZuhdaH17kyMIyRyGYRhOcHM78mgRbiN7bXjKv0yEkp7TVPg-wwdRCgv9kHDVyPyI8RhOgwNQ8nH-n0hCOnRKJmbqEij-yRyI8RMRauAFFXg7x0ZbLuMPPwYPVXg7o0Zb1p7RCNBddEN-onj7uNE&lat=39.904214&lon=116.40741300000002";
	public static final String URL_ZUFANG = "http://jump.luna.58.com/jump/sclk?url=UWd1sHcYP1n3P193n1EOrHN3syd1symVuZRfUA-6UzuW5yu6UhIWpA78FbQk5gKpIdbkpbPh0Luur7KcrH6VIM7y0LuAiMPvPhuFudTV0YdEEY-Ku7tdX--wND6upYuPN--RNMDQRNQiXhdvHM7REiY30ZGdnHKKygDkX--lNACkngFJnjPzphOu0b6BuZF6u7mkXhwC0L-Lu7RvNNIVXgE3Iy9LrZRvNDPVXHPCRy6isgRKiy_knR-w&lat=39.904214&lon=116.40741300000002";
		
	/** 充值最近刷新日期 **/
	public static final String PREFS_RECHARGEUPDATE = "rcshowUpdate";
	public static final String PREFS_RECHARGESHEQSEQ = "rcshowSeq";
	/** 用户名 **/
	public static final String PREFS_NAME = "username";
	/** 登录密码 **/
	public static final String PREFS_PASSWORD = "password";
	/** 手机号码 **/
	public static final String PREFS_PHONE = "phone";
	public static final String PREFS_IMSI = "imsi";
	public static final String PREFS_LOCALCODE = "localcode";
	public static final String PREFS_PHONECODE = "phonecode";
	public static final String PREFS_RULE = "drawingrule";
	/** 抽奖 **/
	public static final String PREFS_DRAWING = "drawing";
	public static final String PREFS_TONE = "tone";
	public static final String PREFS_MSGID = "msgid";

	/** 是否显示独立通话界面 */
	public static final String PREFS_SHOWCALL = "openshowcall";

	/** 引导提示 */
	public static final String PREFS_NEED_GUIDES = "needGuides";
	// 发送短信广告图片ID
	public static final String PREFS_MSGIMGID = "msgimgid";
	//发送短信快捷方式
	public static final String PREFS_SHORTCUT = "shortcut";

	/**
	 * Shared with subclasses. showProgressDialog replaces it, dismissProgressDialog dismisses and
	 * clears it, and onDestroy dismisses it if it is still set.
	 */
	protected Dialog progressDialog;
	/**
	 * Cache for TAG(); it stays null until the first log call.
	 */
	private String tag;
	
		


	/**
	 * The portrait lock is set before super.onCreate. The activity registers itself in
	 * activityList, and onDestroy removes it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 不允许屏幕横屏显示
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		initActionBar();
		activityList.add(this);
	}

	/**
	 * Two paths. If ActionBar has setTabsShowAtBottom, the action bar is made collapsible, the
	 * shared findActionBar flag is set, and only the logo display option is kept. Otherwise the
	 * title bar is removed and setUiOptions(0) is applied through reflection. Any reflection
	 * failure is swallowed, including a null action bar hitting getClass(), so that setup is
	 * simply skipped.
	 */
	protected void initActionBar() {
		
		try {
			if (findActionBarTabsShowAtBottom()) {
				Object actionBar = BaseActivity.getActionBarObject(this);
				SmartBarUtils.setActionBarViewCollapsable(actionBar, true);
				
				UserData.getInstance().findActionBar=true;
				Method mSetDisplayOptions = actionBar.getClass().getMethod(
						"setDisplayOptions", int.class);
				mSetDisplayOptions.invoke(actionBar,
						ActionBar.DISPLAY_USE_LOGO);
			} else {
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				Method m = getWindow().getClass().getMethod("setUiOptions",
						int.class);
				m.invoke(getWindow(), 0);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Works on any object with a public no-argument getActionBar. It returns null when the method
	 * is missing or throws.
	 */
	protected static Object getActionBarObject(Object activity) {
		Object actionBar = null;
		
		try {
			Method getActionBar = activity.getClass().getMethod("getActionBar");
			actionBar = getActionBar.invoke(activity);
		} catch (Exception e) {
			return null;
		}
		return actionBar;
	}
	
	
	/**
	 * Rebuilds the options menu after each item selection by calling invalidateOptionsMenu through
	 * reflection. If the call fails, a stack trace is printed and the item is still passed to
	 * super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			Method m=getClass().getMethod("invalidateOptionsMenu");
			m.invoke(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns true only when android.app.ActionBar declares setTabsShowAtBottom(boolean). The
	 * lookup is by reflection, so the method's absence only shows up as an exception.
	 */
	protected boolean findActionBarTabsShowAtBottom() {		
		boolean find = true;
		try {
			Class<?> clazz = Class.forName("android.app.ActionBar");
			clazz.getMethod("setTabsShowAtBottom",boolean.class);
		} catch (Exception e) {
			find = false;
		}
		return find;
	}

	/**
	 * At most one pending event exists at a time. createUEvent overwrites any uncommitted one.
	 */
	private UmengEvent umEvent;

	public void createUEvent(String eventId, String type) {
		createUEvent(eventId, type, null);
	}

	/**
	 * Starts the timer. commitUEvent later reads beginTime, so the two calls must run in that
	 * order on the same activity.
	 */
	protected void createUEvent(String eventId, String type, String other) {
		umEvent = new UmengEvent();
		umEvent.eventId = eventId;
		umEvent.type = type;
		umEvent.other = other;
		umEvent.beginTime = System.currentTimeMillis();
	}

	/**
	 * Does nothing without a pending event. The seconds are truncated: 7400 ms gives "type(7s)",
	 * 15999 ms gives "type(15s)" and 16000 ms gives "type(>15s)". The exact millisecond span is
	 * what gets reported as the duration.
	 */
	public void commitUEvent(String result) {
		if (umEvent != null) {
			umEvent.result = umEvent.type + "(" + result + ")";
			umEvent.endTime = System.currentTimeMillis();
			long s = (umEvent.endTime - umEvent.beginTime) / 1000;
			if (s > 15) {
				umEvent.duration = umEvent.type + "(>15s)";
			} else {
				umEvent.duration = umEvent.type + "(" + s + "s)";
			}
			MobclickAgent.onEventDuration(this, umEvent.eventId, umEvent.toMap(), umEvent.endTime - umEvent.beginTime);
			umEvent = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activityList.remove(this);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Static, so it is shared by every activity in the process. BaseActivity subclasses are added
	 * in onCreate and removed in onDestroy. Other activities must use addActvity and
	 * removeActivity themselves.
	 */
	private static ArrayList<Activity> activityList = new ArrayList<Activity>();

	protected static void addActvity(Activity a) {
		activityList.add(a);
	}

	/**
	 * Compares by reference and removes only the first matching entry.
	 */
	protected static void removeActivity(Activity a) {
		for (Activity activity : activityList) {
			if (activity == a) {
				activityList.remove(activity);
				break;
			}
		}
	}

	/**
	 * Uses exact class equality, so subclasses of cls are not finished. Every registered instance
	 * of that class gets finish().
	 */
	public static void finishActivity(Class<?> cls) {
		for (Activity activity : activityList) {
			if (activity.getClass() == cls) {
				Log.i("BaseActivity", "finishActivity class = " + activity.getClass().getName());
				activity.finish();
			}
		}
	}

	/**
	 * For a main tab name, it builds the list of every main tab class plus MainTabActivity. It
	 * broadcasts ACTION_SLIDE_TAB with the tab name, finishes every other registered activity,
	 * then brings up MainTabActivity. If a tab class cannot be loaded, it logs and returns false.
	 * It also returns false for a name that is not a main tab.
	 */
	public static boolean slideToMainTab(Context context, String tab) {
		boolean isMainTab = MainTabActivity.isMainTab(tab);
		try {
			if (isMainTab) {
				Class<?>[] clss = new Class<?>[MainTabActivity.MAIN_TABS.length + 1];
				int index = 0;
				for (String clz : MainTabActivity.MAIN_TABS) {
					clss[index] = Class.forName("com.lanvevio.activity." + clz);
					index++;
				}
				clss[index] = MainTabActivity.class;
				// send slide action
				Intent intent = new Intent(ACTION_SLIDE_TAB);
				intent.putExtra("tab", tab);
				context.sendBroadcast(intent);
				// close other page
				closeAllActivity(clss);
				
					Intent t = new Intent(context, MainTabActivity.class);
					context.startActivity(t);
			}
		} catch (Exception e) {
			Log.e("BaseActivity", "slideToMainTab exception:" + e.toString());
			isMainTab = false;
		}
		return isMainTab;
	}

	public static void slideActivity(Context context, String clzName, int flag) {
		if (clzName != null && clzName.startsWith("http://")) {
			Tools.browseWeb(context, clzName);
		} else {
			if (UserData.getInstance().isLogin) {
				if (slideToMainTab(context, clzName)) {

				} else {
					try {
						// Class names are relative to the com.lanvevio.activity package.
						Class<?> clz = Class.forName("com.lanvevio.activity." + clzName);
						Intent intent = new Intent(context, clz);
						if (flag == 0) {
							intent.putExtra("tab", "KeypadActivity");
						} else if (flag == 1) {
							intent.putExtra("tab", "ContactsActivity");
						} else if (flag == 2) {
							intent.putExtra("tab", "RechargeActivity");
						} else if (flag == 3) {
							intent.putExtra("tab", "UserCenterActivity");
						}
						context.startActivity(intent);

					} catch (Exception e) {
						Log.e("BaseActivity", "slideActivity exception:" + e.toString());
					}
				}
			}
		}
	}

	/**
	 * Reads as many bytes as available() reports, in one read, and decodes them with the platform
	 * default charset. Any exception returns null, and the stream is always closed.
	 */
	public String openRawText(int resId) {
		String result;
		InputStream is = null;
		try {
			is = getResources().openRawResource(resId);
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			result = new String(buffer);
		} catch (Exception e) {
			result = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	/**
	 * 除了指定的Activity, 关闭其它所有的Activity
	 * 
	 */
	protected static void closeAllActivity(Class<?>... clzs) {
		// Called with no classes, the inner loop never runs, so every registered activity is
		// finished.
		for (Activity activity : activityList) {
			boolean clos = true;
			for (Class<?> clz : clzs) {
				if (activity.getClass() == clz) {
					clos = false;
					break;
				}
			}
			if (clos) {
				Log.i("BaseActivity", "finishActivity class = " + activity.getClass().getName());
				activity.finish();
			}
		}
	}

	public void gotoActivity(Class<?> clz) {
		Intent intent = new Intent(this, clz);
		gotoActivity(intent);
	}

	/**
	 * The slide animation must follow startActivity so that it applies to this transition.
	 */
	public void gotoActivity(Intent intent) {
		startActivity(intent);
		overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_right2left);
	}

	/**
	 * Every other number goes to CallingActivity in the "phone" extra, with the slide animation.
	 */
	public void callPhone(String phone) {
		// 客服电话直接通过系统拨打
		if ("4000000000".equals(phone)) {
			Phone.getInstance().callBySystem(this, phone);
		} else {
			Intent intent = new Intent(BaseActivity.this, CallingActivity.class);
			intent.putExtra("phone", phone);
			gotoActivity(intent);
		}
	}

	/**
	 * The confirmed number is passed to callPhone. It does not match the direct-dial number there,
	 * so it goes through CallingActivity.
	 */
	public void callServer() {
		final BaseDialog dialog = new BaseDialog(this);
		dialog.setTitle("温馨提示");
		dialog.setMessage("您需要呼叫客服吗?");
		dialog.setPositiveButton("确定", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				callPhone("055500000001");
			}
		});
		dialog.setNegativeButton("取消", new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Finishes every registered activity and registers a BoboAlarm broadcast with AlarmManager for
	 * seven days from now. It waits 200 ms, then kills its own process. The alarm is held by the
	 * system service, so it outlives the process, and failures while scheduling are ignored.
	 */
	public void exitApp() {
		closeAllActivity();
		// 7天后恢复广播
		try {
			Intent startNow = new Intent(this, BoboAlarm.class);
			PendingIntent sender = PendingIntent.getBroadcast(this, 0, startNow, 0);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.add(Calendar.DAY_OF_MONTH, 7);
			// Schedule the alarm!
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
			Thread.sleep(200);
		} catch (Exception e) {
		}
		int mPid = android.os.Process.myPid();
		android.os.Process.killProcess(mPid);
	}

	/**
	 * Unlike exitApp, the process keeps running. With isLogin false, slideActivity ignores non-web
	 * targets.
	 */
	public void closeApp() {
		UserData.getInstance().isLogin=false;
		closeAllActivity();
	}

	/**
	 * Does nothing on layouts without R.id.tv_title.
	 */
	protected void setCustomTitle(String title) {
		View titleView = findViewById(R.id.tv_title);
		if (titleView != null) {
			((TextView) titleView).setText(title);
		}
	}

	protected void setCustomTitle(int titleResId) {
		View titleView = findViewById(R.id.tv_title);
		if (titleView != null) {
			((TextView) titleView).setText(titleResId);
		}
	}

	protected void setTitleButton(int viewId, int leftImgRes, int textRes, OnClickListener clkl) {
		// viewId is the TextView to set, leftImgRes is a drawable shown at the left, and textRes is a
		// string resource used as the text. There is no null check here, so the view must exist in
		// the layout.
		TextView tvLeft = (TextView) findViewById(viewId);
		tvLeft.setCompoundDrawablesWithIntrinsicBounds(leftImgRes, 0, 0, 0);
		tvLeft.setText(textRes);
		tvLeft.setOnClickListener(clkl);
	}

	/**
	 * Throws ClassCastException if the manifest's application class is not BoBoApplication.
	 */
	public BoBoApplication getApp() {
		return (BoBoApplication) getApplication();
	}

	public void showToast(String info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	protected void showProgressDialog(String message) {
		showProgressDialog(null, message, false, false);
	}

	/**
	 * title may be null, as the one-argument overload passes.
	 */
	public void showProgressDialog(String title, String message, boolean indeterminate, boolean cancelable) {
		progressDialog = new ProgressDialog(this, message, indeterminate, cancelable);
		progressDialog.setTitle(title);
		progressDialog.show();
	}

	public void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * 获取应用默认配置
	 */
	public SharedPreferences getDefaultPreferences() {
		return Tools.getDefaultPreferences(this);
	}

	/**
	 * 快捷获取用户的配置文件
	 */
	public SharedPreferences getUserPreferences() {
		return Tools.getUserPreferences(this);
	}

	/**
	 * 自定义弹出框
	 */
	public void showDialog(String title, String mess) {
		// Skipped while the activity is finishing. The message gets a blank line above and below.
		if (!isFinishing()) {
			final BaseDialog dialog = new BaseDialog(this);
			dialog.setTitle(title);
			dialog.setMessage("\n" + mess + "\n");
			dialog.setNeutralButton(R.string.comm_ok, new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			});
			dialog.show();
		}
	}

	/**
	 * Toast抖动错误提示
	 * 
	 * @param v
	 *            需要错误提示的UI组件
	 * @param mes
	 *            提示的文本
	 */
	protected void alertToast(View v, String mes) {
		// Shows the message, shakes the view with R.anim.shake and moves focus to it, so a bad
		// input field is easy to spot.
		showToast(mes);
		v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
		v.requestFocus();
	}

	protected void alertToast(View v, int mes) {
		showToast(mes);
		v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
		v.requestFocus();
	}

	/**
	 * Uses the runtime class, so each subclass logs under its own simple name.
	 */
	protected String TAG() {
		if (tag == null) {
			tag = this.getClass().getSimpleName();
		}
		return tag;
	}

	protected void Logi(String info) {
		Log.i(TAG(), info);
	}

	/**
	 * When called from the UI thread, runOnUiThread runs the broadcast at once. From other threads
	 * it is posted to the UI thread.
	 */
	protected void sendAsyncBroadcast(final String action) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(action);
				sendBroadcast(intent);
			}
		});
	}

	/**
	 * 变更通知模式
	 */
	protected void changeNoticeMode() {
		// Sends ACTION_NOTICE_MODE to BoBoService with mode 1 through startService.
		Intent it = new Intent(BaseActivity.this, BoBoService.class);
		it.setAction(ACTION_NOTICE_MODE);
		it.putExtra("mode", 1);
		startService(it);
	}
}
