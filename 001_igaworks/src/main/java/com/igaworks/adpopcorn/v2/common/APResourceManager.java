/*
 * Reads images packed as class-path resources through this class's class loader, so they are found
 * inside the SDK's jar without Android resource ids.
 */
package com.igaworks.adpopcorn.v2.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class APResourceManager {

    /**
     * @return the image at that class-path location, such as one in the SDK's jar, or null when
     * there is none
     */
    public static Bitmap getBitmapResource(Context context, String path) {
        InputStream in = APResourceManager.class.getClassLoader().getResourceAsStream(path);
        // A missing resource gives null without the decoder being called.
        if (in == null) return null;
        try {
            // decodeStream also gives null for data that isn't an image; the finally closes the
            // stream either way.
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }
}
