/*
 * Keeps a started service alive that polls the server for news and upgrades. A login intent runs
 * one news query and an upgrade check on a worker thread. A notice-mode intent starts a Timer that
 * repeats the news query every 30 minutes, or every 2 minutes for ten runs before dropping back.
 * News results go to mHandler, which saves each item through MessageHelper, records the highest
 * msgId per user and broadcasts or notifies by showType; banner images are cached as private
 * files. timer, noticeMode and noticeCount are shared between intent handling and the timer
 * thread.
 */
package com.lanvevio.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.lanvevio.activity.FreeDetailActivity;
import com.lanvevio.data.MessageData;
import com.lanvevio.helper.MessageHelper;
import com.lanvevio.helper.NotifiManager;
import com.lanvevio.utils.Tools;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.NetTools;

import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 常驻内存
 */

public class BoBoService extends Service {
	public static final String THIS_FILE = "BoBoService";
	private static final int MSG_NOTICE = 111;
	private static final int MSG_SIGNIN = 222;
	private static final int DEFAULT_FIRST = 5000;
	/**
	 * Both delays are in milliseconds: 1,800,000 for the long mode and 120,000 for the short mode.
	 */
	private static final int NOTICE_DELAY = 30 * 60 * 1000;
	private static final int NOTICE_DELAY_SHOT = 2 * 60 * 1000;
	public static final int NOTICE_MODE_LONG = 0;
	public static final int NOTICE_MODE_SHOT = 1;
	public static final boolean REGIST_50 = false;
	/**
	 * Number of short-mode runs before NoticeTask switches back to long mode: 10 runs at 2
	 * minutes, about 20 minutes of fast polling.
	 */
	private static final int NOTICE_SHOT_MAX_COUNT = 10;
	private static final String INVITE_995="995";
	private static final String INVITE_26850="26850";

	private static final String[] INVITE_CHANNELS = new String[] {};
	public static JSONArray popArray = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		handCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/**
		 * 客户端操作处理
		 */
		handCommand(intent);
		// START_STICKY asks the system to recreate the service after it is killed; the intent may
		// then be null, which handCommand ignores.
		return START_STICKY;
	}

	/**
	 * Dispatches on the intent action; an intent with no action is only logged, and any other
	 * action is ignored.
	 */
	private void handCommand(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (action == null) {
				Log.w(THIS_FILE, "******* handleCommand action 's null *******");
				return;
			} else {
				Log.w(THIS_FILE,
						String.format(
								"******* handleCommand action 's %s *******",
								action));
			}
			if ("com.okboo.notice.mode".equals(action)) {
				// A missing mode extra keeps the current mode, but setNoticeMode still restarts
				// the timer and resets the count.
				int mode = intent.getIntExtra("mode", noticeMode);
				setNoticeMode(mode);
			}else if("com.okboo.login".equals(action)){
				// Only the string "1" marks a first login, and the registration message is added
				// only when a msg text is also present.
				final boolean first="1".equals(intent.getStringExtra("first"));
				final String msg=intent.getStringExtra("msg");
				new Thread(){
					public void run() {
						try {
							// Runs on its own thread because both the news query and the upgrade
							// check make blocking network requests; the 2-second wait comes before
							// either. Any exception ends the thread silently.
							Thread.sleep(2 * 1000);
							if(first&&msg!=null){
								UserData.getInstance().totalCallTime=20;
								MessageData messageData = new MessageData();
								messageData.setTitle("注册成功");
								messageData.temp=true;
								// Integer.MAX_VALUE gives this temporary message the largest
								// possible order value.
								messageData.order=Integer.MAX_VALUE;
								messageData.setData3(msg);
								MessageHelper.getInstance().addToDialog(UserData.getInstance().kcid, messageData);
								Intent broadcast = new Intent(
										"cn.bobo.notice.pop");
								sendBroadcast(broadcast);
							}
							execute();
							autoCheckUprage(BoBoService.this);
						} catch (Exception e) {}
					}
				}.start();
			}
		}
	}

	/**
	 * Looks only at the topmost task: true when its top activity belongs to another package, false
	 * when the list is empty or this app is on top.
	 */
	public boolean isApplicationBroughtToBackground() {
		ActivityManager activityManager = (ActivityManager) getApplication()
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = activityManager
				.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(
					getApplication().getPackageName())) {
				return true;
			}
		}
		return false;
	}

	private Timer timer;
	private int noticeCount;
	private int noticeMode = NOTICE_MODE_LONG;

	/**
	 * Replaces any running timer with a fresh one whose first run and period both equal the mode's
	 * delay, so nothing polls until that delay has passed; every non-long mode uses the short
	 * delay. NoticeTask also calls this, and then it cancels the timer that is running it and
	 * starts a new one.
	 */
	private void setNoticeMode(int mode) {
		noticeMode = mode;
		noticeCount = 0;
		Log.w("wytService", "set notice mode = " + mode);
		try {
			if (timer != null) {
				timer.cancel();
			}
		} catch (Exception e) {
		}
		timer = new Timer();
		int delay = NOTICE_DELAY;
		if (mode != NOTICE_MODE_LONG) {
			delay = NOTICE_DELAY_SHOT;
		}
		timer.schedule(new NoticeTask(), delay, delay);
	}

	/**
	 * 执行后台任务
	 */
	private void execute() {
		SharedPreferences preferences = getSharedPreferences(
				"com.okboo.preferences.default", MODE_PRIVATE);
		String uid = preferences.getString("username", null);
		String pwd = preferences.getString("password", null);
		if (uid != null && pwd != null) {
			queryNews(uid, pwd);
		}
	}

	public SharedPreferences getUserPreferences(String account) {
		return getSharedPreferences("cn.bobo.preferences." + account,
				Context.MODE_PRIVATE);
	}

	/**
	 * msgid is the highest message id saved for this user and is sent with each query, and
	 * mHandler raises it afterwards. The array goes to mHandler before the banners below are
	 * downloaded, so an item may be handled before its image file exists.
	 */
	private void queryNews(String uid, String pwd) {
		SharedPreferences sp = getUserPreferences(uid);
		int msgid = sp.getInt("msgid", 0);
		ContentValues values = new ContentValues();
		values.put("msgid", msgid);
		values.put("uid", uid);
		values.put("pwd", pwd);
		JSONObject result = NetTools.getInstance().requestAction("Query_News",
				values);
		try {
			if (result != null&&result.getInt("result")==0) {
				JSONArray array = result.getJSONArray("news");
				Message msg = new Message();
				msg.what = MSG_NOTICE;
				msg.obj = array;
				mHandler.sendMessage(msg);
				if(array!=null&&array.length()>0){
					int count = array.length();
					for (int i = 0; i < count; i++) {
						JSONObject newsJson = array.getJSONObject(i);
						String bannerUrl = newsJson.getString("bannerUrl");
						int newsId = newsJson.getInt("newsId");
						// Banner files are named news_<newsId>, e.g. news_42 for newsId 42, and
						// are overwritten on each fetch.
						downPic(bannerUrl, "news_" + newsId);
					}
				}
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "noticeAction exception:" + e.toString());
		}

	}

	/**
	 * Each run queries news on the timer thread and counts runs; the count triggers the switch
	 * back only in short mode.
	 */
	private class NoticeTask extends TimerTask {

		@Override
		public void run() {
			execute();
			noticeCount++;
			if (noticeMode == NOTICE_MODE_SHOT
					&& noticeCount >= NOTICE_SHOT_MAX_COUNT) {
				setNoticeMode(NOTICE_MODE_LONG);
			}
		}
	}

	/**
	 * Bound to the looper of the thread that constructs the service, so items are saved and
	 * broadcast there while queryNews runs on a timer or worker thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case MSG_NOTICE: {
					String str[] = new String[] { "pop",
							"center", "push" };
					int max = 0;
					String uid = getSharedPreferences(
							"com.okboo.preferences.default", Context.MODE_PRIVATE)
							.getString("username", null);
					JSONArray array = (JSONArray) msg.obj;
					int count = array.length();
					for (int i = 0; i < count; i++) {
						JSONObject newsJson = array.getJSONObject(i);
						int msgid = newsJson.getInt("msgId");
						// The running maximum is committed on every item, so if a later item
						// throws, msgid still reflects those already processed; for ids 7, 12, 9
						// it ends at 12.
						max = Math.max(max, msgid);
						SharedPreferences.Editor editor = getUserPreferences(
								uid).edit();
						editor.putInt("msgid", max);
						editor.commit();
						String title = newsJson.getString("title");
						String content = newsJson.getString("content");
						String action = newsJson.getString("action");
						String dateTime = newsJson.getString("date");
						String category = newsJson.getString("category");
						String showType = newsJson.getString("showType");
						String actStartTime = newsJson.getString("actStartTime");
						String actEndTime = newsJson.getString("actEndTime");
						String desc = newsJson.getString("desc");
						String btText = newsJson.getString("btText");
						int newsId = newsJson.getInt("newsId");
						Date date = Tools.dateParse(dateTime,
								"yyyy-MM-dd HH:mm:ss");
						MessageData mData = new MessageData();
						mData.setId(newsId);
						mData.setAccount(uid);
						mData.setAction(action);
						mData.setContent(content);
						mData.setTime(date.getTime());
						mData.setTitle(title);
						// Every category other than 优惠活动 is stored as 温馨提示, so queryROWID and the
						// delete below match on one of these two values.
						mData.setCategory(category.equals("优惠活动") ? category
								: "温馨提示");
						mData.setType(showType);
						mData.setState("0");
						// Start and end times are parsed only when longer than 10 characters, that
						// is, longer than a bare yyyy-MM-dd date.
						if (actStartTime != null && actStartTime.length() > 10) {
							Date start = Tools.dateParse(actStartTime,
									"yyyy-MM-dd HH:mm:ss");
							mData.setData1(start.getTime());
						}
						if (actEndTime != null && actEndTime.length() > 10) {
							Date end = Tools.dateParse(actEndTime,
									"yyyy-MM-dd HH:mm:ss");
							mData.setData2(end.getTime());
						}
						// An empty or missing desc falls back to content for data3.
						if (desc != null && desc.length() > 0) {
							mData.setData3(desc);
						} else {
							mData.setData3(content);
						}
						mData.setData4(btText);
						// Deleting any row with the same user, category and newsId before
						// inserting makes a repeated item replace the old one instead of
						// duplicating it.
						int rowid = MessageHelper.getInstance().queryROWID(uid,
								mData.getCategory(), mData.getId());
						if (rowid != -1) {
							MessageHelper.getInstance().deleteById(rowid);
						}
						int num = MessageHelper.getInstance().insert(mData);
						mData.setROWID(num);
						Intent broadcast = new Intent(
								"cn.bobo.notice.center");
						broadcast.putExtra("news", mData);
						sendBroadcast(broadcast);
						if ("push".equals(showType)) {
							Intent intent = new Intent(BoBoService.this,
									FreeDetailActivity.class);
							intent.putExtra("data", mData);
							// The push notification is shown only when the insert did not return
							// -1; the center broadcast above is sent either way.
							if (num != -1) {
								NotifiManager.show(BoBoService.this, intent,
										title, desc, mData.getId());
							}
						} else if ("pop".equals(showType)) {
							MessageHelper.getInstance().addToDialog(uid);
							broadcast = new Intent(
									"cn.bobo.notice.pop");
							sendBroadcast(broadcast);
						}
					}
				}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				Log.e(THIS_FILE, "handleMessage exception:" + e.getMessage());
			}

		}
	};

	private void autoCheckUprage(Context context) {
		ContentValues cv=new ContentValues();
		cv.put("packageName", getPackageName());
		JSONObject ojbect=NetTools.getInstance().requestAction("upgrade", cv);
		try {
			// version stays 0 when the field is absent or null, and a prompt appears only if it
			// exceeds the installed version code.
			Integer version=0;
			if(!ojbect.isNull("version"))
				version=ojbect.getInt("version");
			if (version > Tools.getVersionCode(context) ) {
				String downurl=ojbect.getString("downUrl");
				String desc=ojbect.getString("description");
				// Only the exact string "y" makes the upgrade mandatory, which turns off the
				// dialog's cancel option.
				boolean must="y".equals(ojbect.get("must"));
				MessageData messageData = new MessageData();
				messageData.setAction("UpdateActivity");
				messageData.setActionName("马上更新");
				messageData.setCancel(!must);
				messageData.setTitle("更新提示");
				messageData.setContent(desc);
				messageData.setData2(version);
				messageData.setData3(desc);
				messageData.setData4("upgrade");
				messageData.setData(downurl);
				messageData.temp=true;
				MessageHelper.getInstance().addToDialog(
						UserData.getInstance().kcid, messageData);
				Intent broadcast = new Intent(
						"cn.bobo.notice.pop");
				sendBroadcast(broadcast);
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "autoCheckUprage exception: "+e.toString());
		}
	}

	/**
	 * Works like the ad cache download but also rejects responses of 10 bytes or fewer before
	 * decoding. The bitmap is decoded only to validate the data, the raw bytes are what gets
	 * saved, and the method returns true only after the file is written.
	 */
	private boolean downPic(String downUrl, String filename) {
		boolean flag = false;
		try {
			byte[] bytes = NetTools.httpGetter(downUrl);
			if (bytes != null&&bytes.length>10) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
						bytes.length);
				if (bitmap == null) {
					Log.w(THIS_FILE, "can't downPic:" + downUrl);
				} else {
					OutputStream outputStream = openFileOutput(filename, MODE_PRIVATE);
					try {
						outputStream.write(bytes);
					} finally {
						outputStream.close();
					}
					flag = true;
				}

			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "downPic exception:" + e.getMessage());
		}
		return flag;
	}

}
