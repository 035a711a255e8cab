/*
 * Builds the row without XML, so every size is given in design pixels of the 720 × 1280 layout and
 * multiplied by the scales from APDisplayUtils. The row is a FrameLayout holding a horizontal
 * content strip: an icon frame, a text column that takes the spare width, and a reward holder. A
 * hidden overlay covers the strip. Example: with compact false and a height scale of 1.5, the row
 * is 180 × 1.5 = 270 pixels tall.
 */
package com.igaworks.adpopcorn.v2.offerwall.list;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.igaworks.adpopcorn.v2.common.APDisplayUtils;
import com.igaworks.adpopcorn.v2.offerwall.view.RoundedImageView;

/**
 * Builds an offer list row in code, with the views that OfferListAdapter looks up by id: the icon
 * with its play icon, the title and reward condition, the reward text, and the completed overlay
 * laid over the whole row.
 */
public class OfferItemViewFactory {

    /**
     * @param compact gives the shorter row
     * @param roundIcon draws the icon with rounded corners
     */
    public static View create(Context context, boolean compact, boolean roundIcon) {
        // Read once per call, so rows built before initScale use a scale of 1 even if it runs
        // later.
        double widthScale = APDisplayUtils.getWidthScale();
        double heightScale = APDisplayUtils.getHeightScale();

        FrameLayout row = new FrameLayout(context);
        // AbsListView.LayoutParams because the row is a list item; the int cast drops any
        // fraction, so 140 × 1.33 gives 186.
        row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) ((compact ? 140 : 180) * heightScale)));

        LinearLayout content = new LinearLayout(context);
        content.setId(R.id.dlya_content);
        content.setOrientation(LinearLayout.HORIZONTAL);
        content.setGravity(Gravity.CENTER_VERTICAL);
        // Only horizontal padding, from the width scale; the vertical position comes from
        // CENTER_VERTICAL gravity.
        content.setPadding((int) (20 * widthScale), 0, (int) (20 * widthScale), 0);
        row.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The icon is square and sized from the width scale alone, so it stays square on any
        // aspect ratio; 128 × 1.5 gives 192.
        int iconSize = (int) ((compact ? 100 : 128) * widthScale);
        FrameLayout iconFrame = new FrameLayout(context);
        LinearLayout.LayoutParams iconFrameParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconFrameParams.rightMargin = (int) (20 * widthScale);
        content.addView(iconFrame, iconFrameParams);

        // The corner radius uses the height scale while the icon's size uses the width scale; 20 ×
        // 1.5 gives a radius of 30.
        ImageView icon = roundIcon ? new RoundedImageView(context, (float) (20 * heightScale)) : new ImageView(context);
        icon.setId(R.id.dlya_icon);
        // FIT_XY stretches the image to fill the square, so an image that isn't square is
        // distorted rather than cropped.
        icon.setScaleType(ImageView.ScaleType.FIT_XY);
        iconFrame.addView(icon, new FrameLayout.LayoutParams(iconSize, iconSize));

        ImageView playIcon = new ImageView(context);
        playIcon.setId(R.id.play_icon);
        playIcon.setVisibility(View.GONE);
        // Hidden until shown, then half the icon's size and centred over it; a 192 icon gets a 96
        // play icon.
        iconFrame.addView(playIcon, new FrameLayout.LayoutParams(iconSize / 2, iconSize / 2, Gravity.CENTER));

        LinearLayout textHolder = new LinearLayout(context);
        textHolder.setId(R.id.holder);
        textHolder.setOrientation(LinearLayout.VERTICAL);
        textHolder.setGravity(Gravity.CENTER_VERTICAL);
        // A width of 0 with weight 1 gives the text column all the width left after the icon frame
        // and the reward holder.
        content.addView(textHolder, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

        TextView title = new TextView(context);
        title.setId(R.id.dlya_title);
        textHolder.addView(title);

        TextView rewardCondition = new TextView(context);
        rewardCondition.setId(R.id.dlya_text);
        textHolder.addView(rewardCondition);

        LinearLayout rewardHolder = new LinearLayout(context);
        rewardHolder.setId(R.id.dlya_desc_holder);
        rewardHolder.setGravity(Gravity.CENTER);
        // WRAP_CONTENT width, so the reward text decides how wide the holder is.
        content.addView(rewardHolder, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        TextView reward = new TextView(context);
        reward.setId(R.id.reward_textview);
        reward.setGravity(Gravity.CENTER);
        // The reward text has a fixed height of 56 design pixels, while its width follows the
        // text.
        rewardHolder.addView(reward, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (56 * heightScale)));

        LinearLayout overlay = new LinearLayout(context);
        overlay.setId(R.id.dlya_campaign_overlay);
        overlay.setVisibility(View.GONE);
        // Added after the content, so it draws above the content once made visible.
        row.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        return row;
    }
}
