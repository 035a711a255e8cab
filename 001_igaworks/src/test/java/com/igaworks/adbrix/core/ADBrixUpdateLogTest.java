/*
 * Calls updateVersion, then checks the version string and the common version string that
 * IgawUpdateLog reports. The two expected strings differ, so a mix-up between the two setters
 * fails the test.
 */
package com.igaworks.adbrix.core;

import static org.junit.Assert.assertEquals;

import com.igaworks.core.IgawUpdateLog;

import org.junit.Test;

public class ADBrixUpdateLogTest {

	@Test
	public void updateVersionSetsThisPartsVersion() {
		ADBrixUpdateLog.updateVersion();

		assertEquals("4.2.2a", IgawUpdateLog.getVersion());
		assertEquals("4.2.6a", IgawUpdateLog.getCommonVersion());
	}
}
