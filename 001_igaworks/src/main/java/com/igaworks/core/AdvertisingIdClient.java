/*
 * Binds Google Play services' advertising-id service and waits up to 10 seconds for its binder. It
 * then makes two raw binder calls: code 1's reply is read as the id string, and code 2's as an int
 * flag. The binding is always released in a finally. Any failure reaches the caller as an
 * exception, never as a null AdInfo.
 */
package com.igaworks.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Reads the advertising id from Google Play services' advertising-id service.
 */
public class AdvertisingIdClient {

	private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

	public static final class AdInfo {
		private final String advertisingId;
		private final boolean limitAdTrackingEnabled;

		AdInfo(String advertisingId, boolean limitAdTrackingEnabled) {
			this.advertisingId = advertisingId;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return advertisingId;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}

	public interface ADIDCallbackListener {
		public void onResult(AdInfo adInfo);
	}

	/**
	 * Binds the service and reads the id and the limit-tracking flag over its binder. It waits for
	 * the connection, which the main thread delivers, so it must never run on the main thread.
	 */
	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		// Holds one binder. offer never blocks, so a second connection can't stall the main thread
		// and is simply dropped.
		final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>(1);
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A null binder isn't queued, so the wait below ends by timeout.
				if (service != null)
					binders.offer(service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {}
		};

		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		// bindService returning false means no binding was made, so the exception is thrown before
		// the try and nothing is unbound.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
			throw new IOException("Google Play services is not available");

		try {
			// Example: when the service never connects, poll returns null after 10 seconds and the
			// caller gets an IOException.
			IBinder binder = binders.poll(10, TimeUnit.SECONDS);
			if (binder == null)
				throw new IOException("Google Play services did not connect");

			// The id is read first and the flag second; any nonzero int counts as limit ad
			// tracking enabled.
			return new AdInfo(transact(binder, 1).readString(), transact(binder, 2).readInt() != 0);
		} finally {
			context.unbindService(connection);
		}
	}

	/** @return the reply of the transaction, positioned after its exception header */
	private static Parcel transact(IBinder binder, int code) throws RemoteException {
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			// The service checks this interface token against its own descriptor before it handles
			// the call.
			data.writeInterfaceToken(DESCRIPTOR);
			binder.transact(code, data, reply, 0);
			// Rethrows an exception that the service wrote into the reply; otherwise it moves past
			// the header, so the next read gets the payload.
			reply.readException();
			return reply;
		} finally {
			data.recycle();
		}
	}
}
