package com.netease.nrtc.stats;

import android.os.SystemClock;

/**
 * Counts the packets and bytes of one media stream. The net threads {@link #add} each packet; the
 * monitor calls {@link #update} once per tick, which turns what was added since the last tick into
 * packets per second and kbps. The first update only takes the baseline.
 */
public final class StatsSeries {
    private long packets;
    private long bytes;
    private long totalBytes;
    private long lastUpdate;
    private int perSecond;
    private long bitrate;

    /** Counts one packet of {@code len} bytes. */
    public synchronized void add(long len) {
        packets++;
        bytes += len;
        totalBytes += len;
    }

    public synchronized void update() {
        long now = SystemClock.elapsedRealtime();
        long elapsed = now - lastUpdate;
        // A zero lastUpdate means there is no baseline yet, either at the first tick or after
        // reset. elapsed > 0 keeps both divisions off zero. Example: 50 packets and 25000 bytes in
        // 1000 ms give 50 per second and 200 kbps.
        if (lastUpdate != 0 && elapsed > 0) {
            perSecond = (int) (packets * 1000 / elapsed);
            // bits per millisecond are kilobits per second
            bitrate = bytes * 8 / elapsed;
        }
        // Cleared on every tick, the first included, so each rate covers one tick only. totalBytes
        // runs on.
        packets = 0;
        bytes = 0;
        lastUpdate = now;
    }

    /** Packets per second over the last tick. */
    public synchronized int getPerSecond() {
        return perSecond;
    }

    /** Kilobits per second over the last tick. */
    public synchronized long getBitrate() {
        return bitrate;
    }

    public long getKbps() {
        return getBitrate();
    }

    /** Bytes counted since the last reset. */
    public synchronized long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Also drops the baseline, so the next update only takes a new one.
     */
    public synchronized void reset() {
        packets = 0;
        bytes = 0;
        totalBytes = 0;
        lastUpdate = 0;
        perSecond = 0;
        bitrate = 0;
    }
}
