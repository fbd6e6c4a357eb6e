package com.qiyukf.nim.uikit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.qiyukf.unicorn.api.ImageLoaderListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures of messages (http, https or file URLs) off the main thread and hands them back
 * on the main thread.
 */
public final class ImageLoadHelper {

    /**
     * One worker thread, so loads run one at a time in the order they were queued.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts the listener callbacks onto the main thread, where views may be touched.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageLoadHelper() {
    }

    /**
     * Shows the picture in the view once loaded, unless the view was given another URL meanwhile.
     * An empty URL or a failed load leaves the view as it is.
     */
    public static void loadInto(final String url, final ImageView imageView, int width, int height) {
        // The tag is set before the empty check, so an empty URL also makes any earlier pending
        // load for this view be discarded when it finishes.
        imageView.setTag(url);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        loadBitmap(url, width, height, new ImageLoaderListener() {
            @Override
            public void onLoadComplete(Bitmap bitmap) {
                // A recycled view may have been tagged with a newer URL by now; only the latest
                // request is shown.
                if (url.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onLoadFailed(Throwable e) {
            }
        });
    }

    /**
     * Width and height bound the picture, keeping its ratio; 0 keeps its natural size.
     */
    public static void loadBitmap(final String url, final int width, final int height,
                                  final ImageLoaderListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Throwable error = null;
                // Any Throwable, including an error while decoding, is caught so the listener
                // still hears back.
                try {
                    bitmap = decode(url, width, height);
                } catch (Throwable e) {
                    error = e;
                }
                final Bitmap result = bitmap;
                final Throwable failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            listener.onLoadComplete(result);
                        } else {
                            listener.onLoadFailed(failure);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap decode(String url, int width, int height) throws IOException {
        InputStream in = url.startsWith("file://") ? new FileInputStream(Uri.parse(url).getPath())
                : new URL(url).openStream();
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream returns null for data it cannot read; turning that into an exception
            // routes the caller to onLoadFailed.
            if (bitmap == null) {
                throw new IOException("not a picture: " + url);
            }
            if (width > 0 && height > 0 && (bitmap.getWidth() > width || bitmap.getHeight() > height)) {
                // The smaller ratio makes both sides fit: an 800x600 picture bounded by 400x400
                // gets min(0.5, 0.667) = 0.5 and becomes 400x300. Pictures already within the
                // bound are kept as they are and never enlarged.
                float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
                // Each side is kept at least 1 pixel, since a very thin picture could otherwise
                // round down to a zero size.
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                        Math.max(1, (int) (bitmap.getHeight() * scale)), true);
            }
            return bitmap;
        } finally {
            // Closed whether decoding succeeds or throws.
            in.close();
        }
    }
}
