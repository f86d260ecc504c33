package com.wjt.extralib.utils;

import android.text.util.Linkify;
import android.widget.TextView;

/** Input checks and text helpers shared by the screens. */
public class Utils {

	/** A mainland mobile number: 11 digits starting with 1, nothing else. */
	public static boolean isPhoneNumber(String phone) {
		return phone != null && phone.matches("1\\d{10}");
	}

	/** A password's characters: letters and digits only (its length is checked by the caller). */
	public static boolean judgeNum(String password) {
		return password != null && password.matches("[A-Za-z0-9]+");
	}

	/** Makes the web addresses in the text view's current text clickable. */
	public static void linkUrlInTextView(TextView textView) {
		Linkify.addLinks(textView, Linkify.WEB_URLS);
	}
}
