package com.netease.nrtc.engine.rawapi;

/** The local user's send side: its uid and when the call was established. */
public class VoiceTxStatistics {
    /**
     * The local user's own uid, not a remote one.
     */
    public long uid;
    public long joinedTimestamp;
}
