// Stand-in for the upload of the call-quality report to the statistics server, which can't be
// reached here: it logs the report and keeps the last one it was handed.
package com.netease.nrtc.stats2;

import com.netease.nrtc.base.Trace;

final class StatsReportTask implements Runnable {
    /** The last report sent, as the server would have received it. */
    static volatile String lastReport;

    private final String json;

    StatsReportTask(StatisticsMonitor monitor, String json) {
        this.json = json;
    }

    @Override
    public void run() {
        lastReport = json;
        Trace.info("StatsReportTask", "upload " + json.length() + " bytes");
    }
}
