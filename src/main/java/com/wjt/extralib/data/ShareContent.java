package com.wjt.extralib.data;

/** The text to share, as the service gives it. */
public class ShareContent {
	private final String content;

	public ShareContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
