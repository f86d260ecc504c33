package com.lanvevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import server.StandIn;

/**
 * Runs the app as a user does: the stand-in service on this machine (setting "bobo.server"),
 * the manifest's launcher activity, the main looper run while the app's own threads work,
 * and every activity the app starts brought up in turn.
 */
public class AppRun {
	public static final String IMSI = "460001234567890";
	public static StandIn server;
	public static final List<ActivityController<? extends Activity>> started = new ArrayList<>();
	/** The tab activities brought up inside a TabActivity, by class name. */
	public static final Map<String, ActivityController<? extends Activity>> tabs = new HashMap<>();
	private static final Map<ActivityController<? extends Activity>, ActivityController<? extends Activity>> requester = new HashMap<>();
	private static final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();

	/**
	 * Starts the stand-in once, on the address the build's setting "bobo.server" gives the app.
	 * Its state lives in one Robolectric sandbox: tests that use it keep the default @Config.
	 */
	public static StandIn startServer() throws Exception {
		if (server == null) {
			String address = System.getProperty("bobo.server");
			server = StandIn.start(Integer.parseInt(address.substring(address.indexOf(':') + 1)));
		}
		return server;
	}

	/** An account the stand-in holds, saved on the phone as after an earlier sign-in. */
	public static StandIn.Account savedAccount(String phone, String pwd) {
		StandIn.Account a = server.find(phone);
		if (a == null) a = server.addAccount(phone, pwd);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(IMSI);
		app.getSharedPreferences("com.okboo.preferences.default", Context.MODE_PRIVATE).edit()
				.putString("username", a.uid).putString("password", pwd).putString("phone", phone)
				.putString("imsi", IMSI).putBoolean("needGuides", false).putBoolean("shortcut", true).commit();
		return a;
	}

	/** Starts the launcher activity of the manifest, then follows the app for ms of its time. */
	public static Activity launch(long ms) {
		started.clear();
		tabs.clear();
		requester.clear();
		stopped.clear();
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		main.setClassName(app, found.get(0).activityInfo.name);
		start(main);
		return follow(started.get(0).get(), ms);
	}

	/**
	 * Brings up an activity for an intent as the system would: the one below is paused and stopped,
	 * a running singleTask/singleTop one gets onNewIntent (singleTask clears the ones above it).
	 */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			ActivityController<? extends Activity> below = live();
			ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
			if (info.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
				for (ActivityController<? extends Activity> ac : new ArrayList<>(started)) {
					Activity a = ac.get();
					boolean top = ac == below || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
					if (top && a.getClass().getName().equals(info.name) && !a.isFinishing() && !a.isDestroyed()) {
						for (ActivityController<? extends Activity> above : started.subList(started.indexOf(ac) + 1, started.size())) {
							above.get().finish();
						}
						close();
						if (stopped.remove(ac)) ac.restart();
						ac.newIntent(intent).resume();
						return a;
					}
				}
			}
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, intent).setup();
			if (below != null && !below.get().isFinishing()) {
				below.pause().stop();
				stopped.add(below);
			}
			requester.put(ac, below);
			started.add(ac);
			return ac.get();
		} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The last activity brought up that has not finished. */
	private static ActivityController<? extends Activity> live() {
		for (int i = started.size() - 1; i >= 0; i--) {
			Activity a = started.get(i).get();
			if (!a.isFinishing() && !a.isDestroyed()) return started.get(i);
		}
		return null;
	}

	/**
	 * Destroys the activities that finished, hands a result to the one that asked for it,
	 * and brings the one now in front back.
	 */
	private static void close() {
		for (ActivityController<? extends Activity> ac : new ArrayList<>(started)) {
			Activity a = ac.get();
			if (!a.isFinishing() || a.isDestroyed()) continue;
			started.remove(ac);
			if (!stopped.remove(ac)) ac.pause().stop();
			ac.destroy();
			ActivityController<? extends Activity> asked = requester.remove(ac);
			if (asked != null && !asked.get().isDestroyed()) {
				try {
					shadowOf(asked.get()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				} catch (RuntimeException notForResult) {
					// started without startActivityForResult
				}
			}
		}
		ActivityController<? extends Activity> front = live();
		if (front != null && stopped.remove(front)) front.restart().resume();
	}

	/**
	 * Runs the main looper for ms of the app's time, in steps, letting its worker threads answer,
	 * and brings up each activity it starts. Returns the activity in front.
	 */
	public static Activity follow(Activity front, long ms) {
		Application app = RuntimeEnvironment.getApplication();
		for (long t = 0; t <= ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
					start(next);
				}
			}
			close();
			ActivityController<? extends Activity> live = live();
			if (live != null) front = live.get();
			if (front instanceof TabActivity && !front.isFinishing()) tab(front);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				break;
			}
		}
		return front;
	}

	/**
	 * The activity of a TabActivity's current tab. Robolectric's TabHost keeps the tab specs only,
	 * so the host does what LocalActivityManager does: brings up the tab's activity once, shows its
	 * window inside tabcontent, and pauses the tab it leaves.
	 */
	@SuppressWarnings("unchecked")
	public static Activity tab(Activity main) {
		TabHost host = ((TabActivity) main).getTabHost();
		TabHost.TabSpec spec = shadowOf(host).getCurrentTabSpec();
		Intent intent = Shadow.<ShadowTabHost.ShadowTabSpec>extract(spec).getContentAsIntent();
		String name = intent.getComponent().getClassName();
		ViewGroup content = (ViewGroup) main.findViewById(android.R.id.tabcontent);
		ActivityController<? extends Activity> ac = tabs.get(name);
		View shown = content.getChildCount() > 0 ? content.getChildAt(0) : null;
		if (ac != null && shown == ac.get().getWindow().getDecorView()) return ac.get();
		for (ActivityController<? extends Activity> other : tabs.values()) {
			if (shown == other.get().getWindow().getDecorView()) other.pause();
		}
		content.removeAllViews();
		if (ac == null) {
			try {
				ac = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).create().start().postCreate(null).resume();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			tabs.put(name, ac);
		} else {
			ac.resume();
		}
		content.addView(ac.get().getWindow().getDecorView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		shadowOf(Looper.getMainLooper()).idle();
		return ac.get();
	}

	/** Runs until the condition holds (at most 10 s of real time). */
	public static void until(Activity front, java.util.function.BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			follow(front, 50);
		}
	}

	/** The texts the screen shows, in view order. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && !android.text.TextUtils.isEmpty(((TextView) v).getText())) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
		}
	}
}
