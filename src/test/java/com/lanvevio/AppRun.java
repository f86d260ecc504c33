/*
 * Drives the app end to end under Robolectric. startServer and savedAccount prepare the StandIn
 * server and the stored sign-in, and launch resets the test state and starts the launcher
 * activity. follow then runs the main looper in 50 ms steps while real time passes for the worker
 * threads, bringing up each activity the app starts through start and tearing down finished ones
 * through close. tab takes the place of LocalActivityManager for TabActivity screens. The static
 * collections started, stopped, tabs and requester are shared by all of these, and launch resets
 * them.
 */
package com.lanvevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.jalritor.R;
import com.lanvevio.helper.MessageHelper;
import com.lanvevio.view.ProgressDialog;
import com.wjt.lib.utils.TableProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import server.StandIn;

/**
 * Runs the app as a user does: the stand-in service on this machine (setting "bobo.server"),
 * the manifest's launcher activity, the main looper run while the app's own threads work,
 * and every activity the app starts brought up in turn.
 */
public class AppRun {
	public static final String IMSI = "460001234567890";
	public static StandIn server;
	/**
	 * Every activity brought up by start, in order; the newest one that is still live is the
	 * front.
	 */
	public static final List<ActivityController<? extends Activity>> started = new ArrayList<>();
	/** The tab activities brought up inside a TabActivity, by class name. */
	public static final Map<String, ActivityController<? extends Activity>> tabs = new HashMap<>();
	/**
	 * For each activity, the one that was in front when it started; close hands the finished
	 * activity's result to that one.
	 */
	private static final Map<ActivityController<? extends Activity>, ActivityController<? extends Activity>> requester = new HashMap<>();
	/**
	 * Activities paused and stopped because another came up on top; they are restarted when they
	 * return to the front.
	 */
	private static final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();
	/** The dial pad's keys "0".."9". */
	private static final int[] KEYS = { R.id.DigitButton10, R.id.DigitButton01, R.id.DigitButton02, R.id.DigitButton03,
			R.id.DigitButton04, R.id.DigitButton05, R.id.DigitButton06, R.id.DigitButton07, R.id.DigitButton08,
			R.id.DigitButton09 };

	/**
	 * Starts the stand-in once, on the address the build's setting "bobo.server" gives the app.
	 * Its state lives in one Robolectric sandbox: tests that use it keep the default @Config.
	 */
	public static StandIn startServer() throws Exception {
		if (server == null) {
			String address = System.getProperty("bobo.server");
			// The port is the text after the first ':' of the property, which must be set.
			server = StandIn.start(Integer.parseInt(address.substring(address.indexOf(':') + 1)));
		}
		return server;
	}

	/** An account the stand-in holds, saved on the phone as after an earlier sign-in. */
	public static StandIn.Account savedAccount(String phone, String pwd) {
		StandIn.Account a = server.find(phone);
		// Reuses an account the server already holds, so calling this twice with one phone does
		// not add a second account.
		if (a == null) a = server.addAccount(phone, pwd);
		Application app = RuntimeEnvironment.getApplication();
		// The SIM's subscriber id is set to the same value saved as "imsi" below.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(IMSI);
		prefs().edit().putString("username", a.uid).putString("password", pwd).putString("phone", phone)
				.putString("imsi", IMSI).putBoolean("needGuides", false).putBoolean("shortcut", true).commit();
		return a;
	}

	/** Signed in as that saved account, the app started from the launcher: MainTabActivity. */
	public static Activity signIn(String phone, String pwd) {
		savedAccount(phone, pwd);
		return launch(3000);
	}

	/** The app's default preferences, where it keeps the sign-in and its settings. */
	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("com.okboo.preferences.default", Context.MODE_PRIVATE);
	}

	/**
	 * Starts the launcher activity of the manifest, then follows the app for ms of its time.
	 * The app's process state starts afresh, and the phone's SIM sends SMS (Robolectric's SmsManager records them).
	 */
	public static Activity launch(long ms) {
		// Clears what an earlier launch left behind, so start and close see only this run's
		// activities.
		started.clear();
		tabs.clear();
		requester.clear();
		stopped.clear();
		freshMessageHelper();
		ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		// The first launcher activity the package manager resolves is used; found must not be
		// empty.
		main.setClassName(app, found.get(0).activityInfo.name);
		start(main);
		// Because the lists were cleared, the launcher activity is at index 0.
		return follow(started.get(0).get(), ms);
	}

	/**
	 * MessageHelper opened afresh on this application, as BoBoApplication does in a new process:
	 * its singleton would keep the database and the pop-up queue of an earlier test.
	 */
	public static void freshMessageHelper() {
		// Closes the database the previous instance held before dropping it, so the new init opens
		// its own.
		android.database.sqlite.SQLiteDatabase old = ReflectionHelpers.getField(MessageHelper.getInstance(), "database");
		if (old != null) old.close();
		ReflectionHelpers.setStaticField(MessageHelper.class, "instance", null);
		MessageHelper.getInstance().init(RuntimeEnvironment.getApplication());
	}

	/**
	 * Brings up an activity for an intent as the system would: the one below is paused and stopped,
	 * a running singleTask/singleTop one gets onNewIntent (singleTask clears the ones above it).
	 */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) {
		try {
			// Taken before anything changes, so it is the activity that was in front when the
			// intent arrived.
			ActivityController<? extends Activity> below = live();
			ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
			// Standard activities always get a new instance; the other modes first look for a
			// running one.
			if (info.launchMode != ActivityInfo.LAUNCH_MULTIPLE) {
				for (ActivityController<? extends Activity> ac : new ArrayList<>(started)) {
					Activity a = ac.get();
					// singleTask matches any live instance in the stack; singleTop, and
					// singleInstance here too, match only the front. With A, B, C and B
					// singleTask, starting B finishes C, and B gets onNewIntent.
					boolean top = ac == below || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
					if (top && a.getClass().getName().equals(info.name) && !a.isFinishing() && !a.isDestroyed()) {
						for (ActivityController<? extends Activity> above : started.subList(started.indexOf(ac) + 1, started.size())) {
							above.get().finish();
						}
						// Destroys the activities just finished and delivers their results before
						// the reused one resumes.
						close();
						// A stopped instance is restarted first, so it goes through onRestart and
						// onStart before the new intent.
						if (stopped.remove(ac)) ac.restart();
						ac.newIntent(intent).resume();
						return a;
					}
				}
			}
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup runs create through resume and makes the window visible, so the new activity
			// is already resumed when the one below is paused and stopped.
			ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, intent).setup();
			// A finishing activity below is left for close to destroy instead of being stopped
			// here.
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
		// Searches from the newest, so finished activities on top are passed over.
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
			// Only activities that called finish and are not yet destroyed are handled.
			if (!a.isFinishing() || a.isDestroyed()) continue;
			started.remove(ac);
			// A stopped activity has already been paused and stopped, so only destroy is left.
			if (!stopped.remove(ac)) ac.pause().stop();
			ac.destroy();
			ActivityController<? extends Activity> asked = requester.remove(ac);
			if (asked != null && !asked.get().isDestroyed()) {
				try {
					// receiveResult delivers the finished activity's result code and data to the
					// requester's onActivityResult.
					shadowOf(asked.get()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				} catch (RuntimeException notForResult) {
					// started without startActivityForResult
				}
			}
		}
		ActivityController<? extends Activity> front = live();
		// Only a stopped front is restarted; a front still resumed is left alone.
		if (front != null && stopped.remove(front)) front.restart().resume();
	}

	/**
	 * Runs the main looper for ms of the app's time, in steps, letting its worker threads answer,
	 * and brings up each activity it starts. Returns the activity in front.
	 */
	public static Activity follow(Activity front, long ms) {
		Application app = RuntimeEnvironment.getApplication();
		// t runs from 0 to ms inclusive, so follow(x, 300) runs 7 steps and follow(x, 0) still
		// runs one.
		for (long t = 0; t <= ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				// Intents for other packages are drained but not started.
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
					start(next);
				}
			}
			close();
			ActivityController<? extends Activity> live = live();
			if (live != null) front = live.get();
			// The current tab's activity is brought up at every step, so a tab switch made by the
			// app takes effect.
			if (front instanceof TabActivity && !front.isFinishing()) tab(front);
			try {
				// The real sleep lets the app's worker threads run and post their results before
				// the next step.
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
		// This tab's window is already showing, so nothing changes.
		if (ac != null && shown == ac.get().getWindow().getDecorView()) return ac.get();
		for (ActivityController<? extends Activity> other : tabs.values()) {
			// Pauses the tab activity whose window is about to leave tabcontent.
			if (shown == other.get().getWindow().getDecorView()) other.pause();
		}
		content.removeAllViews();
		if (ac == null) {
			try {
				// Goes from create to resume without visible(), because its decor view goes into
				// tabcontent instead of a window of its own.
				ac = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).create().start().postCreate(null).resume();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			tabs.put(name, ac);
		} else {
			// A tab seen before is resumed, not rebuilt, so its state carries over.
			ac.resume();
		}
		content.addView(ac.get().getWindow().getDecorView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Runs the work that create or resume posted before the tab is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return ac.get();
	}

	/** Clicks a tab button of MainTabActivity as the user does and follows the app: that tab's activity. */
	public static Activity tab(Activity main, int button) {
		main.findViewById(button).performClick();
		// 500 ms of app time let the click take effect before the tab is read.
		follow(main, 500);
		return tab(main);
	}

	/** Runs until the condition holds (at most 10 s of real time). */
	public static void until(Activity front, java.util.function.BooleanSupplier done) {
		// Bounded by real time, since each follow step also sleeps; if the condition never holds,
		// this returns after about 10 s without failing.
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

	/** The texts an activity's screen shows, in view order. */
	public static String texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	private static void collect(View v, StringBuilder sb) {
		// Views that are invisible or gone contribute nothing, and neither do their children.
		if (v.getVisibility() != View.VISIBLE) return;
		// Buttons and text fields are TextViews too, so their texts are collected.
		if (v instanceof TextView && !android.text.TextUtils.isEmpty(((TextView) v).getText())) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
		}
	}

	/** Clicks the view with that id, then follows the app for ms of its time: the activity in front. */
	public static Activity click(Activity front, int id, long ms) {
		return click(front, front.findViewById(id), ms);
	}

	/** Clicks the view, then follows the app for ms of its time: the activity in front. */
	public static Activity click(Activity front, View v, long ms) {
		v.performClick();
		return follow(front, ms);
	}

	/** Enters the text in the field with that id. */
	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** The text of the view with that id. */
	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The error the field with that id shows, or null. */
	public static String error(Activity a, int id) {
		return error(a.getWindow().getDecorView(), id);
	}

	/** The error the field with that id under root shows, or null. */
	public static String error(View root, int id) {
		CharSequence e = ((TextView) root.findViewById(id)).getError();
		return e == null ? null : e.toString();
	}

	/** The dialog on screen, or null. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a showing dialog counts; if the latest dialog was dismissed, the result is null.
		return d != null && d.isShowing() ? d : null;
	}

	/** The texts of the dialog on screen ("" when none), in view order. */
	public static String dialogTexts() {
		Dialog d = dialog();
		return d == null ? "" : texts(d.getWindow().getDecorView());
	}

	/** Follows the app until a dialog other than the progress one is on screen: its lines, "|" after each. */
	public static String awaitDialog(Activity front) {
		// A ProgressDialog does not count, so this waits past it. "Title\nText\nOK\n" gives
		// "Title|Text|OK|".
		until(front, () -> dialog() != null && !(dialog() instanceof ProgressDialog));
		return dialogTexts().replaceAll("\n+", "|");
	}

	/** Clicks the button with that id of the dialog on screen, then follows the app for ms of its time. */
	public static Activity press(Activity front, int id, long ms) {
		return click(front, dialog().findViewById(id), ms);
	}

	/** The popup window shown last. */
	public static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Row i of a list as its adapter shows it, laid out (the list may be too short to show it). */
	public static View row(Activity a, int listId, int i) {
		ListView lv = (ListView) a.findViewById(listId);
		// The row comes straight from the adapter, whatever the ListView itself has laid out.
		View v = lv.getAdapter().getView(i, null, lv);
		// Measured 480 px wide with unbounded height, so its text views get the layouts that
		// shown() reads.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		return v;
	}

	/** The texts a laid-out view shows, "|" after each (read from the text layouts). */
	public static String shown(View v) {
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			// getLayout() is null until a view is laid out, so a text view that was never laid out
			// gives "".
			return tv.getLayout() == null || tv.getLayout().getText().length() == 0 ? "" : tv.getLayout().getText() + "|";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(shown(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** Presses the keys ("0".."9", "#") of the Keypad tab's dial pad and lets the pad react. */
	public static void dial(Activity main, Activity keypad, String digits) {
		for (char c : digits.toCharArray()) {
			// '#' maps to DigitButton11; any other character outside 0 to 9 indexes outside KEYS
			// and throws.
			keypad.findViewById(c == '#' ? R.id.DigitButton11 : KEYS[c - '0']).performClick();
		}
		follow(main, 300);
	}

	/** The phone's contacts and call log as the test fills them (Robolectric's providers). */
	public static void phoneProviders() {
		// Registers the TableProvider classes under the real authorities, so the app's queries and
		// inserts reach tables the test fills.
		Robolectric.setupContentProvider(TableProvider.Phones.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(TableProvider.CallLog.class, android.provider.CallLog.AUTHORITY);
	}

	/** A contact of the phone with its mobile numbers. */
	public static void addContact(int id, String name, String... numbers) {
		for (String n : numbers) {
			ContentValues v = new ContentValues();
			// One row per number, all with the same contact id and name, so ContactUtil merges
			// them into one contact.
			v.put(Phone.CONTACT_ID, id);
			v.put(Phone.DISPLAY_NAME, name);
			v.put(Phone.NUMBER, n);
			v.put(Phone.TYPE, Phone.TYPE_MOBILE);
			RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, v);
		}
	}

	/** A call of 30 s in the phone's call log. */
	public static void addCall(String number, int type, long minutesAgo) {
		ContentValues v = new ContentValues();
		v.put(Calls.NUMBER, number);
		v.put(Calls.TYPE, type);
		// Dated back from now by minutesAgo, so a larger value places the call lower in the
		// newest-first call log.
		v.put(Calls.DATE, System.currentTimeMillis() - minutesAgo * 60000);
		v.put(Calls.DURATION, 30);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Calls.CONTENT_URI, v);
	}

	/** The requests of that action the stand-in received from that account (any account: uid null), oldest first. */
	public static List<String> requests(String action, String uid) {
		List<String> found = new ArrayList<>();
		synchronized (server.received) {
			for (String line : server.received) {
				// The trailing comma in "uid=<uid>," keeps uid 12 from matching a request from uid
				// 123.
				if (line.startsWith(action + " ") && (uid == null || line.contains("uid=" + uid + ","))) found.add(line);
			}
		}
		return found;
	}

	/** The last request of that action the stand-in received from that account, or null. */
	public static String lastRequest(String action, String uid) {
		List<String> found = requests(action, uid);
		return found.isEmpty() ? null : found.get(found.size() - 1);
	}

	/** The callback calls the stand-in accepted for the account, "number/display" each. */
	public static String acceptedCalls(StandIn.Account a) {
		StringBuilder sb = new StringBuilder();
		// With no "calls" array for the account, the result is "".
		JSONArray calls = (JSONArray) a.data.get("calls");
		for (int i = 0; calls != null && i < calls.size(); i++) {
			sb.append(calls.getJSONObject(i).getString("called_number")).append('/')
					.append(calls.getJSONObject(i).getString("display")).append(' ');
		}
		return sb.toString().trim();
	}

	/** Brings up the app's service for an intent the app started, as the system would: created, then its start command. */
	@SuppressWarnings("unchecked")
	public static void runService(Intent intent) {
		try {
			Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// startCommand(0, 1) means no flags and start id 1.
			Robolectric.buildService(c, intent).create().startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
