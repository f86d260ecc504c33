/*
 * Checks UserData.isNoneDisplayValidDay: null, empty, "0" and "0天" mean no valid days, while a day
 * count or a date does not.
 */
package com.wjt.extralib.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The caller-ID display rule the dial pad, calling and settings screens switch on. */
public class UserDataTest {

	@Test
	public void displayServiceIsOffWithoutValidDays() {
		UserData ud = new UserData();
		for (String none : new String[] { null, "", "0", "0天" }) {
			ud.displayValidDay = none;
			// The value itself is the assertion message, so a failure names the input.
			assertTrue(none, ud.isNoneDisplayValidDay());
		}
		for (String some : new String[] { "30天", "2030-06-30" }) {
			ud.displayValidDay = some;
			assertFalse(some, ud.isNoneDisplayValidDay());
		}
	}

}
