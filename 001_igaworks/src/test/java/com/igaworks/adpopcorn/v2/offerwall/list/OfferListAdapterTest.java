/*
 * Tests how OfferListAdapter fills a row from an OfferItem, resets a reused row and clears the
 * icon on recycle. It extends StandInTest only for the built activity and the running server,
 * which serves the image URL that item sets; no test calls init. Participation comes from the
 * participateFlag and completeFlag shared preferences, keyed by campaign key, and from the item's
 * own completed flag.
 */
package com.igaworks.adpopcorn.v2.offerwall.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.igaworks.adbrix.line.StandInTest;
import com.igaworks.adpopcorn.v2.common.UiStrings;
import com.igaworks.adpopcorn.v2.offerwall.model.OfferItem;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferListAdapterTest extends StandInTest {

    /**
     * The title is "Offer " plus the key, and the RewardCondition value of the JSON is what the
     * row shows as its text.
     */
    private static OfferItem item(String campaignKey, int adType, String rewardText, List rewards) {
        OfferItem item = new OfferItem();
        item.setCampaignKey(campaignKey);
        item.setTitle("Offer " + campaignKey);
        item.setAdType(adType);
        item.setRewardText(rewardText);
        item.setRewardList(rewards);
        item.setRewardConditionJson("{\"RewardCondition\":\"Reach level 5\"}");
        item.setImageUrl("http://img.example/icon.png");
        return item;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void rowShowsTheOfferWithItsIconUntilRecycled() {
        // One entry in the reward list, so the reward text shows as given, with no prefix.
        OfferListAdapter adapter = new OfferListAdapter(activity, 720, Arrays.asList(item("cp-video", 16, "100 coins", Arrays.asList("coins"))), new UiStrings(), false);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);

        // A null convertView makes the adapter build a new row; the icon is awaited because it is
        // set only after getView returns.
        View row = adapter.getView(0, null, list);
        ImageView icon = (ImageView) row.findViewById(R.id.dlya_icon);
        await(() -> icon.getDrawable() != null);

        assertEquals("Offer cp-video", text(row, R.id.dlya_title));
        assertEquals("Reach level 5", text(row, R.id.dlya_text));
        assertEquals("100 coins", text(row, R.id.reward_textview));
        assertEquals(View.VISIBLE, visibility(row, R.id.play_icon));
        assertNotNull(((ImageView) row.findViewById(R.id.play_icon)).getDrawable());
        assertEquals(View.GONE, visibility(row, R.id.dlya_campaign_overlay));

        adapter.recycle();
        assertNull(icon.getDrawable());
    }

    @Test
    public void participatedShowsUnlessCompletedAndTheRewardIsPrefixedUnlessSingle() {
        // cp-done is both participated and completed, cp-joined only participated; commit writes
        // both before any getView.
        activity.getSharedPreferences("participateFlag", 0).edit().putBoolean("cp-joined", true).putBoolean("cp-done", true).commit();
        activity.getSharedPreferences("completeFlag", 0).edit().putBoolean("cp-done", true).commit();
        OfferItem finished = item("cp-finished", 9, "30 coins", Arrays.asList("coins"));
        finished.setCompleted(true);
        OfferListAdapter adapter = new OfferListAdapter(activity, 720, Arrays.asList(
                item("cp-video", 16, "100 coins", Arrays.asList("coins")),
                item("cp-joined", 4, "50 coins", Arrays.asList("coins", "gems")),
                item("cp-done", 3, "50 coins", Arrays.asList("coins", "gems")),
                finished), new UiStrings(), true);
        ListView list = new ListView(activity);

        View row = adapter.getView(0, null, list);
        assertEquals(View.VISIBLE, visibility(row, R.id.play_icon));
        // Each later getView reuses the previous row, so it also checks that one offer's settings
        // are reset for the next, e.g. row 0's visible play icon is GONE here.
        row = adapter.getView(1, row, list);
        // Participated but not completed: the participated label, spaces included, replaces the
        // reward.
        assertEquals(" Participated ", text(row, R.id.reward_textview));
        assertEquals(View.GONE, visibility(row, R.id.play_icon));
        assertEquals(View.GONE, visibility(row, R.id.dlya_campaign_overlay));

        row = adapter.getView(2, row, list);
        // Participated and completed with two rewards: the text gets a "+" prefix and the overlay
        // shows.
        assertEquals("+50 coins", text(row, R.id.reward_textview));
        assertEquals(View.VISIBLE, visibility(row, R.id.dlya_campaign_overlay));

        row = adapter.getView(3, row, list);
        // Completed through setCompleted rather than preferences, with one reward, so there is no
        // prefix while the overlay still shows.
        assertEquals("30 coins", text(row, R.id.reward_textview));
        assertEquals(View.VISIBLE, visibility(row, R.id.dlya_campaign_overlay));
    }
}
