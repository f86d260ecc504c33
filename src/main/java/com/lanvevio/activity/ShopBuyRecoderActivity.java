/*
 * Purchase-record screen built on BaseShopBuyRecoderActivity that adds a half-width sliding cursor
 * like the shop screen's. The cursor is sized once from the screen width and list margin, then
 * shifted by the pager's fractional position on each scroll.
 */
package com.lanvevio.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.jalritor.R;
import com.wjt.extralib.actvity.BaseShopBuyRecoderActivity;

public class ShopBuyRecoderActivity extends BaseShopBuyRecoderActivity {
	
	private View v_cursor;
	private int mCursorWidth;
	private ViewGroup.MarginLayoutParams mCursorLayoutParams;
	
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
		// Selecting page 0 after the cursor is sized puts the screen in its first-tab state at
		// start.
		onPageSelected(0);
	}
	
	private void initCursor(){
		float margin = getResources().getDimensionPixelOffset(R.dimen.shop_list_margin) * 2;
		int width = getResources().getDisplayMetrics().widthPixels;
		mCursorWidth =  (int) ((width - margin) / 2.0f);
		mCursorLayoutParams = (ViewGroup.MarginLayoutParams) v_cursor.getLayoutParams();
		mCursorLayoutParams.width = mCursorWidth;
		v_cursor.requestLayout();
	}
	
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		
		// At position 1 with offset 0 the left margin equals one cursor width, so the cursor sits
		// under the second tab.
		mCursorLayoutParams.leftMargin = (int) ((position + positionOffset)* mCursorWidth);
		v_cursor.requestLayout();
		
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}
}
