/*
 * Holds one number of a contact and formats it for display. getDisplayPhone groups the digits
 * through subsection, getHighlightSearchPhone maps a match found in the raw digits onto that
 * grouped text, and getArea asks PlaceUtil for the place.
 */
package com.wjt.lib.objects;

import com.wjt.lib.utils.PlaceUtil;

/**
 * One number of a contact. type is the Contacts phone type; tone is 1 for a mobile number
 * (one that can be invited), else 0.
 */
public class PhoneData {

	private String phone;
	private int type;
	private int tone;

	public PhoneData() {
	}

	public PhoneData(String phone, int type, int tone) {
		this.phone = phone;
		this.type = type;
		this.tone = tone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}

	/** Where the number is, from PlaceUtil's data; null when unknown. */
	public String getArea() {
		return PlaceUtil.queryMobile(phone);
	}

	public int getTone() {
		return tone;
	}

	/** The number in groups: "138 1234 5678", "010 12345678", "0755 1234567". */
	public String getDisplayPhone() {
		return subsection(phone);
	}

	/**
	 * The part of getDisplayPhone(), spaces included, that shows matchPhone; null when
	 * matchPhone is null or not in the number.
	 */
	public String getHighlightSearchPhone(String matchPhone) {
		if (matchPhone == null || phone == null) {
			return null;
		}
		// Positions here count digits of the raw number, and the loop below turns them into
		// positions in the spaced text. For example, phone "13812345678" with match "8123" gives
		// start 2 and end 6; in "138 1234 5678" that makes from 2 and to 7, so the result is "8
		// 123", space included.
		int start = phone.indexOf(matchPhone);
		if (start < 0) {
			return null;
		}
		int end = start + matchPhone.length();
		String display = getDisplayPhone();
		int digits = 0;
		int from = -1;
		int to = display.length();
		for (int i = 0; i < display.length(); i++) {
			if (display.charAt(i) == ' ') {
				continue;
			}
			if (digits == start) {
				from = i;
			}
			digits++;
			if (digits == end) {
				to = i + 1;
				break;
			}
		}
		return from < 0 ? null : display.substring(from, to);
	}

	static String subsection(String phone) {
		if (phone == null) {
			return "";
		}
		int len = phone.length();
		if (len <= 3) {
			return phone;
		}
		StringBuilder sb = new StringBuilder(phone);
		// Numbers starting 01 or 02 get a space after 3 digits, those starting 03 to 09 get one
		// after 4, and 13 to 18 get one after 3 and, when longer than 7, another after the next 4.
		// Everything else, including numbers of 3 digits or fewer, comes back unchanged.
		if (phone.matches("^0[12].*")) {
			return sb.insert(3, " ").toString();
		} else if (phone.matches("^0[3-9].*")) {
			return sb.insert(4, " ").toString();
		} else if (phone.matches("^1[3-8].*")) {
			if (len > 7) {
				// The second insert is at 8 because the first space has already shifted the text:
				// "13812345678" becomes "138 12345678" and then "138 1234 5678".
				return sb.insert(3, " ").insert(8, " ").toString();
			}
			return sb.insert(3, " ").toString();
		}
		return phone;
	}
}
