package com.netease.nrtc.engine.impl;

/**
 * Posted when audio arrives again in music mode: switches the engine back to voip mode.
 */
final class AudioArrivedTask implements Runnable {

    private final RtcEngineImpl engine;

    AudioArrivedTask(RtcEngineImpl engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        // Holds the engine strongly, so a pending post keeps it reachable until run.
        engine.switchToVoipMode();
    }
}
