/*
 * Shop screen built on BaseShopActivity that adds a sliding cursor under two tabs and supplies the
 * progress dialog and the activity classes the base opens. The cursor is sized once in onCreate
 * and moved on every pager scroll, so mCursorLayoutParams must be set before the first
 * onPageScrolled call.
 */
package com.lanvevio.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.lanvevio.view.ProgressDialog;
import com.jalritor.R;
import com.wjt.extralib.actvity.BaseShopActivity;

public class ShopActivity extends BaseShopActivity {
	private View v_cursor;
	private int mCursorWidth;
	private ViewGroup.MarginLayoutParams mCursorLayoutParams;
	private ProgressDialog mPD;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		findViews();
		init();
	}
	
	private void findViews(){
		v_cursor = findViewById(R.id.v_cursor);
	}
	
	private void init(){
		initCursor();
	}
	
	private void initCursor(){
		// The cursor spans half of the screen width left after the list margin on both sides; on a
		// 1080-pixel screen with a 20-pixel margin it is (1080 - 40) / 2 = 520 pixels.
		float margin = getResources().getDimensionPixelOffset(R.dimen.shop_list_margin) * 2;
		int width = getResources().getDisplayMetrics().widthPixels;
		mCursorWidth =  (int) ((width - margin) / 2.0f);
		mCursorLayoutParams = (ViewGroup.MarginLayoutParams) v_cursor.getLayoutParams();
		mCursorLayoutParams.width = mCursorWidth;
		v_cursor.requestLayout();
	}
	
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
		// Position plus offset gives the fractional page, so halfway from page 0 to page 1 the
		// cursor moves by half its width.
		mCursorLayoutParams.leftMargin = (int) ((position + positionOffset)* mCursorWidth);
		v_cursor.requestLayout();
		
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}


	@Override
	public Class<?> getShopDetailActivityClass() {
		return ShopBuyRecoderActivity.class;
	}


	@Override
	public Class<?> getShopBuyRecoderActivityClass() {
		return ShopBuyRecoderActivity.class;
	}

	@Override
	protected void showProgress(String msg) {
		mPD = new ProgressDialog(this, msg, false, false);
		mPD.show();
	}

	@Override
	protected void dismissProgress() {
		// Guards against dismiss being called before any progress was shown.
		if(mPD != null){
			mPD.dismiss();
		}
	}
}
