package com.netease.nrtc.video.engine;

/**
 * The resolution levels that the engine, the peer and the net engine exchange as indices. Higher
 * indices are larger; every index is clamped into the table.
 */
public final class VideoResolutions {

    /**
     * Rows grow in size, so a higher index is larger; fit relies on that order.
     */
    private static final int[][] SIZES = {
            {176, 144},
            {320, 240},
            {352, 288},
            {480, 360},
            {640, 360},
            {640, 480},
            {960, 540},
            {1280, 720},
            {1920, 1080},
    };

    /** The frame rate of a format taken from the table. */
    public static final int DEFAULT_FRAME_RATE = 15;

    private VideoResolutions() {
    }

    /** The format of a level, at the default frame rate. */
    public static VideoResolution get(int index) {
        // Out-of-range indices are clamped: -1 gives 176x144, 20 gives 1920x1080.
        int[] size = SIZES[Math.max(0, Math.min(index, SIZES.length - 1))];
        return new VideoResolution(size[0], size[1], DEFAULT_FRAME_RATE);
    }

    /** The highest level this device sends or decodes: 720p with several users, else 1080p. */
    public static int maxIndex(boolean multiMode) {
        // Level 7 is 1280x720; SIZES.length - 1 is 1920x1080.
        return multiMode ? 7 : SIZES.length - 1;
    }

    /**
     * The highest level whose size fits into width x height, either way round; 0 when none
     * fits.
     */
    static int fit(int width, int height) {
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        int index = 0;
        for (int i = 0; i < SIZES.length; i++) {
            // Example: 1280x800 and 800x1280 both give 7, 1280x720.
            if (SIZES[i][0] <= longSide && SIZES[i][1] <= shortSide) {
                index = i;
            }
        }
        return index;
    }
}
