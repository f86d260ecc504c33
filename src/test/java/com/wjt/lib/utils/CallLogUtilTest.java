/*
 * Checks CallLogUtil against a call log held in an in-memory TableProvider. Three calls are
 * inserted through the content resolver, init reads them and groups them by phone number, and the
 * test then drives insert and deletePhone on the same singleton. The provider must be registered
 * under CallLog.AUTHORITY before any insert or init, because both reach the log through
 * Calls.CONTENT_URI. The list fetched once is checked again after insert and after delete, so the
 * test expects those calls to change that same list in place.
 */
package com.wjt.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

import com.wjt.lib.objects.CallData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallLogUtilTest {

	@Test
	public void groupsTheCallLogByNumberAndWritesIt() {
		Application app = RuntimeEnvironment.getApplication();
		// Registering comes before the first addCall: without a provider for CallLog.AUTHORITY,
		// the resolver has nowhere to put the rows.
		Robolectric.setupContentProvider(TableProvider.CallLog.class, CallLog.AUTHORITY);
		addCall(app, "13800138000", Calls.INCOMING_TYPE, 1000L);
		addCall(app, "010 12345678", Calls.OUTGOING_TYPE, 2000L);
		addCall(app, "+8613800138000", Calls.MISSED_TYPE, 3000L);

		CallLogUtil util = CallLogUtil.getInstance();
		util.init(app);
		List<CallData> list = util.getList();
		// Two groups rather than three: the test expects 13800138000 and +8613800138000 to count
		// as one number. That entry then holds two calls, and its last record is the newest of
		// them (MISSED, 3000).
		assertEquals(2, list.size());
		// The group with the newest call (3000) is expected first, ahead of the landline at 2000.
		CallData first = list.get(0);
		assertEquals("13800138000", first.getPhone());
		assertEquals(2, first.getRecordCount());
		assertEquals(Calls.MISSED_TYPE, first.getLastRecord().type);
		assertEquals(3000L, first.getLastRecord().time);
		// The space in "010 12345678" is expected to be gone from the stored phone.
		assertEquals("01012345678", list.get(1).getPhone());
		// init is expected to announce the loaded list with this broadcast, the first one the app
		// sent in this test.
		assertEquals("com.wjt.callog.update",
				shadowOf(app).getBroadcastIntents().get(0).getAction());

		// as CallingActivity after the callback request is accepted
		util.insert("13912345678", "");
		// A number that was not in the log is expected at the head of the same list object, typed
		// as outgoing.
		assertEquals("13912345678", list.get(0).getPhone());
		assertEquals(Calls.OUTGOING_TYPE, list.get(0).getLastRecord().type);

		// as KeypadActivity's delete: both stored forms of the number go
		util.deletePhone("13800138000");
		// After insert the list held three entries, so deleting 13800138000 leaves two.
		assertEquals(2, list.size());
		assertNull(util.getCallData("13800138000"));
		// Both stored forms of 13800138000 are expected gone from the provider, which leaves the
		// landline and the row that insert wrote: 3 + 1 - 2 = 2.
		Cursor c = app.getContentResolver().query(Calls.CONTENT_URI, null, null, null, null);
		assertEquals(2, c.getCount());
		c.close();
	}

	/**
	 * Inserts one call with a fixed 30-second duration. Rows get their _id in insertion order from
	 * the AUTOINCREMENT key.
	 */
	private static void addCall(Application app, String number, int type, long date) {
		ContentValues v = new ContentValues();
		v.put(Calls.NUMBER, number);
		v.put(Calls.TYPE, type);
		v.put(Calls.DATE, date);
		v.put(Calls.DURATION, 30);
		app.getContentResolver().insert(Calls.CONTENT_URI, v);
	}
}
