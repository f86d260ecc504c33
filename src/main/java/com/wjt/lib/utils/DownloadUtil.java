/*
 * Tracks one app-update download through DownloadManager. startDownload reuses a running or
 * finished download of the same version and otherwise enqueues a new one, saving its id, file path
 * and version in private preferences. getState reads the id back, asks DownloadManager for its
 * status and maps it to 0, 1 or 2, so the state survives process restarts.
 */
package com.wjt.lib.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Downloads the app update through DownloadManager into the app's external Download folder.
 * The download's id, path and version are kept in the SharedPreferences PREFS.
 * States: 0 none or failed, 1 downloading, 2 downloaded (file present).
 */
public class DownloadUtil {

	private static final String PREFS = "com.wjt.download";

	private static DownloadUtil instance;

	public static synchronized DownloadUtil getInstace() {
		if (instance == null) {
			instance = new DownloadUtil();
		}
		return instance;
	}

	/** Starts downloading that version unless it is downloading or downloaded; gives the state. */
	public int startDownload(Context context, String url, int versionCode) {
		SharedPreferences prefs = prefs(context);
		// A matching version in state 0 (failed, removed or never found) falls through and
		// downloads again.
		if (prefs.getInt("version", -1) == versionCode) {
			int state = getState(context);
			if (state != 0) {
				return state;
			}
		}
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		File file = new File(dir, "bobo_" + versionCode + ".apk");
		// Removes any file left by an earlier attempt at this version, since the new download goes
		// to the same path.
		file.delete();
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setDestinationUri(Uri.fromFile(file));
		request.setTitle(file.getName());
		request.setMimeType("application/vnd.android.package-archive");
		request.setNotificationVisibility(
				DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		long id = manager(context).enqueue(request);
		// commit writes synchronously, so a getState call right after sees the new id.
		prefs.edit().putLong("id", id).putString("path", file.getAbsolutePath())
				.putInt("version", versionCode).commit();
		return 1;
	}

	public int getState(Context context) {
		long id = getDownloadId(context);
		if (id == -1) {
			return 0;
		}
		Cursor c = manager(context).query(new DownloadManager.Query().setFilterById(id));
		if (c == null) {
			return 0;
		}
		try {
			if (!c.moveToFirst()) {
				return 0;
			}
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			if (status == DownloadManager.STATUS_SUCCESSFUL) {
				String path = getSavePath(context);
				// A successful download whose file has since been deleted counts as 0, so the next
				// startDownload fetches it again.
				return path != null && new File(path).exists() ? 2 : 0;
			}
			// Pending, running and paused downloads all report 1.
			return status == DownloadManager.STATUS_FAILED ? 0 : 1;
		} finally {
			c.close();
		}
	}

	/** The id of the last download, -1 when none. */
	public long getDownloadId(Context context) {
		return prefs(context).getLong("id", -1);
	}

	/** Where the last download is saved (an .apk path), null when none. */
	public String getSavePath(Context context) {
		return prefs(context).getString("path", null);
	}

	private static DownloadManager manager(Context context) {
		return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
