/*
 * Binds offer items into row views for an Android list, one row per entry in the supplied list.
 * getView builds a row through OfferItemViewFactory only when no view is offered for reuse, keeps
 * its child views in a ViewHolder tag, then fills title, reward condition, reward badge,
 * completion overlay and icon from the OfferItem and two SharedPreferences files keyed by campaign
 * key. Pixel sizes use display scales captured in the constructor, which also picks the reward
 * colors. Each returned view is held weakly and each position's badge background is cached;
 * recycle releases both, so it must follow the last getView call.
 */
package com.igaworks.adpopcorn.v2.offerwall.list;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.igaworks.adpopcorn.v2.common.APDisplayUtils;
import com.igaworks.adpopcorn.v2.common.APDownloader;
import com.igaworks.adpopcorn.v2.common.APResourceManager;
import com.igaworks.adpopcorn.v2.common.UiStrings;
import com.igaworks.adpopcorn.v2.offerwall.model.OfferItem;
import com.igaworks.adpopcorn.v2.style.AdPOPcornStyler;
import com.igaworks.util.RecycleUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class OfferListAdapter extends BaseAdapter {

    private Context context;
    /**
     * Row data; each entry is cast to OfferItem in getView, and a null list counts as zero rows.
     */
    private List items;
    private UiStrings config;

    /**
     * Weak references to every view getView returns, so recycle can reach them without keeping
     * them alive; a reused row view is appended again on each bind.
     */
    private List weakViews = new ArrayList();

    /**
     * Read once at construction; sizes multiply by these and truncate, so 20 at a scale of 1.5
     * gives 30 px.
     */
    private double widthScale;
    private double heightScale;
    private boolean compact;

    private String rewardColor;
    private String checkColor;
    /**
     * Maps a row position to the badge GradientDrawable built for it, so each position creates one
     * drawable at most until recycle clears the map.
     */
    private HashMap backgroundCache = new HashMap();

    public OfferListAdapter(Context context, int widthPx, List items, UiStrings config, boolean compact) {
        this.context = context;
        this.items = items;
        this.config = config;
        this.compact = compact;
        this.widthScale = APDisplayUtils.getWidthScale();
        this.heightScale = APDisplayUtils.getHeightScale();

        // A theme color that differs from the default is rendered as "#" plus its eight-digit hex ARGB form.
        // For example, 0xff123456 becomes "#ff123456", which Color.parseColor reads later.
        if (AdPOPcornStyler.themeStyle.rewardThemeColor != AdPOPcornStyler.themeStyle.DEFAULT_REWARD_THEME) {
            this.rewardColor = String.format("#%08x", AdPOPcornStyler.themeStyle.rewardThemeColor);
        } else {
            this.rewardColor = "#ffeb4f23";
        }
        if (AdPOPcornStyler.themeStyle.rewardCheckThemeColor != AdPOPcornStyler.themeStyle.DEFAULT_REWARD_CHECK_THEME) {
            this.checkColor = String.format("#%08x", AdPOPcornStyler.themeStyle.rewardCheckThemeColor);
        } else {
            this.checkColor = "#ff007aff";
        }
    }

    @Override
    public int getCount() {
        if (this.items == null) return 0;
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Throws if items is null, but getCount reports zero rows then, so the list should not
        // request a view.
        OfferItem offerItem = (OfferItem) this.items.get(position);

        boolean participated = false;
        boolean completed = false;
        String participateText = "";
        boolean isRewardConditionVisible = false;

        String adItemImageUrl = offerItem.getImageUrl();
        String adItemTitle = offerItem.getTitle();
        String adItemRewardDesc = offerItem.getRewardText();
        int adType = offerItem.getAdType();
        String shareCampaignKey = offerItem.getCampaignKey();
        String adItemRewardCondition = extractRewardCondition(offerItem.getRewardConditionJson());
        boolean adItemCompletes = offerItem.isCompleted();

        // The reward prefix is shown unless the item has exactly one reward entry
        if(!(offerItem.getRewardList() != null && offerItem.getRewardList().size() == 1)){
            isRewardConditionVisible = true;
        }

        ViewHolder holder = null;

        // Child lookups happen only for a newly built row; a reused view carries its holder in its
        // tag.
        if (view == null) {
            holder = new ViewHolder();
            view = OfferItemViewFactory.create(context, this.compact, true);
            holder.contentLayout = (LinearLayout) view.findViewById(R.id.dlya_content);
            holder.iconView = (ImageView) view.findViewById(R.id.dlya_icon);
            holder.playIconView = (ImageView) view.findViewById(R.id.play_icon);
            holder.badgeLayout = (LinearLayout) view.findViewById(R.id.holder);
            holder.titleView = (TextView) view.findViewById(R.id.dlya_title);
            holder.subtitleView = (TextView) view.findViewById(R.id.dlya_text);
            holder.rewardLayout = (LinearLayout) view.findViewById(R.id.dlya_desc_holder);
            holder.rewardTextView = (TextView) view.findViewById(R.id.reward_textview);
            holder.completedOverlay = (LinearLayout) view.findViewById(R.id.dlya_campaign_overlay);
            holder.rootView = view;
            holder.position = position;
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Either the "completeFlag" entry for this campaign key or the item's own completion marks
        // the row done; both show the same overlay, and any other row must hide it because the
        // view may be reused from a completed one.
        SharedPreferences completePrefs = context.getSharedPreferences("completeFlag", Context.MODE_PRIVATE);
        if(completePrefs.getBoolean(shareCampaignKey, false)){
            holder.completedOverlay.setBackgroundColor(Color.parseColor("#b3d9d9d9"));
            holder.completedOverlay.setVisibility(View.VISIBLE);
            completed = true;
        } else if(adItemCompletes){
            holder.completedOverlay.setBackgroundColor(Color.parseColor("#b3d9d9d9"));
            holder.completedOverlay.setVisibility(View.VISIBLE);
            completed = true;
        } else {
            holder.completedOverlay.setVisibility(View.GONE);
        }

        holder.badgeLayout.setBackgroundColor(Color.TRANSPARENT);

        holder.contentLayout.setBackgroundColor(Color.parseColor("#ffffff"));

        // Title is one line, cut with an ellipsis at the end, 30 px before scaling.
        applyTextStyle(holder.titleView, adItemTitle, 30, 0, Color.parseColor("#000000"), null, Typeface.NORMAL, true, TextUtils.TruncateAt.END, true);

        // The subtitle may wrap because single-line is off, and it shows an empty string when no
        // condition was found.
        applyTextStyle(holder.subtitleView, adItemRewardCondition, 24, 0, Color.parseColor("#898e99"), null, Typeface.NORMAL, true, TextUtils.TruncateAt.END, false);

        if (adType == 16) {
            holder.playIconView.setVisibility(View.VISIBLE);
            holder.playIconView.setImageBitmap(APResourceManager.getBitmapResource(context, "com/igaworks/adpopcorn/res/ic_play.png"));
        } else {
            holder.playIconView.setVisibility(View.GONE);
        }

        // Only these four ad types read the "participateFlag" entry; types 7 and 9 use the action
        // wording, types 3 and 4 the plain participated wording, and every other type stays
        // unparticipated.
        if (adType == 7 || adType == 9) {
            participated = context.getSharedPreferences("participateFlag", Context.MODE_PRIVATE).getBoolean(shareCampaignKey, false);
            if (participated) participateText = this.config.participatedActionText;
        }  else if (adType == 4) {
            participated = context.getSharedPreferences("participateFlag", Context.MODE_PRIVATE).getBoolean(shareCampaignKey, false);
            if (participated) participateText = this.config.participatedText;
        }  else if (adType == 3) {
            participated = context.getSharedPreferences("participateFlag", Context.MODE_PRIVATE).getBoolean(shareCampaignKey, false);
            if (participated) participateText = this.config.participatedText;
        }

        // Completion takes priority: a completed row shows the reward text even if the user
        // participated. The spaces pad the participated text inside the badge.
        if(participated && !completed) {
            applyTextStyle(holder.rewardTextView, " "+participateText+" ", 20, 0, Color.parseColor(this.checkColor), null, Typeface.NORMAL, false, TextUtils.TruncateAt.END, true);
        } else if(adItemRewardDesc != null && !adItemRewardDesc.isEmpty()) {
            String finalRewardText = adItemRewardDesc;

            // With the prefix, the label is forced to one line; without it, single-line is off so
            // the bare reward text may wrap.
            if(isRewardConditionVisible) {
                finalRewardText = this.config.rewardPrefix + adItemRewardDesc;

                applyTextStyle(holder.rewardTextView, finalRewardText, 20, 0, Color.parseColor(this.rewardColor), null, Typeface.NORMAL, true, TextUtils.TruncateAt.END, true);

                if(finalRewardText != null) {
                    if (finalRewardText.length() >= 9) {
                        holder.rewardTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (20 * APDisplayUtils.getHeightScale()));

                    } else if (finalRewardText.length() > 7) {
                        holder.rewardTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (20 * APDisplayUtils.getHeightScale()));
                    }
                }
            } else {
                applyTextStyle(holder.rewardTextView, adItemRewardDesc, 20, 0, Color.parseColor(this.rewardColor), null, Typeface.NORMAL, false, TextUtils.TruncateAt.END, true);

                if(finalRewardText != null) {
                    if (finalRewardText.length() >= 9) {
                        holder.rewardTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (20 * this.heightScale));

                    } else if (finalRewardText.length() > 7) {
                        holder.rewardTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (20 * this.heightScale));
                    }
                }
            }
            // Horizontal padding is set only on this path, so participated and empty badges keep
            // whatever padding the reused view already had.
            holder.rewardTextView.setPadding(((int) (10 * this.widthScale)), 0, ((int) (10 * this.widthScale)), 0);

        } else {
            // Clears the badge text so a reused row shows no leftover reward.
            applyTextStyle(holder.rewardTextView, "", 20, 0, Color.parseColor(this.rewardColor), null, Typeface.NORMAL, true, TextUtils.TruncateAt.END, true);
        }

        // One background drawable is built per position and reused on later binds. The fill is
        // opaque white, drawn as a rectangle with a linear gradient and a 2 px stroke. A height
        // scale of 1.5 gives a corner radius of 31 px, since 31.5 is truncated.
        if(this.backgroundCache.containsKey(position)) {
            GradientDrawable gradientDrawable = (GradientDrawable) this.backgroundCache.get(position);
            holder.rewardTextView.setBackgroundDrawable(gradientDrawable);
        } else {
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.WHITE, Color.WHITE});
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setCornerRadius((int)(21*heightScale));
            gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            gradientDrawable.setStroke(2,Color.parseColor("#ff17b610"));

            holder.rewardTextView.setBackgroundDrawable(gradientDrawable);

            this.backgroundCache.put(position, gradientDrawable);
        }

        // The icon view is tagged with the URL it is about to load, and the requested size is
        // square: at a width scale of 1.5, 128 becomes 192 px.
        holder.iconView.setTag(adItemImageUrl);
        APDownloader.download(adItemImageUrl, holder.iconView, (int) (128 * this.widthScale), (int) (128 * this.widthScale));

        // Appended on every call, including reuse of the same view, so the list grows with each
        // bind until recycle.
        this.weakViews.add(new WeakReference(view));

        return view;
    }

    /**
     * Applies one text style in a single call. A maxWidth of 0 leaves the current limit unchanged,
     * and a null typeface falls back to the default face with the given style. The fake-bold flag
     * is only ever added here, never removed, so once set it stays on a reused view.
     */
    private void applyTextStyle(TextView textView, String text, int fontSize, int maxWidth, int color, Typeface typeface, int typefaceStyle, boolean singleLine, TextUtils.TruncateAt truncateAt, boolean fakeBold) {
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((int) (fontSize * heightScale)));
        if (maxWidth != 0) textView.setMaxWidth(maxWidth);
        textView.setTextColor(color);
        if (typeface == null)
            textView.setTypeface(Typeface.DEFAULT, typefaceStyle);
        else
            textView.setTypeface(typeface, typefaceStyle);
        textView.setSingleLine(singleLine);
        textView.setEllipsize(truncateAt);
        if (fakeBold) textView.setPaintFlags(textView.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
    }

    /**
     * Returns the "RewardCondition" string from the JSON, or "" when the input is null, empty or
     * the text "null" in any case, lacks the key, or fails to parse. For example
     * {"RewardCondition":"Install"} yields "Install".
     */
    private String extractRewardCondition(String jsonStr) {
        JSONObject jsonObject;
        String rewardCondition;
        try {
            if(jsonStr != null && jsonStr.length() > 0 && !jsonStr.equalsIgnoreCase("null")) {
                jsonObject = new JSONObject(jsonStr);
                if(jsonObject.has("RewardCondition")) {
                    rewardCondition = jsonObject.getString("RewardCondition");
                } else {
                    rewardCondition = "";
                }
            }else{
                rewardCondition = "";
            }
        }catch(Exception exception){
            exception.printStackTrace();
            rewardCondition = "";
        }
        return rewardCondition;
    }

    /**
     * Recycles every view still reachable through the weak list, then drops the list and empties
     * the drawable cache; any exception is swallowed so the release steps never throw to the
     * caller.
     */
    public void recycle() {
        try {
            if (this.weakViews != null) {
                Iterator iterator = this.weakViews.iterator();
                while (iterator.hasNext()) {
                    WeakReference weakReference = (WeakReference) iterator.next();
                    // A view already collected comes back as null here and is passed on as is.
                    View weakView = (View) weakReference.get();
                    RecycleUtils.recursiveRecycle(weakView);
                }
                this.weakViews.clear();
                // After this the list is gone, so a later getView call would fail when it appends
                // its view.
                this.weakViews = null;
            }
            if (this.backgroundCache != null) {
                this.backgroundCache.clear();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Holds the child views found when a row is first built; position records only that first
     * position and is not updated when the view is reused.
     */
    public class ViewHolder {
        public View rootView;

        public LinearLayout contentLayout;
        public ImageView iconView;
        public ImageView playIconView;
        public LinearLayout badgeLayout;
        public TextView titleView;
        public TextView subtitleView;
        public LinearLayout rewardLayout;
        public TextView rewardTextView;
        public LinearLayout completedOverlay;

        public int position;

        public ViewHolder() {
        }
    }
}
