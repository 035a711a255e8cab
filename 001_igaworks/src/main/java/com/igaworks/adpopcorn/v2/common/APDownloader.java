/*
 * downloadCallback fetches the bytes on InternalAction.NETWORK_EXECUTOR, then decodes and
 * optionally scales them on that thread. It posts the result to the caller's callback through a
 * Handler on the main looper. download wraps it to fill an ImageView. The Handler is shared static
 * state, made by setContext or, failing that, from the first image view's context.
 */
package com.igaworks.adpopcorn.v2.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.igaworks.impl.InternalAction;
import com.igaworks.net.DeeplinkHttpUrlConnectionThread;

import java.io.IOException;

/**
 * Downloads images off the main thread and hands them over on the main thread.
 */
public class APDownloader {

    private static Handler mainHandler;

    public static void setContext(Context context) {
        // Every context of an app shares one main looper, so it doesn't matter which context sets
        // the handler.
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Sets the image on the view if the view's tag still names url when it arrives, as a reused row
     * may have moved on to another item.
     */
    public static void download(final String url, final ImageView imageView, int width, int height) {
        downloadCallback(url, imageView, width, height, new APDownloadCallback() {
            @Override
            public void onBitmapCallback(Bitmap bitmap) {
                // The caller must set the view's tag to url first. A failed download or a changed
                // tag leaves the view as it was.
                if (bitmap != null && url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Hands the image, scaled to width × height when both are above 0, or null when the download
     * failed, to the callback on the main thread.
     */
    public static void downloadCallback(final String url, ImageView imageView, final int width, final int height, final APDownloadCallback callback) {
        // Before any handler exists, the view's context supplies one, so imageView must be
        // non-null on a first call that comes before setContext.
        if (mainHandler == null) setContext(imageView.getContext());
        // Captured now, so the post below uses the handler that existed when the download began.
        final Handler handler = mainHandler;
        InternalAction.NETWORK_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    // A null content type makes request do a GET.
                    byte[] image = DeeplinkHttpUrlConnectionThread.request(url, null, null);
                    // decodeByteArray gives null for bytes that aren't an image, so an HTML page
                    // reaches the callback as null, just like a failed download.
                    bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                    if (bitmap != null && width > 0 && height > 0) {
                        // Example: a 512 × 512 image with width 128 and height 96 becomes 128 ×
                        // 96, without keeping its aspect ratio. A 0 for either size keeps the
                        // original.
                        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    }
                } catch (IOException e) {
                    Log.e("APDownloader", "Download of " + url + " failed: " + e.getMessage());
                }
                // Copied into a final local so the main-thread runnable can capture it.
                final Bitmap result = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBitmapCallback(result);
                    }
                });
            }
        });
    }
}
