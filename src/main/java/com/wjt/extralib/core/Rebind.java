package com.wjt.extralib.core;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * Phone-number codes and rebinding: the code for the bound phone and its check, the code for a
 * new phone and the binding to it, and the code for a registration.
 */
public class Rebind {
	/** The number the last new-phone code was asked for; bindNewPhone binds it. */
	private static String sNewPhone;

	public static void getOldPhoneCode(RebindListener l) {
		new Request<RebindListener>(l) {
			@Override
			void onSuccess(JSONObject json) {
				listener.onGetOldPhoneCodeSuccess();
			}
		}.send("get_old_phone_code", Request.account());
	}

	public static void checkOldPhoneCode(String code, RebindListener l) {
		ContentValues values = Request.account();
		values.put("code", code);
		new Request<RebindListener>(l) {
			@Override
			void onSuccess(JSONObject json) {
				listener.onCheckOldPhoneCodeSuccess();
			}
		}.send("check_old_phone_code", values);
	}

	public static void getNewPhoneCode(String phone, RebindListener l) {
		sNewPhone = phone;
		ContentValues values = Request.account();
		values.put("phone", phone);
		new Request<RebindListener>(l) {
			@Override
			void onSuccess(JSONObject json) {
				listener.onGetNewPhoneCodeSuccess();
			}
		}.send("get_new_phone_code", values);
	}

	public static void bindNewPhone(String code, RebindListener l) {
		ContentValues values = Request.account();
		values.put("phone", sNewPhone);
		values.put("code", code);
		new Request<RebindListener>(l) {
			@Override
			void onSuccess(JSONObject json) {
				listener.onBindNewPhoneSuccess();
			}
		}.send("bind_new_phone", values);
	}

	public static void getSMSVerify(String phone, long timestamp, RebindListener l) {
		ContentValues values = new ContentValues();
		values.put("phone", phone);
		values.put("timestamp", timestamp);
		new Request<RebindListener>(l) {
			@Override
			void onSuccess(JSONObject json) {
				listener.onGetSmsSuccess();
			}
		}.send("getSMSVerify", values);
	}

	/** Callers override the methods they need; all run on the main thread. */
	public static class RebindListener extends RequestListener {
		public void onGetOldPhoneCodeSuccess() {
		}

		public void onCheckOldPhoneCodeSuccess() {
		}

		public void onGetNewPhoneCodeSuccess() {
		}

		public void onBindNewPhoneSuccess() {
		}

		public void onGetSmsSuccess() {
		}
	}
}
