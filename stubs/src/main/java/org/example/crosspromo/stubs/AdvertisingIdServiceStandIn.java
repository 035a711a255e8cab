/*
 * Call register before code binds the advertising-id intent; every reply then comes from this
 * Binder.
 */
package org.example.crosspromo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for Google Play services' advertising-id service, which can't be had here: a Binder
 * that answers transaction 1 with the id it is given and 2 with limit tracking off, registered
 * with Robolectric so that binding the service's intent reaches it.
 */
public class AdvertisingIdServiceStandIn extends Binder {

    private static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final String advertisingId;

    private AdvertisingIdServiceStandIn(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    /** Makes application's bindService of the advertising-id service connect to a stand-in. */
    public static void register(Application application, String advertisingId) {
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        ComponentName service = new ComponentName("com.google.android.gms", "com.google.android.gms.ads.identifier.service.AdvertisingIdService");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, service, new AdvertisingIdServiceStandIn(advertisingId));
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 2) return super.onTransact(code, data, reply, flags);

        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        if (code == 1) {
            reply.writeString(advertisingId);
        } else {
            // Request data past the interface token is never read, so this is always 0.
            reply.writeInt(0);
        }
        return true;
    }
}
