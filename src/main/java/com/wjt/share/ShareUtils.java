/*
 * Sends one share to a named platform. It initialises the SDK, builds ShareParams from the text
 * and the link, and installs a listener that reposts each SDK callback onto the main thread before
 * passing it to the caller's listener l. An unknown platform name produces an error callback with
 * a null platform, also on the main thread.
 */
package com.wjt.share;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

/**
 * Shares a text and its link on one platform through the sharing SDK. The SDK answers on its own
 * threads; the listener gets the answer on the main thread.
 */
public class ShareUtils {
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	public static void share(Context context, String url, String text, String platformName, final PlatformActionListener l) {
		ShareSDK.initSDK(context);
		final Platform platform = ShareSDK.getPlatform(context, platformName);
		if (platform == null) {
			// Posted rather than called directly, so that l is always called later on the main
			// thread, on this path as on the others.
			MAIN.post(new Runnable() {
				@Override
				public void run() {
					l.onError(null, Platform.ACTION_SHARE, new IllegalArgumentException("no platform"));
				}
			});
			return;
		}
		Platform.ShareParams params = new Platform.ShareParams();
		params.setText(text);
		params.setUrl(url);
		// Replaces any listener previously set on this platform object.
		platform.setPlatformActionListener(new PlatformActionListener() {
			@Override
			public void onComplete(final Platform p, final int action, final HashMap<String, Object> res) {
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						l.onComplete(p, action, res);
					}
				});
			}

			@Override
			public void onError(final Platform p, final int action, final Throwable t) {
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						l.onError(p, action, t);
					}
				});
			}

			@Override
			public void onCancel(final Platform p, final int action) {
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						l.onCancel(p, action);
					}
				});
			}
		});
		platform.share(params);
	}
}
