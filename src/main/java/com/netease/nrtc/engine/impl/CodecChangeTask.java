package com.netease.nrtc.engine.impl;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.video.engine.HwCodecState;

/**
 * Run on the main thread when the video sender switches its encoder: records whether the
 * hardware encoder is now in use, as the parameter {@code key_video_encoder_mode} reports it.
 */
final class CodecChangeTask implements Runnable {

    private final int codec;

    /** @param engine the engine whose video sender switched */
    CodecChangeTask(RtcEngineImpl engine, int codec) {
        // The engine isn't kept; only the codec is needed.
        this.codec = codec;
    }

    @Override
    public void run() {
        boolean hardware = HwCodecState.isHardware(codec);
        Trace.info("RtcEngineImpl", "video sender codec -> " + codec + (hardware ? " (hw)" : " (sw)"));
        // One process-wide flag, so when several tasks run, the last switch wins.
        HwCodecState.encoderHwActive.set(hardware);
    }
}
