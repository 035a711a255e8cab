/*
 * Asks an ad server for one interstitial cross-promotion ad for a space key, parses the JSON reply
 * into an InterstitialModel and launches InterstitialActivity to show it. requestAdContent builds
 * the body with createJSONObjForAdReq and POSTs it on a daemon thread. The reply comes back into
 * callbackLoadAdSpot, which fills the model, then calls updateCpFilterForSpaceKey, impressionLog
 * and openInterstitialAd in that order. The model field is replaced on each reply and cleared on
 * failure. All listener calls, including the public close and success relays, are posted to the
 * main looper.
 */
package com.igaworks.adbrix.line.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.igaworks.adbrix.line.AdbrixLineCrossPromotionController;
import com.igaworks.adbrix.line.HelperFunction;
import com.igaworks.adbrix.line.ShowInterstitialAdEventListener;
import com.igaworks.adbrix.line.dao.CampaignFilterDAO;
import com.igaworks.adbrix.line.model.InterstitialModel;
import com.igaworks.adbrix.line.model.PublisherAppConfigModel;
import com.igaworks.core.IgawLogger;
import com.igaworks.core.RequestParameter;
import com.igaworks.impl.InternalAction;
import com.igaworks.interfaces.HttpCallbackListener;
import com.igaworks.net.DeeplinkHttpUrlConnectionThread;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialAdSpot {
	private final String TAG = "LineIgawInterstitialAdSpot";
	private String spacekey = "";
	/**
	 * The model parsed from the latest reply, read by openInterstitialAd and snapshotted by
	 * impressionLog; set to null after an empty or failed reply.
	 */
	private InterstitialModel mInterstitialModel;
	/**
	 * Optional; every callback checks it for null before use, so failures pass silently when no
	 * listener is set.
	 */
	private ShowInterstitialAdEventListener mInterstitialEventListener;

	public InterstitialAdSpot() { }
	/**
	 * Only the space key is kept; it goes into the request and the blacklist lookup, and is echoed
	 * in every listener callback.
	 */
	public InterstitialAdSpot(Context context, String spaceKey) {
		this.spacekey = spaceKey;
	}

	public void setIgawAdSpotListener(ShowInterstitialAdEventListener presentAdEventListener) {
		mInterstitialEventListener = presentAdEventListener;
	}

	/**
	 * Picks the endpoint, builds the body and sends it off the caller's thread; the reply is
	 * handled later in callbackLoadAdSpot.
	 */
	public void requestAdContent(final Activity activity, String adid, String appKey) {
		try {
			String requestBody = createJSONObjForAdReq(activity, adid, appKey, spacekey);
			if (AdbrixLineCrossPromotionController.isTestMode) {
				Log.d("LineIgawAdbrix", "Request: " + requestBody);
			}
			String request_url = "https://ads.example/IgaCrossPromotion";

			// for Ad Config debug mode
			PublisherAppConfigModel mConfig = AdbrixLineCrossPromotionController.getInstance().getConfig();
			// A null config is tolerated here, but createJSONObjForAdReq dereferences it, throws
			// inside its own catch and returns null, which leads to the failure branch below.
			if (mConfig != null && mConfig.isIs_test_mode()) {
				request_url = "https://ads-test.example/IgaCrossPromotion";
				Log.d("LineIgawAdbrix", "Interstitial >> In Test mode");
			}

			// for registered test devices
			if (mConfig != null && mConfig.getTest_device_id_list() != null && mConfig.getTest_device_id_list().contains(adid)) {
				request_url = "https://ads-test.example/IgaCrossPromotion";
				Log.d("LineIgawAdbrix", "Interstitial >> Using test device");
			}

			// A null body means building the request failed, so the failure is reported on the
			// main thread and no request is sent.
			if (requestBody != null && !requestBody.equals("")) {
				// 1 = POST
				Thread thread = new DeeplinkHttpUrlConnectionThread(activity, 1, request_url, requestBody, new HttpCallbackListener() {
					@Override
					public void callback(String response) {
						callbackLoadAdSpot(activity, response);
					}
				});
				thread.setDaemon(true);
				thread.start();
			} else {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (mInterstitialEventListener != null) {
							mInterstitialEventListener.OnShowInterstitialFailure(spacekey, "requestAdContent >> Internal Error");
						}
					}
				});
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Each top-level key is optional, but inside campaign_app_info all five fields are required. A
	 * missing one throws, as does malformed non-empty JSON, and both land in the catch below as a
	 * failure.
	 */
	private void callbackLoadAdSpot(Activity activity, String adResponse) {
		try {
			if (AdbrixLineCrossPromotionController.isTestMode) {
				Log.d("LineIgawAdbrix", "Response: " + adResponse);
			}

			if (adResponse != null && adResponse.length() > 0) {
				JSONObject response = new JSONObject(adResponse);

				mInterstitialModel = new InterstitialModel();

				if(response.has("response_id")){
					mInterstitialModel.setResponse_id(response.getString("response_id"));
				}

				if(response.has("campaign_name")){
					mInterstitialModel.setCampaign_name(response.getString("campaign_name"));
				}

				if(response.has("campaign_key")){
					mInterstitialModel.setCampaign_key(response.getString("campaign_key"));
				}

				if(response.has("campaign_app_info") && !response.isNull("campaign_app_info")){

					JSONObject campaign_app_info = response.getJSONObject("campaign_app_info");

					mInterstitialModel.setApp_id(campaign_app_info.getString("app_id"));
					mInterstitialModel.setApp_package_name(campaign_app_info.getString("package_name"));
					mInterstitialModel.setApp_icon(campaign_app_info.getString("app_icon"));
					mInterstitialModel.setApp_name(campaign_app_info.getString("app_name"));
					mInterstitialModel.setApp_descriptions(campaign_app_info.getString("app_descriptions"));

				}

				if(response.has("creative") && !response.isNull("creative")){
					JSONObject creative = response.getJSONObject("creative");

					mInterstitialModel.setCreative_url(creative.getString("url"));
				}

				if(response.has("impression_url")){
					mInterstitialModel.setImpression_url(response.getString("impression_url"));
				}

				if(response.has("click_url")){

					HashMap<String, String> map = new HashMap<String, String>();

					SharedPreferences demoPref = activity.getSharedPreferences("persistantDemoForTracking", Context.MODE_PRIVATE);
					String usn = demoPref.getString("userId", null);

					// A user with no stored userId is sent with an empty usn rather than being
					// left out.
					if (usn == null) usn = "";
					map.put("usn", usn);
					map.put("agreement_key", AdbrixLineCrossPromotionController.getInstance().getAdid());
					map.put("sub_referral", RequestParameter.getATRequestParameter(activity).getAppkey());
					// getConfig() is not null-checked here; a null config throws and the whole
					// reply is treated as a failure.
					map.put("publisher_app_id", AdbrixLineCrossPromotionController.getInstance().getConfig().getPublisher_id());

					String customParam = HelperFunction.getInstance().getPostDataString(map);
					String custom_param = "&custom_param=" + URLEncoder.encode(customParam, "UTF-8");

					if (AdbrixLineCrossPromotionController.isTestMode) {
						Log.d("LineIgawAdbrix", custom_param);
					}

					mInterstitialModel.setClick_url(response.getString("click_url") +  custom_param);
				}

				if(response.has("space_key")) {
					mInterstitialModel.setSpace_key(response.getString("space_key"));
				}

				if(response.has("candidate_ad_count")) {
					mInterstitialModel.setCandidate_ad_count(response.getInt("candidate_ad_count"));
				}

				if(response.has("bid_price")) {
					mInterstitialModel.setBid_price(response.getDouble("bid_price"));
				}

				if (response.has("currency")) {
					mInterstitialModel.setCurrency(response.getString("currency"));
				}

				// Uses this spot's own key, not the space_key in the reply. The blacklist is
				// updated before the impression is logged and the ad is opened.
				updateCpFilterForSpaceKey(spacekey, mInterstitialModel.getCampaign_key(), mInterstitialModel.getCandidate_ad_count());

				/*
				 * Impression Log
				 */
				impressionLog(activity, spacekey, mInterstitialModel.getImpression_url());
				// openInterstitialAd catches its own errors, so a failed launch is only logged and
				// the listener gets no failure call.
				openInterstitialAd(activity);
			} else {
				// empty response: no ad to show
				mInterstitialModel = null;

				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (mInterstitialEventListener != null) {
							mInterstitialEventListener.OnShowInterstitialFailure(spacekey, "Load AdSpot >> Response null. Ads are not served to you");
						}
					}
				});
			}
		} catch (Exception e) {
			// Reached on JSON errors, missing nested fields or a null config; the model is cleared
			// so no stale ad stays behind.
			Log.d(TAG, "callbackLoadAdSpot response: " + adResponse);

			IgawLogger.Logging(activity, TAG, "callbackLoadAdSpot Error: " + e.getMessage(), 0, true);

			mInterstitialModel = null;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (mInterstitialEventListener != null) {
						mInterstitialEventListener.OnShowInterstitialFailure(spacekey, "Load AdSpot >> Exception!");
					}
				}
			});
		}
	}

	/**
	 * With candidates left, the campaign key is added to the stored blacklist once, so the next
	 * request excludes it. With a count of zero, the stored list is reset to the original list so
	 * rotation starts over. For example, [A] with count 3 and key B gives [A, B]; a later count of
	 * 0 restores the original list.
	 */
	private void updateCpFilterForSpaceKey(String SpaceKey, String CampaignKey, int candidate_ad_count) {
		try {
			if (candidate_ad_count > 0) {
				ArrayList<String> temp = CampaignFilterDAO.getInstance().getBlackList(SpaceKey);
				if (temp == null) {
					temp = new ArrayList<String>();
				}

				if (!temp.contains(CampaignKey)) {
					temp.add(CampaignKey);
				}

				// The list is written back even when the key was already present, so the stored
				// entry always exists after a non-zero count.
				CampaignFilterDAO.getInstance().upSertBlackList(SpaceKey, temp);
			} else {
				ArrayList<String> original = CampaignFilterDAO.getInstance().getOriginalBlackList(SpaceKey);
				if (original == null) {
					original = new ArrayList<String>();
				}
				CampaignFilterDAO.getInstance().upSertBlackList(SpaceKey, original);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Mirrors the host window: the interstitial shows the status bar only when the host is not
	 * fullscreen. It defaults to showing it if the flags can't be read.
	 */
	private void openInterstitialAd(Activity activity) {
		try {
			boolean showStatusBar = true;

			try{
				int flg = activity.getWindow().getAttributes().flags;

				if((flg & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN){
					showStatusBar = false;
				}else{
					showStatusBar = true;
				}
			}catch(Exception ee){
				showStatusBar = true;
			}

			final Intent intent = new Intent(activity, InterstitialActivity.class);
			intent.putExtra("imageURL", mInterstitialModel.getCreative_url());
			intent.putExtra("redirectURL", mInterstitialModel.getClick_url());
			intent.putExtra("interstitialDesc", mInterstitialModel.getApp_descriptions());
			intent.putExtra("adSpotKey", spacekey);
			intent.putExtra("campaignIconURL", mInterstitialModel.getApp_icon());
			intent.putExtra("campaignTitle", mInterstitialModel.getApp_name());
			intent.putExtra("show_status_bar", showStatusBar);
			intent.putExtra("campaignKey", mInterstitialModel.getCampaign_key());
			intent.putExtra("currency", mInterstitialModel.getCurrency());
			// The config is dereferenced without a null check; a throw here is logged and no
			// activity is started.
			PublisherAppConfigModel config = AdbrixLineCrossPromotionController.getInstance().getConfig();
			intent.putExtra("bid_price", mInterstitialModel.getBid_price());
			intent.putExtra("reward_name", config.getReward_name());
			intent.putExtra("reward_convert_rate", config.getReward_convert_rate());
			// NEW_TASK is added so the launch works from the given context regardless of its task
			// state.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("LineIgawAdbrix", "openInterstitialAd Error: " + e.getMessage());
		}
	}

	private void impressionLog(final Activity activity, String SpaceKey, final String impression_url_for_Iga) {
		final InterstitialModel model = mInterstitialModel;

		// Both calls run on the shared network executor, with the impression URL hit before the
		// postback. The model is taken when the task is queued, so a later request can't change it.
		InternalAction.NETWORK_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// Both calls share one try, so an exception from the impression request also skips
				// the postback.
				try {
					HelperFunction.getInstance().PostReq(activity, impression_url_for_Iga, null, null);
					HelperFunction.getInstance().LINE_INTERSTITIAL_POSTBACK(activity, model.getCampaign_key(), "IMPRESSION");
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("LineIgawAdbrix", "Log Postback Error:" + e.getMessage());
				}
			}
		});
	}

	/**
	 * Builds the request JSON, with a fixed 640x640 slot, price_type -1 and a fixed loopback IP.
	 * Language comes from the stored setting and country from the default locale. Any exception,
	 * including a null config, yields null instead of a partial body.
	 */
	private String createJSONObjForAdReq(Context context, String adid, String appKey, String space_key) throws JSONException {
		JSONObject rootObj = new JSONObject();
		JSONObject impressionObj = new JSONObject();
		JSONObject deviceObj = new JSONObject();
		JSONObject appObj = new JSONObject();
		PublisherAppConfigModel config = AdbrixLineCrossPromotionController.getInstance().getConfig();

		try {

			//request_id
			rootObj.put("request_id", UUID.randomUUID());

			//product_id
			rootObj.put("product_id", "iga-cross-promo");

			impressionObj.put("w", 640);
			impressionObj.put("h", 640);
			impressionObj.put("price_type", -1);
			rootObj.put("impression", impressionObj);

			//device
			deviceObj.put("os", "android");
			deviceObj.put("id", adid);
			deviceObj.put("ip", "127.0.0.1");
			Locale locale = Locale.getDefault();
			deviceObj.put("language", CampaignFilterDAO.getInstance().getLanguageSetting(context));
			deviceObj.put("country", locale.getCountry());
			rootObj.put("device", deviceObj);

			//app
			appObj.put("id", appKey);
			appObj.put("name", config.getApp_name());
			appObj.put("bundle", config.getApp_bundle());
			appObj.put("storeurl", config.getApp_storeurl());
			JSONArray catArray = new JSONArray();
			ArrayList<String> catlist = config.getApp_cat();
			// A null or empty category list still sends an empty "cat" array, so the key is always
			// present.
			if (catlist != null && catlist.size() > 0) {
				for(String cat : catlist) {
					catArray.put(cat);
				}
			}
			appObj.put("cat", catArray);
			appObj.put("ver", config.getApp_ver());
			JSONObject publisherObj = new JSONObject();
			publisherObj.put("id", config.getPublisher_id());
			publisherObj.put("name", config.getPublisher_name());
			appObj.put("publisher", publisherObj);
			rootObj.put("app", appObj);

			rootObj.put("currency", config.getReward_currency());

			JSONObject campaign_key_filterObj = new JSONObject();
			campaign_key_filterObj.put("space_key", space_key);
			campaign_key_filterObj.put("type", "black");
			JSONArray blackList = new JSONArray();
			// Reads the same per-space list that updateCpFilterForSpaceKey writes, so campaigns
			// already shown for this space are excluded on the server side.
			ArrayList<String> cpFilterList = CampaignFilterDAO.getInstance().getBlackList(space_key);
			if (cpFilterList != null && cpFilterList.size() > 0) {
				for(String cp : cpFilterList) {
					blackList.put(cp);
				}
			}
			campaign_key_filterObj.put("campaign_key_list", blackList);
			rootObj.put("campaign_key_filter", campaign_key_filterObj);

			rootObj.put("ordering_plan", "static");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("LineIgawAdbrix", "createJSONObjForAdReq Error: " + e.getMessage());
			rootObj = null;
		}

		return rootObj != null ? rootObj.toString() : null;
	}

	/**
	 * Public relay that forwards a close to the listener on the main thread, tagged with this
	 * spot's key.
	 */
	public void OnAdSpotCloseEvent() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mInterstitialEventListener !=null) {
					mInterstitialEventListener.OnCloseInterstitial(spacekey);
				}
			}
		});
	}

	/**
	 * Public relay for a successful show, posted to the main thread like every other listener call
	 * here.
	 */
	public void OnAdSpotShowSuccess() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mInterstitialEventListener !=null) {
					mInterstitialEventListener.OnShowInterstitialSuccess(spacekey);
				}
			}
		});
	}
}
