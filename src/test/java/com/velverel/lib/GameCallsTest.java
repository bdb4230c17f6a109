/*
 * Drives the game-facing static calls on VelverelActivity under Robolectric and checks their
 * effects: started intents, the clipboard, network type codes, alert clicks and the web dialog.
 * Each test first calls start. The game list records, in order, what the activity sends back to
 * the game, such as "2 0 null" for a plugin result or "alert 2" for a click.
 */
package com.velverel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

public class GameCallsTest extends TestHost {
	// An app on the device takes VIEW intents for url.
	private void addViewer(String url) {
		ResolveInfo info = new ResolveInfo();
		info.isDefault = true;
		// Only this exact URL is registered, so other URLs still find no app.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
	}

	private Intent nextStarted() {
		return shadowOf(activity).getNextStartedActivity();
	}

	private void click(AlertDialog dialog, int button) {
		// Idling the main looper runs whatever the click posted, so its effect shows before the
		// next check.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openURLSharesOrOpensTheAppThatTakesIt() throws Exception {
		start(true);
		VelverelActivity.openURL("share://{\"title\":\"T\",\"content\":\"C\"}");
		Intent chooser = nextStarted();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("C", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// With no content, the plugin reports result 4 with the JSON error reason after the
		// earlier 0.
		VelverelActivity.openURL("share://{\"title\":\"T\"}");
		assertEquals(Arrays.asList("2 0 null", "2 4 {\"reason\":\"JSON format error\"}"), game);

		String profile = "https://www.facebook.com/profile.php?id=42";
		// No app takes the profile URL yet, so this starts nothing.
		VelverelActivity.openURL(profile);
		VelverelActivity.openURL("notification");
		// Nothing was started since the permission request of the start.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted().getAction());
		// Once a viewer exists for the page, the URL itself is opened.
		addViewer(profile);
		VelverelActivity.openURL(profile);
		assertEquals(profile, nextStarted().getDataString());
		addViewer("fb://page/42");
		VelverelActivity.openURL(profile);
		assertEquals("fb://page/42", nextStarted().getDataString());
	}

	@Test
	public void clipboardMailAndNetworkState() throws Exception {
		start(true);
		VelverelActivity.pasteBoardString("abc");
		assertEquals("abc", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());

		// With no mail app on the device, nothing is started.
		shadowOf(activity.getApplication()).checkActivities(true);
		VelverelActivity.sendEmail("a@b.c", "S", "T");
		// With activity checking off, the mailto intent starts and carries the address, subject
		// and text.
		shadowOf(activity.getApplication()).checkActivities(false);
		VelverelActivity.sendEmail("a@b.c", "S", "T");
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:a@b.c", mail.getDataString());
		assertEquals("S", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("T", mail.getStringExtra(Intent.EXTRA_TEXT));

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Expects codes 1, 2 and 3 for mobile, wifi and ethernet, and 0 below when there is no
		// active network.
		int[] types = { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET };
		for (int i = 0; i < types.length; i++) {
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, types[i], 0, true, NetworkInfo.State.CONNECTED));
			assertEquals(i + 1, VelverelActivity.checkNetworkState());
		}
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, VelverelActivity.checkNetworkState());
	}

	@Test
	public void alertsSendTheClickedButtonOrItem() throws Exception {
		start(true);
		// Button 1 is positive and button 2 negative, so clicking No sends alert 2.
		VelverelActivity.showAlert("T", "C", 1, "OK", 2, "No");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("OK", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		click(alert, DialogInterface.BUTTON_NEGATIVE);

		// With three buttons the third is neutral, and its click sends
		// DialogInterface.BUTTON_NEUTRAL, -3.
		VelverelActivity.showAlertJson("{\"title\":\"T\",\"msg\":\"M\",\"buttons\":[\"A\",\"B\",\"C\"]}");
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		// In a list dialog the index of the tapped item is sent, so item 1 gives alert 1.
		VelverelActivity.showAlertJson("{\"title\":\"T\",\"list\":[\"x\",\"y\"],\"buttons\":[\"A\"]}");
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(list).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		// An alert with neither buttons nor a list is expected to show no new dialog.
		VelverelActivity.showAlertJson("{\"title\":\"T\",\"msg\":\"M\"}");
		assertSame(list, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Arrays.asList("alert 2", "alert -3", "alert 1"), game);
	}

	@Test
	public void webViewClosesOnCloseUrl() throws Exception {
		start(true);
		// The close URL is matched as a prefix, so /b loads and /done?x=1 closes the dialog.
		VelverelActivity.showWebView("T", "https://example.org/a", "https://example.org/done");
		WebView page = PluginTest.page();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("T", shadowOf(dialog).getTitle());
		assertEquals("https://example.org/a", shadowOf(page).getLastLoadedUrl());
		assertFalse(PluginTest.go(page, "https://example.org/b"));
		assertTrue(PluginTest.go(page, "https://example.org/done?x=1"));
		assertFalse(dialog.isShowing());
	}
}
