/*
 * Builds and sends the cross promotion's form posts and loads images packed with the SDK.
 * LINE_INTERSTITIAL_POSTBACK gathers the manifest's app key, the controller's ADID, the campaign
 * and the event into a map. PostReq encodes that map through getPostDataString and hands it to
 * DeeplinkHttpUrlConnectionThread.request, which blocks until the whole answer is read. The
 * singleton holds no state, so every call stands alone.
 */
package com.igaworks.adbrix.line;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.igaworks.adpopcorn.v2.common.APResourceManager;
import com.igaworks.core.RequestParameter;
import com.igaworks.interfaces.HttpCallbackListener;
import com.igaworks.net.DeeplinkHttpUrlConnectionThread;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Network and resource helpers of the cross promotion. The network calls block, so they run on
 * InternalAction.NETWORK_EXECUTOR.
 */
public class HelperFunction {

	private static HelperFunction INSTANCE = null;

	private HelperFunction(){}

	/**
	 * Created lazily; synchronized so two threads calling first at the same moment still get one
	 * instance.
	 */
	public static synchronized HelperFunction getInstance(){
		if(INSTANCE == null)
			INSTANCE = new HelperFunction();

		return INSTANCE;
	}

	/**
	 * @return the image of that name that the SDK's jar ships, or null when it has none
	 */
	public static Bitmap getResource(Context context, boolean isAndroidNative, String name){
		return APResourceManager.getBitmapResource(context, "com/igaworks/adbrix/line/res/" + name);
	}

	/**
	 * POSTs the params form-encoded (an empty body for null) and hands the answer, null when the
	 * request failed, to the listener if one is given.
	 */
	public void PostReq(Context context, String url, HashMap<String, String> params, HttpCallbackListener listener){
		String response = null;
		try{
			// A null map gives an empty body rather than failing. UnsupportedEncodingException is
			// an IOException, so an encoding failure also lands in the catch below.
			String body = params == null ? "" : getPostDataString(params);
			response = new String(DeeplinkHttpUrlConnectionThread.request(url, "application/x-www-form-urlencoded", body.getBytes("UTF-8")), "UTF-8");
		}catch(IOException e){
			Log.e("LineIgawAdbrix", "PostReq to " + url + " failed: " + e.getMessage());
		}

		// The listener runs on the calling thread, right after the blocking request returns; with
		// no listener the answer is dropped.
		if(listener != null)
			listener.callback(response);
	}

	/**
	 * @return the params as k=v&k=v, each key and value URL-encoded in UTF-8
	 */
	public String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException{
		StringBuilder result = new StringBuilder();
		// HashMap keeps no fixed order, so the pairs may come out in any order and the server must
		// read them by name. An empty map gives an empty string.
		for(Map.Entry<String, String> entry : params.entrySet()){
			if(result.length() > 0)
				result.append("&");

			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			// URLEncoder writes a space as + and other unsafe characters as %XX, so campaign_key
			// "a b&c" becomes campaign_key=a+b%26c. A null key or value throws
			// NullPointerException.
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}
		return result.toString();
	}

	/**
	 * Posts one event of a campaign, such as IMPRESSION or CLICK, to LINE_LOG_POST_BACK.
	 */
	public void LINE_INTERSTITIAL_POSTBACK(Context context, String campaignKey, String eventType){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("app_key", RequestParameter.getATRequestParameter(context).getAppkey());
		params.put("adid", AdbrixLineCrossPromotionController.getInstance().getAdid());
		params.put("campaign_key", campaignKey);
		params.put("event_type", eventType);

		// With no listener the server's answer is ignored; the call blocks until the post is done.
		PostReq(context, AdbrixLineCrossPromotionController.LINE_LOG_POST_BACK, params, null);
	}
}
