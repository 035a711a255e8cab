/*
 * Receives one downloaded image; APDownloader calls it on the main thread, so it may touch views.
 */
package com.igaworks.adpopcorn.v2.common;

import android.graphics.Bitmap;

public interface APDownloadCallback {

    /**
     * @param bitmap the downloaded image, or null when the download failed
     */
    void onBitmapCallback(Bitmap bitmap);
}
