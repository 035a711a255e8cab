/*
 * Drives the cross promotion through init and show against standIn, which records ad requests,
 * their hosts, impressions and logged events. The tests check the listener callbacks, the intent
 * that opens InterstitialActivity, and the black lists kept in CampaignFilterDAO. Robolectric's
 * package manager holds the meta-data that RequestParameter reads the app key from, so the tests
 * change the key there.
 */
package com.igaworks.adbrix.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.igaworks.adbrix.line.dao.CampaignFilterDAO;
import com.igaworks.adbrix.line.model.PublisherAppConfigModel;
import com.igaworks.adbrix.line.view.InterstitialActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.example.crosspromo.stubs.AdPlatformStandIn;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrossPromotionTest extends StandInTest {

	@Test
	public void initLoadsTheConfigOfTheManifestsAppKey() {
		// One success callback, then the config's fields and the black list of SPACE taken from
		// its campaign filter must all be loaded.
		init();

		assertEquals(Arrays.asList("OnInitSuccess"), callbacks);
		PublisherAppConfigModel config = AdbrixLineCrossPromotionController.getInstance().getConfig();
		assertEquals("Demo App", config.getApp_name());
		assertEquals("pub-001", config.getPublisher_id());
		assertEquals(Arrays.asList(SPACE), config.getAvailable_spaces());
		assertEquals(3.0, config.getReward_convert_rate(), 0);
		assertEquals(Arrays.asList("cp-retired"), CampaignFilterDAO.getInstance().getBlackList(SPACE));
	}

	@Test
	public void initKeepsNonAsciiTextWholeAcrossReads() throws Exception {
		// U+C571 takes three bytes in UTF-8, so the name is 3000 bytes long and a read of the
		// answer may end inside a character; the test checks that it still comes back whole.
		StringBuilder name = new StringBuilder();
		for (int i = 0; i < 1000; i++) {
			name.append('\uC571');
		}
		initWith("app", new JSONObject(standIn.config(AdPlatformStandIn.APP_KEY)).getJSONObject("app").put("name", name));

		assertEquals(name.toString(), AdbrixLineCrossPromotionController.getInstance().getConfig().getApp_name());
	}

	@Test
	public void initFailsForAnAppKeyWithoutConfigAndForAConfigThatIsNotJson() throws Exception {
		PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		// Changing the meta-data makes getAppkey return a key that standIn has no config for; the
		// line after init restores the real key for the second case.
		shadowOf(packageManager).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData.putString("app_key", "unknown-app-key");
		init();
		shadowOf(packageManager).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData.putString("app_key", AdPlatformStandIn.APP_KEY);
		standIn.serveConfig(AdPlatformStandIn.APP_KEY, "<html>not a config</html>");
		init();

		// Each init reports exactly one failure, in order: no config for the key, then a config
		// that isn't JSON.
		assertEquals(Arrays.asList("OnInitFail: SDK can not receive config file from server", "OnInitFail: Fail to convert JSON to model"), callbacks);
	}

	@Test
	public void showRequestsAnAdAndOpensTheInterstitial() throws Exception {
		init();
		Intent intent = showAd();

		assertEquals(Arrays.asList("ads.example"), standIn.adHosts);
		JSONObject request = standIn.adRequests.get(0);
		// The ad request must carry the ADID, the app key, the currency and the config's black
		// list.
		assertEquals(ADID, request.getJSONObject("device").getString("id"));
		assertEquals(AdPlatformStandIn.APP_KEY, request.getJSONObject("app").getString("id"));
		assertEquals("KRW", request.getString("currency"));
		assertEquals("[\"cp-retired\"]", request.getJSONObject("campaign_key_filter").getJSONArray("campaign_key_list").toString());

		assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("cp-puzzle", intent.getStringExtra("campaignKey"));
		assertEquals("Puzzle Land", intent.getStringExtra("campaignTitle"));
		assertEquals("http://img.example/creative.png", intent.getStringExtra("imageURL"));
		assertEquals(2.5, intent.getDoubleExtra("bid_price", 0), 0);
		assertEquals("coins", intent.getStringExtra("reward_name"));
		// Only the start of the click URL is fixed, so custom_param's value is left unchecked.
		assertTrue(intent.getStringExtra("redirectURL").startsWith("http://click.example/click?campaign_key=cp-puzzle&custom_param="));

		// The IMPRESSION event is posted off the main thread, so the test waits until it is logged
		// before reading it.
		await(() -> standIn.events.size() == 1);
		assertEquals(Arrays.asList("http://imp.example/impression?campaign_key=cp-puzzle"), standIn.impressions);
		Map<String, String> event = standIn.events.get(0);
		assertEquals("IMPRESSION", event.get("event_type"));
		assertEquals("cp-puzzle", event.get("campaign_key"));
		assertEquals(ADID, event.get("adid"));
		assertEquals(AdPlatformStandIn.APP_KEY, event.get("app_key"));
	}

	@Test
	public void showFailsWithoutConfigWithoutSpacesAndForAnUnknownSpaceKey() throws Exception {
		// Checks three refusals in turn: an empty space list, a space key missing from the list,
		// and a failed init. A failed init also leaves no usable config behind.
		initWith("available_spaces", new JSONArray());
		assertEquals("OnShowInterstitialFailure: main_interstitial: Avaialbe spaceKey list is empty.", showFailure(SPACE));

		initWith("available_spaces", new JSONArray().put(SPACE));
		assertEquals("OnShowInterstitialFailure: side_banner: Invalid spaceKey.", showFailure("side_banner"));

		standIn.serveConfig(AdPlatformStandIn.APP_KEY, "not json");
		init();
		assertEquals("OnShowInterstitialFailure: main_interstitial: Configuration is not ready. Pls call InitCrossPromotion", showFailure(SPACE));

		// None of the refusals may reach the ad server.
		assertTrue(standIn.adRequests.isEmpty());
	}

	@Test
	public void showReportsAnEmptyAdAnswer() throws Exception {
		// This black list is meant to leave nothing to serve, so the answer comes back empty while
		// one request is still made.
		JSONObject filter = new JSONObject().put("space_key", SPACE).put("type", "black_list")
				.put("campaign_key_list", new JSONArray().put("cp-retired").put("cp-puzzle").put("cp-racing"));
		initWith("campaign_filters", new JSONArray().put(filter));

		assertEquals("OnShowInterstitialFailure: main_interstitial: Load AdSpot >> Response null. Ads are not served to you", showFailure(SPACE));
		assertEquals(1, standIn.adRequests.size());
	}

	@Test
	public void showAsksTheTestHostInTestModeAndForATestDevice() throws Exception {
		// Test mode sends the request to the test host and its absence to the normal host. Listing
		// the device's ADID as a test device sends it to the test host too.
		initWith("is_test_mode", true);
		showAd();
		initWith("is_test_mode", false);
		showAd();
		initWith("test_device_id_list", new JSONArray().put(ADID));
		showAd();

		assertEquals(Arrays.asList("ads-test.example", "ads.example", "ads-test.example"), standIn.adHosts);
	}

	@Test
	public void blackListGrowsWhileCandidatesRemainThenReturnsToTheOriginal() throws Exception {
		init();
		ArrayList<String> served = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			served.add(showAd().getStringExtra("campaignKey"));
		}

		assertEquals(Arrays.asList("cp-puzzle", "cp-racing", "cp-puzzle"), served);
		ArrayList<String> blackLists = new ArrayList<String>();
		for (JSONObject request : standIn.adRequests) {
			blackLists.add(request.getJSONObject("campaign_key_filter").getJSONArray("campaign_key_list").toString());
		}
		assertEquals(Arrays.asList("[\"cp-retired\"]", "[\"cp-retired\",\"cp-puzzle\"]", "[\"cp-retired\"]"), blackLists);
		assertEquals(Arrays.asList("cp-retired"), CampaignFilterDAO.getInstance().getOriginalBlackList(SPACE));
	}
}
