/*
 * Binds to the advertising-id service, waits up to ten seconds on a worker thread for its binder,
 * asks it for the id with a raw binder transaction and unbinds on every path after a successful
 * bind. The ServiceConnection hands the binder to the waiting thread through a one-slot queue.
 * transact writes the interface token, makes the call and returns the reply parcel, which
 * getAdvertisingIdInfo reads and then recycles.
 */
package com.velverel.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

// Reads the advertising id from Google Play services' advertising-id service over its binder.
public class AdvertisingIdClient {
	/**
	 * Interface descriptor that transact writes at the start of every request parcel.
	 */
	private static final String TOKEN = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

	public static final class AdInfo {
		private final String mAdvertisingId;

		AdInfo(String advertisingId) {
			mAdvertisingId = advertisingId;
		}

		public String getId() {
			return mAdvertisingId;
		}
	}

	// Blocks until the service answers, so it must run off the main thread.
	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		// onServiceConnected is delivered on the main looper, so waiting on that thread would
		// block the very callback that fills the queue.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException("Cannot be called from the main thread");
		}
		// Capacity one: only the first binder is kept, and offer returns at once instead of
		// blocking the main thread that calls onServiceConnected.
		final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A null binder is not queued, so the wait below ends in the timeout IOException.
				if (service != null) {
					binders.offer(service);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			throw new IOException("Google Play services not available");
		}
		try {
			// poll returns null after ten seconds with no binder, which becomes the IOException
			// below.
			IBinder binder = binders.poll(10, TimeUnit.SECONDS);
			if (binder == null) {
				throw new IOException("Google Play services did not answer");
			}
			Parcel idReply = transact(binder, 1);
			try {
				return new AdInfo(idReply.readString());
			} finally {
				// The reply is recycled whether or not readString succeeds, and the outer finally
				// then releases the binding.
				idReply.recycle();
			}
		} finally {
			context.unbindService(connection);
		}
	}

	/**
	 * Writes the token into a fresh request parcel, makes a synchronous call (flags 0) and
	 * rethrows any exception the service wrote into the reply. Only the request parcel is recycled
	 * here; the returned reply belongs to the caller, who must recycle it.
	 */
	private static Parcel transact(IBinder binder, int code) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(TOKEN);
			binder.transact(code, data, reply, 0);
			reply.readException();
			return reply;
		} finally {
			data.recycle();
		}
	}
}
