package com.wjt.extralib.core;

/** What a caller hears of every call, on the main thread; callers override the methods they need. */
public class RequestListener {
	public void onStart() {
	}

	public void onFailed(String reason) {
	}

	public void onFinish() {
	}
}
