/*
 * Shows a page in a plain dialog with JavaScript on. The WebViewClient offers each navigation to
 * the delegate's checkRedirectUrl and dismisses the dialog when it returns true. A cancel by back
 * press or outside touch reaches closeWebView instead. dismiss does not fire the cancel listener,
 * so closeWebView runs only for user cancels.
 */
package com.velverel.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// A dialog with a web page. Each URL the page goes to is offered to the delegate first.
public class WebViewDialog extends Dialog {
	public interface WebViewDialogDelegate {
		// True when the delegate takes the URL: it is not loaded and the dialog closes.
		boolean checkRedirectUrl(String url);

		// The user closed the dialog.
		void closeWebView();
	}

	public WebViewDialog(Activity activity, String url, final WebViewDialogDelegate delegate, boolean cancelable) {
		super(activity);
		setCancelable(cancelable);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				delegate.closeWebView();
			}
		});
		WebView webView = new WebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (delegate.checkRedirectUrl(url)) {
					dismiss();
					return true;
				}
				return false;
			}
		});
		// This first URL is loaded directly and is never offered to checkRedirectUrl.
		webView.loadUrl(url);
		setContentView(webView);
	}
}
