/*
 * Writes SDK messages to logcat under the caller's tag; the int level picks the priority.
 */
package com.igaworks.core;

import android.content.Context;
import android.util.Log;

public class IgawLogger {

	/**
	 * Writes msg to android.util.Log: level 0 as an error, any other level as debug output.
	 */
	public static void Logging(Context context, String tag, String msg, int level, boolean show){
		// Example: level 0 goes to Log.e; levels 1, 3 or -1 all go to Log.d.
		if(level == 0){
			Log.e(tag, msg);
		}else{
			Log.d(tag, msg);
		}
	}
}
