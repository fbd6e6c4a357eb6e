package com.netease.nrtc.engine.rawapi;

/**
 * How the live stream composes the participants' videos.
 */
public class RtcLiveCompositingLayout {
    /** The layout mode. */
    public int mode;
    /** Layout details for the mode, as the live server reads them. */
    public String extraInfo;

    /**
     * Stores both as given. Nothing here checks extraInfo against the mode or rejects null.
     */
    public RtcLiveCompositingLayout(int mode, String extraInfo) {
        this.mode = mode;
        this.extraInfo = extraInfo;
    }
}
