package com.wjt.extralib.utils;

import java.io.UnsupportedEncodingException;

/**
 * RC4 with the library's own key, written as lowercase hex. change_password sends the old and
 * new password this way; the service reads them back with the same key.
 */
public class RC4 {
	private static final String KEY = "wjt.extralib";
	private static final String CHARSET = "UTF-8";

	public static String rc4toHexWithKey(String text) {
		try {
			byte[] out = rc4(KEY.getBytes(CHARSET), text.getBytes(CHARSET));
			StringBuilder sb = new StringBuilder();
			for (byte b : out) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** The inverse of rc4toHexWithKey: the text back from its hex (used by the service side). */
	public static String hexToStringWithKey(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		try {
			return new String(rc4(KEY.getBytes(CHARSET), data), CHARSET);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** Plain RC4: key scheduling, then the keystream XORed over the data. */
	static byte[] rc4(byte[] key, byte[] data) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		byte[] out = new byte[data.length];
		for (int n = 0, i = 0, j = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}
}
