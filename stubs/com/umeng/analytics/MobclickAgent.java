// Stand-in for Umeng analytics' com.umeng.analytics.MobclickAgent (the served Umeng SDK lacks
// onEventDuration). Sends nothing: it only records the calls, one line each, in calls.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
	public static final List<String> calls = new ArrayList<String>();

	public static synchronized void onResume(Context context) {
		calls.add("onResume " + context.getClass().getSimpleName());
	}

	public static synchronized void onPause(Context context) {
		calls.add("onPause " + context.getClass().getSimpleName());
	}

	public static synchronized void onEventDuration(Context context, String eventId, Map<String, String> map, long duration) {
		calls.add("onEventDuration " + eventId + " " + map + " " + duration);
	}
}
