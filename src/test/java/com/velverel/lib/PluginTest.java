/*
 * Tests the payment plugins and the routing in PluginUtils. The purchase tests load a plugin by
 * path, configure it, send a purchase and then steer its web dialog through go, checking the page
 * URL built from the configs and purchase fields and the results sent to the game. The last test
 * checks class loading, lifecycle events and request code handling.
 */
package com.velverel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PluginTest extends TestHost {
	/**
	 * Purchase fields, which the plugins copy into the page URL's query.
	 */
	private static final String PURCHASE = "{\"product\":\"p1\",\"uid\":\"u1\",\"sid\":\"s1\",\"plat\":\"android\",\"ext\":\"x\",\"lan\":\"en\"}";

	// A plugin of the game's that records what reaches it.
	public static class RecordingPlugin implements InterfacePlugin {
		/**
		 * Events in arrival order, as lifecycle names and "result <code>".
		 */
		final List<String> received = new ArrayList<String>();

		public int getPluginFunc() {
			return 0;
		}

		public String getPluginInfo() {
			return null;
		}

		public void changeConfigs(JSONObject param) {
		}

		public void setDebugMode(boolean bEnable) {
		}

		public void sendCommand(int requestCode, int func, JSONObject param) {
		}

		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			received.add("result " + requestCode);
		}

		public void onLifeCycle(ActivityLifeCycle lifecycle, Bundle savedInstanceState) {
			received.add(lifecycle.name());
		}
	}

	// The page in the dialog the plugin opened last.
	static WebView page() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog's content view holds the WebView as its first child.
		return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	// The page goes to url; true when the dialog took it instead of loading it.
	static boolean go(WebView page, String url) {
		// Calls the page's WebViewClient directly, as the WebView would on a navigation.
		return shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
	}

	private InterfacePlugin load(String classPath, String configs) throws Exception {
		InterfacePlugin plugin = PluginUtils.loadPlugin(classPath);
		plugin.changeConfigs(new JSONObject(configs));
		plugin.setDebugMode(true);
		return plugin;
	}

	@Test
	public void purchaseOpensPageAndSuccessReportsDone() throws Exception {
		start(true);
		InterfacePlugin mm1 = load("com/velverel/plugin/PluginMM1", "{\"purchaseUrl\":\"https://pay.example/buy\",\"clientId\":12}");
		// A dotted name finds the instance that was loaded by slash path.
		assertSame(mm1, PluginUtils.loadPlugin("com.velverel.plugin.PluginMM1"));
		mm1.sendCommand(5, 0, new JSONObject(PURCHASE));
		WebView page = page();
		// The page URL is purchaseUrl with clientId, func=mol, then the purchase fields in a fixed
		// order.
		assertEquals("https://pay.example/buy?clientId=12&func=mol&uid=u1&product=p1&plat=android&sid=s1&ext=x&lan=en", shadowOf(page).getLastLoadedUrl());
		// A second purchase while one is open is refused at once with result 2, and the first
		// stays open.
		mm1.sendCommand(6, 0, new JSONObject(PURCHASE));
		assertFalse(go(page, "https://pay.example/step2"));
		// The success page closes the dialog and ends request 5 with result 0.
		assertTrue(go(page, "https://pay.example/success.html"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Arrays.asList("6 2 null", "5 0 null"), game);
	}

	@Test
	public void purchaseFailsOnFailPageUserCloseAndMissingField() throws Exception {
		start(true);
		InterfacePlugin pp1 = load("com/velverel/plugin/PluginPP1", "{\"generateUrl\":\"https://pay.example/gen\",\"clientId\":3,\"funcName\":\"pp\"}");
		pp1.sendCommand(7, 0, new JSONObject(PURCHASE));
		WebView page = page();
		// PP1 builds its URL from generateUrl and its configured funcName.
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://pay.example/gen?clientId=3&func=pp&uid=u1"));
		// The fail page is taken and ends request 7 with result 4 and the request format reason.
		assertTrue(go(page, "https://pay.example/fail.html"));

		pp1.sendCommand(8, 0, new JSONObject(PURCHASE));
		// Back cancels the dialog, which ends request 8 with result 2 and the message usercancel.
		ShadowDialog.getLatestDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();

		// A purchase without uid and the other fields gives result 4 with the JSON format reason.
		pp1.sendCommand(9, 0, new JSONObject("{\"product\":\"p1\"}"));
		assertEquals(Arrays.asList("7 4 {\"reason\":\"request format error\"}", "8 2 usercancel", "9 4 {\"reason\":\"JSON format error\"}"), game);
	}

	@Test
	public void lifeCycleAndActivityResultsReachLoadedPlugins() throws Exception {
		start(true);
		// An unknown class yields null rather than throwing.
		assertNull(PluginUtils.loadPlugin("com/velverel/plugin/NoSuchPlugin"));
		// The $ name loads the nested class through Class.forName.
		RecordingPlugin plugin = (RecordingPlugin) PluginUtils.loadPlugin("com/velverel/lib/PluginTest$RecordingPlugin");
		// Pausing the activity reaches the loaded plugin as Pause.
		controller.pause();
		// Code 30 is free, so it is returned; asking again while 30 is held gives 31.
		int code = PluginUtils.getInstance().registerRequestCode(plugin, 30);
		assertEquals(31, PluginUtils.getInstance().registerRequestCode(plugin, 30));
		// The activity passes the result for code 30 to the plugin, which frees the code, so a
		// second delivery through PluginUtils returns false.
		activity.onActivityResult(code, Activity.RESULT_OK, null);
		assertFalse(PluginUtils.getInstance().onActivityResult(code, Activity.RESULT_OK, null));
		assertEquals(Arrays.asList("Pause", "result 30"), plugin.received);
	}
}
