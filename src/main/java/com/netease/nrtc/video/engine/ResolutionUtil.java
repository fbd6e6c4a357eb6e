package com.netease.nrtc.video.engine;

/**
 * Maps sizes to the levels of {@link VideoResolutions}.
 */
public final class ResolutionUtil {

    private ResolutionUtil() {
    }

    /** The highest level the screen shows without scaling down. */
    public static int fromScreenSize(int width, int height) {
        // Orientation doesn't matter: 1080x1920 also gives 8, 1920x1080.
        return VideoResolutions.fit(width, height);
    }
}
