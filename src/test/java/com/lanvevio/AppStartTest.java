/*
 * Checks that a cold start under Robolectric creates BoBoApplication as the application and puts
 * SplashActivity in front with its tv1 view inflated; the server is started once before the test
 * runs.
 */
package com.lanvevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalritor.R;
import com.lanvevio.activity.BoBoApplication;
import com.lanvevio.activity.SplashActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@BeforeClass
	public static void server() throws Exception {
		AppRun.startServer();
	}

	@Test
	public void launcherStartsTheApplicationAndTheSplash() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof BoBoApplication);
		// A wait of 0 returns the splash itself, while the other tests pass waits such as 2500 or
		// 3000 and get later screens.
		Activity splash = AppRun.launch(0);
		assertEquals(SplashActivity.class, splash.getClass());
		assertNotNull(splash.findViewById(R.id.tv1));
	}
}
