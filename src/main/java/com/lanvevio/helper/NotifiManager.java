/*
 * Posts and cancels status-bar notifications through static methods. createNotific shows a fixed
 * welcome notice with a custom layout, using the application context and id 0. show posts a
 * standard notification for any intent under an id the caller chooses. Both store the system
 * NotificationManager in a static field that cancelNotif relies on, so cancelNotif does nothing
 * until one of them has run, while cancel and cancelAll look the manager up on every call.
 */
package com.lanvevio.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.lanvevio.activity.BoBoApplication;
import com.lanvevio.activity.DialogAct;
import com.jalritor.R;

public class NotifiManager {
	private static NotificationManager nitifiManager = null;
	private static Notification notification = null;

	public static void createNotific() {
		nitifiManager = (NotificationManager) BoBoApplication.appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notifyIntent = new Intent(BoBoApplication.appContext,
				DialogAct.class);
		notifyIntent.setAction("firstRegist");
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent appIntent = PendingIntent.getActivity(
				BoBoApplication.appContext, 0, notifyIntent, 0);

		notification = new Notification();
		notification.icon = R.drawable.bobo;
		String Name = BoBoApplication.appContext.getResources().getString(
				R.string.app_name);
		notification.tickerText = "欢迎使用" + Name;
		// A new Notification starts with no content view, so this branch always builds the layout.
		if (notification.contentView == null) {
			notification.contentView = new RemoteViews(
					BoBoApplication.appContext.getPackageName(),
					R.layout.autoregist_nitification);
		}
		notification.contentView.setTextViewText(R.id.tvName, "欢迎使用" + Name);

		notification.contentView.setTextViewText(R.id.tvinfo,
				"注册成功！点击查看你的账号和密码。");
		notification.contentIntent = appIntent;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		// With the fixed id 0, a repeat call replaces the earlier welcome notice.
		nitifiManager.notify(0, notification);

	}

	/**
	 * @param context
	 *            当前上下文
	 * @param intent
	 *            点击通知要执行的操作
	 * @param title
	 *            标题
	 * @param tickerText
	 *            状态栏上显示的内容
	 * @param id
	 *            ID
	 */
	public static void show(Context context, Intent intent, String title,
			String tickerText, int id) {
		nitifiManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.bobo, title,
				System.currentTimeMillis());
		// id doubles as the PendingIntent request code, so notifications with different ids keep
		// separate pending intents.
		PendingIntent contentIntent = PendingIntent.getActivity(context, id,
				intent, 0);
		notification.setLatestEventInfo(context, title, tickerText,
				contentIntent);
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Posting again with an id already shown replaces that notification.
		nitifiManager.notify(id, notification);
	}

	public static void cancelNotif(int id) {
		if (nitifiManager != null)
			nitifiManager.cancel(id);
	}

	public static void cancel(Context context, int id) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}

	public static void cancelAll(Context context) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}
}
