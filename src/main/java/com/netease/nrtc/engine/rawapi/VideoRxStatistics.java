package com.netease.nrtc.engine.rawapi;

/** Receive-side video entry of one remote uid. */
public class VideoRxStatistics {
    /**
     * The remote uid this entry belongs to.
     */
    public long uid;
    public long joinedTimestamp;
}
