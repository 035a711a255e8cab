/*
 * A sample host screen: onCreate shows two offers in a ListView through OfferListAdapter and
 * starts the cross-promotion init with itself as the listener. Only OnInitSuccess goes further, by
 * asking for the interstitial of SPACE_KEY, so a show is never requested before init succeeds.
 * Every other callback just prints a line.
 */
package org.example.demo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.igaworks.adbrix.line.AdbrixLineCrossPromotionController;
import com.igaworks.adbrix.line.InitInterstitialAdEventListener;
import com.igaworks.adbrix.line.ShowInterstitialAdEventListener;
import com.igaworks.adpopcorn.v2.common.UiStrings;
import com.igaworks.adpopcorn.v2.offerwall.list.OfferListAdapter;
import com.igaworks.adpopcorn.v2.offerwall.model.OfferItem;

import java.util.Arrays;
import java.util.List;

/**
 * A host app's screen: inits the cross promotion, shows an interstitial once it is ready, and lists
 * two offers.
 */
public class ExampleActivity extends Activity implements InitInterstitialAdEventListener, ShowInterstitialAdEventListener {

    public static final String SPACE_KEY = "main_interstitial";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list becomes the content view, so the offer rows sit under android.R.id.content,
        // where ExampleRun collects their texts.
        ListView offers = new ListView(this);
        offers.setAdapter(new OfferListAdapter(this, 720, Arrays.asList(
                offer("cp-video", "Watch the trailer", 16, "100 coins", Arrays.asList("coins")),
                offer("cp-install", "Install Speed Track", 4, "50 coins", Arrays.asList("coins", "gems"))),
                new UiStrings(), false));
        setContentView(offers);

        AdbrixLineCrossPromotionController.getInstance().InitCrossPromotion(this, this);
    }

    /**
     * Same shape as OfferListAdapterTest's item but with a given title; a row shows the JSON's
     * RewardCondition value as its text.
     */
    private static OfferItem offer(String campaignKey, String title, int adType, String rewardText, List rewards) {
        OfferItem item = new OfferItem();
        item.setCampaignKey(campaignKey);
        item.setTitle(title);
        item.setAdType(adType);
        item.setRewardText(rewardText);
        item.setRewardList(rewards);
        item.setRewardConditionJson("{\"RewardCondition\":\"Reach level 5\"}");
        item.setImageUrl("http://img.example/icon.png");
        return item;
    }

    @Override
    public void OnInitSuccess() {
        System.out.println("callback: OnInitSuccess");
        // Passing this again routes the show callbacks here; the interstitial's intent is started
        // from this activity, which is where ExampleRun waits for it.
        AdbrixLineCrossPromotionController.getInstance().ShowInterstitial(this, SPACE_KEY, this);
    }

    @Override
    public void OnInitFail(String reason) {
        System.out.println("callback: OnInitFail " + reason);
    }

    @Override
    public void OnShowInterstitialSuccess(String spaceKey) {
        System.out.println("callback: OnShowInterstitialSuccess " + spaceKey);
    }

    @Override
    public void OnShowInterstitialFailure(String spaceKey, String reason) {
        System.out.println("callback: OnShowInterstitialFailure " + spaceKey + " " + reason);
    }

    @Override
    public void OnCloseInterstitial(String spaceKey) {
        System.out.println("callback: OnCloseInterstitial " + spaceKey);
    }
}
