package com.wjt.lib;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Client of the app's own service.
 *
 * Wire form: requestAction(action, values) POSTs to baseUrl + action (baseUrl ends with "/") an
 * application/x-www-form-urlencoded UTF-8 body holding uid and pwd from setAccount, channel,
 * version and invite (HttpRequest.INVITE), then the given values (a value given here wins over
 * the implicit one of the same name). The reply is one JSON object with "result" (0 = success)
 * and "reason" (text for the user); "result" is handed on as a string ("0", "-1", ...).
 */
public class NetTools extends HttpRequest {

	private static String baseUrl;
	private static String channel;
	private static String version;
	private static NetTools instance;

	/** True when the last requestAction got a reply whose result is 0. */
	public boolean lastResultSuccess;

	/** "" + result of the last reply, or "404" when there was no reply. */
	public String lastResultCode = "404";

	private String uid;
	private String pwd;

	public NetTools() {
	}

	public static void init(String baseUrl, String channel, String version) {
		NetTools.baseUrl = baseUrl;
		NetTools.channel = channel;
		NetTools.version = version;
	}

	public static synchronized NetTools getInstance() {
		if (instance == null) {
			instance = new NetTools();
		}
		return instance;
	}

	public void setAccount(String uid, String pwd) {
		this.uid = uid;
		this.pwd = pwd;
	}

	public JSONObject requestAction(String action) {
		return requestAction(action, null);
	}

	/** Returns the reply, or null when there is none or it is not a JSON object. */
	public JSONObject requestAction(String action, ContentValues values) {
		Map<String, String> form = new LinkedHashMap<String, String>();
		putValue(form, "uid", uid);
		putValue(form, "pwd", pwd);
		putValue(form, "channel", channel);
		putValue(form, "version", version);
		putValue(form, "invite", INVITE);
		if (values != null) {
			for (Map.Entry<String, Object> e : values.valueSet()) {
				putValue(form, e.getKey(), e.getValue());
			}
		}

		JSONObject json = null;
		String body = post(baseUrl + action, form);
		if (body != null) {
			try {
				json = new JSONObject(body);
			} catch (JSONException e) {
				json = null;
			}
		}

		if (json == null) {
			lastResultSuccess = false;
			lastResultCode = "404";
			return null;
		}
		Object result = json.opt("result");
		if (result != null) {
			try {
				json.put("result", String.valueOf(result));
			} catch (JSONException e) {
			}
		}
		lastResultCode = "" + result;
		lastResultSuccess = "0".equals(lastResultCode);
		return json;
	}

	private static void putValue(Map<String, String> form, String name, Object value) {
		if (value != null) {
			form.put(name, String.valueOf(value));
		}
	}

	/**
	 * The extra info of the connected network (APN or SSID), or its type name when it has none;
	 * null when no network is connected.
	 */
	public static String getNetExtraInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return null;
		}
		String extra = info.getExtraInfo();
		return extra != null ? extra : info.getTypeName();
	}

	/** The body of a plain GET of url, or null when there is none. */
	public static byte[] httpGetter(String url) {
		return get(url);
	}
}
