/*
 * Fetches a page's advertisement list from the server and caches it. Text fields go into a
 * per-page SharedPreferences file under index-suffixed keys, and images go into private files
 * named "<page>_ad<index>". updateADS first sends message 3 to the handler so it can show what is
 * already cached. It then requests in an AsyncTask, rewrites the cache and sends message 3 again
 * when new items arrived. The getters read only that cache, so they return whatever the last run
 * stored. prevDate and udpating are shared between the caller's thread and the task.
 */
package com.lanvevio.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.lanvevio.utils.Tools;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.NetTools;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateADS {
	private final static String THIS_FILE = "UpdateADS";
	private final static String SHOW_SEQ="showSeq";
	private static final String DATE_FORMAT = "yyyyMMdd";

	private Context mContext;
	private Handler handler;
	/**
	 * Day (yyyyMMdd) of the last request that returned result 0; "0" never equals a formatted
	 * date, so the first check always allows an update.
	 */
	private String prevDate = "0";
	private String requestAction;
	private String mPage;
	/**
	 * init makes the cached-data notice happen once per instance; udpating blocks a second request
	 * until onPostExecute clears it.
	 */
	private boolean init;
	private boolean udpating;

	public UpdateADS(Context cxt, String action, Handler handler, String page) {
		mContext = cxt;
		this.handler = handler;
		this.mPage=page;
		requestAction=action;
	}
	public UpdateADS(Context cxt, Handler handler, String page) {
		this(cxt, "getAds",handler,page);
	}

	/**
	 * One preferences file per page, so instances for different pages keep separate counts and
	 * keys.
	 */
	private SharedPreferences getADSPreferences() {
		return mContext.getSharedPreferences("cn.tallk.ads."+mPage,
				Context.MODE_PRIVATE);

	}

	/**
	 * Stays true until a request succeeds today; a failed or exception-ended run leaves prevDate
	 * unchanged, so the next call asks again.
	 */
	public boolean checkUpdateState() {
		String sysDate = Tools.date2String(new Date(), DATE_FORMAT);
		return !sysDate.equals(prevDate);
	}

	public void updateADS() {
		Log.i(THIS_FILE, "updateADS >>>>>>>>>");
		if (udpating)
			return;
		
		udpating = true;
		// The handler is told to draw cached data before the network answer only when something is
		// already cached (adCount > 0).
		if (!init && getAdsCount() > 0 && handler != null) {
			init = true;
			//请求前先通知显示缓存数据
			handler.sendEmptyMessage(3);
		}
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... arg0) {
				Object flag = null;
				String sysDate = Tools.date2String(new Date(), DATE_FORMAT);
				// Second date check inside the task: a call made on the same day after a success
				// returns null, and onPostExecute then just clears the flag.
				if (sysDate.equals(prevDate)) {
					return null;
				} 
				ContentValues values = new ContentValues();
				// Sends the last saved showSeq with the request; a new value is stored back only
				// after the item loop finishes.
				values.put(SHOW_SEQ, getADSPreferences().getInt(SHOW_SEQ, 0));
				values.put("page", mPage);
				String uid = null;
				if (UserData.getInstance().kcid != null) {
					uid = UserData.getInstance().kcid;
				} else {
					uid="10000";// 10000未登陆用户
				}
				String pwd = null;
				if (UserData.getInstance().password != null) {
					pwd = UserData.getInstance().password;
				}else
					pwd="10000";
				values.put("pwd", pwd);
				values.put("uid", uid);
				JSONObject result = NetTools.getInstance().requestAction(
						requestAction, values);
				SharedPreferences.Editor editor=getADSPreferences().edit();
				// add is both the running index for keys and files and the final item count: three
				// items on page "home" write title0..title2 and files home_ad0..home_ad2, then
				// adCount 3.
				int add = 0;
				try {
					if (result != null && result.getInt("result") == 0) {
						int showSeq = result.getInt(SHOW_SEQ);
						JSONArray list=result.getJSONArray("list");
						if (list != null && list.length() > 0) {
							for (int i = 0; i < list.length(); ++i) {
								JSONObject obj = list.getJSONObject(i);
								String purl=null;
								if(!obj.isNull("action"))
									purl=obj.getString("action");
								String page=null;
								if(!obj.isNull("page"))
									page=obj.getString("page");
								String downUrl=null;
								if(!obj.isNull("downUrl"))
									downUrl = obj.getString("downUrl");
								String title=null;
								if(!obj.isNull("title"))
									title = obj.getString("title");
								// The image file name uses each item's own page, and the return
								// value is ignored, so an item is counted even if its image did
								// not download.
								downPic(downUrl, page + "_ad" + add);								
								editor.putString("title" + add, title);
								editor.putString("action" + add, purl);
								editor.putString("page" + add, page);
								++add;
							}
							if(add==list.length())
								editor.putInt(SHOW_SEQ, showSeq);
							if(add>0)
								flag = new Object();
						} 
						// prevDate is set on result 0 even when the list is empty.
						prevDate = sysDate;
					}
				} catch (Exception e) {
					Log.e(THIS_FILE,"parser josn exception:"+e.getMessage());
				}
				// If parsing throws mid-list, the items already written stay, adCount becomes the
				// partial count and flag stays null so no refresh is sent; an empty or failed
				// response leaves the old adCount.
				if(add!=0)
					editor.putInt("adCount", add);
				editor.commit();
				return flag;
			}

			@Override
			protected void onPostExecute(Object result) {
				// Runs on the main thread for every outcome, including the early same-day return,
				// so the next updateADS can proceed.
				udpating = false;
				if(result!=null&&handler!=null)
					handler.sendEmptyMessage(3);
			}
		}.execute();
	}

	/**
	 * Downloads an image and decodes it only to check that it is a valid bitmap, then stores the
	 * original bytes in a private file; returns true only once the file is written, false on null
	 * bytes, bad data or any exception.
	 */
	private boolean downPic(String downUrl, String filename) {
		boolean flag = false;
		try {
			byte[] bytes = NetTools.httpGetter(downUrl);
			if (bytes != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
						bytes.length);
				if (bitmap == null) {
					Log.w(THIS_FILE, "can't downPic:" + downUrl);
				} else {
					OutputStream outputStream = mContext.openFileOutput(
							filename, Context.MODE_PRIVATE);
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

	/**
	 * Reads a cached image back; a missing file, unreadable stream or undecodable data all give
	 * null. The buffer is sized from available() and filled with one read.
	 */
	private Bitmap getLocalBitmap(String filename) {
		Bitmap bitmap = null;
		try {
			InputStream iStream = null;
			File file = mContext.getFileStreamPath(filename);
			if (file.exists()) {
				iStream = mContext.openFileInput(filename);
				if (iStream != null) {
					try {
						byte[] buffer = new byte[iStream.available()];
						iStream.read(buffer);
						bitmap = BitmapFactory.decodeByteArray(buffer, 0,
								buffer.length);
					} finally {
						iStream.close();
					}
				}
			} 
		} catch (Exception e) {
			Log.e(THIS_FILE, "getLocalBitmap (" + filename + ") Exception:"
					+ e.getMessage());
		}
		return bitmap;
	}
	/**
	 * Count from the last run that stored any items; index arguments below run from 0 to this
	 * count minus one.
	 */
	public int getAdsCount() {
		return getADSPreferences().getInt("adCount", 0);
	}
	/**
	 * index is joined by string concatenation, so Integer 2 and String "2" reach the same key;
	 * missing keys give null.
	 */
	public String getAction(Object index) {
		return getADSPreferences().getString("action" + index, null);
	}
	public String getTitle(Object index) {
		return getADSPreferences().getString("title" + index, null);
	}
	/**
	 * Looks under this instance's page name, so it finds only files downPic wrote for items whose
	 * page equals mPage.
	 */
	public Bitmap getBitmap(int index) {
		return getLocalBitmap(mPage + "_ad" + index);
	}
	/**
	 * One entry per cached item in index order; an item with no stored page yields an empty
	 * string.
	 */
	public String[] getAllPages(){
		String[] re=new String[getAdsCount()];
		for(int i=0;i<re.length;i++){
			re[i]=getADSPreferences().getString("page" + i, "");
		}
		return re;
	}
	public Bitmap getBitmap(String page, int index) {
		return getLocalBitmap(page + "_ad" + index);
	}
	/**
	 * Returns the first image that exists and decodes for the given page, trying indices 0 to
	 * adCount - 1, or null if none does.
	 */
	public Bitmap getBitmap(String page){
		int adCount=getAdsCount();
		for(int i=0;i<adCount;i++){
			Bitmap bitmap=getBitmap(page,i);
			if(bitmap!=null)
				return bitmap;
		}
		return null;
	}
}
