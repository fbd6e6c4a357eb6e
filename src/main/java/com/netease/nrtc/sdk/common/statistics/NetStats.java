package com.netease.nrtc.sdk.common.statistics;

/**
 * A user's link quality, reported with each network quality change.
 */
public class NetStats {
    /** ms. */
    public int rtt;
    /** Percent. */
    public int audioLostRate;
    /** Percent. */
    public int videoLostRate;
}
