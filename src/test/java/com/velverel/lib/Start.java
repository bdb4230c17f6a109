/*
 * Runs the start-up path once and prints the device info JSON without asserting on it; StartTest
 * checks the same fields.
 */
package com.velverel.lib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The README's start: Android (Robolectric here) starts VelverelActivity on a device with Google
// Play services, the user grants the phone-state permission, and the game reads the device info.
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// Installed before setup() so that the advertising-id look-up the activity starts can
		// bind.
		TestHost.putPlayServices();
		ActivityController<VelverelActivity> controller = Robolectric.buildActivity(VelverelActivity.class).setup();
		TestHost.answerPermission(controller.get(), true);
		TestHost.await(TestHost::hasAdId);
		System.out.println(VelverelActivity.getDeviceInfo());
		// This class does not extend TestHost, so no @After method destroys the activity for it.
		controller.destroy();
	}
}
