package com.netease.nrtc.base.stats;

/** Receives the remote users the engine reports while the statistics are gathered. */
public interface StatsObserver {
    /**
     * Called once for each remote user reported, with its uid.
     */
    void onRemoteUser(long uid);
}
