package com.netease.nrtc.sdk.common.statistics;

/** What a remote user's stay in the call came to, given to the app when the user leaves. */
public class RtcStats {
    public long uid;
    /** Audio freeze rate in percent. */
    public int freezeSessionRate;
    /** Milliseconds since the user joined. */
    public long duration;

    @Override
    public String toString() {
        // Prints all three fields, so one line records what the user's stay came to.
        return "RtcStats{uid=" + uid + ", freezeSessionRate=" + freezeSessionRate + ", duration=" + duration + "}";
    }
}
