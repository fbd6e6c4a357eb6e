package com.netease.nrtc.stats2;

import android.os.Handler;

import com.netease.nrtc.utility.AppEnvironment;

/**
 * The app's memory use and the memory the system has free, in MB. The figures are read on the
 * engine's worker thread, which the engine quits when disposed, so a tick never waits for them.
 */
final class MemoryMonitor {
    final Handler handler;
    /**
     * Written on the worker and read by the tick. Volatile so each read sees the latest value.
     */
    volatile long appMemoryUse;
    volatile long sysMemoryAvailable;
    /** The highest app memory use seen, in MB. */
    volatile long peakMemoryUse;

    MemoryMonitor() {
        handler = new Handler(AppEnvironment.getInstance().worker.getLooper());
    }
}
