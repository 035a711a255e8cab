/*
 * Two callbacks, one per outcome; only the failure carries a reason text.
 */
package com.igaworks.adbrix.line;

/**
 * Told on the main thread whether InitCrossPromotion loaded the app's configuration.
 */
public interface InitInterstitialAdEventListener {

	public void OnInitSuccess();

	public void OnInitFail(String reason);
}
