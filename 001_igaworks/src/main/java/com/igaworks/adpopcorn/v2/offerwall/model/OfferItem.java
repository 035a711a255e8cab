/*
 * Mutable holder of one offer; fields start as null, 0 or false until set. rewardConditionJson
 * stays an unparsed JSON string, and rewardList is a raw List whose element type isn't fixed here.
 * setRewardList keeps the caller's list itself, so later changes to that list show through
 * getRewardList.
 */
package com.igaworks.adpopcorn.v2.offerwall.model;

import java.util.List;

/**
 * One offer of the offer list.
 */
public class OfferItem {

    private String imageUrl;
    private String title;
    private String rewardText;
    /**
     * An int code chosen by whoever fills the item; this class gives its values no meaning.
     */
    private int adType;
    private String campaignKey;
    private String rewardConditionJson;
    /**
     * false until set, so an offer counts as not completed by default.
     */
    private boolean completed;
    private List rewardList;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRewardText() {
        return rewardText;
    }

    public void setRewardText(String rewardText) {
        this.rewardText = rewardText;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public String getCampaignKey() {
        return campaignKey;
    }

    public void setCampaignKey(String campaignKey) {
        this.campaignKey = campaignKey;
    }

    public String getRewardConditionJson() {
        return rewardConditionJson;
    }

    public void setRewardConditionJson(String rewardConditionJson) {
        this.rewardConditionJson = rewardConditionJson;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public List getRewardList() {
        return rewardList;
    }

    public void setRewardList(List rewardList) {
        this.rewardList = rewardList;
    }
}
