/*
 * A BaseDialog with no title that shows a message above a row of six dots. A Handler animates the
 * dots every 600 ms until dismiss removes the callback. The constructor must add
 * include_progress_view before initState, because initState looks up the six TextViews inside it.
 */
package com.lanvevio.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.widget.TextView;

import com.jalritor.R;

public class ProgressDialog extends BaseDialog {
	private Handler mHandler = new Handler();
	private int currIndex;
	private Runnable runnable;

	public ProgressDialog(Context context, String message, boolean indeterminate, boolean cancelable) {
		super(context);
		setCancelable(cancelable);
		setCanceledOnTouchOutside(indeterminate);
		setTitle(null);
		setMessage(message);
		addView(R.layout.include_progress_view);
		initState();
	}

	private void initState() {
		final int[] ids = { R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5, R.id.tv6 };
		final TextView[] tvs = new TextView[ids.length];
		int size = ids.length;
		for (int i = 0; i < size; i++) {
			tvs[i] = (TextView) findViewById(ids[i]);
		}
		runnable = new Runnable() {

			@Override
			public void run() {
				// The previous dot is restored, wrapping from 0 to the last one, and the current
				// dot gets the same colour at lower alpha. For example, currIndex 0 restores tv6,
				// marks tv1 and moves to 1.
				if (currIndex != 0) {
					tvs[currIndex - 1].setTextColor(Color.parseColor("#31B0E9"));
				} else {
					tvs[tvs.length - 1].setTextColor(Color.parseColor("#31B0E9"));
				}
				tvs[currIndex].setTextColor(Color.parseColor("#7F31B0E9"));
				currIndex = (currIndex + 1) % tvs.length;
				mHandler.postDelayed(this, 600);
			}
		};
		// The loop starts at construction, before show, and runs on the Looper of the thread that
		// created mHandler.
		mHandler.post(runnable);
	}

	@Override
	public void dismiss() {
		mHandler.removeCallbacks(runnable);
		super.dismiss();
	}
}
