package com.netease.nrtc.engine.rawapi;

/**
 * The channel profiles {@link IRtcEngine#setChannelProfile(int)} accepts.
 */
public final class RtcChannelProfile {
    /** Voice calls. */
    public static final int DEFAULT = 0;
    /** High quality music. */
    public static final int HIGH_QUALITY_MUSIC = 1;
    /** High quality audio; music in multi-user sessions. */
    public static final int HIGH_QUALITY = 2;

    /**
     * No instances; the class only holds constants and toString.
     */
    private RtcChannelProfile() {
    }

    /**
     * Names a profile for logs. Any value but the three constants comes back as UNKNOWN, so 5
     * gives "UNKNOWN(5)".
     */
    public static String toString(int profile) {
        switch (profile) {
            case DEFAULT:
                return "DEFAULT";
            case HIGH_QUALITY_MUSIC:
                return "HIGH_QUALITY_MUSIC";
            case HIGH_QUALITY:
                return "HIGH_QUALITY";
            default:
                return "UNKNOWN(" + profile + ")";
        }
    }
}
