/*
 * initScale has to run with an Activity before any row is built, because OfferItemViewFactory
 * reads both scales while it sizes views. Until then, sizes come out in design pixels.
 */
package com.igaworks.adpopcorn.v2.common;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Scales of the screen against the 720 × 1280 design that the views are sized for (1280 × 720 in
 * landscape). Both are 1 until initScale runs.
 */
public class APDisplayUtils {

    private static double widthScale = 1;
    private static double heightScale = 1;

    public static void initScale(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A square screen counts as portrait.
        boolean landscape = metrics.widthPixels > metrics.heightPixels;
        // Example: a 1920 × 1080 landscape screen gives 1920 / 1280 = 1.5 and 1080 / 720 = 1.5. A
        // 1080 × 1920 portrait screen gives the same pair.
        widthScale = metrics.widthPixels / (landscape ? 1280.0 : 720.0);
        heightScale = metrics.heightPixels / (landscape ? 720.0 : 1280.0);
    }

    public static double getWidthScale() {
        return widthScale;
    }

    public static double getHeightScale() {
        return heightScale;
    }
}
