/*
 * Every callback gets the space key, so one listener can serve several spaces; only the failure
 * carries a reason.
 */
package com.igaworks.adbrix.line;

/**
 * Told on the main thread how an interstitial of a space key went.
 */
public interface ShowInterstitialAdEventListener {

	public void OnShowInterstitialSuccess(String spaceKey);

	public void OnShowInterstitialFailure(String spaceKey, String reason);

	public void OnCloseInterstitial(String spaceKey);
}
