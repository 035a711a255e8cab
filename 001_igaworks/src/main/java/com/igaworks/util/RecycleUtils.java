/*
 * Walks a view tree depth first, parent before children, dropping background and image references
 * so their drawables can be collected once nothing else holds them. Nothing is recycled
 * explicitly.
 */
package com.igaworks.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class RecycleUtils {

    /**
     * Drops the images and backgrounds of view and of every view below it; null does nothing.
     */
    public static void recursiveRecycle(View view) {
        if (view == null) return;

        view.setBackgroundDrawable(null);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        // The recursion goes as deep as the view tree.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                recursiveRecycle(group.getChildAt(i));
            }
        }
    }
}
