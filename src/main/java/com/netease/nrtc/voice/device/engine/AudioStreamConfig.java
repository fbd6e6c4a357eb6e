package com.netease.nrtc.voice.device.engine;

import android.media.AudioManager;
import android.media.MediaRecorder;

import com.netease.nrtc.engine.impl.AppContext;

/**
 * The audio stream type and recording source of a call, by channel profile: profile 1 plays in
 * MODE_NORMAL, so it uses the music stream and the plain microphone; the other profiles use the
 * voice-call stream and the voice-communication source.
 */
public final class AudioStreamConfig {

    private AudioStreamConfig() {
    }

    public static int streamType() {
        // Both methods read AppContext.channelProfile on each call, so they follow a profile
        // change. Stream type and recording source come from the same value, so they stay
        // consistent.
        return AppContext.channelProfile == 1 ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
    }

    public static int audioSource() {
        return AppContext.channelProfile == 1
                ? MediaRecorder.AudioSource.MIC : MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    }
}
