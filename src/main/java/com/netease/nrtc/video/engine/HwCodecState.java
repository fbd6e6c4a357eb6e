package com.netease.nrtc.video.engine;

import android.content.Context;

import com.netease.nrtc.utility.CpuUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide hardware codec state. Codec id 4 is the hardware H.264 codec. The decoder uses
 * hardware only while it is enabled; a hardware failure disables it for the process. Also maps
 * video qualities to the resolution levels of {@link VideoResolutions}.
 */
public final class HwCodecState {
    /** True while the decoder is forced to hardware (and hardware is enabled). */
    public static AtomicBoolean channelStatus = new AtomicBoolean(false);
    /** True while the local encoder runs in hardware. */
    public static AtomicBoolean encoderHwActive = new AtomicBoolean(false);
    public static final AtomicBoolean encoderForceHardware = new AtomicBoolean(false);
    public static final AtomicBoolean decoderForceHardware = new AtomicBoolean(false);
    /**
     * volatile so a change made on one thread is seen by codec setup on another.
     */
    private static volatile boolean encoderHardwareEnabled = true;
    private static volatile boolean decoderHardwareEnabled = true;
    /**
     * Resolution level of each video quality 1..7 (176x144, 352x288, 480x360, 640x480, 960x540,
     * 1280x720, 1920x1080); quality 0 sets no level.
     */
    private static final int[] QUALITY_LEVELS = {-1, 0, 2, 3, 5, 6, 7, 8};

    private HwCodecState() {
    }

    public static boolean isHardware(int codec) {
        return codec == 4;
    }

    public static void setEncoderHardwareEnabled(boolean enabled) {
        encoderHardwareEnabled = enabled;
    }

    public static boolean isEncoderHardwareEnabled() {
        return encoderHardwareEnabled;
    }

    /** Allows or forbids hardware decoding; forced hardware holds only while it is allowed. */
    public static void setDecoderHardwareEnabled(boolean enabled) {
        decoderHardwareEnabled = enabled;
        // Turning hardware off also ends forced hardware; turning it on restores it only if
        // forcing is still set.
        channelStatus.set(enabled && decoderForceHardware.get());
    }

    public static boolean isDecoderHardwareEnabled() {
        return decoderHardwareEnabled;
    }

    private static boolean isQuality(int quality) {
        // Quality 0 and values past the table both count as no quality.
        return quality > 0 && quality < QUALITY_LEVELS.length;
    }

    /** The highest quality whose resolution fits into width x height; 0 when none does. */
    public static int toVideoQuality(int width, int height) {
        int level = VideoResolutions.fit(width, height);
        int quality = 0;
        // Example: 800x600 fits level 5, so quality 4, the highest with a level of at most 5;
        // 1280x720 gives 6.
        for (int q = 1; q < QUALITY_LEVELS.length; q++) {
            if (QUALITY_LEVELS[q] <= level) {
                quality = q;
            }
        }
        return quality;
    }

    /**
     * The highest level this device encodes well: 640x480 below CPU rank 5, 1280x720 below 7,
     * else the mode's maximum.
     */
    public static int getCapabilityLevel(Context context, boolean multiMode) {
        int cpu = CpuUtil.getCpuLevel();
        // Example: CPU rank 4 gives 5, 640x480; rank 6 gives 7; rank 8 gives 8, which multi mode
        // then lowers to 7.
        int level = cpu < 5 ? 5 : cpu < 7 ? 7 : 8;
        return Math.min(level, maxResolution(multiMode));
    }

    /** The level of a quality within the device's capability; the capability for quality 0. */
    public static int getQualityLevel(int quality, int capability) {
        // Example: quality 7, level 8, with capability 5 gives 5.
        return isQuality(quality) ? Math.min(QUALITY_LEVELS[quality], capability) : capability;
    }

    /** The starting level: 480x360 with several users, else 640x480, within the capability. */
    public static int defaultResolution(Context context, boolean multiMode) {
        return Math.min(multiMode ? 3 : 5, getCapabilityLevel(context, multiMode));
    }

    public static int maxResolution(boolean multiMode) {
        return VideoResolutions.maxIndex(multiMode);
    }

    /** The level a quality allows; the given level for quality 0. */
    public static int maxResolution(int quality, int resolution) {
        return limitResolution(quality, resolution);
    }

    /** The level of a chosen quality, which replaces the given level; the given one for quality 0. */
    public static int limitResolution(int quality, int resolution) {
        // Unlike getQualityLevel, this is not capped by the device capability.
        return isQuality(quality) ? QUALITY_LEVELS[quality] : resolution;
    }

    /** The video profile (resolution level) the net engine sizes its bitrate for. */
    public static int forSize(int width, int height) {
        return VideoResolutions.fit(width, height);
    }
}
