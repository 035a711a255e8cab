/*
 * One callback for the whole text answer of a single HTTP request; in the shown code it runs on
 * the thread that made the request.
 */
package com.igaworks.interfaces;

public interface HttpCallbackListener {

	/**
	 * @param response the whole answer, or null when the request failed
	 */
	public void callback(String response);
}
