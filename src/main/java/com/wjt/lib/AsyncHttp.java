package com.wjt.lib;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;

/**
 * Runs a Handler's doInBackground on a new thread and its onPostExecute on the main thread,
 * also when execute() is called from a worker thread. The result is dropped when the owning
 * Activity is finishing or the Fragment is no longer added, since callers touch their screen.
 */
public class AsyncHttp {

	public interface Handler {
		Object doInBackground();

		void onPostExecute(Object result);
	}

	private final Activity activity;
	private final Fragment fragment;
	private final Handler handler;

	public AsyncHttp(Activity activity, Handler handler) {
		this.activity = activity;
		this.fragment = null;
		this.handler = handler;
	}

	public AsyncHttp(Fragment fragment, Handler handler) {
		this.activity = null;
		this.fragment = fragment;
		this.handler = handler;
	}

	public void execute() {
		final android.os.Handler main = new android.os.Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				final Object result = handler.doInBackground();
				main.post(new Runnable() {
					@Override
					public void run() {
						if (activity != null && activity.isFinishing()) {
							return;
						}
						if (fragment != null && !fragment.isAdded()) {
							return;
						}
						handler.onPostExecute(result);
					}
				});
			}
		}.start();
	}
}
