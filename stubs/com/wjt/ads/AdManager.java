// Stand-in for the ad and offer-wall SDK's com.wjt.ads.AdManager (an outside ad service, not
// rebuilt). It keeps the user and brand given to init and counts the walls asked for; no wall is
// shown and nothing is credited by itself. earn() is what the wall does when its user earns a
// reward: it sends the broadcast "com.wjt.adskd.award" with the extra "award"; only a test's own
// call makes it.
package com.wjt.ads;

import android.content.Context;
import android.content.Intent;

public class AdManager {
	private static AdManager sInstance;

	public String userId;
	public String brand;
	public int offersWallShown;
	private Context context;

	public static synchronized AdManager getInstance() {
		if (sInstance == null) {
			sInstance = new AdManager();
		}
		return sInstance;
	}

	public void init(Context context, String userId, String brand) {
		this.context = context.getApplicationContext();
		this.userId = userId;
		this.brand = brand;
	}

	public void showOffersWall(Context context) {
		offersWallShown++;
	}

	/** The wall's user earned award (e.g. "0.50元"): the wall tells the app by a broadcast. */
	public void earn(String award) {
		context.sendBroadcast(new Intent("com.wjt.adskd.award").putExtra("award", award));
	}
}
