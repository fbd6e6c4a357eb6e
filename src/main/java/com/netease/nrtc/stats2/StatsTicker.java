package com.netease.nrtc.stats2;

/** Counts the monitor's enabled ticks in this process; every 30th tick logs memory and traffic. */
final class StatsTicker {
    /**
     * Shared by all monitors in the process and never cleared here.
     */
    static long tickCount;

    private StatsTicker() {
    }
}
