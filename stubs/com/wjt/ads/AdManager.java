// Stand-in for the ad and offer-wall SDK's com.wjt.ads.AdManager (an outside ad service, not
// rebuilt). It keeps the user and brand given to init and counts the walls asked for; no wall is
// shown and no reward is ever credited.
package com.wjt.ads;

import android.content.Context;

public class AdManager {
	private static AdManager sInstance;

	public String userId;
	public String brand;
	public int offersWallShown;

	public static synchronized AdManager getInstance() {
		if (sInstance == null) {
			sInstance = new AdManager();
		}
		return sInstance;
	}

	public void init(Context context, String userId, String brand) {
		this.userId = userId;
		this.brand = brand;
	}

	public void showOffersWall(Context context) {
		offersWallShown++;
	}
}
