/*
 * Runs on demand, asks ActivityManager for memory figures and writes them, converted to MB, into
 * the monitor's volatile fields. A field whose figure can't be read keeps its last value.
 */
package com.netease.nrtc.stats2;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Process;

/** Reads the system's free memory and the app's PSS into the memory monitor. */
final class MemoryRefreshTask implements Runnable {
    private final MemoryMonitor monitor;
    private final Context context;

    MemoryRefreshTask(MemoryMonitor monitor, Context context) {
        this.monitor = monitor;
        this.context = context;
    }

    @Override
    public void run() {
        // With no context there is no system service to ask, so both fields stay as they were.
        if (context == null) {
            return;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return;
        }
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // availMem is in bytes, and shifting by 20 divides by 1048576, so 1073741824 gives 1024
        // MB.
        monitor.sysMemoryAvailable = info.availMem >> 20;
        Debug.MemoryInfo[] process = am.getProcessMemoryInfo(new int[]{Process.myPid()});
        if (process != null && process.length > 0 && process[0] != null) {
            // Total PSS comes in KB and the division truncates, so 150000 KB becomes 146 MB.
            monitor.appMemoryUse = process[0].getTotalPss() / 1024;
        }
    }
}
