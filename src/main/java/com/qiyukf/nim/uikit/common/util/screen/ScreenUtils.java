package com.qiyukf.nim.uikit.common.util.screen;

import android.content.res.Resources;

/**
 * Screen metrics of the device, read from the system display metrics.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Rounds to the nearest pixel, so 0.5dp is still one pixel at density 1.
     */
    public static int dpToPx(float dp) {
        // For example, at density 1.5, 3dp is 4.5 + 0.5 = 5 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenHeight() {
        // Resources.getSystem() gives the whole display's metrics, not a window's or the app's own
        // configuration.
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
