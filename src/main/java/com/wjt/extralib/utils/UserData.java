package com.wjt.extralib.utils;

import org.json.JSONArray;

/**
 * The signed-in user's figures, kept in memory for the whole app. Login and the balance refresh
 * fill the fields; the screens read them.
 */
public class UserData {
	/** Yuan per call minute, the rate the app uses to turn money into minutes. */
	private static final double YUAN_PER_MINUTE = 0.15;

	private static UserData sInstance;

	public String kcid;
	public String password;
	public String phone;
	public boolean isLogin;
	public boolean findActionBar;
	public String balance;
	public String totalbalance;
	public String callTime;
	public int totalCallTime;
	public String giftbalance;
	public String gifttime;
	public String vipValidTime = "";
	public String vipvalidday;
	public String valitydate;
	public String displayValidDay;
	public JSONArray packagelist;
	public int noticeId;
	public long refreshContactDetail = -1;

	public static synchronized UserData getInstance() {
		if (sInstance == null) {
			sInstance = new UserData();
		}
		return sInstance;
	}

	/**
	 * True when the outgoing caller-ID display service has no valid days: no value, or a value
	 * whose leading number is 0 (such as "0" or "0天").
	 */
	public boolean isNoneDisplayValidDay() {
		String day = displayValidDay == null ? "" : displayValidDay.trim();
		int end = 0;
		while (end < day.length() && Character.isDigit(day.charAt(end))) {
			end++;
		}
		if (end == 0) {
			return day.length() == 0;
		}
		return Long.parseLong(day.substring(0, Math.min(end, 18))) == 0;
	}

	/** Sets the gift balance (yuan) and the call minutes it is worth. */
	public void setGiftbalance(String giftbalance) {
		this.giftbalance = giftbalance;
		try {
			gifttime = String.valueOf((int) (Double.parseDouble(giftbalance) / YUAN_PER_MINUTE + 1e-9));
		} catch (Exception e) {
			gifttime = "0";
		}
	}
}
