/*
 * Styles the title bar of the QQ Zone web authorization page when it is created: background image,
 * back icon, white text, and the qzone title string.
 */
package com.lanvevio.share;

import android.annotation.SuppressLint;

import cn.sharesdk.tencent.qzone.QZoneWebShareAdapter;

import com.jalritor.R;
import com.wjt.share.TitleLayoutUI;

/**
 * QQ互联授权页面回调
 *
 */
@SuppressLint("ResourceAsColor")
public class MyQZoneAuthorizeAdapter extends QZoneWebShareAdapter {

	@Override
	public void onCreate() {
		new TitleLayoutUI(getTitleLayout()).setBackground(R.drawable.top_bar).setBack(R.drawable.back).setTitleColor(R.color.white).setTitle(R.string.qzone);
	}

}
