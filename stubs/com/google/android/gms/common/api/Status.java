/* Stand-in for Google Play services' Status: the outcome of a call, 0 for success. */
package com.google.android.gms.common.api;

public final class Status {
	private final int mStatusCode;

	public Status(int statusCode) {
		mStatusCode = statusCode;
	}

	/**
	 * The real Status also treats negative codes as success.
	 */
	public boolean isSuccess() {
		return mStatusCode == 0;
	}
}
