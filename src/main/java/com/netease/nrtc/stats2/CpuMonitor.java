package com.netease.nrtc.stats2;

import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU use between two samples, in percent, from /proc: the system's busy share from /proc/stat
 * and the app's share from /proc/self/stat. Where /proc/stat can't be read (API 26 on), the app's
 * share is taken over wall time and all cores, and the system rate is -1. All rates are 0 until
 * two samples exist.
 */
final class CpuMonitor {
    /** Kernel clock ticks per second of the /proc times. */
    private static final int TICKS_PER_SECOND = 100;

    /**
     * At least 1, so the wall-time formula never divides by zero cores.
     */
    private final int cores = Math.max(Runtime.getRuntime().availableProcessors(), 1);
    private long lastTime;
    /**
     * -1 marks no earlier reading. A failed read stores -1 again, which skips the next app rate.
     */
    private long lastAppTicks = -1;
    private long lastSysTotal = -1;
    private long lastSysIdle;
    private int sysCpuRate;
    private int appCpuRate;
    private int appCpuFreq;

    void sample() {
        long now = SystemClock.elapsedRealtime();
        long appTicks = readAppTicks();
        long[] sys = readSysTicks();
        if (lastTime != 0) {
            // -1 when either system reading is missing. Then the system rate reads -1 and the app
            // rate falls back to wall time.
            long sysDelta = sys != null && lastSysTotal >= 0 ? sys[0] - lastSysTotal : -1;
            if (sysDelta > 0) {
                // Example: 400 ticks in all, of which 100 were idle, give 75.
                sysCpuRate = (int) ((sysDelta - (sys[1] - lastSysIdle)) * 100 / sysDelta);
            } else {
                sysCpuRate = -1;
            }
            if (appTicks >= 0 && lastAppTicks >= 0) {
                long appDelta = appTicks - lastAppTicks;
                if (sysDelta > 0) {
                    // The app's ticks as a share of all cores' ticks, so 100 means the whole
                    // machine.
                    appCpuRate = (int) (appDelta * 100 / sysDelta);
                } else if (now > lastTime) {
                    // Example: 50 ticks in 1000 ms on 4 cores give 50 * 1000 * 100 / 100 / 4000 =
                    // 12. When no time has passed, the old rate stays.
                    appCpuRate = (int) (appDelta * 1000L * 100 / TICKS_PER_SECOND / ((now - lastTime) * cores));
                }
            }
        }
        lastTime = now;
        lastAppTicks = appTicks;
        // Kept from the last good read when this one failed.
        if (sys != null) {
            lastSysTotal = sys[0];
            lastSysIdle = sys[1];
        }
        // The file gives kHz. An unreadable file gives 0.
        appCpuFreq = (int) (readLong("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq") / 1000);
    }

    int getSysCpuRate() {
        return sysCpuRate;
    }

    int getAppCpuRate() {
        return appCpuRate;
    }

    /** Current frequency of the first core in MHz, 0 when unknown. */
    int getAppCpuFreq() {
        return appCpuFreq;
    }

    /** utime + stime of this process, or -1. */
    private static long readAppTicks() {
        String line = readLine("/proc/self/stat");
        // lastIndexOf, because the command name itself may hold spaces or parentheses.
        if (line == null || line.lastIndexOf(')') < 0) {
            return -1;
        }
        // the fields after the command name start with the state, field 3
        String[] f = line.substring(line.lastIndexOf(')') + 2).split(" ");
        try {
            // f[0] is field 3, so f[11] and f[12] are fields 14 and 15, utime and stime.
            return Long.parseLong(f[11]) + Long.parseLong(f[12]);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** {total, idle + iowait} of all cores, or null. */
    private static long[] readSysTicks() {
        String line = readLine("/proc/stat");
        if (line == null || !line.startsWith("cpu ")) {
            return null;
        }
        // The columns start user, nice, system, idle, iowait. The total sums all of them, and f[3]
        // and f[4] are idle and iowait.
        String[] f = line.substring(4).trim().split("\\s+");
        try {
            long total = 0;
            for (String v : f) {
                total += Long.parseLong(v);
            }
            return new long[]{total, Long.parseLong(f[3]) + Long.parseLong(f[4])};
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static long readLong(String path) {
        String line = readLine(path);
        try {
            // A missing file or a non-number gives 0.
            return line != null ? Long.parseLong(line.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String readLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }
}
