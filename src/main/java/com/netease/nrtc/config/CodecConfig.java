package com.netease.nrtc.config;

import android.content.Context;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Device compatibility config: a process-wide key/value store that the engine and the video
 * receiver read. It is empty by default, so every caller keeps its own default.
 * <p>
 * A config file is one JSON object. Its plain entries apply to every session; an object under
 * {@code "gray"} overrides them for gray-released sessions, and an object under
 * {@code "profile_N"} overrides them for channel profile N. {@link #init(boolean, int)} picks the
 * entries for the session being joined.
 */
public final class CodecConfig {

    private static final String TAG = "CodecConfig";

    /** The last loaded config file, or null. */
    private static volatile JSONObject source;

    /** The entries that apply to the current session. */
    private static final Map<String, Object> values = new ConcurrentHashMap<>();

    /**
     * Guarded by the class lock: set in init and read in apply, which runs only from synchronized
     * methods.
     */
    private static boolean grayReleased;
    private static int channelProfile;

    private CodecConfig() {
    }

    /**
     * Remembers the config server. Nothing is fetched here; a server config is asked for through
     * {@link #loadServerConfig(Context, String)}.
     */
    public static void init(Context context, String serverUrl) {
        Trace.info(TAG, "config server: " + serverUrl);
    }

    /** Selects the entries for a session with the given gray-release flag and channel profile. */
    public static synchronized void init(boolean gray, int profile) {
        grayReleased = gray;
        channelProfile = profile;
        // Re-selects at once, so a file loaded before init is applied with the new gray flag and
        // profile.
        apply();
    }

    public static synchronized void clear() {
        // The gray flag and profile stay, so the next load is applied with them.
        source = null;
        values.clear();
    }

    public static boolean contains(CodecConfigKey key) {
        return values.containsKey(key.fileKey);
    }

    public static Object get(CodecConfigKey key) {
        return values.get(key.fileKey);
    }

    public static String getString(CodecConfigKey key) {
        Object value = values.get(key.fileKey);
        // Values that aren't strings come back as their text, e.g. 1 as "1" and true as "true".
        return value == null ? null : String.valueOf(value);
    }

    /** The value as an int, or {@code def} when it is missing or not a number. */
    public static int getInt(CodecConfigKey key, int def) {
        Object value = values.get(key.fileKey);
        // Numbers are truncated: 2.9 gives 2.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            // Strings are trimmed first, so " 15 " gives 15; "1.5" or "abc" give def.
            return value == null ? def : Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** True for a value of true, "true" or a nonzero number. */
    public static boolean isEnabled(CodecConfigKey key) {
        Object value = values.get(key.fileKey);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        // A string counts when it is "true" in any case or a nonzero integer: "TRUE" and "2" are
        // enabled, "false", "0" and "yes" are not.
        return value != null && ("true".equalsIgnoreCase(String.valueOf(value)) || getInt(key, 0) != 0);
    }

    /** Loads a config file; a missing or malformed file leaves the current config. */
    public static void loadLocalConfig(String path) {
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            Trace.error(TAG, "config file not found: " + path);
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            // Sized from the file's length; if fewer bytes arrive, only the bytes read are
            // decoded.
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            load(new String(data, 0, read, Charset.forName("UTF-8")));
        } catch (Exception e) {
            Trace.error(TAG, "config file error: " + e.getMessage());
        }
    }

    /**
     * Asks the config server at {@code url} on a worker thread; its answer replaces the config.
     * When no answer comes the current config stays.
     */
    public static void loadServerConfig(Context context, String url) {
        HttpRequest request = new HttpRequest(url, null, new HttpRequest.Callback() {
            @Override
            public void onResult(int code, String response) {
                // Runs on the worker thread; any status but 200 keeps the current config.
                if (code != 200) {
                    Trace.warn(TAG, "config server error " + code + ": " + response);
                    return;
                }
                try {
                    load(response);
                } catch (JSONException e) {
                    Trace.error(TAG, "config server answer error: " + e.getMessage());
                }
            }
        });
        request.timeout = 3000;
        new Thread(request.createTask(), "nrtc_config").start();
    }

    private static synchronized void load(String json) throws JSONException {
        // Parsed before anything is assigned, so a parse error leaves source and values as they
        // were.
        source = new JSONObject(json);
        apply();
    }

    private static void apply() {
        values.clear();
        JSONObject config = source;
        if (config == null) {
            return;
        }
        // Order sets precedence, each layer overriding the last: with plain a=1, gray a=2 and
        // profile_1 a=3, profile 1 gets 3, and a gray session of another profile gets 2.
        putAll(config);
        if (grayReleased) {
            putAll(config.optJSONObject("gray"));
        }
        // A missing profile object leaves the earlier entries in place.
        putAll(config.optJSONObject("profile_" + channelProfile));
    }

    private static void putAll(JSONObject object) {
        if (object == null) {
            return;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.opt(key);
            // Nested objects are skipped, so "gray" and "profile_N" never become values; JSON
            // nulls are dropped and leave the key unset.
            if (value != null && !(value instanceof JSONObject) && value != JSONObject.NULL) {
                values.put(key, value);
            }
        }
    }
}
