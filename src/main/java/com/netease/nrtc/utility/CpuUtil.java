package com.netease.nrtc.utility;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Ranks the device's CPU from 2 (one slow core) to 8 (eight or more cores at 2 GHz or more).
 */
public final class CpuUtil {

    private static final String MAX_FREQ = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

    private CpuUtil() {
    }

    public static int getCpuLevel() {
        int cores = Runtime.getRuntime().availableProcessors();
        // Example: 4 cores at 1.8 GHz give 3 + 3 = 6.
        int coreLevel = cores >= 8 ? 4 : cores >= 4 ? 3 : cores >= 2 ? 2 : 1;
        long khz = maxFrequencyKhz();
        // The frequency is in kHz. An unreadable file gives 0, hence level 1, so 8 cores with no
        // file rank 5.
        int freqLevel = khz >= 2000000 ? 4 : khz >= 1500000 ? 3 : khz >= 1000000 ? 2 : 1;
        return coreLevel + freqLevel;
    }

    /** The first core's top frequency, 0 when it can't be read. */
    private static long maxFrequencyKhz() {
        try (BufferedReader reader = new BufferedReader(new FileReader(MAX_FREQ))) {
            String line = reader.readLine();
            return line == null ? 0 : Long.parseLong(line.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
