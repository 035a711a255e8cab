/*
 * Process-wide singleton that fetches the advertising id through AdvertisingIdClient and passes it
 * on to a listener.
 */
package com.igaworks.core;

import android.content.Context;
import android.util.Log;

public class DeviceIDManger {

	private static DeviceIDManger INSTANCE = null;

	private DeviceIDManger(){}

	public static synchronized DeviceIDManger getInstance(Context context){
		if(INSTANCE == null)
			INSTANCE = new DeviceIDManger();

		return INSTANCE;
	}

	/**
	 * Looks the advertising id up, blocking, and calls back with it, or with null when Google Play
	 * services can't be reached.
	 */
	public void getAndroidADID(Context context, AdvertisingIdClient.ADIDCallbackListener listener){
		AdvertisingIdClient.AdInfo adInfo = null;
		try{
			// Blocks up to 10 seconds while the connection, delivered on the main thread, arrives,
			// so it can't run on the main thread.
			adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
		}catch(Exception e){
			Log.e("DeviceIDManger", "Fail to get the advertising id: " + e.getMessage());
		}
		// Called exactly once on this thread whether the lookup worked or not; any exception
		// becomes a null result.
		listener.onResult(adInfo);
	}
}
