/* Stand-in for Google Play services' Scope: names an OAuth scope a GoogleApiClient asks for. */
package com.google.android.gms.common.api;

public final class Scope {
	/**
	 * The URI is discarded; the real Scope keeps it.
	 */
	public Scope(String scopeUri) {
	}
}
