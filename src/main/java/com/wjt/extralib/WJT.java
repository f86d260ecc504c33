/*
 * Must run before the library's other calls, because it stores the context and sets the shared
 * BaseUrl, which always ends with "/".
 */
package com.wjt.extralib;

import android.content.Context;

/**
 * Start-up of the library: keeps the application context for the library's own calls and builds
 * the service address. The system property "bobo.server" ("host:port") replaces the given
 * host and port, so runs and tests reach the local stand-in service.
 */
public class WJT {
	public static String BaseUrl;
	private static Context sContext;

	public static void init(Context context, String host, int port, boolean debug) {
		// The application context is preferred so the stored reference does not keep an activity
		// alive; the given context is used only when it has none.
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		String server = System.getProperty("bobo.server");
		if (server != null && server.length() != 0) {
			// The property value is used as-is, so it must carry its own port; an empty value
			// falls back to host and port.
			BaseUrl = "http://" + server + "/";
		} else {
			BaseUrl = "http://" + host + ":" + port + "/";
		}
	}

	/** The context given to init, or null before it. */
	public static Context getContext() {
		return sContext;
	}
}
