/*
 * Sets the VERSION field inherited from IgawUpdateLog to this SDK's release string when
 * updateVersion is called.
 */
package com.igaworks.adbrix.core;

import com.igaworks.core.IgawUpdateLog;

public class ADBrixUpdateLog extends IgawUpdateLog {
	
	public static void updateVersion(){
		VERSION = "4.2.2a";
	}
	
}
