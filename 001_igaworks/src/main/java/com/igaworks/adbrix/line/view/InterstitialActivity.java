/*
 * Shows a dimmed, full-screen interstitial ad whose content comes entirely from the launching
 * Intent's extras, with its view tree built in code. onCreate dims the window, runs initValue to
 * read extras, compute screen scales, build the backgrounds and lock orientation, and then builds
 * the layout. initValue must come first because makeDialog reads every value it sets. The ad image
 * and campaign icon download asynchronously into views that are already on screen. The
 * InterstitialAdSpot found by adSpotKey is told when the ad is shown and again when the Activity
 * is destroyed. Tapping the image sends a CLICK postback, opens the redirect URL and closes; the
 * close icon just closes.
 */
package com.igaworks.adbrix.line.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.igaworks.adbrix.line.AdbrixLineCrossPromotionController;
import com.igaworks.adbrix.line.HelperFunction;
import com.igaworks.adpopcorn.v2.common.APDisplayUtils;
import com.igaworks.adpopcorn.v2.common.APDownloadCallback;
import com.igaworks.adpopcorn.v2.common.APDownloader;
import com.igaworks.adpopcorn.v2.offerwall.view.RoundedImageView;
import com.igaworks.impl.InternalAction;

public class InterstitialActivity extends Activity {

	/**
	 * Always this Activity; it is assigned in initValue and used wherever a Context is needed.
	 */
	private Context context;
	
	private double widthScale;
	private double heightScale;
	
	private View view;
	private GradientDrawable adBg;
	private GradientDrawable btnLlBg;
	private GradientDrawable btnBg;
	private GradientDrawable adTypeBtnBg;
	
	
	/**
	 * Defaults to hidden, so the window goes fullscreen unless the extra asks otherwise.
	 */
	private boolean showStatusBar = false;
	 
	
	private String imageURL = "";
	private String redirectURL = "";
	private String rewardText = "";
	private String interstitialDesc = "";
	private String campaignIconURL = "";
	private String campaignTitle = "";
	private String currency = "";
	private String reward_name = "";
	private double bid_price;
	private double reward_convert_rate;
	private String adSpotKey;
	
	private ImageView adContentsIv;
	private boolean isLandscapeMode;
	private LinearLayout bottomLayout;
	private FrameLayout dialogParentFl;
	/**
	 * Identifies the campaign in the CLICK postback sent from clickCampaign.
	 */
	private String campaignKey;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		// A fresh LayoutParams replaces the window attributes wholesale, dimming what lies behind
		// the window to 80 percent.
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
	    lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	    lpWindow.dimAmount = 0.8f;
	    getWindow().setAttributes(lpWindow);
		
		
		// Must run before makeDialog, which reads the scales, the backgrounds, isLandscapeMode and
		// the URLs set here.
		initValue();		
		view = makeDialog();
		setContentView(view);
		
		//광고 출력 후 noti (noti from app)
				try{
					// Looked up by the adSpotKey extra; any exception is swallowed, so a failed
					// notification never stops the ad from showing.
					InterstitialAdSpot instance = AdbrixLineCrossPromotionController.getInstance().getInterstitialAdSpotInstance(context, adSpotKey);					
					if(instance != null) 
						instance.OnAdSpotShowSuccess();
				}
				catch(Exception e){}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		//광고 닫을 때 noti(noti from app)
		try{
			// Runs on every destroy, whether the ad closed by the close icon, a campaign click,
			// the back key or the system.
			InterstitialAdSpot instance =AdbrixLineCrossPromotionController.getInstance().getInterstitialAdSpotInstance(context, adSpotKey);
			if(instance != null) 
				instance.OnAdSpotCloseEvent();
		}
		catch(Exception e){}
		
	}
	

	/**
	 * Defers to the default, which finishes the Activity and so leads to the close notification in
	 * onDestroy.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
	}
	
	private void initValue(){
		context = this;
		
		
		// initScale must be called before the scale getters, which return values computed for this
		// Activity's display.
		APDisplayUtils.initScale((Activity) context);		
		widthScale = APDisplayUtils.getWidthScale();
		heightScale = APDisplayUtils.getHeightScale();
		
		Intent intent = getIntent();
		
		// Missing string extras come back as null and are passed on unchanged to the text views
		// and downloader.
		imageURL = intent.getStringExtra("imageURL");
		redirectURL = intent.getStringExtra("redirectURL");
		interstitialDesc = intent.getStringExtra("interstitialDesc");
		adSpotKey = intent.getStringExtra("adSpotKey");
		campaignIconURL = intent.getStringExtra("campaignIconURL");
		campaignTitle = intent.getStringExtra("campaignTitle");
		showStatusBar = intent.getBooleanExtra("show_status_bar", false);
		campaignKey = intent.getStringExtra("campaignKey");
		
		currency = intent.getStringExtra("currency");
		bid_price = intent.getDoubleExtra("bid_price", 0d);
		reward_name = intent.getStringExtra("reward_name");
		reward_convert_rate = intent.getDoubleExtra("reward_convert_rate", 0d);
		
		// The cast truncates toward zero; for example, bid_price 2.5 and rate 3 give 7.5, which
		// becomes 7, so rewardText is "7" followed by the reward name.
		int res = (int)(bid_price * reward_convert_rate);
		rewardText = res + reward_name;
		// Fullscreen is set before setContentView runs in onCreate.
		if(!showStatusBar) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                          WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		adBg = new GradientDrawable(Orientation.TOP_BOTTOM, null);
        adBg.setShape(GradientDrawable.RECTANGLE);
        adBg.setStroke(2, Color.parseColor("#36ffffff"));
        adBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        
		adTypeBtnBg = new GradientDrawable(Orientation.TOP_BOTTOM, new int[2]);
		adTypeBtnBg.setShape(GradientDrawable.RECTANGLE);
		adTypeBtnBg.setStroke(3, Color.parseColor("#fad419"));
		adTypeBtnBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		adTypeBtnBg.setCornerRadius((int)(10 * heightScale));
		
		
		// The alpha byte 0xcc makes the bottom bar translucent black, so the ad image shows
		// faintly through it.
		btnLlBg = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{0xcc000000, 0xcc000000});
		btnLlBg.setShape(GradientDrawable.RECTANGLE);		
		btnLlBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		
		
		// Both gradient stops are the same green, so the reward button is a solid rounded
		// rectangle.
		btnBg = new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{0xff07bf3f, 0xff07bf3f});
		btnBg.setShape(GradientDrawable.RECTANGLE);
		btnBg.setStroke(2, Color.parseColor("#07bf3f"));
		btnBg.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		btnBg.setCornerRadius((int)(5 * heightScale));
		
		// Also locks the current orientation, so the layout chosen here stays valid while the ad
		// is open.
		isLandscapeMode = setScreenConfiguration();
		
		
		APDownloader.setContext(context);
	}
	
	
	/**
	 * Returns true only for landscape. For portrait it locks portrait and returns false; for any
	 * other value it returns false and locks nothing, so the portrait layout is used.
	 */
	public boolean setScreenConfiguration(){

		Configuration config = getResources().getConfiguration();	
		
		switch (config.orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	
			return true;
			
		case Configuration.ORIENTATION_PORTRAIT:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	
			return false;	
		default:
			return false;
		}		
	}
	
	public View makeDialog()
	{
		
		// The vertical root centers the single dialog frame on screen.
		LinearLayout llRoot = new LinearLayout(context);
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		llRoot.setLayoutParams(llParams);		
		llRoot.setOrientation(LinearLayout.VERTICAL);
		llRoot.setGravity(Gravity.CENTER);
		
		
		dialogParentFl = new FrameLayout(context);
		LinearLayout.LayoutParams leftParamsFl = null;		
		// In landscape the frame first fills the height so the image can measure it; the post at
		// the end of this method then shrinks the frame to wrap the image.
		if(isLandscapeMode)	leftParamsFl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		else leftParamsFl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		leftParamsFl.gravity = Gravity.CENTER;
		dialogParentFl.setLayoutParams(leftParamsFl);
		
		adContentsIv = new ImageView(context);
		FrameLayout.LayoutParams ivParams = null;
		// Portrait makes a square image 720 units wide scaled by width; landscape starts 720
		// height-scaled units wide at full height, and the post later squares it.
		if(isLandscapeMode)	ivParams = new FrameLayout.LayoutParams((int)(720 * heightScale),LinearLayout.LayoutParams.MATCH_PARENT);
		else ivParams = new FrameLayout.LayoutParams((int)(720 * widthScale),(int)(720* widthScale));

		
		adContentsIv.setLayoutParams(ivParams);
		adContentsIv.setScaleType(ScaleType.FIT_XY);
		
		dialogParentFl.addView(adContentsIv);
				
		// Size 0,0 is passed for the ad image. A null bitmap is ignored, leaving the image empty
		// but still clickable.
		APDownloader.downloadCallback(imageURL, adContentsIv, 0, 0, new APDownloadCallback() {
			
			@Override
			public void onBitmapCallback(Bitmap resultBitmap) {
				if (resultBitmap != null) {	
					adContentsIv.setImageBitmap(resultBitmap);
				}

			}
		});
		
		
		
		adContentsIv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clickCampaign(redirectURL);
				
				
			}
		});
		
		// The FrameLayout stacks children in the order they are added, so this icon, pinned right,
		// sits over the image's top-right corner.
		ImageView closeFi = new ImageView(context);
		FrameLayout.LayoutParams closeFiParams = new FrameLayout.LayoutParams((int)(60 * widthScale), (int)(60 * widthScale));
		closeFiParams.gravity = Gravity.RIGHT;
		
		
		closeFi.setBackgroundDrawable(new BitmapDrawable(HelperFunction.getResource(context, AdbrixLineCrossPromotionController.isAndroidNative, "interstitial_ad_btn_close.png")));
		closeFi.setLayoutParams(closeFiParams);
		
		
		
		
		dialogParentFl.addView(closeFi);
		
		closeFi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		llRoot.addView(dialogParentFl);		
		

		bottomLayout = new LinearLayout(context);
		FrameLayout.LayoutParams bottomParams = null;
		
		// The bar is added to the same frame at the bottom, overlaying the image. Its width
		// matches the image's starting width and its height is 128 height-scaled units.
		if(isLandscapeMode) bottomParams = new FrameLayout.LayoutParams((int)((720) * heightScale), (int)(128 * heightScale));
		else bottomParams = new FrameLayout.LayoutParams((int)((720) * widthScale), (int)(128 * heightScale));
		
		bottomParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		
	
		
		bottomLayout.setLayoutParams(bottomParams);
		bottomLayout.setOrientation(LinearLayout.HORIZONTAL);
		bottomLayout.setGravity(Gravity.CENTER_VERTICAL);
		bottomLayout.setPadding((int)(16 * widthScale),0, (int)(16 * widthScale),0);
		bottomLayout.setBackgroundDrawable(btnLlBg);
		dialogParentFl.addView(bottomLayout);
		
		// The icon is a square of 96 height-scaled units with a corner radius of 20 such units.
		final RoundedImageView campaignIcon = new RoundedImageView(context, (float)(20*heightScale));
		int ivSize = (int) (96 * heightScale);
		LayoutParams iconIvParams = new LinearLayout.LayoutParams(ivSize, ivSize);
		iconIvParams.rightMargin = (int)(16 * widthScale);
		campaignIcon.setLayoutParams(iconIvParams);
		bottomLayout.addView(campaignIcon);
		
		
		// Unlike the ad image callback, this one sets the bitmap even when it is null.
		APDownloader.downloadCallback(campaignIconURL, campaignIcon, ivSize, ivSize, new APDownloadCallback() {
				
			@Override
			public void onBitmapCallback(Bitmap resultBitmap) {
				campaignIcon.setImageBitmap(resultBitmap);
				
			}
		});
		
		

		LinearLayout rewardInfoLayout = new LinearLayout(context);
		// A width of 0 with weight 1 lets the title and description column take whatever width the
		// icon and button leave.
		LayoutParams rewardInfoLayoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
		rewardInfoLayoutParams.rightMargin = (int)(16 * widthScale);
		
		
		rewardInfoLayout.setLayoutParams(rewardInfoLayoutParams);
		rewardInfoLayout.setOrientation(LinearLayout.VERTICAL);
		rewardInfoLayout.setGravity(Gravity.CENTER_VERTICAL);
		
		bottomLayout.addView(rewardInfoLayout);

		TextView appTitleTv = new TextView(context);
		LayoutParams appTitleTvParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		appTitleTvParams.bottomMargin = (int)((5) * heightScale);
		
		appTitleTv.setLayoutParams(appTitleTvParams);
		appTitleTv.setText(campaignTitle);		
		appTitleTv.setGravity(Gravity.CENTER_VERTICAL);
		appTitleTv.setTextColor(Color.parseColor("#ffffff"));
		appTitleTv.setSingleLine();
		appTitleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((30) * heightScale));
		
		TextView bottomDescTv = new TextView(context);
		LayoutParams bottomDescTvParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		bottomDescTv.setGravity(Gravity.CENTER_VERTICAL);
		bottomDescTv.setLayoutParams(bottomDescTvParams);
		
		
		bottomDescTv.setText(interstitialDesc);
		bottomDescTv.setSingleLine();
		bottomDescTv.setTextColor(Color.parseColor("#898e99"));
		bottomDescTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((24) * heightScale));
		
		
		TextView rewardBtn = new TextView(context);
		LayoutParams rewardBtnParams = null;

		if(isLandscapeMode) rewardBtnParams = new LayoutParams((int)(180 * widthScale), (int)(96 * heightScale));
		else rewardBtnParams = new LayoutParams((int)(180 * widthScale), (int)(96 * heightScale));
		
		rewardBtn.setLayoutParams(rewardBtnParams);
		// Shown with a leading plus sign, for example "+7" and then the reward name.
		rewardBtn.setText("+"+rewardText);		
		rewardBtn.setGravity(Gravity.CENTER);		
		rewardBtn.setTextColor(Color.parseColor("#ffffff"));
		rewardBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)((30) * heightScale));
		rewardBtn.setBackgroundDrawable(btnBg);
		
		 
		
		rewardInfoLayout.addView(appTitleTv);
		rewardInfoLayout.addView(bottomDescTv);
		
		bottomLayout.addView(rewardBtn);
		
		
		// In landscape, once laid out, make the ad image square (capped at 720 scaled) and fit the bottom bar to it
		llRoot.post(new Runnable() {
			
			// Runs after the first layout pass, when adContentsIv.getHeight() holds the measured
			// height.
			@Override
			public void run() {
				
				
				
				// Any failure while resizing is ignored, leaving the pre-layout sizes in place.
				try{

			

					if(isLandscapeMode){
						
						// Switching the frame to wrap content lets it shrink to the squared image
						// instead of staying full height.
						LinearLayout.LayoutParams leftParamsFl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						dialogParentFl.setLayoutParams(leftParamsFl);
						
						
						// With heightScale 1.5 the cap is 1080; a measured height of 900 gives a
						// 900 by 900 image, while 1200 is capped to 1080 by 1080.
						int maxImageSize = (int)(720 * heightScale);
						int imageHeight  = adContentsIv.getHeight();
						
						if(maxImageSize < imageHeight) imageHeight = maxImageSize;
						
						FrameLayout.LayoutParams ivParams = new FrameLayout.LayoutParams(imageHeight,imageHeight);
						adContentsIv.setLayoutParams(ivParams);
						
						
						// The bar is resized to the image's new side length so it stays flush with
						// the squared image.
						ivParams = new FrameLayout.LayoutParams(imageHeight,(int)(128 * heightScale));
						ivParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
						bottomLayout.setLayoutParams(ivParams);
						
						
						
					}
					
				}
				catch(Exception e){
					
				}
			}
		});
		return llRoot;
		
		
		
		
	}
	
	
/**
 * The CLICK postback is queued on NETWORK_EXECUTOR before the URL is opened, and it is queued even
 * when the URL is empty. A non-empty URL is opened with ACTION_VIEW. The Activity then finishes,
 * unless startActivity throws, in which case the catch skips finish and the ad stays open.
 */
private void clickCampaign(final String clickUrl){
		
		InternalAction.NETWORK_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// Passes the application context rather than the Activity, which is usually
				// finishing by the time this runs.
				HelperFunction.getInstance().LINE_INTERSTITIAL_POSTBACK(getApplicationContext(), campaignKey, "CLICK");
				
			}
		});
		
		try {
			
			if(clickUrl != null && clickUrl.length() > 0){
				
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				Uri u = Uri.parse(clickUrl);
				browserIntent.setData(u);
				context.startActivity(browserIntent);
				
				
			}	
			
			// With a null or empty clickUrl no browser opens, and the tap simply closes the ad.
			finish();
			
			
		} catch (Exception e) {
		}
	}
}
