package com.netease.nrtc.stats;

/** Network side of the statistics: the engine's network mode as it hands it in. */
public final class NetworkStatsCollector {
    public int mode;

    /** Handed to the engine on each tick; the engine writes into its collector. */
    public static class NetworkListener {
        /**
         * Final, so the engine always writes into the collector this listener was built with.
         */
        public final NetworkStatsCollector collector;

        public NetworkListener(NetworkStatsCollector collector) {
            this.collector = collector;
        }
    }
}
