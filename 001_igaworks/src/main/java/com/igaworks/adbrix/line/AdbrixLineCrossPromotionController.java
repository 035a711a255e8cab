/*
 * Runs the cross-promotion interstitial flow as a lazily created singleton. InitCrossPromotion
 * downloads a per-app JSON config on the network executor, parses it into a
 * PublisherAppConfigModel and publishes it to the shared config field. ShowInterstitial reads that
 * config to check the space key, gets or creates a cached InterstitialAdSpot, resolves the
 * advertising id once, and asks the spot to request content. InitCrossPromotion must finish
 * successfully first, or ShowInterstitial only reports failure. All listener callbacks are posted
 * to the main looper.
 */
package com.igaworks.adbrix.line;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.igaworks.adbrix.line.dao.CampaignFilterDAO;
import com.igaworks.adbrix.line.model.CampaignFilter;
import com.igaworks.adbrix.line.model.PublisherAppConfigModel;
import com.igaworks.adbrix.line.view.InterstitialAdSpot;
import com.igaworks.core.AdvertisingIdClient;
import com.igaworks.core.DeviceIDManger;
import com.igaworks.core.RequestParameter;
import com.igaworks.impl.InternalAction;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdbrixLineCrossPromotionController {
	public static boolean isTestMode = false;

	public static boolean isAndroidNative = true;

	/**
	 * The single %s takes the app key; for example, app key "abc" gives
	 * ".../app_configs/abc/config.json".
	 */
	public static final String CONFIG_JSON_URL_FORMAT = "http://liveops-config.example/app_configs/%s/config.json";

	public static final String INTERSTITIAL_REQ_LIVE_URL = "http://dsp-live.example/IgaCrossPromotion";
	public static final String INTERSTITIAL_REQ_DEV_URL = "http://bidder-dev.example/IgaCrossPromotion";
	public static final String LINE_LOG_POST_BACK = "http://eventlog.example/v3/event/log";

	/**
	 * Holds one InterstitialAdSpot per space key, so repeated calls for the same key reuse the
	 * same object.
	 */
	private HashMap<String, InterstitialAdSpot> InterstitialAdSpotMap = new HashMap<String, InterstitialAdSpot>();

	/**
	 * Written by the network executor thread in JSON2ConfigModel and read by ShowInterstitial on
	 * the caller's thread. It stays null until a parse succeeds and is reset to null when a parse
	 * fails.
	 */
	private volatile PublisherAppConfigModel config;

	public PublisherAppConfigModel getConfig() {
		return config;
	}

	/**
	 * Cached after the first successful lookup; ShowInterstitial fetches the advertising id only
	 * while this is null or empty.
	 */
	private String adid;

	public String getAdid() {
		return adid;
	}


	private static AdbrixLineCrossPromotionController INSTANCE = null;

	private AdbrixLineCrossPromotionController(){}
	/**
	 * @Description
	 * Get AdbrixLineCrossPromotionController singleton object.
	 * @return AdbrixLineCrossPromotionController
	 */
	public static AdbrixLineCrossPromotionController getInstance(){

		// Creates the instance on first use; later calls return the same object.
		if(INSTANCE == null)
			INSTANCE = new AdbrixLineCrossPromotionController();

		return INSTANCE;
	}
	/**
	 * @Description
	 * Get InterstitialAdSpot object
	 * @param adSpotKey
	 * as string value
	 * @return InterstitialAdSpot (InterstitialAdSpot object)
	 */
	public InterstitialAdSpot getInterstitialAdSpotInstance(Context context, String adSpotKey){
		// For a key already seen, returns the stored spot and ignores the context argument.
		// Otherwise it builds a new spot with this context and stores it.
		InterstitialAdSpot igawAdSpot = null;


		if(InterstitialAdSpotMap == null)
			InterstitialAdSpotMap = new HashMap<String, InterstitialAdSpot>();

		if(InterstitialAdSpotMap.containsKey(adSpotKey)){
			igawAdSpot = InterstitialAdSpotMap.get(adSpotKey);
		}else{
			igawAdSpot = new InterstitialAdSpot(context, adSpotKey);
			InterstitialAdSpotMap.put(adSpotKey, igawAdSpot);
		}

		return igawAdSpot;
	}


	/** 
	 * Get the configuration file from S3.<br/>
	 * Json config file path = CONFIG_JSON_URL_FORMAT filled with the app key.
	 * if configuration file loading is failed, can lead to ShowInterstitial failed, So please check in InitCrossPromotion Listener.
	 * @param listener Checks if the initialization is successfully done. if initialization is failed, it cause cross promotion failed
	 */
	public void InitCrossPromotion(final Activity activity, final InitInterstitialAdEventListener listener){
		// The download and parse run off the caller's thread, so this method returns at once and
		// results arrive later through the listener.
		InternalAction.NETWORK_EXECUTOR.execute(new Runnable(){

			@Override
			public void run() {
				try{
					String appKey = RequestParameter.getATRequestParameter(activity).getAppkey();

					String url = String.format(CONFIG_JSON_URL_FORMAT, appKey);



					String configJson = loadJSONFromS3(url);
					// A null body, from a network or URL error in loadJSONFromS3, or an empty body
					// after trimming is reported as a failed init.
					if(configJson!=null && !configJson.equals("")){
						JSON2ConfigModel(configJson);

						// JSON2ConfigModel leaves config null when the JSON does not parse, so a
						// null here signals a conversion failure.
						if(config == null){
							new Handler(Looper.getMainLooper()).post(new Runnable() {

								@Override
								public void run() {
									// Exceptions thrown by the listener are swallowed so that they
									// cannot escape the posted runnable on the main thread.
									try{
										if(listener!=null){
											listener.OnInitFail("Fail to convert JSON to model");
										}
									}catch(Exception e){}
								}

							});
						}else{
							new Handler(Looper.getMainLooper()).post(new Runnable() {

								@Override
								public void run() {
									try{
										if(listener!=null){
											listener.OnInitSuccess();
										}
									}catch(Exception e){}
								}

							});
						}
					}else{
						Log.e("LineIgawAdbrix", "SDK can not receive config file at " + url);
						new Handler(Looper.getMainLooper()).post(new Runnable() {

							@Override
							public void run() {
								try{
									if(listener!=null){
										listener.OnInitFail("SDK can not receive config file from server");
									}
								}catch(Exception e){}
							}

						});
					}				

				}catch(Exception e){
					// Exceptions from building the app key or the URL are only printed, and the
					// listener receives no callback.
					e.printStackTrace();
				}	
			}

		});


	}
	/**
	 * Request interstitial ad for the given space key.<br/>
	 * Failures (missing configuration, no available spaces, invalid space key, no advertising id) are reported through the listener.
	 * @param activity request activity
	 * @param spacekey Cross promotion space key
	 * @param listener Cross promotion listener for callback
	 */

	public void ShowInterstitial(final Activity activity, final String spacekey, final ShowInterstitialAdEventListener listener){

		try{
			// Each failed check posts one failure callback and returns before any ad spot is
			// created or requested.
			if(config == null){
				Log.d("LineIgawAdbrix", "ShowInterstitial >> Config is null. Pls call InitCrossPromotion function");

				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						try{
							if(listener!=null){
								listener.OnShowInterstitialFailure(spacekey, "Configuration is not ready. Pls call InitCrossPromotion");
							}
						}catch(Exception e){}
					}

				});


				return;
			}

			ArrayList<String> availableSpaces = config.getAvailable_spaces();

			// JSON2ConfigModel sets available spaces only for a non-empty array, so a missing or
			// empty "available_spaces" ends here.
			if(availableSpaces == null){
				Log.d("LineIgawAdbrix", "ShowInterstitial >> No available spaceKey.");

				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						try{
							if(listener!=null){
								listener.OnShowInterstitialFailure(spacekey, "Avaialbe spaceKey list is empty.");
							}
						}catch(Exception e){}
					}

				});

				return;
			}

			// The space key must match one of the config's strings exactly, compared with equals.
			if(!availableSpaces.contains(spacekey)){
				Log.d("LineIgawAdbrix", "ShowInterstitial >> Invalid spaceKey: " + spacekey);

				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						try{
							if(listener!=null){
								listener.OnShowInterstitialFailure(spacekey, "Invalid spaceKey.");
							}
						}catch(Exception e){}
					}

				});

				return;
			}

			final InterstitialAdSpot adspot = this.getInterstitialAdSpotInstance(activity, spacekey);
			
			// The spot is cached, so each call replaces the listener set by any earlier call for
			// the same key.
			adspot.setIgawAdSpotListener(listener);

			final String appKey = RequestParameter.getATRequestParameter(activity).getAppkey();

			// The first request has no advertising id yet. The lookup runs on the executor, and
			// the ad request is made from the lookup callback, which also stores the id for later
			// calls.
			if(adid==null || adid.equals("")){
				// Fetch the advertising id off the main thread before requesting the ad
				InternalAction.NETWORK_EXECUTOR.execute(new Runnable() {
					@Override
					public void run() {
						DeviceIDManger.getInstance(activity).getAndroidADID(activity, new AdvertisingIdClient.ADIDCallbackListener() {
							
							@Override
							public void onResult(AdvertisingIdClient.AdInfo adInfo) {
								if(adInfo!=null){
									adid = adInfo.getId();
									adspot.requestAdContent(activity, adid, appKey);
								}else{
									new Handler(Looper.getMainLooper()).post(new Runnable() {

										@Override
										public void run() {
											try{
												if(listener!=null){
													listener.OnShowInterstitialFailure(spacekey, "Can not get the advertising id.");
												}
											}catch(Exception e){}
										}

									});
								}
							}
						});
						
					}
				});
			}else{
				// When an id is already cached, the request goes ahead without another lookup.
				adspot.requestAdContent(activity, adid, appKey);
			}

		}catch(Exception e){
			// Unexpected exceptions are only printed, and the listener receives no callback for
			// them.
			e.printStackTrace();
		}	
	}

	/**
	 * Returns the whole response body decoded as UTF-8 and trimmed. It returns null on a malformed
	 * URL or an I/O error, and InitCrossPromotion treats that null as a failure.
	 */
	private String loadJSONFromS3(String configFileUrl){
		String json = null;
		try {
			URL url = new URL(configFileUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = new BufferedInputStream(url.openStream());
			ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
			byte[] byteArray = new byte[1024];
			int readCount;

			// read returns up to 1024 bytes per call and -1 at end of stream; each chunk is
			// appended until the stream ends.
			while((readCount = input.read(byteArray)) != -1){
				responseBuffer.write(byteArray, 0, readCount);
			}
			input.close();
			connection.disconnect();
			// Trimming turns a body of only whitespace into "", which InitCrossPromotion rejects.
			json = responseBuffer.toString("UTF-8").trim();

		}catch(MalformedURLException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}
		return json;
	}


	/**
	 * Builds a fresh model in which every key is optional; a key that is missing or JSON null
	 * leaves that field at the model's default. The local config hides the field until it is
	 * assigned at the end.
	 */
	private void JSON2ConfigModel(String configJson){

		try{
			JSONObject obj = new JSONObject(configJson);
			// Filled before it is published, so ShowInterstitial never sees a half-parsed config.
			PublisherAppConfigModel config = new PublisherAppConfigModel();

			if(obj.has("is_no_ad") && !obj.isNull("is_no_ad")){
				config.setIs_no_ad(obj.getBoolean("is_no_ad"));
			}

			if(obj.has("is_test_mode") && !obj.isNull("is_test_mode")){
				config.setIs_test_mode(obj.getBoolean("is_test_mode"));
			}

			// An empty array leaves the test device list unset.
			if(obj.has("test_device_id_list") && !obj.isNull("test_device_id_list")){
				JSONArray test_device_id_array = obj.getJSONArray("test_device_id_list");

				if(test_device_id_array != null && test_device_id_array.length()>0){
					ArrayList<String> testDeviceList = new ArrayList<String>();
					for(int i=0; i<test_device_id_array.length(); i++){
						testDeviceList.add(test_device_id_array.getString(i));
					}
					config.setTest_device_id_list(testDeviceList);
				}
			}

			if(obj.has("app") && !obj.isNull("app")){
				JSONObject app = obj.getJSONObject("app");
				if(app.has("id") && !app.isNull("id")){
					config.setApp_id(app.getString("id"));
				}

				if(app.has("name") && !app.isNull("name")){
					config.setApp_name(app.getString("name"));
				}
				if(app.has("bundle") && !app.isNull("bundle")){
					config.setApp_bundle(app.getString("bundle"));
				}

				if(app.has("storeurl") && !app.isNull("storeurl")){
					config.setApp_storeurl(app.getString("storeurl"));
				}

				// Unlike the other arrays, "cat" is stored even when it is empty, as an empty
				// list.
				if(app.has("cat") && !app.isNull("cat")){
					JSONArray catArray = app.getJSONArray("cat");
					ArrayList<String> catList = new ArrayList<String>();
					if(catArray != null && catArray.length() > 0){
						for(int i=0; i<catArray.length(); i++){

							catList.add(catArray.getString(i));
						}

					}
					config.setApp_cat(catList);
				}

				if(app.has("ver") && !app.isNull("ver")){
					config.setApp_ver(app.getString("ver"));
				}

				if(app.has("publisher") && !app.isNull("publisher")){
					JSONObject publisher = app.getJSONObject("publisher");

					if(publisher.has("id") && !publisher.isNull("id")){
						config.setPublisher_id(publisher.getString("id"));
					}
					if(publisher.has("name") && !publisher.isNull("name")){
						config.setPublisher_name(publisher.getString("name"));
					}


				}
			}

			// An empty array leaves available spaces null, so ShowInterstitial later reports that
			// the list is empty.
			if(obj.has("available_spaces") && !obj.isNull("available_spaces")){

				JSONArray available_spaces = obj.getJSONArray("available_spaces");

				if(available_spaces != null && available_spaces.length() > 0){
					ArrayList<String> spaceList = new ArrayList<String>();

					for(int i=0; i<available_spaces.length(); i++){
						spaceList.add(available_spaces.getString(i));
					}
					config.setAvailable_spaces(spaceList);
				}
			}

			// Every array element becomes a CampaignFilter, including elements with no "type";
			// "space_key" and "type" are checked with has only.
			if(obj.has("campaign_filters") && !obj.isNull("campaign_filters")){
				JSONArray campaign_filters = obj.getJSONArray("campaign_filters");
				if(campaign_filters!=null && campaign_filters.length()>0){
					ArrayList<CampaignFilter> cpFilterList = new ArrayList<CampaignFilter>();
					for(int i=0; i<campaign_filters.length(); i++){
						CampaignFilter model = new CampaignFilter();
						JSONObject cpFilterObj = campaign_filters.getJSONObject(i);

						if(cpFilterObj.has("space_key")){
							model.setSpace_key(cpFilterObj.getString("space_key"));
						}

						if(cpFilterObj.has("type")){
							model.setType(cpFilterObj.getString("type"));

							// Only "black_list" filters read their key list; other types keep just
							// the space key and type.
							if(cpFilterObj.getString("type").equals("black_list")){

								if(cpFilterObj.has("campaign_key_list") && !cpFilterObj.isNull("campaign_key_list")){

									JSONArray black_list = cpFilterObj.getJSONArray("campaign_key_list");
									if(black_list != null && black_list.length() > 0){
										ArrayList<String> list = new ArrayList<String>();
										for(int j=0; j<black_list.length(); j++){
											list.add(black_list.getString(j));
										}
										model.setCampaign_key_list(list);
										// A non-empty black list is written to CampaignFilterDAO
										// under the filter's space key, both as the current list
										// and as the original list. For example, space "s1" with
										// ["c1","c2"] stores ["c1","c2"] twice. These writes
										// happen during parsing, so they remain even if a later
										// key fails to parse.
										CampaignFilterDAO.getInstance().upSertBlackList(model.getSpace_key(), list);
										CampaignFilterDAO.getInstance().upSertOriginalBlackList(model.getSpace_key(), list);
									}


								}

							}

						}	

						cpFilterList.add(model);
					}
					config.setCampaign_filters(cpFilterList);
				}
			}

			if(obj.has("reward") && !obj.isNull("reward")){

				JSONObject reward = obj.getJSONObject("reward");

				if(reward.has("name")){
					config.setReward_name(reward.getString("name"));
				}
				if(reward.has("convert_rate")){
					// org.json's getDouble also accepts a numeric string, so "1.5" gives 1.5; a
					// non-numeric value throws and fails the whole parse.
					config.setReward_convert_rate(reward.getDouble("convert_rate"));
				}
				if(reward.has("currency")){
					config.setReward_currency(reward.getString("currency"));
				}

			}
			// Assigned only after every key has been read, so readers never see a partly filled
			// model.
			this.config = config;

		}catch(JSONException e){
			e.printStackTrace();
			Log.e("LineIgawAdbrix", "Fail to convert JSON to model: " + e.getMessage());
			// The local variable is out of scope in this catch block, so this clears the field
			// itself and drops any earlier config. InitCrossPromotion then reports a failure, and
			// ShowInterstitial rejects requests.
			config = null;
		}
	}

}
