package com.netease.nrtc.video.receiver.smooth;

/**
 * Paces rendering by the sender's frame spacing: the wait before the next pass is the timestamp
 * gap between the last two frames, clamped to 10..70 ms, and at most 25 ms while a backlog drains.
 */
public final class Smoother {
    /** Frames in order, the queue holds at most a few. */
    public static final int STATE_NORMAL = 0;
    /** More than {@link #BACKLOG} frames queued: waits are shortened until it drains. */
    public static final int STATE_DRAIN = 1;
    static final int BACKLOG = 3;

    /**
     * -1 until the first frame, which sets no gap because there is nothing to compare with.
     */
    private long lastTimestamp = -1;
    /**
     * 20 ms until two increasing timestamps give a measured gap.
     */
    private long gap = 20;
    private int state = STATE_NORMAL;

    /** Records a taken frame and returns the new state. */
    public int update(FrameInfo info) {
        // A repeated or earlier timestamp keeps the previous gap.
        if (lastTimestamp >= 0 && info.timestamp > lastTimestamp) {
            gap = info.timestamp - lastTimestamp;
        }
        lastTimestamp = info.timestamp;
        state = info.bufferedCount > BACKLOG ? STATE_DRAIN : STATE_NORMAL;
        return state;
    }

    /** Delay in ms before the next render pass; 20 ms after a pass that found no frame. */
    public long nextDelay(boolean hasFrame) {
        if (!hasFrame) {
            return 20;
        }
        // Example: gap 5 gives 10, 33 gives 33, 100 gives 70; while draining 33 gives 25.
        long delay = Math.max(10, Math.min(70, gap));
        return state == STATE_DRAIN ? Math.min(delay, 25) : delay;
    }
}
