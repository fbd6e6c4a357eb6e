package com.netease.nrtc.stats2;

import android.os.Process;

/**
 * The app's own network traffic since the monitor's baseline, from the uid's counters. The
 * monitor task reads the counters and keeps the totals here.
 */
final class TrafficMonitor {
    boolean initialized;
    /**
     * The app's uid, fixed for the process, whose counters are read.
     */
    final int uid = Process.myUid();
    long txTotal;
    long rxTotal;
    long lastRxBytes;
    long currentRxBytes;
    long lastTxBytes;
    long currentTxBytes;
}
