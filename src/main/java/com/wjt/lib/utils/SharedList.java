/*
 * Base class of CallLogUtil and ContactUtil. watch registers one content observer and loads; the
 * observer starts a new thread for each change, and that thread calls load. Each load hands a
 * Runnable to publish, which numbers it and runs it on the main thread only if no higher-numbered
 * load has been applied.
 */
package com.wjt.lib.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * What the call log and the contacts share: one list instance, changed only on the main thread,
 * loaded again on a thread of its own whenever its provider changes. A load goes into the list
 * only when no later load is there already.
 */
abstract class SharedList<T> {

	final List<T> list = new ArrayList<T>();
	Context context;
	private ContentObserver observer;
	/** Loads started (under this object's lock) and the latest one put into the list. */
	private int loads;
	private int shown;

	/** Reads the provider under this object's lock and hands what it read to publish(). */
	abstract void load();

	/** Keeps the application context, watches uri (from the first call on) and loads. */
	void watch(Context context, Uri uri) {
		this.context = context.getApplicationContext();
		if (observer == null) {
			observer = new ContentObserver(null) {
				@Override
				public void onChange(boolean selfChange) {
					new Thread() {
						@Override
						public void run() {
							load();
						}
					}.start();
				}
			};
			this.context.getContentResolver().registerContentObserver(uri, true, observer);
		}
		load();
	}

	/** From load(): runs swap on the main thread, unless a later load is already in the list. */
	void publish(final Runnable swap) {
		// loads is incremented while load holds its lock, so the numbers follow the order in which
		// reads finished. If loads 3 and 4 are posted and 4 runs first, load 3 sees 3 < 4 and is
		// dropped.
		final int seq = ++loads;
		onMain(new Runnable() {
			@Override
			public void run() {
				if (seq < shown) {
					return;
				}
				shown = seq;
				swap.run();
			}
		});
	}

	static void onMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
