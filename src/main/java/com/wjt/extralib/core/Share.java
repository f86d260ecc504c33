package com.wjt.extralib.core;

import android.content.ContentValues;
import android.content.Context;

import com.wjt.extralib.WJT;
import com.wjt.extralib.data.ShareAward;
import com.wjt.extralib.data.ShareContent;
import com.wjt.extralib.data.ShareStatus;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The text to share (asked from the service and kept for the next time) and the report of a
 * completed share, which the service may reward.
 */
public class Share {
	private static final String PREFS = "com.wjt.extralib.share";

	/** The share text last received for this kind of share, or null. */
	public static String loadShareContent(int shareType) {
		Context context = WJT.getContext();
		if (context == null) {
			return null;
		}
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("content_" + shareType, null);
	}

	public static void queryShareContent(final int shareType, String drawPosition, ShareListener l) {
		ContentValues values = Request.account();
		values.put("type", shareType);
		values.put("drawPosition", drawPosition);
		new Request<ShareListener>(l) {
			@Override
			void onSuccess(JSONObject json) {
				String content = json.optString("content", "");
				Context context = WJT.getContext();
				if (content.length() != 0 && context != null) {
					context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
							.putString("content_" + shareType, content).commit();
				}
				listener.onQueryShareContentSuccess(new ShareContent(content));
			}
		}.send("query_share_content", values);
	}

	public static void commitShareStatus(String platformName, ShareListener l) {
		ContentValues values = Request.account();
		values.put("platform", platformName);
		new Request<ShareListener>(l) {
			@Override
			void onSuccess(JSONObject json) {
				List<ShareAward> awards = new ArrayList<ShareAward>();
				JSONArray list = json.optJSONArray("list");
				for (int i = 0; list != null && i < list.length(); i++) {
					JSONObject item = list.optJSONObject(i);
					awards.add(new ShareAward(item.optString("mount"), item.optString("prizeName")));
				}
				listener.onCommitShareStatusSuccess(new ShareStatus(awards));
			}
		}.send("commit_share", values);
	}

	/** Callers override the methods they need; all run on the main thread. */
	public static class ShareListener extends RequestListener {
		public void onQueryShareContentSuccess(ShareContent content) {
		}

		public void onCommitShareStatusSuccess(ShareStatus status) {
		}
	}
}
