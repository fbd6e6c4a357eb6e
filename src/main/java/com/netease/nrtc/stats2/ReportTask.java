/*
 * Sends one JSON stats report on demand, after first handing the buffer's slot writer to the
 * callback in the same way each periodic tick does.
 */
package com.netease.nrtc.stats2;

import com.netease.nrtc.stats.SessionStatistic;

public final class ReportTask implements Runnable {
    final StatisticsMonitor monitor;

    public ReportTask(StatisticsMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void run() {
        StatisticsMonitor.StatisticsCallback callback = this.monitor.callback;
        SessionStatistic buffer = this.monitor.buffer;
        callback.setSlotWriter(buffer.slotWriter);
        this.monitor.reportStats();
    }
}
