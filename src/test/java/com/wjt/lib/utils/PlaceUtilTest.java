/*
 * Checks PlaceUtil's lookup of the area for a phone number. init on the test application is
 * expected to announce that it has finished by a broadcast. After that, queryMobile maps mobiles
 * and landlines to an area name, and queryTelecomCode maps that name to its area code.
 */
package com.wjt.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlaceUtilTest {

	@Test
	public void findsTheAreaOfANumberInItsData() {
		Application app = RuntimeEnvironment.getApplication();
		// The broadcast is read right after this call, so init is expected to have sent it before
		// returning.
		PlaceUtil.init(app);
		assertEquals("com.wjt.place.init.completed",
				shadowOf(app).getBroadcastIntents().get(0).getAction());

		// as BoBoApplication.initPhoneArea: the user's mobile gives the local area code
		String area = PlaceUtil.queryMobile("13800138000");
		assertEquals("北京", area);
		assertEquals("010", PlaceUtil.queryTelecomCode(area));
		// a landline by its area code, a 7-digit keypad entry padded to 11 digits
		assertEquals("广东深圳", PlaceUtil.queryMobile("075512345678"));
		// Seven keypad digits with "1234" appended give an 11-digit mobile; its first seven digits
		// are expected to decide the area.
		assertEquals("广东深圳", PlaceUtil.queryMobile("1392650" + "1234"));
		// A prefix that has no entry in the data is expected to give null.
		assertNull(PlaceUtil.queryMobile("19999999999"));
	}
}
