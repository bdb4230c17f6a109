/*
 * Stand-in for Google Play services' GoogleApiClient: no server. connect() reports on the main
 * thread: failed with NETWORK_ERROR, which has no resolution, when the device has no network;
 * else connected with the device's first Google account; else failed with SIGN_IN_REQUIRED,
 * whose resolution is the system's account picker.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(android.os.Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context mContext;
		private ConnectionCallbacks mCallbacks;
		private OnConnectionFailedListener mFailedListener;

		public Builder(Context context) {
			mContext = context;
		}

		/**
		 * Keeps only the last callbacks set; the real builder registers every one added.
		 */
		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mCallbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			mFailedListener = listener;
			return this;
		}

		/**
		 * The API is dropped, so build() works with none; the real builder requires at least one.
		 */
		public Builder addApi(Api api) {
			return this;
		}

		/**
		 * The scope is dropped too.
		 */
		public Builder addScope(Scope scope) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mContext, mCallbacks, mFailedListener);
		}
	}

	private static final String ACCOUNT_TYPE = "com.google";
	private final Context mContext;
	private final ConnectionCallbacks mCallbacks;
	private final OnConnectionFailedListener mFailedListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mConnecting;
	private String mAccountName;

	private GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		mContext = context;
		mCallbacks = callbacks;
		mFailedListener = failedListener;
	}

	/**
	 * Only local accounts and network state decide the outcome; the real client asks Play
	 * services.
	 */
	public void connect() {
		if (mConnecting || isConnected()) {
			return;
		}
		mConnecting = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mConnecting) {
					return;
				}
				mConnecting = false;
				Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
				ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm.getActiveNetworkInfo() == null) {
					mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.NETWORK_ERROR, null));
				} else if (accounts.length > 0) {
					mAccountName = accounts[0].name;
					mCallbacks.onConnected(null);
				} else {
					mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
							AccountManager.newChooseAccountIntent(null, null, new String[] { ACCOUNT_TYPE }, null, null, null, null)));
				}
			}
		});
	}

	public void disconnect() {
		mConnecting = false;
		mAccountName = null;
	}

	public void reconnect() {
		disconnect();
		connect();
	}

	public boolean isConnected() {
		return mAccountName != null;
	}

	public boolean isConnecting() {
		return mConnecting;
	}

	// The signed-in account's name, null when not connected.
	public String getAccountName() {
		return mAccountName;
	}
}
