package com.netease.nrtc.sdk.common;

/** A decoded video picture in I420 layout, as handed to renderers and frame filters. */
public class VideoFrame {
    public final int width;
    public final int height;
    /** Rotation to apply when showing the picture, in degrees. */
    public final int rotation;
    /** Sender timestamp in ms. */
    public final long timestamp;
    /** Y plane, then U and V planes at quarter size. */
    public final byte[] data;

    /**
     * The I420 size is width × height × 3 / 2, so 640 × 480 needs 460800 bytes.
     */
    public VideoFrame(int width, int height, int rotation, long timestamp, byte[] data) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.timestamp = timestamp;
        // The array is kept, not copied, so in-place changes by a filter reach everyone holding
        // this frame.
        this.data = data;
    }
}
