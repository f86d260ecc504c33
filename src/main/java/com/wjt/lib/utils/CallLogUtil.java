/*
 * Builds the call-log list for SharedList. load reads the system call log newest first and merges
 * rows whose numbers agree after ContactUtil.filterNumber into one CallData, with one record per
 * call. It publishes that list together with a map from each merged number back to the raw strings
 * the log stores. insert and deletePhones write to the provider and then reload.
 */
package com.wjt.lib.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.text.TextUtils;

import com.wjt.lib.objects.CallData;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The system call log grouped by number, newest first. The list is one shared instance, changed
 * only on the main thread; each load ends with the broadcast com.wjt.callog.update. Changes in
 * the call log load it again.
 */
public class CallLogUtil extends SharedList<CallData> {

	private static CallLogUtil instance;

	/** For each grouped number, the numbers as the call log holds them. */
	private Map<String, Set<String>> stored = new HashMap<String, Set<String>>();

	public static synchronized CallLogUtil getInstance() {
		if (instance == null) {
			instance = new CallLogUtil();
		}
		return instance;
	}

	public void init(Context context) {
		watch(context, Calls.CONTENT_URI);
	}

	/** The shared list; empty until loaded. */
	public List<CallData> getList() {
		return list;
	}

	public CallData getCallData(String phone) {
		// Normalised the way load keys its entries, so "+86 138-1234-5678" finds the entry for
		// "13812345678".
		phone = ContactUtil.filterNumber(phone);
		synchronized (list) {
			for (CallData cd : list) {
				if (cd.getPhone().equals(phone)) {
					return cd;
				}
			}
		}
		return null;
	}

	/** Writes an outgoing call to that number, made now. */
	public void insert(String phone, String name) {
		// context is set only by init through watch; before that nothing is written.
		if (context == null) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put(Calls.NUMBER, phone);
		values.put(Calls.TYPE, Calls.OUTGOING_TYPE);
		values.put(Calls.DATE, System.currentTimeMillis());
		values.put(Calls.DURATION, 0);
		values.put(Calls.CACHED_NAME, name);
		context.getContentResolver().insert(Calls.CONTENT_URI, values);
		load();
	}

	public void deletePhone(String phone) {
		deletePhones(Collections.singletonList(phone));
	}

	/** Deletes every call with these numbers. */
	public void deletePhones(List<String> phones) {
		if (context == null) {
			return;
		}
		for (String phone : phones) {
			Set<String> numbers = stored.get(ContactUtil.filterNumber(phone));
			if (numbers == null) {
				// A number missing from the last load is deleted exactly as given.
				numbers = Collections.singleton(phone);
			}
			for (String number : numbers) {
				context.getContentResolver().delete(Calls.CONTENT_URI, Calls.NUMBER + "=?",
						new String[] { number });
			}
		}
		load();
	}

	@Override
	synchronized void load() {
		// LinkedHashMap keeps first-seen order, and with DATE DESC that is each number's latest
		// call, so the list comes out newest first.
		final Map<String, CallData> byPhone = new LinkedHashMap<String, CallData>();
		final Map<String, Set<String>> numbers = new HashMap<String, Set<String>>();
		Cursor c = context.getContentResolver().query(Calls.CONTENT_URI,
				new String[] { Calls.NUMBER, Calls.TYPE, Calls.DATE, Calls.CACHED_NAME }, null,
				null, Calls.DATE + " DESC");
		if (c != null) {
			try {
				while (c.moveToNext()) {
					String number = c.getString(0);
					String phone = ContactUtil.filterNumber(number);
					if (TextUtils.isEmpty(phone)) {
						continue;
					}
					CallData cd = byPhone.get(phone);
					if (cd == null) {
						cd = new CallData(phone);
						byPhone.put(phone, cd);
						numbers.put(phone, new HashSet<String>());
					}
					numbers.get(phone).add(number);
					// Takes the first non-empty cached name, which is the one on the newest call
					// that has a name.
					if (TextUtils.isEmpty(cd.name)) {
						cd.name = c.getString(3);
					}
					cd.recordList.add(new CallData.Record(c.getInt(1), c.getLong(2)));
				}
			} finally {
				c.close();
			}
		}

		// The query and grouping above run on the caller's thread; only the swap of list and
		// stored runs on the main thread.
		publish(new Runnable() {
			@Override
			public void run() {
				synchronized (list) {
					list.clear();
					list.addAll(byPhone.values());
					stored = numbers;
				}
				context.sendBroadcast(new Intent("com.wjt.callog.update")
						.setPackage(context.getPackageName()));
			}
		});
	}
}
