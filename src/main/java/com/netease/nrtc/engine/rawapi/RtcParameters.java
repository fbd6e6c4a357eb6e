package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.base.annotation.Privilege;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A set of engine parameters, by key, for {@link IRtcEngine#setParameters} and
 * {@link IRtcEngine#getParameters}. A key with a null value asks for that key in a get.
 * <p>
 * The static registry says, per key, who may use it (its {@link Privilege}), whether it can be
 * read and written, and whether it can still be written while a call runs. Keys not in the
 * registry are unsupported.
 */
public class RtcParameters {

    /** Readable and writable. */
    private static final int RW = 3;
    /** Readable only. */
    private static final int RO = 1;
    /** Writable only. */
    private static final int WO = 2;
    /** Writable during a call too. */
    private static final int RUNTIME = 4;

    /**
     * Mode bits per key. RO 1 and WO 2 make RW 3, and RUNTIME 4 adds to either, so RW | RUNTIME is
     * 7. The map is linked, so registry order is the order of register calls.
     */
    private static final Map<String, Integer> REGISTRY = new LinkedHashMap<>();
    /**
     * Filled by register together with REGISTRY, so both maps hold the same keys.
     */
    private static final Map<String, Privilege> PRIVILEGES = new HashMap<>();

    static {
        // Read during a call only when joining; they can't change while it runs.
        register(RW, Privilege.PUBLIC, "key_server_audio_record", "key_server_video_record",
                "key_server_single_record", "key_server_live_record", "key_session_multi_mode",
                "key_session_live_mode", "key_session_live_compositing_layout", "key_audio_high_quality");
        // These keep accepting writes after joining because their mode carries the RUNTIME bit.
        register(RW | RUNTIME, Privilege.PUBLIC, "key_video_encoder_mode", "key_video_decoder_mode",
                "key_audio_effect_acoustic_echo_canceler", "key_audio_effect_noise_suppressor",
                "key_audio_effect_automatic_gain_control", "key_audio_howling_suppress",
                "key_audio_call_proximity", "key_video_quality", "key_video_rotate_in_rending",
                "key_video_default_front_camera", "key_audio_mute_local_stream",
                "key_video_mute_local_stream", "key_session_multi_mode_user_role",
                "key_video_fps_reported", "key_device_default_rotation",
                "key_device_rotation_fixed_offset", "key_video_max_bitrate", "key_session_live_url",
                "key_video_frame_rate", "key_video_frame_filter", "key_video_frame_filter_format",
                "key_audio_frame_filter", "key_audio_report_speaker", "key_os_category",
                "key_audio_mixing_stream_volume", "key_audio_dtx_enable",
                "key_video_capture_orientation", "key_video_fixed_crop_ratio",
                "key_video_local_preview_mirror", "key_video_transport_mirror",
                "key_audio_external_capture", "key_sdk_enable_gpl");
        // writeSupported returns false for these, since mode 1 lacks the WO bit.
        register(RO, Privilege.PUBLIC, "key_video_supported_hw_encoder", "key_video_supported_hw_decoder");
        // Writable at any time, but getReadableKeys never lists them because the RO bit is
        // missing.
        register(WO | RUNTIME, Privilege.PUBLIC, "key_audio_adjust_playback_signal_volume",
                "key_compatibility_config_local", "key_compatibility_config_server",
                "key_sdk_feature_statistics");
    }

    /**
     * A key registered twice keeps the last mode and privilege given.
     */
    private static void register(int mode, Privilege privilege, String... keys) {
        for (String key : keys) {
            REGISTRY.put(key, mode);
            PRIVILEGES.put(key, privilege);
        }
    }

    /**
     * Keeps insertion order, so keys() lists parameters in the order they were first set.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * A read-only view backed by the map, so later sets and removes show through it.
     */
    public Set<String> keys() {
        return Collections.unmodifiableSet(values.keySet());
    }

    /**
     * Returns null both for a missing key and for a key set to null as a get request. Use keys()
     * to tell them apart.
     */
    public Object getObject(String key) {
        return values.get(key);
    }

    /** Stores a value as given; the engine checks keys and values when they are set. */
    public void setObject(String key, Object value) {
        values.put(key, value);
    }

    public void removeParameters(String key) {
        values.remove(key);
    }

    /** Whether a caller of the given privilege may use the key; false for unknown keys. */
    public static boolean checkPrivilege(String key, Privilege privilege) {
        // PUBLIC keys are open to every caller, and any other key only to PROTECTED callers. A
        // PUBLIC caller asking for a non-PUBLIC key gets false.
        Privilege required = PRIVILEGES.get(key);
        return required != null && (required == Privilege.PUBLIC || privilege == Privilege.PROTECTED);
    }

    /**
     * Tests the WO bit, so RW (3) and WO (2) keys pass and RO (1) keys and unknown keys fail.
     */
    public static boolean writeSupported(String key) {
        Integer mode = REGISTRY.get(key);
        return mode != null && (mode & WO) != 0;
    }

    /** Whether the key may be written while a call runs. */
    public static boolean runtimeSupported(String key) {
        Integer mode = REGISTRY.get(key);
        return mode != null && (mode & RUNTIME) != 0;
    }

    /** Every key a caller of the given privilege may read, in registry order. */
    public static Collection<String> getReadableKeys(Privilege privilege) {
        // Lists keys in registry order because REGISTRY is a LinkedHashMap.
        return getReadableKeys(REGISTRY.keySet(), privilege);
    }

    /** Those of {@code keys} a caller of the given privilege may read. */
    public static Collection<String> getReadableKeys(Set<String> keys, Privilege privilege) {
        // Follows the given set's order and skips unknown and write-only keys. Each call returns a
        // new list.
        List<String> readable = new ArrayList<>();
        for (String key : keys) {
            Integer mode = REGISTRY.get(key);
            if (mode != null && (mode & RO) != 0 && checkPrivilege(key, privilege)) {
                readable.add(key);
            }
        }
        return readable;
    }
}
