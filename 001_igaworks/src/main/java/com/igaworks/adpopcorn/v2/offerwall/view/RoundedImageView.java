/*
 * Clips drawing to a rounded rectangle the size of the view; the radius is fixed when the view is
 * made.
 */
package com.igaworks.adpopcorn.v2.offerwall.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * An ImageView drawn clipped to corners of the given radius.
 */
public class RoundedImageView extends ImageView {

    private float radius;
    private Path clip = new Path();

    public RoundedImageView(Context context, float radius) {
        super(context);
        this.radius = radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilt on every draw so the clip follows any change of size; reset drops the previous
        // shape first.
        clip.reset();
        clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        // Clipping before super.onDraw clips the image. The background, which View.draw paints
        // before onDraw, is not clipped.
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
