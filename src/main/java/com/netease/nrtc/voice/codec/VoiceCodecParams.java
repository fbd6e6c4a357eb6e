package com.netease.nrtc.voice.codec;

/**
 * The send codec settings handed to the native voice engine.
 */
public class VoiceCodecParams {
    /** Tuned for speech. */
    public static final int APPLICATION_VOIP = 2048;
    /** Tuned for music. */
    public static final int APPLICATION_AUDIO = 2049;

    /**
     * VoiceConfigs.build always sets 120.
     */
    public int payloadType;
    /** Hz. */
    public int sampleRate;
    public int channels;
    /** Samples per packet. */
    public int packetSize;
    /** bps. */
    public int bitrate;
    public boolean vbr;
    /**
     * VoiceConfigs.build sets 10 in music mode, 5 otherwise.
     */
    public int complexity;
    public boolean fec;
    public boolean dtx;
    /** Expected packet loss in percent. */
    public int packetLoss;
    /**
     * One of APPLICATION_VOIP or APPLICATION_AUDIO.
     */
    public int application;
}
