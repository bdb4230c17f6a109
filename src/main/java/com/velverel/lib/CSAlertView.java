/*
 * Builds an alert of up to two buttons from the game's values on the UI thread, and on a click
 * sends that button's number back to the game on the GL thread.
 */
package com.velverel.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;

// Shows itself on the UI thread; a click sends that button's number to the game.
public class CSAlertView {
	public CSAlertView(final VelverelActivity activity, final String title, final String content, final int button1, final String button1Text, final int button2, final String button2Text) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(title);
				builder.setMessage(content);
				// As in showAlertJson, only a button closes it, so alertCallback is always reached.
				builder.setCancelable(false);
				// A button whose text is null or empty is left out of the dialog.
				if (button1Text != null && button1Text.length() > 0) {
					builder.setPositiveButton(button1Text, sendButton(activity, button1));
				}
				if (button2Text != null && button2Text.length() > 0) {
					builder.setNegativeButton(button2Text, sendButton(activity, button2));
				}
				builder.show();
			}
		});
	}

	/**
	 * Each listener closes over its own number, so the positive button sends button1 and the
	 * negative one button2, whatever value DialogInterface passes as which.
	 */
	private static DialogInterface.OnClickListener sendButton(final VelverelActivity activity, final int button) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						VelverelActivity.alertCallback(button);
					}
				});
			}
		};
	}
}
