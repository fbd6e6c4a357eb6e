package com.netease.nrtc.voice;

/** State of one remote uid's audio jitter buffer, as the voice engine fills it. */
public class AudioReceiverStats {
    /**
     * All fields default to 0, so a field the voice engine leaves unfilled reads as zero, not as
     * unknown.
     */
    public long jbFrameListSize;
    public long jbFrameListEffSize;
    public long jbPrefetch;
    public long jbEffLevel;
    public long jbNormal;
    public long jbPlc;
    public long jbCng;
    public long jbBlank;
    public long jbFec;
    public long jbMiss;
    public long jbBuffering;
    public long jbBufferEmpty;
    public long jbBufferDelay;
}
