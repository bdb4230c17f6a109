/*
 * Checks the device info that VelverelActivity builds at start. The first test covers the fixed
 * fields and the advertising id. The other two cover the deviceId chosen by the phone-state
 * permission answer. Each test calls TestHost.start first, which resets the static device info and
 * the PluginUtils singleton, so no test sees another's values.
 */
package com.velverel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.velverel.plugin.PluginUtils;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends TestHost {
	@Test
	public void startFillsDeviceInfo() throws Exception {
		start(true);
		JSONObject info = new JSONObject(VelverelActivity.getDeviceInfo());
		assertEquals(7, info.getInt("channelCode"));
		assertEquals(3, info.getInt("scriptVersion"));
		assertEquals("main", info.getString("obbCheck"));
		assertEquals("Velverel", info.getString("name"));
		assertTrue(info.getString("adId").length() > 0);
		// start cleared the PluginUtils singleton, so this shows that the new activity registered
		// itself.
		assertSame(activity, PluginUtils.getInstance().getMainActivity());
	}

	@Test
	public void grantedPermissionGivesImei() throws Exception {
		start(false);
		// The IMEI is set before the grant, because the test expects it to be read when the grant
		// arrives.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		answerPermission(activity, true);
		assertEquals("356938035643809", new JSONObject(VelverelActivity.getDeviceInfo()).getString("deviceId"));
		assertEquals("356938035643809", VelverelActivity.getDeviceId_2());
	}

	@Test
	public void refusedPermissionGivesKeptUuidElseAndroidId() throws Exception {
		start(false);
		answerPermission(activity, false);
		assertEquals(StaticUtil.getUUID(activity), VelverelActivity.getDeviceId_2());
		// Destroyed by hand because the next start replaces controller, and finish() destroys only
		// the latest one.
		controller.destroy();

		// The second start sees this ANDROID_ID, and a refusal now gives it as the deviceId.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		start(false);
		answerPermission(activity, false);
		assertEquals("9774d56d682e549c", new JSONObject(VelverelActivity.getDeviceInfo()).getString("deviceId"));
	}
}
