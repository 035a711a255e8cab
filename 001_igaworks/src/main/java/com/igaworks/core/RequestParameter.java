/*
 * Each call of getATRequestParameter makes a fresh object holding the application context.
 * getAppkey reads the manifest meta-data anew each time, so nothing is cached between calls.
 */
package com.igaworks.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the request parameters that the host app declares in its AndroidManifest.
 */
public class RequestParameter {

	/** Name of the application meta-data that holds the app key. */
	public static final String APP_KEY_META_DATA = "app_key";

	private Context context;

	private RequestParameter(Context context){
		// The application context, so holding this object never keeps an Activity alive.
		this.context = context.getApplicationContext();
	}

	public static RequestParameter getATRequestParameter(Context context){
		return new RequestParameter(context);
	}

	/**
	 * @return the app key of the host app's meta-data, or null when it declares none
	 */
	public String getAppkey(){
		try{
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the app declares no meta-data at all.
			if(info.metaData == null || info.metaData.get(APP_KEY_META_DATA) == null)
				return null;

			// toString because Android stores a digit-only meta-data value as a number, so 12345
			// comes back as "12345".
			return info.metaData.get(APP_KEY_META_DATA).toString();
		}catch(PackageManager.NameNotFoundException e){
			return null;
		}
	}
}
