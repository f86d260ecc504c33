/*
 * Earn tab screen that links to sharing, the shop, promotions, notices, recommendations, the
 * lottery, an offers wall and a market rating page. Unread-count badges come from MessageHelper
 * and are refreshed by a notice broadcast. Page icons come from UpdateADS, with a default drawable
 * as fallback. After the market page opens, a background thread polls the foreground task about
 * once a second and requests a reward once one outside app has stayed in front for more than 30 s.
 * A double back press within 2.3 s closes the app.
 */
package com.lanvevio.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevio.data.MessageData;
import com.lanvevio.helper.MessageHelper;
import com.lanvevio.helper.NotifiManager;
import com.lanvevio.helper.UpdateADS;
import com.lanvevio.utils.Tools;
import com.jalritor.R;
import com.wjt.ads.AdManager;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;

import java.util.List;

import org.json.JSONObject;

public class EarnActivity extends AdsActivity implements View.OnClickListener {

	/**
	 * Each view's tag is the page key passed to updateAds.getBitmap; while this is null or empty,
	 * updatePageIconImage does nothing.
	 */
	private ImageView[] pageImageView;
	/**
	 * Category names for unread counts, matching the "category" extras used on the promotion and
	 * notice clicks.
	 */
	private static final String[] MD_DEFAULT = { "优惠活动", "温馨提示" };

	private static final String TAG = "EarnActivity";

	private TextView earnTextView, freeTextView;

	private List<MessageData> list;

	private UpdateADS updateAds;

	/**
	 * Message 3 repaints the page icons; this handler is passed to UpdateADS.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 3:
				updatePageIconImage();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tab_earn);

		setCustomTitle(getString(R.string.tab_earn));
		// Created before init(), because init() calls updatePageIconImage, which reads updateAds.
		updateAds = new UpdateADS(this, "QueryNewsImg", mHandler, "News");
		updateAds.updateADS();

		init();

		// Registered after init() so the badge views exist when updateCount runs; unregistered in
		// onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.bobo.notice.center");
		filter.addAction("com.wjt.adskd.award");
		registerReceiver(receiver, filter);
		
		initAdsView();
	}

	private void init() {
		setTitleButton(R.id.tv_right, R.drawable.dot, R.string.rechtitleright, this);
		findViewById(R.id.tv_right).setPadding(5, 0, 5, 0);
		earnTextView = (TextView) findViewById(R.id.tv_msg);

		if (NetTools.INVITE.equals("25985")) {
			findViewById(R.id.llyt_rating).setVisibility(View.GONE);
		} else {
			findViewById(R.id.llyt_rating).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.llyt_recom).setOnClickListener(this);
		findViewById(R.id.llyt_share).setOnClickListener(this);
		findViewById(R.id.llyt_lottery).setOnClickListener(this);
		findViewById(R.id.iv_privilege).setOnClickListener(this);
		findViewById(R.id.iv_notice).setOnClickListener(this);
		findViewById(R.id.llyt_rating).setOnClickListener(this);
		findViewById(R.id.v_super).setOnClickListener(this);
		findViewById(R.id.v_shop).setOnClickListener(this);

		updateCount();

		updatePageIconImage();
	}

	/**
	 * Counts unread "center" messages for the current kcid in each category; a count of zero or
	 * less hides its badge.
	 */
	private void updateCount() {
		int countp = MessageHelper.getInstance().queryUnreadCount(UserData.getInstance().kcid,
				MD_DEFAULT[0], "center");
		int countn = MessageHelper.getInstance().queryUnreadCount(UserData.getInstance().kcid,
				MD_DEFAULT[1], "center");

		TextView countpTV = (TextView) findViewById(R.id.tv_privilege_count);
		TextView countnTV = (TextView) findViewById(R.id.tv_notice_count);

		if (countp > 0) {
			countpTV.setVisibility(View.VISIBLE);
			countpTV.setText(String.valueOf(countp));
		} else {
			countpTV.setVisibility(View.GONE);
		}

		if (countn > 0) {
			countnTV.setVisibility(View.VISIBLE);
			countnTV.setText(String.valueOf(countn));
		} else {
			countnTV.setVisibility(View.GONE);
		}
	}

	private void loadData() {
		list = MessageHelper.getInstance().queryGroup(UserData.getInstance().kcid, "center");
	}

	private void updatePageIconImage() {
		if (pageImageView == null || pageImageView.length <= 0) {
			return;
		}

		for (ImageView iv : pageImageView) {
			String page = (String) iv.getTag();
			Bitmap icon = updateAds.getBitmap(page);
			if (icon != null) {
				iv.setImageBitmap(icon);
			} else {
				// getDefaultResourceId ignores the key, so every page falls back to the same
				// drawable.
				iv.setImageResource(getDefaultResourceId(page));
			}
		}
	}

	private int getDefaultResourceId(String type) {
		return R.drawable.ic_news_past;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 11111 matches the request code of the market launch; returning from the market clears
		// running, which ends the polling thread.
		if (requestCode == 11111) {
			running = false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_right: // 叫号
			callServer();
			break;
		case R.id.llyt_share:
			Intent itt = new Intent(this, ShareActivity.class);
			itt.putExtra("ShareType", 1);
			gotoActivity(itt);
			break;
		case R.id.v_shop:
			gotoActivity(ShopActivity.class);
			break;
		case R.id.iv_privilege:
			Intent intentp = new Intent(this, FreeActivity.class);
			intentp.putExtra("category", "优惠活动");
			gotoActivity(intentp);
			break;
		case R.id.iv_notice:
			Intent intentn = new Intent(this, MessageActivity.class);
			intentn.putExtra("category", "温馨提示");
			gotoActivity(intentn);
			break;
		case R.id.llyt_recom:
			gotoActivity(RecommendActivity.class);
			break;
		case R.id.llyt_lottery:
			gotoActivity(LotteryActivity.class);
			break;
		case R.id.v_super:
			// The stored username is used as the offers-wall user id, or "" if none is saved.
			AdManager.getInstance().init(this, getDefaultPreferences().getString("username", ""), "BoBo");
			AdManager.getInstance().showOffersWall(this);
			break;
		case R.id.llyt_rating:
			try {
				// If no app handles the market URI, startActivityForResult throws, the catch shows
				// a toast, and no polling thread starts.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivityForResult(intent, 11111);

				// EARN_HAOPING_FIRST holds the kcid already processed by queryGift, so polling
				// runs at most until the current account has been recorded. A new thread replaces
				// ratingThread, and any older thread exits at its next loop check.
				String kcid = getDefaultPreferences().getString("EARN_HAOPING_FIRST", "");
				if (!UserData.getInstance().kcid.equals(kcid)) {
					ratingThread = new Thread(runnable);
					ratingThread.start();
				}
			} catch (Exception e) {
				showToast("您还没有安装应用市场");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Event time of the last back press, in milliseconds of uptime, for the exit check.
	 */
	long time = 0;
	/**
	 * Volatile because the UI thread clears it in onActivityResult, onDestroy and the thread
	 * itself, while the polling thread reads it.
	 */
	private volatile boolean running;
	/**
	 * Milliseconds credited so far; each credited poll adds 1000, paced by the one-second sleep in
	 * getTaskPackageName.
	 */
	private int runTotalTime;
	/** The thread of the latest tap; an older one stops at its next check. */
	private volatile Thread ratingThread;

	// Waits until the market app is in front, then counts how long it stays there. Both waits end
	// once running is cleared (return from the market, destroy) or a newer tap took over.
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			running = true;
			runTotalTime = 0;
			String packName = "";
			boolean flag = true;
			// Each condition check sleeps about 1 s per getTaskPackageName call, and up to two
			// calls are made per pass. The loop waits until the top package is neither "android"
			// nor this app, and records it in packName.
			while (flag && running && Thread.currentThread() == ratingThread) {
				if ("android".equals(getTaskPackageName())
						|| getPackageName().equals(getTaskPackageName())) {
				} else {
					packName = getTaskPackageName();
					flag = false;
					Log.d(TAG, "packName:" + packName);
				}
			}
			// Only polls that find packName still on top add time; other packages add nothing and
			// do not reset the total. Example: after 31 credited polls, 31000 > 30000, so running
			// is cleared and queryGift runs once.
			while (running && Thread.currentThread() == ratingThread) {
				String packageName = getTaskPackageName();
				if (packName.equals(packageName) && !"android".equals(packageName)) {
					runTotalTime += 1000;
					Log.d(TAG, "应用市场包名：" + packageName + ",运行时间：" + runTotalTime);
					if (runTotalTime > 30 * 1000) {
						running = false;
						runTotalTime = 0;
						queryGift();
					}
				}
			}
		}

	};

	/**
	 * Sleeps 1000 ms before every query, which paces both loops. It returns "" when no task is
	 * listed or an exception occurs, and "" never matches the first loop's exclusions, so it
	 * counts as an outside app there.
	 */
	private String getTaskPackageName() {
		ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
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
	 * Result 0 or 53 both store the kcid, so later taps start no thread for this account; only 0
	 * shows the reward toast and refreshes the balance, and both return without the reason toast.
	 * Any other result, or a null response, toasts the reason, and an exception toasts a fixed
	 * busy message.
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
					if (json != null) {
						if (json.getInt("result") == 0 || json.getInt("result") == 53) {
							getDefaultPreferences().edit()
									.putString("EARN_HAOPING_FIRST", UserData.getInstance().kcid)
									.commit();
							if (json.getInt("result") == 0) {
								showToast("您获得了5分钟赠送话费！");
								getApp().updateBalance(0);
							}
							return;
						}
					}
				} catch (Exception e) {
					reason = "系统繁忙(886), 请稍后再试!";
				}
				showToast(reason);
			}
		};
		new AsyncHttp(this, handler).execute();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("cn.bobo.notice.center".equals(intent.getAction())) {
				updateCount();
			} else if ("com.wjt.adskd.award".equals(intent.getAction())) {
				// Only a non-empty award posts the notification and refreshes the balance; the
				// award text is inserted into the message.
				String award = intent.getStringExtra("award");
				if (!TextUtils.isEmpty(award)) {
					String title = "超级赚话费";
					String message = String.format("您通过超级赚话费获得的%s话费奖励已到账，欢迎使用！", award);
					NotifiManager.show(context, new Intent(), title, message,
							-93487);
					getApp().updateBalance(0);
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isDone = true;
		// Example: a press at 10000 ms shows the toast; a press at 12000 ms (2000 < 2300) closes
		// the app, while one at 13000 ms shows the toast again and resets time. When findActionBar
		// is true, the default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && !UserData.getInstance().findActionBar) {
			if (event.getEventTime() - time < 2300) {
				closeApp();
			} else {
				showToast("再按一次退出");
				time = event.getEventTime();
			}
		} else {
			isDone = super.onKeyDown(keyCode, event);
		}
		return isDone;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		// Clearing running makes the polling thread exit after its current sleep.
		running = false;
	}

}
