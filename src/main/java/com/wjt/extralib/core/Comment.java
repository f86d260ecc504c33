package com.wjt.extralib.core;

import org.json.JSONObject;

/** Whether the service wants the "rate the app" entry shown to this user. */
public class Comment {

	public static void getIsShowComment(CommentListener l) {
		new Request<CommentListener>(l) {
			@Override
			void onSuccess(JSONObject json) {
				listener.onShowCommnet(json.optInt("show", 0) == 1);
			}

			@Override
			void onFailed(String reason) {
				listener.onShowCommnet(false);
			}
		}.send("is_show_comment", Request.account());
	}

	/** Called on the main thread with the answer; no answer counts as "don't show". */
	public static class CommentListener extends RequestListener {
		public void onShowCommnet(boolean show) {
		}
	}
}
