package com.netease.nrtc.stats2;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The app's memory use and the memory the system has free, in MB. The figures are read on the
 * monitor's own thread, so a tick never waits for them.
 */
final class MemoryMonitor {
    final Handler handler;
    volatile long appMemoryUse;
    volatile long sysMemoryAvailable;
    /** The highest app memory use seen, in MB. */
    volatile long peakMemoryUse;

    MemoryMonitor() {
        HandlerThread thread = new HandlerThread("nrtc_memory");
        thread.start();
        handler = new Handler(thread.getLooper());
    }
}
