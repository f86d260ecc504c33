/*
 * Opens the offer wall on a button tap. Each tap first initialises AdManager with the subclass's
 * current account and brand, then shows the wall; the back button closes the screen.
 */
package com.wjt.extralib.actvity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.jalritor.R;
import com.wjt.ads.AdManager;

/**
 * "Download to earn call credit": opens the offer wall for the subclass's account and brand.
 * The wall credits the rewards to that account.
 */
public abstract class BaseWallActivity extends Activity {

	public abstract String getAccount();

	public abstract String getBrand();

	public abstract String getDMID();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_wall);
		findViewById(R.id.v_title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.v_ad).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Init runs on every tap, so a changed account or brand is picked up without
				// reopening the screen.
				AdManager.getInstance().init(BaseWallActivity.this, getAccount(), getBrand());
				AdManager.getInstance().showOffersWall(BaseWallActivity.this);
			}
		});
	}
}
