package com.netease.nrtc.stats2;

import com.netease.nrtc.stats.NetworkStatsCollector;

/** The network listener the monitor hands the engine on each tick, writing to its collector. */
final class NetworkChangeListener extends NetworkStatsCollector.NetworkListener {
    NetworkChangeListener(StatisticsMonitor monitor) {
        // Reads monitor.networkStats at construction, so that field must be set first.
        super(monitor.networkStats);
    }
}
