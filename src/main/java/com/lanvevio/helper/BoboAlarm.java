/*
 * Builds and posts a reminder notification whenever this receiver gets a broadcast, and tapping it
 * opens MainTabActivity. Every call uses the same notification id, so a later alarm replaces the
 * earlier notification instead of adding another.
 */
package com.lanvevio.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvevio.activity.MainTabActivity;
import com.jalritor.R;

public class BoboAlarm extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Set the icon, scrolling text and timestamp
		Notification notification = new Notification(R.drawable.bobo,"拨拨提醒", System.currentTimeMillis());

		// The PendingIntent to launch our activity if the user selects this
		// notification
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, MainTabActivity.class), 0);

		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(context, "拨拨很想你", "您已经有很久没有使用拨拨了，亲朋好友很期待你的来电！", contentIntent);

		// Send the notification, using the app name string id as its id.
		notification.defaults |= Notification.DEFAULT_SOUND;
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// The app_name resource value serves only as a fixed id, and notify with an id already
		// shown replaces that entry.
		mNM.notify(R.string.app_name, notification);
	}
}
