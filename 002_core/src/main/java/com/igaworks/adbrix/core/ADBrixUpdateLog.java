package com.igaworks.adbrix.core;

import com.igaworks.core.IgawUpdateLog;

/**
 * The Class ADBrixUpdateLog.
 *
 */
public class ADBrixUpdateLog extends IgawUpdateLog {
	
	/**
	 * Update version.
	 */
	public static void updateVersion(){
		// Overwrites the static VERSION inherited from IgawUpdateLog, shared by every reader.
		VERSION = "4.2.5a";
	}
}
