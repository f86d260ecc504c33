/*
 * A number field for the keypad that never raises the soft keyboard on focus. After init, it sends
 * the handler a CHANGEDIGITS message after every text change, including changes made in code.
 */
package com.lanvevio.view;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.lanvevio.activity.KeypadActivity;

/**
 * 拨号盘号码框: 不弹出软键盘, 每次内容变化都通知拨号盘 (KeypadActivity.CHANGEDIGITS)
 */
public class DigitsEditText extends EditText {
	private Handler handler;

	public DigitsEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setShowSoftInputOnFocus(false);
	}

	public DigitsEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setShowSoftInputOnFocus(false);
	}

	/**
	 * Must be called before changes are to be reported. Each call adds another watcher, so two
	 * calls send two messages per change, both to the last handler given.
	 */
	public void init(Handler h) {
		handler = h;
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				handler.sendEmptyMessage(KeypadActivity.CHANGEDIGITS);
			}
		});
	}
}
