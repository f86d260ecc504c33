/*
 * Checks that a DigitsEditText wired with init(handler) posts KeypadActivity.CHANGEDIGITS to that
 * handler once for every text change. A handler on the main looper records each message's what.
 * setText and one appended digit are two changes, and the assertion demands exactly two messages.
 */
package com.lanvevio.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanvevio.activity.KeypadActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DigitsEditTextTest {

	@Test
	public void everyChangeSendsChangeDigits() {
		final List<Integer> what = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				what.add(msg.what);
			}
		};
		Application app = RuntimeEnvironment.getApplication();
		DigitsEditText et = new DigitsEditText(app, null);
		et.init(handler);

		et.setText("138");
		et.getText().append('0');
		// The messages are queued, so the main looper is idled before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(KeypadActivity.CHANGEDIGITS, KeypadActivity.CHANGEDIGITS), what);
	}
}
