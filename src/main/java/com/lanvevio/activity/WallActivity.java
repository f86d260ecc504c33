/*
 * Gives the wall base class the account from the "username" preference, or "" when unset, plus a
 * fixed brand and a fixed id string.
 */
package com.lanvevio.activity;

import com.lanvevio.utils.Tools;
import com.wjt.extralib.actvity.BaseWallActivity;

public class WallActivity extends BaseWallActivity {

	@Override
	public String getAccount() {
		return Tools.getDefaultPreferences(this).getString("username", "");
	}

	@Override
	public String getBrand() {
		return "BoBo";
	}

	@Override
	public String getDMID() {
		return "YOUR_DOMOB_PUBLISHER_ID";
	}
}
