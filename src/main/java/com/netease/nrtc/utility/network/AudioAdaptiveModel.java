package com.netease.nrtc.utility.network;

/**
 * The audio bitrate range and the target within it. The level is the network level of the side
 * the audio goes to (see {@link NetworkStateMonitor#levelOf(int)}); each level sends a share of
 * the maximum, never less than the minimum.
 */
public class AudioAdaptiveModel {
    /** Share of the maximum on 4G. */
    public static final float RATIO_50 = 0.9f;
    /** Share of the maximum on 3G. */
    public static final float RATIO_40 = 0.75f;
    /** Share of the maximum on 2G. */
    public static final float RATIO_30 = 0.5f;
    /** Share of the maximum on Wi-Fi or Ethernet. */
    public static final float RATIO_20 = 1.0f;
    /**
     * The share at level 10, which levelOf never gives.
     */
    public static final float RATIO_10 = 0.6f;
    /** Share of the maximum with no network level known. */
    public static final float RATIO_DEFAULT = 1.0f;

    /**
     * Level 0, the start value, takes the default share.
     */
    public int level;
    /** bps. */
    public int maxBitrate = 20000;
    /** bps. */
    public int minBitrate = 12000;
    /** bps. */
    public int targetBitrate = 20000;
    /** How fast the net engine lowers the rate on congestion. */
    public float rateDownWeight = 0.5f;
    /** How fast the net engine raises the rate again. */
    public float rateUpWeight = 0.1f;

    /** The share of {@link #maxBitrate} sent at a level. */
    public static float ratioOf(int level) {
        switch (level) {
            case 50:
                return RATIO_50;
            case 40:
                return RATIO_40;
            case 30:
                return RATIO_30;
            case 20:
                return RATIO_20;
            case 10:
                return RATIO_10;
            default:
                return RATIO_DEFAULT;
        }
    }

    /** The rate for a level: its share of the maximum, at least the minimum. */
    public int rateFor(int level) {
        // Example: level 30 gives 0.5 * 20000 = 10000, raised to the 12000 minimum. Level 0 gives
        // the full 20000.
        return Math.max((int) (ratioOf(level) * maxBitrate), minBitrate);
    }
}
