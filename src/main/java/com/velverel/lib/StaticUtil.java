/*
 * Static helpers: a permission request that remembers one callback per request code until the
 * activity passes on the result, the device's ANDROID_ID, and a random UUID scoped to the app.
 * requestPermission and onRequestPermissionsResult share mCallbacks, so the activity must forward
 * its result for the callback to run and be released.
 */
package com.velverel.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.SparseArray;

import java.util.UUID;

public class StaticUtil {
	public interface ZbPermissionCallback {
		void permissionSuccess(int requestCode);

		void permissionFail(int requestCode);
	}

	// Callbacks waiting for the answer to a permission request, by request code.
	private static SparseArray<ZbPermissionCallback> mCallbacks = new SparseArray<ZbPermissionCallback>();

	public static void requestPermission(Activity activity, String[] permissions, int requestCode, ZbPermissionCallback callback) {
		// Asks for the whole array as soon as any one permission is missing; if all are already
		// granted, the callback runs at once with no request.
		for (String permission : permissions) {
			if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				// A second request with the same code, made before the first is answered, replaces
				// the first callback.
				mCallbacks.put(requestCode, callback);
				ActivityCompat.requestPermissions(activity, permissions, requestCode);
				return;
			}
		}
		callback.permissionSuccess(requestCode);
	}

	public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		// Results for codes not in the map are ignored.
		ZbPermissionCallback callback = mCallbacks.get(requestCode);
		if (callback == null) {
			return;
		}
		mCallbacks.remove(requestCode);
		// An empty result means the request was interrupted, which counts as refused.
		boolean granted = grantResults.length > 0;
		// One refused permission fails the whole request: results {granted, denied} call
		// permissionFail.
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
		}
		if (granted) {
			callback.permissionSuccess(requestCode);
		} else {
			callback.permissionFail(requestCode);
		}
	}

	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	// A random id made on the first call and kept in the app's prefs.
	public static String getUUID(Context context) {
		SharedPreferences pref = context.getSharedPreferences("device_uuid.xml", Context.MODE_PRIVATE);
		String uuid = pref.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is stored before it is returned.
			pref.edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}
}
