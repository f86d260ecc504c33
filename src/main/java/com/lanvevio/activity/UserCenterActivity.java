/*
 * Shows the signed-in user's account screen, with identity, balance, call minutes, validity dates,
 * VIP and display days and unread badges for two message categories, and routes taps on its rows
 * to other screens. onCreate binds views, registers a receiver that refreshes the balance view or
 * the badges or posts an award notice, then wires click listeners. onResume re-renders everything
 * from the UserData singleton and asks Comment whether the rate-us row should show. Tapping that
 * row opens the market page and may start a thread that polls the top task once a second and
 * requests the "goodComment" gift after the market has been in front for over 30 counted seconds.
 * The volatile mCommentRunning and mCommentThread fields are shared between that thread,
 * onActivityResult and onDestroy, which stop it.
 */
package com.lanvevio.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevio.helper.MessageHelper;
import com.lanvevio.helper.NotifiManager;
import com.lanvevio.utils.Tools;
import com.jalritor.R;
import com.wjt.extralib.core.Comment;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;

import java.util.List;

import org.json.JSONObject;

public class UserCenterActivity extends BaseActivity implements
		View.OnClickListener {
	private TextView tv_kcid, tv_phone, tv_balance, tv_balance_minute,
			tv_balance_date, tv_vip_day, tv_display_day, tv_privilege_count,
			tv_notice_count;
	private View v_comment;
	private ImageView iv_avatar;
	
	/**
	 * Category keys passed to MessageHelper.queryUnreadCount, together with "center", to count
	 * unread items for each badge.
	 */
	private final String KEY_PRIVILEGE = "优惠活动";
	private final String KEY_NOTICE = "温馨提示";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tab_center);
		findViews();
		init();
		setListeners();
	}

	private void findViews() {
		tv_kcid = (TextView) findViewById(R.id.tv_kcid);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		tv_balance = (TextView) findViewById(R.id.tv_balance);
		tv_balance_minute = (TextView) findViewById(R.id.tv_balance_minute);
		tv_balance_date = (TextView) findViewById(R.id.tv_balance_date);
		tv_vip_day = (TextView) findViewById(R.id.tv_vip_day);
		tv_display_day = (TextView) findViewById(R.id.tv_display_day);
		tv_privilege_count = (TextView) findViewById(R.id.tv_privilege_count);
		tv_notice_count = (TextView) findViewById(R.id.tv_notice_count);
		v_comment = findViewById(R.id.v_comment);
		iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
	}

	private void init() {
		setCustomTitle(R.string.tab_center);
		setTitleButton(R.id.tv_right, R.drawable.ic_set, R.string.title_null,
				this);
		findViewById(R.id.tv_right).setPadding(25, 0, 25, 0);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.bobo.notice.center");
		filter.addAction("com.okboo.balance.update");
		filter.addAction("com.wjt.adskd.award");
		// Registered once per onCreate and unregistered in onDestroy, so the two calls stay
		// paired.
		registerReceiver(mReceiver, filter);
		
		// The rate row starts hidden; mCommentShowListener shows it only when Comment reports it
		// should.
		v_comment.setVisibility(View.GONE);
		updateCount();
	}
	
	/**
	 * A badge shows only for a positive count, so with 3 unread privilege items it reads "3", and
	 * zero hides it.
	 */
	private void updateCount(){
		int countp = MessageHelper.getInstance().queryUnreadCount(UserData.getInstance().kcid, KEY_PRIVILEGE, "center");
		int countn = MessageHelper.getInstance().queryUnreadCount(UserData.getInstance().kcid, KEY_NOTICE, "center");
		if(countp > 0){
			tv_privilege_count.setVisibility(View.VISIBLE);
			tv_privilege_count.setText(countp + "");
		}else{
			tv_privilege_count.setVisibility(View.GONE);
		}
		if(countn > 0){
			tv_notice_count.setVisibility(View.VISIBLE);
			tv_notice_count.setText(countn + "");
		}else{
			tv_notice_count.setVisibility(View.GONE);
		}
	}

	private void setListeners() {
		v_comment.setOnClickListener(this);
		int ids[] = { R.id.v_shop, R.id.v_privilege, R.id.v_notice,
				R.id.v_draw, R.id.v_download, R.id.v_recommend, R.id.v_share,
				R.id.v_balance_recharge, R.id.v_vip_renew, R.id.v_display_renew };
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
	}

	/**
	 * The title button and every row in setListeners route here; ids without a case do nothing.
	 */
	@Override
	public void onClick(View v) {
		Intent intentp;
		Intent intentn;
		Intent itt;
		switch (v.getId()) {
		case R.id.tv_right:
			gotoActivity(SettingActivity.class);
			break;
		case R.id.v_shop:
			gotoActivity(ShopActivity.class);
			break;
		case R.id.v_privilege:
			intentp = new Intent(this,FreeActivity.class);
			intentp.putExtra("category", getString(R.string.center_privilege));
			gotoActivity(intentp);
			break;
		case R.id.v_notice:
			intentn = new Intent(this,MessageActivity.class);
			intentn.putExtra("category", getString(R.string.center_notice));
			gotoActivity(intentn);
			break;
		case R.id.v_draw:
			gotoActivity(LotteryActivity.class);
			break;
		case R.id.v_download:
			gotoActivity(WallActivity.class);
			break;
		case R.id.v_recommend:
			gotoActivity(RecommendActivity.class);
			break;
		case R.id.v_share:
			itt = new Intent(this,ShareActivity.class);
			itt.putExtra("ShareType", 1);
			gotoActivity(itt);
			break;
		case R.id.v_comment:
			try{
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// If no app handles the market URI this throws, the toast below is shown and no
				// thread starts; request code 11111 is matched in onActivityResult.
				startActivityForResult(intent, 11111);
				String kcid = getDefaultPreferences().getString("EARN_HAOPING_FIRST", "");
				// A missing key yields "", so the thread starts until queryGift stores this
				// account's kcid after a result of 0 or 53.
				if (!UserData.getInstance().kcid.equals(kcid)) {
					// Replacing the field makes the loop condition of any earlier thread false, so
					// only the latest tap's thread keeps polling.
					mCommentThread = new Thread(mCommentRunnable);
					mCommentThread.start();
				}
			}catch(Exception e){
				showToast("您还没有安装应用市场");
			}
			break;
		case R.id.v_balance_recharge:
			slideToMainTab(this, "RechargeActivity");
			break;
		case R.id.v_vip_renew:
			gotoActivity(VipActivity.class);
			break;
		case R.id.v_display_renew:
			gotoActivity(DisplayActivity.class);
			break;
		default:
			break;
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.okboo.balance.update".equals(intent.getAction())) {
				display();
			}else if("cn.bobo.notice.center".equals(intent.getAction())){
				updateCount();
			}else if("com.wjt.adskd.award".equals(intent.getAction())){
				String award = intent.getStringExtra("award");
				if(!TextUtils.isEmpty(award)){
					// Only a non-empty award extra posts the notification and calls updateBalance.
					NotifiManager.show(context, new Intent(),
							"超级赚话费", "您通过超级赚话费获得的" + award
									+ "话费奖励已到账，欢迎使用！",
							-93487);
					
					getApp().updateBalance(0);
				}
			}
		}
	};
	
	/* 点击获取礼品--好评赠送 */
	private volatile boolean mCommentRunning = false;
	/** The thread of the latest tap; an older one stops at its next check. */
	private volatile Thread mCommentThread;
	private Runnable mCommentRunnable = new Runnable() {
		// Milliseconds the market app has been seen in front, counted in steps of 1000 per poll.
		private int runTotalTime;

		@Override
		public void run() {
			mCommentRunning = true;
			runTotalTime = 0;
			boolean b = true;
			String packName = "";
			// Waits until an app other than this one or "android" is on top, and takes it as the
			// market app. Both loops end once mCommentRunning is cleared (return from the market,
			// destroy) or a newer tap took over.
			while (b && mCommentRunning && Thread.currentThread() == mCommentThread) {
				// Each getTaskPackageName call sleeps one second, so this loop polls at that pace
				// instead of spinning.
				if ("android".equals(getTaskPackageName())
						|| getPackageName().equals(getTaskPackageName())) {
					continue;
				} else {
					packName = getTaskPackageName();
					b = false;
				}
				Log.d("EarnActivity", "packName:" + packName);
			}
			while (mCommentRunning && Thread.currentThread() == mCommentThread) {
				String packageName = getTaskPackageName();
				// Polls where another app or "android" is in front are skipped without resetting
				// the count, so time in the market adds up across interruptions.
				if (!packName.equals(packageName)
						|| "android".equals(packageName)) {
					continue;
				}
				// Each counted poll adds 1000 ms, paced by the sleep; the 31st reaches 31000,
				// which is over 30000, so it clears mCommentRunning, which ends the loop, and
				// calls queryGift once.
				runTotalTime += 1 * 1000;
				Log.d("EarnActivity", "应用市场包名：" + packageName + ",运行时间："
						+ runTotalTime);
				if (runTotalTime > 30 * 1000) {
					mCommentRunning = false;
					runTotalTime = 0;
					queryGift();
				}
			}
		}
	};

	/**
	 * Sleeps one second, then returns the package of the top activity of the first listed task, or
	 * "" when no task is listed or any exception occurs, an interrupted sleep included.
	 */
	private String getTaskPackageName() {
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = "";
		try {
			Thread.sleep(1000);
			List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
			if (!tasks.isEmpty()) {
				ComponentName topActivity = tasks.get(0).topActivity;
				packageName = topActivity.getPackageName();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return packageName;
	}

	/**
	 * Result 0 or 53 stores the current kcid under EARN_HAOPING_FIRST so later taps start no
	 * thread; only 0 also shows the five-minute toast and updates the balance. Other results show
	 * the reason from Tools.getJsonReason, and any exception while reading replaces it with a
	 * fixed busy message.
	 */
	private void queryGift() {
		AsyncHttp.Handler handler = new AsyncHttp.Handler() {

			@Override
			public Object doInBackground() {
				return NetTools.getInstance().requestAction("goodComment");
			}

			@Override
			public void onPostExecute(Object result) {
				JSONObject json = (JSONObject) result;
				String reason;
				try {
					reason = Tools.getJsonReason(json);
					if (json != null
							&& (json.getInt("result") == 0 || // 提交成功
									json.getInt("result") == 53)) {// 已经提交过了
						getDefaultPreferences()
								.edit()
								.putString("EARN_HAOPING_FIRST",
										UserData.getInstance().kcid).commit();
						if (json.getInt("result") == 0) {// 第一次提交即成功，提示用户加5分钟
							showToast("您获得了5分钟赠送话费！");
							getApp().updateBalance(0);
						}
						return;
					}
				} catch (Exception e) {
					reason = "系统繁忙(886), 请稍后再试!";
				}
				showToast(reason);
			}
		};
		new AsyncHttp(this, handler).execute();
	}

	private Comment.CommentListener mCommentShowListener = new Comment.CommentListener() {
		@Override
		public void onShowCommnet(boolean show) {
			if (show) {
				v_comment.setVisibility(View.VISIBLE);
			} else {
				v_comment.setVisibility(View.GONE);
			}
			super.onShowCommnet(show);
		}
	};

	@Override
	protected void onResume() {
		// Re-rendered on every resume so values changed on other screens show on return.
		Comment.getIsShowComment(mCommentShowListener);
		display();
		super.onResume();
	}

	private void display() {
		UserData ud = UserData.getInstance();
		
		// An empty vipValidTime picks the non-VIP avatar.
		if(TextUtils.isEmpty(ud.vipValidTime)){
			iv_avatar.setImageResource(R.drawable.fei_vip);
		}else{
			iv_avatar.setImageResource(R.drawable.vip);
		}
		
		tv_kcid.setText(getString(R.string.center_kcid_formatter, ud.kcid));
		tv_phone.setText(getString(R.string.center_phone_formatter, ud.phone));
		
		SpannableString ss = new SpannableString(getString(R.string.center_balance_fomatter, ud.totalbalance));
		// Colors from the fourth character up to but not including the last one, so a 10-character
		// text gets indices 3 to 8 colored.
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.center_balance)), 3, ss.length()-1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		tv_balance.setText(ss);
		tv_balance_minute.setText(getString(
				R.string.center_minute_fomatter, ud.totalCallTime));
		// Prefers the first package's exp_time cut to 10 characters, so a 19-character timestamp
		// keeps its first 10; with no packages it falls back to valitydate.
		if (ud.packagelist != null && ud.packagelist.length() != 0) {
			String time = ud.packagelist.optJSONObject(0).optString("exp_time");
			if (time.length() > 10) {
				time = time.substring(0, 10);
			}
			tv_balance_date.setText(getString(R.string.center_vaild_date_fomatter, time));
		}else{
			tv_balance_date.setText(getString(R.string.center_vaild_date_fomatter, ud.valitydate));
		}
		
		// Empty day strings fall back to "0" and "0天".
		tv_vip_day.setText(getString(R.string.center_leave_day_formatter,
				TextUtils.isEmpty(ud.vipvalidday) ? "0" : ud.vipvalidday));
		tv_display_day.setText(getString(
				R.string.center_display_day_formatter, TextUtils
						.isEmpty(ud.displayValidDay) ? "0天" : ud.displayValidDay));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 11111) {
			// Returning from the market ends the wait for it and the time-counting loop.
			mCommentRunning = false;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Event time of the last back press that showed the exit toast; 0 means none yet.
	 */
	private long mKeyDownTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& UserData.getInstance().findActionBar == false) {
			// With a press at 5000 ms and another at 6500 ms the delay is 1500, under 2300, so the
			// app closes; the first press, measured against 0, only shows the toast.
			long delay = event.getEventTime() - mKeyDownTime;
			if (delay < 2300) {
				closeApp();
			} else {
				showToast("再按一次退出");
				mKeyDownTime = event.getEventTime();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		// Clearing the flag stops a running reward thread at its next loop check.
		mCommentRunning = false;
		super.onDestroy();
	}
}
