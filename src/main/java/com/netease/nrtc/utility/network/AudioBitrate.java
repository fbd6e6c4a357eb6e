package com.netease.nrtc.utility.network;

/**
 * The audio bitrates to use, in bps.
 */
public class AudioBitrate {
    /** What the peer should send us. */
    public int receiveBitrate;
    /** What we send. */
    public int sendBitrate;

    /**
     * Prints both rates in bps, receive first.
     */
    @Override
    public String toString() {
        return "{receive:" + receiveBitrate + ", send:" + sendBitrate + "}";
    }
}
