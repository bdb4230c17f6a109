/*
 * Writes info messages to the log under the tag MoYuLog.
 */
package com.velverel.plugin.helper;

import android.util.Log;

public class MoYuLog {
	public static void i(String msg) {
		Log.i("MoYuLog", msg);
	}
}
