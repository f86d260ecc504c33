/*
 * Checks RC4.rc4 against a known key and plaintext. Also checks that rc4toHexWithKey and
 * hexToStringWithKey round-trip a password under the class's built-in key.
 */
package com.wjt.extralib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The RC4 that change_password's old and new passwords are sent with. */
public class RC4Test {

	@Test
	public void matchesThePublishedVector() throws Exception {
		// key "Key", plaintext "Plaintext" -> BBF316E8D940AF0AD3
		byte[] out = RC4.rc4("Key".getBytes("UTF-8"), "Plaintext".getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : out) {
			// Masking with 0xff turns the signed byte into 0–255, so %02x prints two digits; for
			// example, -69 becomes bb.
			hex.append(String.format("%02x", b & 0xff));
		}
		assertEquals("bbf316e8d940af0ad3", hex.toString());
	}

	@Test
	public void passwordHexReadsBackWithTheSameKey() {
		// as PasswordSetActivity sends it, and as the service reads it
		String sent = RC4.rc4toHexWithKey("abc123");
		// RC4 keeps the length, so six characters give six bytes, or twelve lowercase hex digits.
		assertTrue(sent.matches("[0-9a-f]{12}"));
		assertEquals("abc123", RC4.hexToStringWithKey(sent));
	}
}
