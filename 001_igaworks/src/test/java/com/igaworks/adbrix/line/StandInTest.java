/*
 * Base for the Robolectric tests: each test gets a fresh AdPlatformStandIn, ADID registered as the
 * advertising ID and a resumed Activity, and the server is closed after the test. The class is its
 * own SDK listener, so every callback lands in callbacks as one string, in arrival order. The
 * helpers make their call and then poll with await until that call has had an effect.
 */
package com.igaworks.adbrix.line;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.example.crosspromo.stubs.AdPlatformStandIn;
import org.example.crosspromo.stubs.AdvertisingIdServiceStandIn;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the SDK as the host app of src/test/AndroidManifest.xml does, against the stand-ins.
 */
public abstract class StandInTest implements InitInterstitialAdEventListener, ShowInterstitialAdEventListener {

	protected static final String ADID = "3f2c9a1e-adid-0001";
	protected static final String SPACE = "main_interstitial";

	protected AdPlatformStandIn standIn;
	protected Activity activity;
	/**
	 * Thread-safe list, since listener calls and the test's reads may come from different threads.
	 */
	protected final List<String> callbacks = new CopyOnWriteArrayList<String>();

	@Before
	public void startStandIns() throws Exception {
		standIn = AdPlatformStandIn.start();
		AdvertisingIdServiceStandIn.register(RuntimeEnvironment.getApplication(), ADID);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopStandIns() throws Exception {
		standIn.stop();
	}

	/** Serves the stand-in's config with one field replaced, then inits. */
	protected void initWith(String field, Object value) throws Exception {
		// Starts from config(APP_KEY), which returns an earlier override before the kept file, so
		// within one test a second initWith keeps the first field too.
		JSONObject config = new JSONObject(standIn.config(AdPlatformStandIn.APP_KEY));
		config.put(field, value);
		standIn.serveConfig(AdPlatformStandIn.APP_KEY, config.toString());
		init();
	}

	protected void init() {
		// Counting first means only a callback that comes after this call ends the wait, whether
		// it is OnInitSuccess or OnInitFail.
		int before = callbacks.size();
		AdbrixLineCrossPromotionController.getInstance().InitCrossPromotion(activity, this);
		await(() -> callbacks.size() > before);
	}

	/** Shows an interstitial of SPACE and waits for the screen that the SDK starts. */
	protected Intent showAd() {
		AdbrixLineCrossPromotionController.getInstance().ShowInterstitial(activity, SPACE, this);
		final Intent[] started = new Intent[1];
		await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	protected String showFailure(String spaceKey) {
		int before = callbacks.size();
		AdbrixLineCrossPromotionController.getInstance().ShowInterstitial(activity, spaceKey, this);
		await(() -> callbacks.size() > before);
		// The first callback after the call, for example "OnShowInterstitialFailure: <spaceKey>:
		// <reason>".
		return callbacks.get(before);
	}

	/** Runs the main looper until condition holds, for at most ten seconds. */
	protected static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		// A condition that already holds returns without idling. Each round runs the main looper's
		// due tasks, then sleeps 10 ms so other threads can progress; once 10000 ms have passed,
		// the assert fails the test.
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	@Override
	public void OnInitSuccess() {
		callbacks.add("OnInitSuccess");
	}

	@Override
	public void OnInitFail(String reason) {
		callbacks.add("OnInitFail: " + reason);
	}

	@Override
	public void OnShowInterstitialSuccess(String spaceKey) {
		callbacks.add("OnShowInterstitialSuccess: " + spaceKey);
	}

	@Override
	public void OnShowInterstitialFailure(String spaceKey, String reason) {
		callbacks.add("OnShowInterstitialFailure: " + spaceKey + ": " + reason);
	}

	@Override
	public void OnCloseInterstitial(String spaceKey) {
		callbacks.add("OnCloseInterstitial: " + spaceKey);
	}
}
