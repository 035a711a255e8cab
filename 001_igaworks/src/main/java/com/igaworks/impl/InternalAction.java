/*
 * Holds the executor that every blocking SDK request runs on.
 */
package com.igaworks.impl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InternalAction {

	/** Runs the SDK's network work off the main thread. */
	public static final ExecutorService NETWORK_EXECUTOR = Executors.newCachedThreadPool();
}
