/*
 * Base for Robolectric tests of VelverelActivity. Its shadows turn PluginUtils.onPluginResult and
 * VelverelActivity.alertCallback into entries in the shared game list, and its helpers fake Play
 * services and the permission dialog. A test calls start(), which resets static state and builds a
 * new activity. answerPermission then answers that activity's request, and await pumps the main
 * looper while background work finishes. finish() destroys the controller that start() made last.
 */
package com.velverel.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.ads.identifier.AdvertisingIdService;
import com.velverel.plugin.PluginUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

// The Android host and the game's native side, as the tests play them.
@RunWith(RobolectricTestRunner.class)
public abstract class TestHost {
	// What the game received, in order: "requestCode ret msg" from plugins, "alert N" from dialogs.
	public static final List<String> game = Collections.synchronizedList(new ArrayList<String>());
	protected ActivityController<VelverelActivity> controller;
	protected VelverelActivity activity;

	/**
	 * Once registered with Robolectric, this records the result instead of passing it to the game.
	 */
	@Implements(PluginUtils.class)
	public static class ShadowPluginUtils {
		@Implementation
		protected static void onPluginResult(int requestCode, int ret, String msg) {
			// For example, requestCode 5, ret 0 and msg "ok" are logged as "5 0 ok".
			game.add(requestCode + " " + ret + " " + msg);
		}
	}

	@Implements(VelverelActivity.class)
	public static class ShadowVelverelActivity extends ShadowActivity {
		@Implementation
		protected static void alertCallback(int buttonIndex) {
			game.add("alert " + buttonIndex);
		}
	}

	// Google Play services on the device: their package and their advertising-id service.
	public static void putPlayServices() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		// The GooglePlayServicesUtil stub reports SUCCESS as soon as this package is installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage(gms.packageName);
		// Binding this action and package now reaches the AdvertisingIdService made here, so every
		// bind in this process gets the same id.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(gms.packageName, AdvertisingIdService.class.getName()), new AdvertisingIdService());
	}

	// The device's permission dialog answers the activity's last request.
	public static void answerPermission(Activity activity, boolean granted) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (granted) {
			// Granted first, so permission checks made inside the callback succeed.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		}
		int result = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result });
	}

	// Runs the main looper until the condition holds, for at most 10 s.
	public static void await(Callable<Boolean> condition) throws Exception {
		// 1000 rounds of a 10 ms sleep give the 10 s cap. On timeout the loop returns quietly, so
		// the caller's next check is what fails.
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			// Runs tasks posted to the main thread, such as the stubs' PendingResult and
			// GoogleApiClient callbacks.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	// True once the background look-up has put the advertising id in the device info.
	public static boolean hasAdId() throws Exception {
		return new JSONObject(VelverelActivity.getDeviceInfo()).has("adId");
	}

	// Starts a fresh game process on a device whose clock shows today's date: Android starts the
	// activity, and, with Play services, the advertising-id look-up is let finish.
	protected void start(boolean playServices) throws Exception {
		// game is static, so entries left by earlier tests are dropped here.
		game.clear();
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// Cleared so that an earlier test's PluginUtils instance cannot be reused.
		ReflectionHelpers.setStaticField(PluginUtils.class, "mInstance", null);
		// The static device info outlives activities in this JVM, so each start begins from an
		// empty object.
		ReflectionHelpers.setStaticField(VelverelActivity.class, "mDeviceInfo", new JSONObject());
		if (playServices) {
			putPlayServices();
		} else {
			// Without Play services, the advertising-id bind must fail, as it would on such a
			// device.
			shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		}
		// setup() runs create, start, resume and visible, so the activity's permission request is
		// made before this returns.
		controller = Robolectric.buildActivity(VelverelActivity.class).setup();
		activity = controller.get();
		if (playServices) {
			await(TestHost::hasAdId);
		}
	}

	@After
	public void finish() {
		controller.destroy();
	}
}
