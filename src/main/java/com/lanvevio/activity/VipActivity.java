/*
 * Shows the VIP screen with an ads area, a back button and a recharge button; recharge opens the
 * main tab screen on its recharge tab and closes this screen.
 */
package com.lanvevio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.lanvevio.utils.Tools;
import com.jalritor.R;

public class VipActivity extends AdsActivity implements View.OnClickListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_vip);
		init();
		initAdsView();
	}

	private void init() {
		setCustomTitle(R.string.vip_title);
		setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, this);
		
		// Height is the width from Tools.getWindowsWidth(1.0) divided by 6.22, truncated, e.g.
		// 1080 gives 173.
		int h = (int) (Tools.getWindowsWidth(1.0) / 6.22);
		findViewById(R.id.linfliper).setLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h));
		
		findViewById(R.id.btnRecharge).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intentm;
		switch (v.getId()) {
		case R.id.tv_left:
			finish();
			break;
		case R.id.btnRecharge:
			intentm = new Intent();
			// The "tab" extra names the tab MainTabActivity should show.
			intentm.putExtra("tab", "RechargeActivity");
			intentm.setClass(this, MainTabActivity.class);
			startActivity(intentm);
			finish();
			break;
		default:
			break;
		}
	}
}
