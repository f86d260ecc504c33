/*
 * Turns the first off-hook phone state seen while inCallback is set into a single
 * com.wjt.phone.offhook broadcast, limited by setPackage to this app. It then clears the flag, so
 * later off-hook states are ignored until the flag is set again.
 */
package com.wjt.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Manifest receiver of android.intent.action.PHONE_STATE. While a callback call is awaited
 * (inCallback), the phone going off-hook means the service's call was answered: it then
 * broadcasts com.wjt.phone.offhook once.
 */
public class PhoneReceiver extends BroadcastReceiver {

	public static boolean inCallback = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if (inCallback && TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			inCallback = false;
			context.sendBroadcast(new Intent("com.wjt.phone.offhook")
					.setPackage(context.getPackageName()));
		}
	}
}
