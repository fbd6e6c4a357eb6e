package com.netease.nrtc.video.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.video.engine.HwCodecState;

/**
 * Whether H.264 can be decoded in hardware: the device has a hardware decoder and hardware
 * decoding is enabled.
 */
public final class HwCodecSupport {

    static final String MIME_AVC = "video/avc";

    /**
     * null until the first detection; detect overwrites it on each run.
     */
    private static volatile Boolean hardwareDecoder;

    private HwCodecSupport() {
    }

    public static void init() {
        detect();
    }

    /** Looks for a hardware H.264 decoder again. */
    public static void detect() {
        hardwareDecoder = hasHardwareCodec(false);
        Trace.info("HwCodecSupport", "hw decoder: " + hardwareDecoder);
    }

    public static boolean isSupported() {
        if (hardwareDecoder == null) {
            detect();
        }
        return hardwareDecoder && HwCodecState.isDecoderHardwareEnabled();
    }

    /** Hardware decoding is allowed but not forced. */
    public static boolean isAuto() {
        // Doesn't check whether the device has a hardware decoder at all.
        return HwCodecState.isDecoderHardwareEnabled() && !HwCodecState.decoderForceHardware.get();
    }

    /** Whether a codec that is not a software one handles H.264 in the given direction. */
    static boolean hasHardwareCodec(boolean encoder) {
        try {
            // MediaCodecList with ALL_CODECS needs API level 21.
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                // Software codecs are skipped by their name prefix or a ".sw." part.
                if (info.isEncoder() != encoder || isSoftware(info.getName())) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (MIME_AVC.equalsIgnoreCase(type)) {
                        return true;
                    }
                }
            }
        } catch (RuntimeException e) {
            Trace.error("HwCodecSupport", "codec list error: " + e.getMessage());
        }
        return false;
    }

    private static boolean isSoftware(String name) {
        String lower = name.toLowerCase();
        return lower.startsWith("omx.google.") || lower.startsWith("c2.android.") || lower.contains(".sw.");
    }
}
