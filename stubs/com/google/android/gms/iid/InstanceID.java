/*
 * Stand-in for Google Play services' InstanceID: no server. A token is a random id made once per
 * sender id and kept in the app's prefs until it is deleted.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {
	private final SharedPreferences mPrefs;

	private InstanceID(Context context) {
		mPrefs = context.getSharedPreferences("instance_id.xml", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	/**
	 * Ignores scope and extras, giving one token per sender; real tokens also differ by scope.
	 */
	public String getToken(String authorizedEntity, String scope, Bundle extras) {
		String token = mPrefs.getString(authorizedEntity, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			mPrefs.edit().putString(authorizedEntity, token).commit();
		}
		return token;
	}

	public void deleteToken(String authorizedEntity, String scope) {
		mPrefs.edit().remove(authorizedEntity).commit();
	}
}
