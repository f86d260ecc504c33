/*
 * Replaces the title bar of the ShareSDK authorization page with the app's own style when the page
 * is created: background image, back icon and white title text.
 */
package com.lanvevio.share;

import android.annotation.SuppressLint;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;

import com.jalritor.R;
import com.wjt.share.TitleLayoutUI;

/**
 * 授权页面回调
 *
 */
@SuppressLint("ResourceAsColor")
public class MyAuthorizeAdapter extends AuthorizeAdapter {
	
	@Override
	public void onCreate() {
		new TitleLayoutUI(getTitleLayout()).setBackground(R.drawable.top_bar).setBack(R.drawable.back).setTitleColor(R.color.white);
	}
	

}
