package com.netease.nrtc.video.engine;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide hardware codec state. Codec id 4 is the hardware H.264 codec. The decoder uses
 * hardware only while it is enabled; a hardware failure disables it for the process.
 */
public final class HwCodecState {
    /** True while the decoder is forced to hardware (and hardware is enabled). */
    public static AtomicBoolean channelStatus = new AtomicBoolean(false);
    /** True while the local encoder runs in hardware. */
    public static AtomicBoolean encoderHwActive = new AtomicBoolean(false);
    public static final AtomicBoolean encoderForceHardware = new AtomicBoolean(false);
    public static final AtomicBoolean decoderForceHardware = new AtomicBoolean(false);
    private static volatile boolean encoderHardwareEnabled = true;
    private static volatile boolean decoderHardwareEnabled = true;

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
        channelStatus.set(enabled && decoderForceHardware.get());
    }

    public static boolean isDecoderHardwareEnabled() {
        return decoderHardwareEnabled;
    }
}
