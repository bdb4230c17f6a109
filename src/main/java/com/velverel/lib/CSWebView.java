/*
 * Opens a cancelable web dialog whose delegate takes, and so closes on, any URL starting with
 * closeUrl; closeWebView is empty, so a user cancel only closes the dialog.
 */
package com.velverel.lib;

import android.app.Activity;

// A titled web page that closes itself when the page goes to closeUrl.
public class CSWebView extends WebViewDialog {
	public CSWebView(Activity activity, String title, String url, final String closeUrl) {
		super(activity, url, new WebViewDialogDelegate() {
			@Override
			public boolean checkRedirectUrl(String pageUrl) {
				return pageUrl.startsWith(closeUrl);
			}

			@Override
			public void closeWebView() {
			}
		}, true);
		setTitle(title);
	}
}
