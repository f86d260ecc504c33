// Stand-in for ShareSDK's cn.sharesdk.framework.Platform (old 2.x API; ShareSDK is not served).
// No network: share() answers on a thread of its own, onComplete when there is text to share,
// onError when there is none, onCancel when cancelNext is set (the user backs out of the SDK's
// page; only a test's own call sets it).
package cn.sharesdk.framework;

import java.util.HashMap;

public abstract class Platform {
	public static final int ACTION_SHARE = 9;

	/** The next share is cancelled by its user (then it is cleared). */
	public static volatile boolean cancelNext;

	private PlatformActionListener listener;

	public abstract String getName();

	public void setPlatformActionListener(PlatformActionListener l) {
		listener = l;
	}

	public void share(final ShareParams params) {
		new Thread("share " + getName()) {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (cancelNext) {
					cancelNext = false;
					listener.onCancel(Platform.this, ACTION_SHARE);
				} else if (params.text == null || params.text.length() == 0) {
					listener.onError(Platform.this, ACTION_SHARE, new IllegalArgumentException("nothing to share"));
				} else {
					listener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
				}
			}
		}.start();
	}

	public static class ShareParams {
		String text;
		/**
		 * Kept but never read by share, unlike ShareSDK, where the url goes out with the shared
		 * content.
		 */
		String url;

		public void setText(String text) {
			this.text = text;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}
}
