/*
 * Exercises the PluginGooglePlus plugin through sendCommand, as the game calls it, with and
 * without Play services: account sign-in with its offline and cancel results, logout and signout,
 * the dialog offering Play services, and push token init and delete. Results reach the game list
 * as "code ret msg" strings, and call returns the next one.
 */
package com.velverel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginUtils;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PluginGooglePlusTest extends TestHost {
	private InterfacePlugin googlePlus;

	// The game calls func with params; returns what the game got for it.
	private String call(int requestCode, int func, String params) throws Exception {
		int before = game.size();
		// A null params string sends no JSONObject at all.
		googlePlus.sendCommand(requestCode, func, params == null ? null : new JSONObject(params));
		// Waits for a new entry, so results that are posted later are still returned.
		await(() -> game.size() > before);
		return game.get(before);
	}

	private void startWith(boolean playServices) throws Exception {
		start(playServices);
		// Loaded by slash path, as the game passes class names.
		googlePlus = PluginUtils.loadPlugin("com/velverel/plugin/PluginGooglePlus");
	}

	@Test
	public void signInFailsOfflineThenGivesAccountIdThenLogoutAndSignout() throws Exception {
		startWith(true);
		shadowOf(AccountManager.get(activity)).addAccount(new Account("x@y.z", "com.google"));
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the sign-in fails at once, with code 1 in the message.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("1 4 {\"code\":1}", call(1, 4, null));
		shadowOf(cm).setActiveNetworkInfo(online);
		// A push request while the sign-in waits for the connection leaves the sign-in pending.
		googlePlus.sendCommand(3, 4, null);
		// Func 3 with neither init nor delete gives result 1 with code 2, while sign-in request 3
		// is still waiting.
		assertEquals("2 1 {\"code\":2}", call(2, 3, "{}"));
		// The sign-in then finishes with the added account's name as its id.
		await(() -> game.size() > 2);
		assertEquals("3 0 {\"id\":\"x@y.z\"}", game.get(2));
		// Logout and signout are func 4 with a flag, and both succeed with result 0.
		assertEquals("4 0 null", call(4, 4, "{\"logout\":true}"));
		assertEquals("5 0 null", call(5, 4, "{\"signout\":true}"));
	}

	@Test
	public void accountPickerCancelledGivesCancel() throws Exception {
		startWith(true);
		// Request 3 opens the account picker; request 4, sent while the picker is open, is
		// answered at once with result 2.
		googlePlus.sendCommand(3, 4, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("4 2 null", call(4, 4, null));
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The picker is the system account chooser limited to the com.google account type.
		assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null).getComponent(), picker.getComponent());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("4 2 null", "3 2 null"), game);
	}

	@Test
	public void missingPlayServicesFailsOrShowsTheirDialog() throws Exception {
		startWith(false);
		// Without Play services, sign-in and init both fail with result 4 and code 1; a sign-in
		// flagged click shows the dialog offering them instead.
		assertEquals("3 4 {\"code\":1}", call(3, 4, null));
		googlePlus.sendCommand(4, 4, new JSONObject("{\"click\":true}"));
		assertEquals("5 4 {\"code\":1}", call(5, 3, "{\"init\":true}"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button opens the Play services store page; returning cancelled ends request
		// 4 with result 2.
		Intent store = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("market://details?id=com.google.android.gms", store.getDataString());
		shadowOf(activity).receiveResult(store, Activity.RESULT_CANCELED, null);
		assertEquals("4 2 null", game.get(2));
	}

	@Test
	public void pushTokenInitDeleteAndNothingToDo() throws Exception {
		startWith(true);
		// Before a SenderId is configured, init and delete both end with result 4 and no message.
		assertEquals("1 4 null", call(1, 3, "{\"init\":true}"));
		assertEquals("2 4 null", call(2, 3, "{\"delete\":true}"));
		googlePlus.changeConfigs(new JSONObject("{\"SenderId\":\"123\"}"));
		// With a sender id, delete returns the message that init gave, and a fresh init afterwards
		// gives a different one.
		String token = call(3, 3, "{\"init\":true}");
		assertEquals(token.replace("3 ", "4 "), call(4, 3, "{\"delete\":true}"));
		assertNotEquals(token.replace("3 ", "5 "), call(5, 3, "{\"init\":true}"));
		// Neither init nor delete gives result 1 with code 2.
		assertEquals("6 1 {\"code\":2}", call(6, 3, "{}"));
	}
}
