// Stand-in for the customer-service module's analytics upload (its server can't be had): counts
// the uploads the server asked for.
package com.qiyukf.unicorn.analytics;

public final class AnalyticsReporter {

    private static int reports;

    private AnalyticsReporter() {
    }

    public static synchronized void report() {
        reports++;
    }

    public static synchronized int getReportCount() {
        return reports;
    }
}
