/*
 * Shows a single full-screen image that closes as soon as it is touched. The back key is ignored,
 * so touching the image is the only way to leave.
 */
package com.lanvevio.activity;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.jalritor.R;

public class FirstProAct extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_firstpro);
		ImageView v=(ImageView)findViewById(R.id.firstpro);
		v.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {	
				FirstProAct.this.finish();
				// Returning true consumes the touch, so the first touch event of any kind closes
				// the screen.
				return true;
			}
		});
	}
	/**
	 * Left empty so the back key cannot dismiss the screen.
	 */
	@Override
	public void onBackPressed() {
	}
}
