package com.netease.nrtc.base.concurrent;

/**
 * Holds work to one thread: the first {@link #checkThread()} binds the calling thread, later calls
 * from any other thread throw. Setting {@link #thread} to null frees it for the next thread.
 */
public final class LooperGuard {
    /**
     * Volatile so that a reset to null on another thread is seen by the next checkThread.
     */
    public volatile Thread thread;

    public void checkThread() {
        Thread current = Thread.currentThread();
        if (thread == null) {
            thread = current;
        } else if (thread != current) {
            throw new IllegalStateException("Wrong thread: " + current.getName() + ", bound to " + thread.getName());
        }
    }
}
