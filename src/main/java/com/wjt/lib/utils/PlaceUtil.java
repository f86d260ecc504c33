/*
 * Loads two comma-separated raw resources into lookup maps and answers place queries from them.
 * init reads both files without holding the lock, then swaps them into the static maps under the
 * class lock, which the synchronized queries also hold, and builds the reverse map from code to
 * area. queryMobile looks up mobile numbers by their 7-digit prefix and landlines by a 3-digit,
 * then 4-digit, area code. queryTelecomCode looks up in the opposite direction.
 */
package com.wjt.lib.utils;

import android.content.Context;
import android.content.Intent;

import com.jalritor.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Where a number is. Data: res/raw/m ("prefix,area": the first 7 digits of a mobile number) and
 * res/raw/areacode ("area,code": the landline area code of an area), one row a line.
 */
public class PlaceUtil {

	private static final Map<String, String> mobileAreas = new HashMap<String, String>();
	private static final Map<String, String> areaCodes = new HashMap<String, String>();
	/**
	 * Reverse of areaCodes; when two areas share one code, the area iterated last wins.
	 */
	private static final Map<String, String> codeAreas = new HashMap<String, String>();

	/** Loads the data, then broadcasts com.wjt.place.init.completed. */
	public static void init(Context context) {
		Map<String, String> mobiles = read(context, R.raw.m);
		Map<String, String> codes = read(context, R.raw.areacode);
		synchronized (PlaceUtil.class) {
			mobileAreas.clear();
			mobileAreas.putAll(mobiles);
			areaCodes.clear();
			areaCodes.putAll(codes);
			codeAreas.clear();
			for (Map.Entry<String, String> e : codes.entrySet()) {
				codeAreas.put(e.getValue(), e.getKey());
			}
		}
		context.sendBroadcast(new Intent("com.wjt.place.init.completed")
				.setPackage(context.getPackageName()));
	}

	private static Map<String, String> read(Context context, int id) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			InputStream in = context.getResources().openRawResource(id);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] cols = line.trim().split(",");
				// Lines without exactly two comma-separated fields are skipped without notice.
				if (cols.length == 2) {
					map.put(cols[0].trim(), cols[1].trim());
				}
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * The area of a number: a mobile number by its first 7 digits, a landline by its area code.
	 * null when unknown or the data is not loaded.
	 */
	public static synchronized String queryMobile(String phone) {
		phone = ContactUtil.filterNumber(phone);
		if (phone == null) {
			return null;
		}
		// A number starting with 1 but shorter than 7 digits falls through and gives null unless
		// it also matches a later case.
		if (phone.startsWith("1") && phone.length() >= 7) {
			return mobileAreas.get(phone.substring(0, 7));
		}
		if (phone.startsWith("0") && phone.length() >= 3) {
			// The 3-digit code is tried first: "01012345678" looks up "010", and "07551234567"
			// looks up "0755" only if "075" is not a code.
			String area = codeAreas.get(phone.substring(0, 3));
			if (area == null && phone.length() >= 4) {
				area = codeAreas.get(phone.substring(0, 4));
			}
			return area;
		}
		return null;
	}

	/** The landline area code of an area that queryMobile gave, e.g. "0755"; null if unknown. */
	public static synchronized String queryTelecomCode(String area) {
		return areaCodes.get(area);
	}

	/** An 11-digit mainland mobile number. */
	public static boolean isMobileNumber(String phone) {
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}

	/** A China Telecom (中国电信) mobile number. */
	public static boolean isTelecomNumber(String phone) {
		return phone != null && phone.matches("1(33|49|53|7[37]|8[019]|9[0139])\\d{8}");
	}
}
