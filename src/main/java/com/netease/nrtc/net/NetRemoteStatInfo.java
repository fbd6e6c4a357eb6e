/*
 * A bag of public fields with no logic. Numbers start at zero and the array at null until the net
 * engine fills them.
 */
package com.netease.nrtc.net;

/**
 * The receive figures of the net engine for one remote user.
 */
public class NetRemoteStatInfo {
    /** Cumulative bytes. */
    public long audioRcvBytes;
    /** Cumulative bytes. */
    public long videoRcvBytes;
    public int audioSourcePktDecodeRate;
    public int audioFecPktDecodeRate;
    public int videoISourcePktDecodeRate;
    public int videoIFecPktDecodeRate;
    public int videoPSourcePktDecodeRate;
    public int videoPFecPktDecodeRate;
    /**
     * The only reference field. It is null until assigned, and it holds whatever array is given
     * rather than a copy.
     */
    public int[] networkReorderDistribution;
    public int videoFrameNetDelayMax;
    public int videoFrameNetDelayMin;
    public int videoFrameRecoverRatio;
    public float videoRedundancyRate;
    public int videoFrameKMin;
    public int videoNotRecoverGapMax;
    public int videoIFrameBeforRecoverSuccessMax;
    public int videoLossRate;
    public int audioLossRate;
}
