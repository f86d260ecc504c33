package com.wjt.extralib.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.jalritor.R;

/**
 * The "get code" button. After a code was sent, startGetCodeTime disables it and shows the
 * seconds left; at the end, or on stopGetCodeTime, it can be pressed again.
 */
public class GetCodeButton extends Button {
	private static final int SECONDS = 60;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private int mLeft;
	private boolean mCounting;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			mLeft--;
			if (mLeft <= 0) {
				stopGetCodeTime();
			} else {
				setText(getContext().getString(R.string.formatter_leave_second, mLeft));
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	public GetCodeButton(Context context) {
		super(context);
	}

	public GetCodeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startGetCodeTime() {
		mHandler.removeCallbacks(mTick);
		mCounting = true;
		mLeft = SECONDS;
		setEnabled(false);
		setText(getContext().getString(R.string.formatter_leave_second, mLeft));
		mHandler.postDelayed(mTick, 1000);
	}

	public void stopGetCodeTime() {
		mHandler.removeCallbacks(mTick);
		if (mCounting) {
			mCounting = false;
			setEnabled(true);
			setText(R.string.rebind_getcode2);
		}
	}
}
