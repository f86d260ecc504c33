// Stand-in for ShareSDK's cn.sharesdk.framework.Platform (old 2.x API; ShareSDK is not served).
// No network: share() answers on a thread of its own, onComplete when there is text to share,
// onError when there is none.
package cn.sharesdk.framework;

import java.util.HashMap;

public abstract class Platform {
	public static final int ACTION_SHARE = 9;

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
				if (params.text == null || params.text.length() == 0) {
					listener.onError(Platform.this, ACTION_SHARE, new IllegalArgumentException("nothing to share"));
				} else {
					listener.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>());
				}
			}
		}.start();
	}

	public static class ShareParams {
		String text;
		String url;

		public void setText(String text) {
			this.text = text;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}
}
