/*
 * Stores the module's values as strings in one private preferences file. Each session's values use
 * a fixed prefix plus the session id as the key. For example, session "s1" keeps its state under
 * "session_state_s1". Every read and write opens the file again through the module's context.
 */
package com.qiyukf.unicorn.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.qiyukf.unicorn.UnicornCore;
import com.qiyukf.unicorn.protocol.attachment.incoming.SessionResponseAttachment;

import java.util.UUID;

/**
 * What the module keeps across starts: the last staff account, the pushed-message session id, the
 * user id, and per session its config, server session, evaluation and state.
 */
public final class SessionPrefs {

    private static final String KEY_STAFF_ACCOUNT = "staff_account";
    private static final String KEY_MSG_SESSION_ID = "msg_session_id";
    private static final String KEY_USER_ID = "user_id";

    private SessionPrefs() {
    }

    /**
     * The file is "ysf_session" in private mode, so only this app can read it.
     */
    private static SharedPreferences prefs() {
        return UnicornCore.getContext().getSharedPreferences("ysf_session", Context.MODE_PRIVATE);
    }

    /**
     * apply() updates the in-memory copy at once and writes to disk in the background, so a read
     * made right after sees the new value.
     */
    private static void put(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    private static String getString(String key) {
        return prefs().getString(key, null);
    }

    public static void saveStaffAccount(String account) {
        put(KEY_STAFF_ACCOUNT, account);
    }

    public static String getLastStaffAccount() {
        return getString(KEY_STAFF_ACCOUNT);
    }

    public static void saveMsgSessionId(String msgSessionId) {
        put(KEY_MSG_SESSION_ID, msgSessionId);
    }

    /**
     * The user's id on the service: made once and kept.
     */
    public static String getUserId() {
        // On the first call no id is stored, so a random UUID is made and saved. Later calls
        // return that same id until the app's data is cleared.
        String userId = getString(KEY_USER_ID);
        if (userId == null) {
            userId = UUID.randomUUID().toString();
            put(KEY_USER_ID, userId);
        }
        return userId;
    }

    public static void saveConfig(String sessionId, SessionResponseAttachment.Config config) {
        // A null config stores null, and SharedPreferences treats that as removing the key.
        put("config_" + sessionId, config == null ? null : config.toJson());
    }

    public static void saveSessionTime(String sessionId, long sessionTime) {
        // The numbers are stored as their decimal text, so a reader must parse them back.
        put("session_time_" + sessionId, String.valueOf(sessionTime));
    }

    public static void saveEvaluationState(String sessionId, int state) {
        put("evaluation_" + sessionId, String.valueOf(state));
    }

    /**
     * 1 while a session is live.
     */
    public static void saveSessionState(String sessionId, int state) {
        put("session_state_" + sessionId, String.valueOf(state));
    }
}
