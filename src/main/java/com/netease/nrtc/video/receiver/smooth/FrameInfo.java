package com.netease.nrtc.video.receiver.smooth;

/** What the smoother learns about each frame the render loop takes. */
public final class FrameInfo {
    /** Sender timestamp in ms. */
    public long timestamp;
    /** elapsedRealtime when the frame arrived. */
    public long receiveTime;
    public long sequence;
    /** Frames still queued, counted from head to tail sequence. */
    public long bufferedCount;
}
