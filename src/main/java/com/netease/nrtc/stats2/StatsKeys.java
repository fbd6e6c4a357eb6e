/*
 * Every key lives in one static map shared by the whole process. Counts and setting values share
 * that map, so record(key) adds one to whatever integer the key holds, including a value stored by
 * record(key, value).
 */
package com.netease.nrtc.stats2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Feature statistics: which engine features a session used, and the settings it used them with.
 * A feature is counted each time it is used; a setting keeps its last value. {@link #reset()}
 * starts over when the engine is disposed.
 */
public final class StatsKeys {
    /**
     * These strings are the map keys. The same set serves both counted features and kept settings.
     */
    public static final String AUDIO_CALL = "audio_call";
    public static final String VIDEO_CALL = "video_call";
    public static final String LIVE_MODE = "live_mode";
    public static final String CHANNEL_PROFILE = "channel_profile";
    public static final String VIDEO_QUALITY_STRATEGY = "video_quality_strategy";
    public static final String START_VIDEO_PREVIEW = "start_video_preview";
    public static final String MODE_SWITCH = "mode_switch";
    public static final String SNAPSHOT = "snapshot";
    public static final String AV_RECORDING = "av_recording";
    public static final String AUDIO_RECORDING = "audio_recording";
    public static final String AUDIO_MIXING = "audio_mixing";
    public static final String MUTE_LOCAL_AUDIO = "mute_local_audio";
    public static final String SET_SPEAKERPHONE = "set_speakerphone";
    public static final String SET_MICROPHONE_MUTE = "set_microphone_mute";
    public static final String PUSH_EXTERNAL_AUDIO = "push_external_audio";
    public static final String VIDEO_FRAME_FILTER = "video_frame_filter";
    public static final String AUDIO_FRAME_FILTER = "audio_frame_filter";
    public static final String ECHO_CANCELER_MODE = "echo_canceler_mode";
    public static final String NOISE_SUPPRESSOR_MODE = "noise_suppressor_mode";
    public static final String GAIN_CONTROL_MODE = "gain_control_mode";
    public static final String VIDEO_ENCODER_MODE = "video_encoder_mode";
    public static final String VIDEO_DECODER_MODE = "video_decoder_mode";
    public static final String VIDEO_QUALITY = "video_quality";
    public static final String VIDEO_MAX_BITRATE = "video_max_bitrate";
    public static final String VIDEO_FRAME_RATE = "video_frame_rate";
    public static final String AUDIO_HIGH_QUALITY = "audio_high_quality";
    public static final String AUDIO_DTX = "audio_dtx";
    public static final String COMPATIBILITY_CONFIG = "compatibility_config";
    public static final String CALL_CONTROL = "call_control";
    public static final String TRANSPORT_MIRROR = "transport_mirror";
    public static final String LOCAL_PREVIEW_MIRROR = "local_preview_mirror";
    public static final String HOWLING_SUPPRESS = "howling_suppress";

    /**
     * ConcurrentHashMap accepts no null keys, so a call to record or get with a null key throws
     * NullPointerException.
     */
    private static final Map<String, Integer> values = new ConcurrentHashMap<>();

    /**
     * Never instantiated; all access goes through the static methods.
     */
    private StatsKeys() {
    }

    /** Counts one use of a feature. */
    public static synchronized void record(String key) {
        // Reading the count and writing it back are not atomic on their own. The synchronized
        // method keeps two concurrent record(key) calls from both reading 1 and both storing 2. A
        // first use stores 1 and a second use stores 2.
        Integer count = values.get(key);
        values.put(key, count == null ? 1 : count + 1);
    }

    /** Keeps the value a setting was given. */
    public static void record(String key, int value) {
        // A later value replaces the earlier one. Calling record(VIDEO_FRAME_RATE, 15) and then
        // record(VIDEO_FRAME_RATE, 30) leaves 30.
        values.put(key, value);
    }

    public static void reset() {
        // Clears counts and settings together; the next record starts each key again from nothing.
        values.clear();
    }
}
