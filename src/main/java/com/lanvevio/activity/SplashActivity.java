/*
 * Splash screen that reads an invite code from an asset, hides the title bar and animates three
 * status labels. After one second it either logs in with stored credentials or opens the guide
 * screen. Login needs the guide already seen and the SIM's IMSI unchanged since it was stored; any
 * login, registration or timeout failure ends on LoginActivity. The shared handler drives both the
 * label animation and the delayed start.
 */
package com.lanvevio.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import com.lanvevio.utils.Tools;
import com.jalritor.R;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

public class SplashActivity extends BaseRLActivity {
	public static final String PREFS_NEED_GUIDES = "needGuides";
	private int index=0;
	private Handler handler;
	private Runnable runState;
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			onSmsTimeout();
		}
	};
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Properties pp = new Properties();
		InputStream in = null;
		try {
			in = getAssets().open("config.properties");
			pp.load(in);
			HttpRequest.INVITE=pp.getProperty("inviete", "0000");
			pp.clear();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		try {
			// Either branch must run before setContentView, since requestWindowFeature fails once
			// content is set; any reflection error is printed and the layout still loads.
			if(UserData.getInstance().findActionBar){
				Object actionBar = getActionBarObject(this);
				Method hide=actionBar.getClass().getMethod("hide");
				hide.invoke(actionBar);
				
				SmartBarUtils.setActionBarViewCollapsable(actionBar, true);
				Method setDisplayOptions=actionBar.getClass().getMethod("setDisplayOptions", int.class);
				setDisplayOptions.invoke(actionBar, 0);
			}else{
				Method setUiOptions=getWindow().getClass().getMethod("setUiOptions", int.class);
				setUiOptions.invoke(getWindow(), 0);
				requestWindowFeature(Window.FEATURE_NO_TITLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		setContentView(R.layout.layout_splash);
		
		init();
		
	}
	
	void initState(){
		int ids[]=new int[]{R.id.tv1,R.id.tv2,R.id.tv3};
		final TextView tvs[]=new TextView[ids.length];
		int count=tvs.length;
		for (int i = 0; i < count; i++) {
			tvs[i]=(TextView) findViewById(ids[i]);
		}
		handler=new Handler();
		runState=new Runnable() {
			
			@Override
			public void run() {
				// Each tick restores the previous label's color and turns the current one white.
				// With index 0 the last label is restored and the first is lit, then index becomes
				// 1, so the highlight walks 0, 1, 2, 0 every 600 ms.
				if (index != 0) {
					tvs[index-1].setTextColor(Color.parseColor("#BEE4FE"));
				}else{
					tvs[tvs.length-1].setTextColor(Color.parseColor("#BEE4FE"));
				}
				tvs[index].setTextColor(Color.WHITE);
				index = (index+1) % tvs.length;
				handler.postDelayed(this, 600);
			}
		};
		handler.post(runState);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeCallbacks(runnable);
		// runState reposts itself and the start waits a second, so all of the handler's
		// callbacks are removed here or they still run once the splash is gone.
		handler.removeCallbacksAndMessages(null);
	}
	
	@Override
	protected void onSmsTimeout() {
		finish();
		gotoActivity(LoginActivity.class);
	}
	
	@Override
	protected void onRegistFaild(final String result) {
		onSmsTimeout();
	}
	
	@Override
	protected void onLoginFaild(String result) {
		onSmsTimeout();
	}
	private void init(){
		boolean hasChangeImsi = true;
		initState();
		final String name = getDefaultPreferences().getString("username", null);
		final String password = getDefaultPreferences().getString("password", null);
		boolean needGuide = getDefaultPreferences().getBoolean(PREFS_NEED_GUIDES, true);
		String imsi = Tools.getIMSI(this);
		String prevImsi = getDefaultPreferences().getString("imsi", null);
		// A null stored IMSI, or one that differs from the current SIM, keeps hasChangeImsi true
		// and sends the user to the guides.
		if(prevImsi != null && prevImsi.equals(imsi)){
			hasChangeImsi = false;
		}
		
		if(needGuide == false && hasChangeImsi == false){
			handler.postDelayed(new Runnable() {
				public void run() {
					final String phone = getDefaultPreferences().getString("phone", null);
					// All three stored values are needed to log in; if any is missing the user
					// goes to the login screen instead.
					if (name != null && password != null && phone!=null) {
						setUserInfo(name,phone,password,null,null);
					}else{
						onSmsTimeout();
					}
				}
			}, 1000);
		}else{
			handler.postDelayed(new Runnable() {
				public void run() {
					// The flag is cleared before leaving, so a later start can take the login
					// path.
					getDefaultPreferences().edit().putBoolean(PREFS_NEED_GUIDES, false).commit();
					gotoActivity(GuidesActivity.class);
					finish();
				}
			}, 1000);			
			
		}
	}
}
