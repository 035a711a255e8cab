/*
 * Holds two version strings for the SDK and its common module, read through static getters.
 */
package com.igaworks.core;

public class IgawUpdateLog {

	protected static String VERSION = "4.2.1a";
	protected static String COMMON_VERSION = "4.2.6a";

	public static String getVersion() {
		return VERSION;
	}
	
	public static String getCommonVersion(){
		return COMMON_VERSION;
	}
}
