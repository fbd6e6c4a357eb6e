/*
 * A bag of public fields with no logic or defaults. Every number starts at zero and the array at
 * null until the net engine writes a report into it.
 */
package com.netease.nrtc.net;

/**
 * The send side and link figures of the net engine for one report.
 */
public class NetStatInfo {
    public int rtt;
    public int jitter;
    /** Percent. */
    public int audioLostRate;
    /** Percent. */
    public int videoLostRate;
    /**
     * The two send bitrates are long, while uplinkBandwidthKbps below is an int. Keep the types in
     * mind when comparing or summing them.
     */
    public long audioSendBitrateKbps;
    public long videoSendBitrateKbps;
    public int uplinkBandwidthKbps;
    public long videoDelayNewBitrate;
    public long videoRttAndLostNewBitrate;
    public long paddingSendBitrateKbps;
    public int videoRedundancyRate;
    public int videoFrameKMin;
    public int videoDropFrameNum;
    public int videoIFrameNum;
    public int aRedRate;
    public int videoLongJumpFlag;
    public int otherVersion;
    public int bweNetDelayMax;
    public int bweNetDelayMin;
    public int bweThresholdAdjustMax;
    public int bweThresholdAdjustMin;
    public long videoIFrameK;
    public long videoIFrameN;
    public long videoPFrameK;
    public long videoPFrameN;
    public long audioK;
    public long audioN;
    /**
     * Null until set. It keeps a reference to the assigned array, not a copy.
     */
    public int[] lostDistribution;
}
