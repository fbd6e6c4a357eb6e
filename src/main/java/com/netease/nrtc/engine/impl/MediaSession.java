package com.netease.nrtc.engine.impl;

import com.netease.nrtc.base.Trace;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-call state sync between the users of a call. The local mute, camera and mode states go
 * out as text commands through {@link Callback#sendCommand}; commands received from a peer are
 * read back and each state that changed is reported to the callback once. A command is a JSON
 * object: {@code type} (see {@link SyncType#code}) and, by type, {@code audio_mute},
 * {@code camera} (open) and {@code mode} (1 audio, 2 video).
 */
final class MediaSession {

    private static final String TAG = "MediaSession";

    /**
     * Sends commands and receives the peers' states.
     */
    interface Callback {
        /** Sends one command to one user. */
        void sendCommand(String command, long uid);

        void onMuteStatusChange(long uid, boolean mute);

        void onCameraStatusChange(long uid, boolean open);

        /** @param mode 1 audio, 2 video */
        void onRtcModeChange(long uid, int mode);

        /** The user asks us for a key frame. */
        void onRequestKeyFrame(long uid);
    }

    /**
     * What a command carries.
     */
    enum SyncType {
        SYNC_MODE(1),
        SYNC_VIDEO_CAMERA(2),
        SYNC_AUDIO_MUTE(3),
        REQ_VIDEO_KEY_FRAME(4),
        SYNC_ALL_STATUS(5);

        /** The type's value in a command. */
        final int code;

        SyncType(int code) {
            this.code = code;
        }

        static SyncType of(int code) {
            for (SyncType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * The local media state a command is built from.
     */
    static final class State {
        final boolean audioMuted;
        final boolean videoMuted;
        /** 1 audio, 2 video. */
        final int mode;

        State(boolean audioMuted, boolean videoMuted, int mode) {
            this.audioMuted = audioMuted;
            this.videoMuted = videoMuted;
            this.mode = mode;
        }
    }

    private static final String KEY_TYPE = "type";
    private static final String KEY_AUDIO_MUTE = "audio_mute";
    private static final String KEY_CAMERA = "camera";
    private static final String KEY_MODE = "mode";

    private final Callback callback;

    /** The last state heard from each peer, by uid: audio_mute, camera, mode. */
    private final Map<Long, JSONObject> peers = new HashMap<>();

    /**
     * Guarded by this, like peers.
     */
    private boolean running;

    MediaSession(Callback callback) {
        this.callback = callback;
    }

    /** Starts syncing for a new call; nothing is known about the peers yet. */
    synchronized void start() {
        peers.clear();
        running = true;
    }

    /** Stops syncing; commands are neither sent nor read until the next start. */
    synchronized void stop() {
        running = false;
        peers.clear();
    }

    /** Forgets a user who left, so its states are reported again when it comes back. */
    synchronized void removeUser(long uid) {
        peers.remove(uid);
    }

    /** Sends the part of {@code state} that {@code type} names to each of {@code clients}. */
    void sync(SyncType type, State state, List<Long> clients) {
        // Only the running check is locked; encoding and sending run outside the lock, so
        // sendCommand is never called while holding it.
        synchronized (this) {
            if (!running) {
                return;
            }
        }
        String command;
        try {
            JSONObject json = new JSONObject();
            json.put(KEY_TYPE, type.code);
            // SYNC_ALL_STATUS carries all three states; REQ_VIDEO_KEY_FRAME carries only the type.
            if (type == SyncType.SYNC_AUDIO_MUTE || type == SyncType.SYNC_ALL_STATUS) {
                json.put(KEY_AUDIO_MUTE, state.audioMuted);
            }
            if (type == SyncType.SYNC_VIDEO_CAMERA || type == SyncType.SYNC_ALL_STATUS) {
                // A command says whether the camera is open, the inverse of videoMuted: muted
                // video sends camera false.
                json.put(KEY_CAMERA, !state.videoMuted);
            }
            if (type == SyncType.SYNC_MODE || type == SyncType.SYNC_ALL_STATUS) {
                json.put(KEY_MODE, state.mode);
            }
            command = json.toString();
        } catch (JSONException e) {
            Trace.error(TAG, "encode " + type + ": " + e.getMessage());
            return;
        }
        // Every client gets the same text; an empty list sends nothing.
        for (Long uid : clients) {
            callback.sendCommand(command, uid);
        }
    }

    /** Reads a command from {@code uid}; unreadable commands are dropped. */
    void handleCommand(String command, long uid) {
        SyncType type;
        JSONObject json;
        try {
            json = new JSONObject(command);
            // A missing or non-numeric type throws and drops the command; a number that matches no
            // SyncType gives null.
            type = SyncType.of(json.getInt(KEY_TYPE));
        } catch (JSONException e) {
            Trace.warn(TAG, "drop command from " + uid + ": " + command);
            return;
        }
        if (type == null) {
            Trace.warn(TAG, "unknown command from " + uid + ": " + command);
            return;
        }
        boolean muteChanged;
        boolean cameraChanged;
        boolean modeChanged;
        // Only the comparison with the known state is locked; the callbacks run after the lock is
        // released.
        synchronized (this) {
            if (!running) {
                return;
            }
            JSONObject known = peers.get(uid);
            // First command from this user: every key it carries counts as changed, so each state
            // is reported once.
            if (known == null) {
                known = new JSONObject();
                peers.put(uid, known);
            }
            // All three keys are checked whatever the type, so any command may update any state.
            muteChanged = update(known, json, KEY_AUDIO_MUTE);
            cameraChanged = update(known, json, KEY_CAMERA);
            modeChanged = update(known, json, KEY_MODE);
        }
        if (muteChanged) {
            // Read from the command, whose values update has just stored as known.
            callback.onMuteStatusChange(uid, json.optBoolean(KEY_AUDIO_MUTE));
        }
        if (cameraChanged) {
            callback.onCameraStatusChange(uid, json.optBoolean(KEY_CAMERA));
        }
        if (modeChanged) {
            callback.onRtcModeChange(uid, json.optInt(KEY_MODE));
        }
        // A key frame request is reported on every command of that type, after any state changes
        // it carries.
        if (type == SyncType.REQ_VIDEO_KEY_FRAME) {
            callback.onRequestKeyFrame(uid);
        }
    }

    /** Takes over {@code key} from a command; true when it was unknown or differs. */
    private static boolean update(JSONObject known, JSONObject command, String key) {
        if (!command.has(key)) {
            return false;
        }
        Object value = command.opt(key);
        // Compared with equals on the parsed values, so true and "true", or 2 and 2.0, count as
        // different; a key not yet known always differs.
        if (value.equals(known.opt(key))) {
            return false;
        }
        try {
            known.put(key, value);
        } catch (JSONException e) {
            // If put throws, the key stays unknown and no change is reported.
            return false;
        }
        return true;
    }
}
