/*
 * Checks the shared input rules. Utils.isPhoneNumber accepts exactly eleven digits starting with
 * 1, with no spaces. Utils.judgeNum accepts only Latin letters and digits.
 */
package com.wjt.extralib.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The phone-number and password checks of registration, rebinding and recharge. */
public class UtilsTest {

	@Test
	public void phoneNumberIsElevenDigitsStartingWithOne() {
		assertTrue(Utils.isPhoneNumber("13812345678"));
		assertFalse(Utils.isPhoneNumber(""));
		// Ten digits, one short.
		assertFalse(Utils.isPhoneNumber("1381234567"));
		// Eleven digits, but the first is not 1.
		assertFalse(Utils.isPhoneNumber("23812345678"));
		assertFalse(Utils.isPhoneNumber("138 1234 5678"));
	}

	@Test
	public void passwordTakesLettersAndDigitsOnly() {
		assertTrue(Utils.judgeNum("abc123XY"));
		assertFalse(Utils.judgeNum("abc 123"));
		assertFalse(Utils.judgeNum("abc_123"));
		// Chinese characters count as neither letters nor digits here.
		assertFalse(Utils.judgeNum("密码123456"));
	}
}
