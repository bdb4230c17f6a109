/*
 * Stand-in for Google Play services' advertising-id service, as the device would bind it:
 * transaction 1 answers an id made once.
 */
package com.google.android.gms.ads.identifier;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

public class AdvertisingIdService extends Binder {
	private static final String TOKEN = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
	private final String mId = UUID.randomUUID().toString();

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		// Only code 1 is answered; the real service also reports limit-ad-tracking.
		if (code != 1) {
			return super.onTransact(code, data, reply, flags);
		}
		data.enforceInterface(TOKEN);
		reply.writeNoException();
		reply.writeString(mId);
		return true;
	}
}
