package com.netease.nrtc.stats.counter;

/**
 * Times of one join: when it was asked for, when the join began and when the server answered.
 * The elapsed times are 0 until the server has answered.
 */
public final class JoinTimer {
    /**
     * Set by the caller. The elapsed methods give 0 until connected is true, whatever the times
     * hold.
     */
    public long startTime;
    public long joinTime;
    public long connectedTime;
    public boolean connected;

    /** From the join request to the start of the join. */
    public long signalElapsed() {
        return connected ? joinTime - startTime : 0;
    }

    /** From the start of the join to the server's answer. */
    public long connectElapsed() {
        return connected ? connectedTime - joinTime : 0;
    }

    /** From the join request to the server's answer. */
    public long joinElapsed() {
        return connected ? connectedTime - startTime : 0;
    }
}
