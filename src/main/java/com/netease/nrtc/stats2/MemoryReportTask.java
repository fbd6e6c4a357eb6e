package com.netease.nrtc.stats2;

import android.content.Context;

import com.netease.nrtc.base.Trace;

/** Keeps the highest app memory use seen and logs each new high. */
final class MemoryReportTask implements Runnable {
    private final MemoryMonitor monitor;

    MemoryReportTask(MemoryMonitor monitor, Context context) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        long use = monitor.appMemoryUse;
        // Only a strictly higher use counts, so a steady value logs once. The peak starts at 0.
        if (use > monitor.peakMemoryUse) {
            monitor.peakMemoryUse = use;
            Trace.debug("MemoryMonitor", "app memory peak: " + use + " mb");
        }
    }
}
