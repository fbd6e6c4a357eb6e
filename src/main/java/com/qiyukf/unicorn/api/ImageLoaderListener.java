package com.qiyukf.unicorn.api;

import android.graphics.Bitmap;

/**
 * Result of loading an image, on the main thread.
 */
public interface ImageLoaderListener {

    void onLoadComplete(Bitmap bitmap);

    /**
     * The failure counterpart of onLoadComplete; exception carries the cause.
     */
    void onLoadFailed(Throwable exception);
}
