package com.netease.nrtc.sdk.common;

/**
 * One block of captured 16-bit PCM audio, handed to the app's audio frame filter, which may
 * change the samples in place.
 */
public class AudioFrame {
    /**
     * For 16-bit PCM a full frame is samplesPerChannel × channels × 2 bytes, so 480 × 2 × 2 gives
     * 1920.
     */
    public byte[] data;
    public int samplesPerChannel;
    public int channels;
    /** Hz. */
    public int samplesPerSec;

    /**
     * The rate comes before channels here, unlike the field order. Both are int, so swapped
     * arguments still compile.
     */
    public AudioFrame(byte[] data, int samplesPerChannel, int samplesPerSec, int channels) {
        this.data = data;
        this.samplesPerChannel = samplesPerChannel;
        this.samplesPerSec = samplesPerSec;
        this.channels = channels;
    }
}
