package com.wjt.extralib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Calls placed through the phone's own dialer instead of the app's callback service. */
public class Phone {
	private static Phone sInstance;

	public static synchronized Phone getInstance() {
		if (sInstance == null) {
			sInstance = new Phone();
		}
		return sInstance;
	}

	public void callBySystem(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
