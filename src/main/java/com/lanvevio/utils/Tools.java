/*
 * Static helpers: formatting of dates, phone numbers and byte sizes; checks on dialable numbers
 * and server replies; and Android intents for browsing, contacts, SMS, settings and file viewing.
 * Several methods reach system services through the static BoBoApplication.appContext, so that
 * field must hold a context before they run. Both pretty date methods get day gaps from
 * calendarDays, which parses through dateParse. openFile takes its type from getMIMEType,
 * checkNewVersion compares against getVersionCode, and getUserPreferences reads the username from
 * getDefaultPreferences.
 */
package com.lanvevio.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvevio.activity.BoBoApplication;
import com.lanvevio.activity.CallingActivity;
import com.lanvevio.activity.DialogAct;
import com.lanvevio.view.BaseDialog;
import com.jalritor.R;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.utils.ContactUtil;
import com.wjt.lib.utils.DownloadUtil;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class Tools {
	//客服电话
	public static final String PHONE_KEFU = "075500000000";
	public static final String PHONE_YDDXDK = "4000000000";
	
	/** Whole calendar days from the yyyyMMdd date vt to now, also across a month or year boundary. */
	private static int calendarDays(String now, String vt) {
		// Both strings parse to midnight, so the gap is a whole number of days except across a
		// daylight-saving change; rounding turns a 23- or 25-hour gap into exactly 1. Yesterday
		// gives 1 and a future date gives a negative count.
		return (int) Math.round((dateParse(now, "yyyyMMdd").getTime() - dateParse(vt, "yyyyMMdd").getTime()) / 86400000d);
	}

	public static String prettyDateFormato(long fromD){
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd"); 
		String old = "";
		String now = df.format(new Date());
		String vt = df.format(new Date(fromD));
		int day = calendarDays(now, vt);

		SimpleDateFormat df2 = new SimpleDateFormat("MM-dd HH:mm"); 
		String vt_str = df2.format(new Date(fromD));
		// Three or more days back keep the full month, day and time string.
		if(day>=3){
			old = vt_str;
		}else{
			// Cutting the first six characters of "MM-dd HH:mm" leaves only "HH:mm"; the switch
			// adds the day word.
			old = vt_str.substring(6);
			switch(day){
			case 0:
				break;
			case 1:
				old = "昨天 " + old;
				break;
			case 2:
				old = "前天 " + old;
				break;
			// A negative day, that is a future timestamp, lands here and shows the full month, day
			// and time string.
			default:
				old = vt_str;
				break;
			}
		}
		return old;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String prettyDateFormat(long fromD){
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd"); 
		String old = "";
		String now = df.format(new Date());
		String vt = df.format(new Date(fromD));
		// Same calendar-day difference as prettyDateFormato; only 0 and 1 get 今天/昨天, and the "
		// HH:mm" pattern supplies the separating space.
		int day = calendarDays(now, vt);
		if (day==0 || day==1) {
			SimpleDateFormat df2 = new SimpleDateFormat(" HH:mm"); 
			String vt_str = df2.format(new Date(fromD));
			old = (day==0?"今天":"昨天")+vt_str;
		}else{
			//不同年
			if(!now.substring(0, 4).equals(vt.substring(0, 4))){
				// Another year shows only year, month and day with no time; the same year with a
				// gap of two or more days, or a future day, shows month, day and time.
				df = new SimpleDateFormat("yyyy-MM-dd"); 
				old = df.format(new Date(fromD));
			}else{
				SimpleDateFormat df2 = new SimpleDateFormat("MM-dd HH:mm"); 
				old = df2.format(new Date(fromD));
			}
		}
		return old;
	}
	
	/**
	 * 段落格式: 去掉首尾空白, 首行缩进两个汉字
	 */
	public static String strFormat(String str) {
		return "\u3000\u3000" + str.trim();
	}
	
	public static String date2String(Date fromD, String format){
		SimpleDateFormat df = new SimpleDateFormat(format);
		return df.format(fromD);
	}
	
	public static Date dateParse(String dateTime, String format) {
		SimpleDateFormat df = new SimpleDateFormat(format);
		Date date = null;
		try {
			date = df.parse(dateTime);
		} catch (Exception pe) {
		}
		return date;
	}
	
	/**
	 * ********************************************************
	 * 函数名：phoneSubsection 
	 * 功能说明:手机号、固定电话分段
	 * 参数说明: 传入手机号码
	 * 返回值 : 分段后的号码
	 * ********************************************************
	 */

	public static String phoneSubsection(String phone) {
		// Null becomes "", and three characters or fewer come back unchanged, so each substring(0,
		// 2) below has two characters to read.
		if (phone==null){
			phone="";
			return phone;
		}
		StringBuilder sb = new StringBuilder(phone);
		int len = phone.length();
		if(len<=3){return phone;}
		
		// Short area codes take the space after three characters, so "01012345678" becomes "010
		// 12345678"; codes 03 to 09 take it after four.
		if (phone.substring(0, 2).matches("^0[1,2]$")) {
			return sb.insert(3, " ").toString();
		}else if(phone.substring(0, 2).matches("^0[3-9]$")){
			return sb.insert(4, " ").toString();
		}else {
			//手机
			if (phone.substring(0, 2).matches("^1[3-8]$")) {
				// The second insert at 8 counts the space already added, so "13812345678" becomes
				// "138 1234 5678"; seven characters or fewer get only the first space.
				if(len>7)
					return sb.insert(3, " ").insert(8, " ").toString();
				else 
					return sb.insert(3, " ").toString();
			}
		}
		// Any other prefix, such as 9 or 19, comes back without spaces.
		return phone;
	}
	
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) BoBoApplication.appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			return true;
		}
		return false;
	}
	
	/**
	 * 浏览网页
	 * @param c
	 * @param url
	 */
	public static void browseWeb(Context c, String url) {
		try {
			if (url != null && url.length() > 6) {
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					url = "http://" + url;
				}
				Intent intentf = new Intent(Intent.ACTION_VIEW);
				intentf.setData(Uri.parse(url));
				c.startActivity(intentf);
			}
		} catch (Exception e) {
			// Any failure to start the view, such as no app being able to open the link, ends in
			// this toast instead of a crash.
			Toast.makeText(c, "未安装任何浏览器工具", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 网络设置
	 */
	public static void showNetworkSetting() {
		Context context = BoBoApplication.appContext;
		Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
		// The application context is not an Activity, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	/**
	 * 获取电话号码
	 * @param context
	 * @return
	 */
	public static String getDevicePhone(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String phone = tm.getLine1Number();
		// A missing number or one shorter than 11 characters gives ""; "+8613812345678" becomes
		// "13812345678".
		return phone != null && phone.length() >= 11 ? phone.replace("+86", "") : "";
	}
	public static int getSDKVersionNumber() { 
		int sdkVersion; 
		try { 
			// Build.VERSION.SDK is a string; a value that fails to parse gives 0.
			sdkVersion = Integer.parseInt(Build.VERSION.SDK); 
		} catch (NumberFormatException e) { 
			sdkVersion = 0; 
		} 
		return sdkVersion; 
	} 
	
	public static String getMobileOs(){ 
		return Build.MODEL; 
	} 
	
	public static String getIMSI(Context context) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getSubscriberId();
	}
	
	public static int getVersionCode(Context context){
		PackageManager packageManager = context.getPackageManager();
		int version = 0;
		try{
			PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(),0);
			// If the app's own package isn't found, the method returns 0, so checkNewVersion
			// treats any server version above 0 as newer.
			version = packInfo.versionCode;
		}catch (PackageManager.NameNotFoundException e) { 
			e.printStackTrace();
		}
		return version;
	}
	
	public static String getVersionName(Context context){
		PackageManager packageManager = context.getPackageManager();
		String version = "2.0.1";
		try{
			PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(),0);
			version = packInfo.versionName;
		}catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	public static String getSizeString(int size) {
		DecimalFormat df = new DecimalFormat("0.00");
		String sizeString = "";
		// Below 1024 the raw count is shown in bytes; otherwise two decimals of KB or MB, so 1536
		// gives "1.50KB" and 3145728 gives "3.00MB".
		if (size < 1024) {
			sizeString = sizeString + size + "字节";
		} else if (size >= 1024 && size < (1024 * 1024)) {
			sizeString = sizeString + df.format(size / 1024.0) + "KB";
		} else if (size >= (1024 * 1024)) {
			String csize = df.format(size / (1024 * 1024.0));
			sizeString = sizeString + csize + "MB";
		}
		return sizeString;
	}
	
	// 通过文件的扩展名获取MIME类型
	public static String getMIMEType(File f) {
		String type = "*";
		String fName = f.getName();
		// Takes the text after the last dot, lowercased; with no dot, lastIndexOf returns -1, so
		// the whole file name becomes the extension.
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();
		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		}

		if (!end.equals("apk")){
			type += "/*";
		}
		
		return type;
	}

	// 和getMIMEType()配合使用
	public static void openFile(File f){
		Intent intent = new Intent();
		// Starting from the application context requires NEW_TASK; the type from getMIMEType lets
		// the system pick a matching viewer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = getMIMEType(f);
		intent.setDataAndType(Uri.fromFile(f), type);
		BoBoApplication.appContext.startActivity(intent);
	}
	
	/**
	 * 检测最新版本
	 * @param version
	 * @param url
	 * @param description
	 * @param auto true 为自动检查
	 * @param ctx
	 */
	public static void checkNewVersion(final int version,final String url, String description,boolean auto, final Context ctx){
					
			// version is the server's version code. If it is equal to or lower than the installed
			// code, the app is up to date, and the toast appears only for a manual check.
			if(version<=Tools.getVersionCode(ctx)){
				if(!auto)
					Toast.makeText(ctx, "你的拨拨是最新版本", Toast.LENGTH_LONG).show();
				return ;
			}
			
			final BaseDialog dialog = new BaseDialog(ctx);
			dialog.setTitle(R.string.about_btnUprage);
			String msg = description;
			// A null or empty description is replaced by a generic message, so the dialog is never
			// blank.
			if (description==null || description.length()==0) {
				msg = "\n检测到有最新版本\n";
			}
			dialog.setMessage(msg);
			dialog.setPositiveButton(R.string.about_upreging,
					new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// The dialog closes before the download starts; only a state of 2 from
					// startDownload goes on to open DialogAct with the download action string.
					int state = DownloadUtil.getInstace().startDownload(ctx, url, version);
					if (state==2) {
						Intent it = new Intent("com.okboo.downloadReceiver");
						it.setClass(ctx, DialogAct.class);
						ctx.startActivity(it);
					}
				}
			});
			dialog.setNegativeButton("稍后再说", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
	}
	
	
	//添加到通讯录
	public static void addContact(Activity c, String phone, String name) {
		try {
			Intent intent = new Intent(Intent.ACTION_INSERT);
			intent.setType("vnd.android.cursor.dir/person");
			// Each setType replaces the type set before it, so the intent carries the raw_contact
			// type; the phone and name extras prefill the insert screen.
			intent.setType("vnd.android.cursor.dir/contact");
			intent.setType("vnd.android.cursor.dir/raw_contact");
			intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, phone);
			intent.putExtra(android.provider.ContactsContract.Intents.Insert.NAME, name);
			c.startActivityForResult(intent, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//修改添加到通讯录
	public static void editContact(Context c, String phone) {
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);  
			// Asks the system for a picker over phone-number entries; a failure to start it is
			// only logged.
			intent.setType("vnd.android.cursor.item/phone_v2");  
			c.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void callServer(Context c){
		Intent inte = new Intent(c, CallingActivity.class);
		inte.putExtra("phone", PHONE_KEFU); //客服
		c.startActivity(inte);
	}
	
	/**
	 * @param phone
	 * @return 如果是可拨打的号码, 则为标准号码; 否则为空
	 */
	public static String isCallPhone(String phone){
		String ret = "";
		//去除号码中的非数字字符
		phone = ContactUtil.filterNumber(phone);
		// A null result from filterNumber gives "".
		if(phone == null){
			return ret;
		}
		
		// Seven or eight digits count as a local fixed-line number and are returned with no
		// further check.
		if(phone.length() == 7 || phone.length() == 8){
			//动态固定电话
			return phone;
		}
		
		// Eleven digits pass as a mobile starting 13 to 18, or as a fixed line with a 01x or 02x
		// area code or a four-digit 03xx to 09xx code, such as "03121234567".
		if(phone.length() == 11){
			// 手机
			if(phone.matches("^1[3-8]\\d{9}$")
					|| phone.substring(0, 3).matches("^0[12]\\d{1}$")
					|| phone.substring(0, 4).matches("^0[3-9]\\d{2}$")) 
			  { //区号

						return phone;
				}
		}else if(phone.length() == 12){
			// For twelve digits, a mobile number with a leading 0 is cut to eleven, so
			// "013812345678" gives "13812345678"; otherwise only a four-digit area code qualifies.
			if(phone.substring(1).matches("^1[3-8]\\d{9}$")){
				//带0的手机
				return phone.substring(1);
			}else if(phone.substring(0, 4).matches("^0[3-9]\\d{2}$")){
				//区号-电话号码
				return phone;
			}
		}
		
		// Every other length or failed pattern gives "", so callers test for an empty string
		// rather than null.
		return "";
	}
	
	/**
	 * 强制隐藏输入键盘
	 */
	public static void hidekeypad(View view){
		if(null==view){
			return;
		}
        InputMethodManager imm = (InputMethodManager)BoBoApplication.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);  
        // isActive() without a view asks whether any view is active in the input method; the hide
        // is requested only in that case.
        boolean isOpen=imm.isActive();  
        if(isOpen){  
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);  
        } 
	}
	
	/**
	 * 强制显示键盘
	 * @param view
	 */
	public static void showkeypad(View view){
		if(null==view){
			return;
		}
        InputMethodManager imm = (InputMethodManager)BoBoApplication.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);  
        boolean isOpen=imm.isActive();  
        // Showing is requested only when no view is active in the input method yet.
        if(!isOpen){  
            imm.showSoftInput(view, 0);  
        }
        
	}
	
	/**
	 * 取屏幕宽度
	 */
	public static int getWindowsWidth(double weight) {
		int width = BoBoApplication.appContext.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
		// The full pixel width is scaled and truncated, so 1080 * 0.33 = 356.4 gives 356.
		return (int) (width * weight);
	}

	/**
	 * 取屏幕高度
	 */
	public static int getWindowsHeight(double weight) {
		// Scales the height in the same way; the overload below reads from a caller's context
		// instead of the static one.
		int height = BoBoApplication.appContext.getResources().getDisplayMetrics().heightPixels;
		return (int) (height * weight);
	}
	
	/**
	 * 获得当前活动activity屏幕高度
	 */
	public static int getWindowsHeight(Context context, double weight) {
		int height = context.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
		return (int) (height * weight);
	}
	
	//下划线
	public static void underlineTextView(TextView tv) {
		String strText = tv.getText().toString();
		SpannableString spannable = new SpannableString(strText);
		CharacterStyle span = new UnderlineSpan();
        
		// The span covers the text present now; text set on the view later replaces the spannable
		// and drops the underline.
		spannable.setSpan(span, 0, strText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(spannable);
	}
	
	/**
	 *推荐方式
	 */
	public static void recommend(Context context, String number) {
		Intent mIntent = new Intent(Intent.ACTION_VIEW);
		// The "address" and "sms_body" extras prefill the recipient and message of the SMS
		// composer chosen by the mms-sms type; the user's kcid is appended to the invite link.
		mIntent.putExtra("address", number);
		String msg = "注册拨拨网络电话，就送20分钟免费通话时间，我用了不错，你也试试！手机访问：http://wap.share.example/a"
				+ UserData.getInstance().kcid;
		mIntent.putExtra("sms_body", msg);
		mIntent.setType("vnd.android-dir/mms-sms");
		context.startActivity(mIntent);
	}

	//*************************自定义方法******************************/
	
	/*
	 * 强制隐藏程序
	 */
	public static void hideApp(Context c) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// Starting the home launcher as a new task moves the app to the background without
		// finishing it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		c.startActivity(intent);
	}
	
	public static int dip2px(Context context, float dpValue) { 
        final float scale = context.getResources().getDisplayMetrics().density; 
        // Adding 0.5 before the int cast rounds positive values to the nearest pixel, so 11 dp at
        // density 1.5 gives 16.5 + 0.5 = 17.
        return (int) (dpValue * scale + 0.5f); 
	}
	
	public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Does the inverse of dip2px with the same rounding, so 17 px at density 1.5 gives 11.33 +
        // 0.5, cast to 11.
        return (int) (pxValue / scale + 0.5f);
    }

	public static String getJsonReason(JSONObject json){
		String reason;
		if(json != null){
			// 404 appears in the message only when "result" is missing or not an int; if "result"
			// reads but "reason" is missing, the message carries the real code, such as 500.
			int result = 404;
			try {
				result = json.getInt("result");
				reason = json.getString("reason");
			} catch (JSONException e) {
				reason = "系统繁忙(" + result + "), 请稍后再试!";
			}
		}else{
			//无法从服务器获取数据
			reason = "与服务器连接失败, 请检查网络!";
		}
		return reason;
	}
	
	public static String getMapReason(HashMap<String, Object> map){
		String reason = null;
		try {
			if(map != null){
				Object resultObj = map.get("result");
				// A missing "result" shows as 404 in the fallback message. A "reason" that is not
				// a String throws ClassCastException, which is caught below, and the method
				// returns null.
				Object result = resultObj == null ? "404" : resultObj;
				reason = (String) map.get("reason");
				reason = reason == null ? "系统繁忙(" + result + "), 请稍后再试!" : reason;
			}else{
				//无法从服务器获取数据
				reason = "与服务器连接失败, 请检查网络!";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return reason;
	}
	
	/**
	 * 判断字符串是否有特殊字符 
	 * @param str
	 * @return
	 * @throws PatternSyntaxException
	 */
	public static boolean stringFilter(String str) throws PatternSyntaxException{           
	    String   regEx  =  "[^a-zA-Z0-9]"; //或者更多的特殊字符
	    Pattern   p   =   Pattern.compile(regEx);     
	    Matcher   m   =   p.matcher(str);     
	    // find() matches the first character outside ASCII letters and digits, so "abc_1" and any
	    // Chinese text give true and "" gives false; a null str throws.
	    return   m.find();     
	}
	
	public static SharedPreferences getDefaultPreferences(Context ctx){
		// A private file used app-wide; getUserPreferences reads the current "username" from it.
		return ctx.getSharedPreferences("com.okboo.preferences.default", 
				Context.MODE_PRIVATE);
	}
	
	public static SharedPreferences getUserPreferences(Context ctx){
		String user = getDefaultPreferences(ctx).getString("username", null);
		// Each user gets a separate file named by appending the username. A missing or empty
		// username falls back to the default file, so anything written then lands among the
		// app-wide settings.
		return TextUtils.isEmpty(user) ? getDefaultPreferences(ctx): ctx.getSharedPreferences(
				"com.okboo.preferences." + user,
				Context.MODE_PRIVATE);
	}
}
