/*
 * Drives the SDK's InterstitialActivity end to end: openAd inits, lets showAd capture the intent
 * the SDK starts, and builds the activity from that intent, because Robolectric only records a
 * started activity. Both tests then read the ad's views by child index, so they depend on the
 * layout's order.
 */
package com.igaworks.adbrix.line.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.igaworks.adbrix.line.StandInTest;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InterstitialActivityTest extends StandInTest {

	private ActivityController<InterstitialActivity> screen;
	private ViewGroup frame;

	/** Opens the interstitial that the SDK starts for the stand-in's ad. */
	private void openAd() {
		init();
		screen = Robolectric.buildActivity(InterstitialActivity.class, showAd()).setup();
		ViewGroup root = (ViewGroup) screen.get().findViewById(android.R.id.content);
		// The frame's children are, in order, the creative image, the close button and the bottom
		// bar, as the first test reads them.
		frame = (ViewGroup) ((ViewGroup) root.getChildAt(0)).getChildAt(0);
	}

	@Test
	public void showsTheAdAndReportsShownAndClosed() {
		openAd();
		ImageView creative = (ImageView) frame.getChildAt(0);
		ImageView close = (ImageView) frame.getChildAt(1);
		ViewGroup bottom = (ViewGroup) frame.getChildAt(2);
		ImageView icon = (ImageView) bottom.getChildAt(0);
		ViewGroup info = (ViewGroup) bottom.getChildAt(1);

		// The two images are set only some time after setup, so the test waits for them before
		// asserting.
		await(() -> creative.getDrawable() != null && icon.getDrawable() != null);
		assertNotNull(close.getBackground());
		assertEquals("Puzzle Land", ((TextView) info.getChildAt(0)).getText().toString());
		assertEquals("Match three and win", ((TextView) info.getChildAt(1)).getText().toString());
		assertEquals("+7coins", ((TextView) bottom.getChildAt(2)).getText().toString());
		assertEquals(Arrays.asList("OnInitSuccess", "OnShowInterstitialSuccess: main_interstitial"), callbacks);

		close.performClick();
		assertTrue(screen.get().isFinishing());
		// OnCloseInterstitial is awaited only after the activity is destroyed, as the third
		// callback after init and show success.
		screen.pause().stop().destroy();
		await(() -> callbacks.size() == 3);
		assertEquals("OnCloseInterstitial: main_interstitial", callbacks.get(2));
	}

	@Test
	public void clickPostsTheClickAndOpensTheClickUrl() {
		openAd();
		await(() -> standIn.events.size() == 1);

		frame.getChildAt(0).performClick();

		// showAd already took the interstitial's intent, so the next started activity is the one
		// the click opens.
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith("http://click.example/click?campaign_key=cp-puzzle&custom_param="));
		assertTrue(screen.get().isFinishing());
		// The first event came with the show, before the click; the click posts the second.
		await(() -> standIn.events.size() == 2);
		assertEquals("CLICK", standIn.events.get(1).get("event_type"));
		assertEquals("cp-puzzle", standIn.events.get(1).get("campaign_key"));
	}
}
