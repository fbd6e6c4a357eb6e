package com.netease.nrtc.voice;

/** Cumulative audio jitter-buffer packet counts of one remote uid, as the voice engine fills them. */
public class AudioJitterStats {
    /**
     * Every field defaults to 0; there is no -1 marker for unreported, unlike the other stats
     * classes.
     */
    public long gapPacketCount;
    public long normalPacketCount;
    public long plcPacketCount;
    public long outdatePacketCount;
    public long freezeSessionRate;
}
