package com.netease.nrtc.video.codec;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.video.engine.HwCodecState;

/**
 * Whether H.264 can be encoded in hardware: the device has a hardware encoder and hardware
 * encoding is enabled.
 */
public final class CodecManager {

    /**
     * null until the first detection, then the result of the last one.
     */
    private static volatile Boolean hardwareEncoder;

    private CodecManager() {
    }

    /** Looks for a hardware H.264 encoder. */
    public static void init() {
        hardwareEncoder = HwCodecSupport.hasHardwareCodec(true);
        Trace.info("CodecManager", "hw encoder: " + hardwareEncoder);
    }

    public static boolean isSupported() {
        if (hardwareEncoder == null) {
            // Detects on first use when init wasn't called before.
            init();
        }
        return hardwareEncoder && HwCodecState.isEncoderHardwareEnabled();
    }

    /** Hardware encoding is allowed but not forced. */
    public static boolean isAuto() {
        // Doesn't check whether the device has a hardware encoder at all.
        return HwCodecState.isEncoderHardwareEnabled() && !HwCodecState.encoderForceHardware.get();
    }
}
