package com.qiyukf.nimlib.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe JSON access: a null object, a missing key or a JSON null gives null (or 0 for numbers)
 * instead of an exception.
 */
public final class JsonHelper {

    private JsonHelper() {
    }

    /**
     * Null for null or malformed text.
     */
    public static JSONObject parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    public static int getInt(JSONObject json, String key) {
        // optInt also converts numeric strings, and gives 0 for a missing key or a value that is
        // not a number.
        return json == null ? 0 : json.optInt(key);
    }

    public static long getLong(JSONObject json, String key) {
        return json == null ? 0 : json.optLong(key);
    }

    public static double getDouble(JSONObject json, String key) {
        // The explicit 0 matters, because optDouble without a fallback gives NaN for a missing
        // key.
        return json == null ? 0 : json.optDouble(key, 0);
    }

    /**
     * Any value as text, so a JSON true reads as "true"; null when missing or JSON null.
     */
    public static String getString(JSONObject json, String key) {
        // isNull is true for a missing key as well as a JSON null, so both give null, where
        // optString alone would give an empty string.
        return json == null || json.isNull(key) ? null : json.optString(key);
    }

    public static JSONObject getJSONObject(JSONObject json, String key) {
        return json == null ? null : json.optJSONObject(key);
    }

    public static JSONArray getJSONArray(JSONObject json, String key) {
        return json == null ? null : json.optJSONArray(key);
    }

    public static String getString(JSONArray array, int index) {
        return array == null || array.isNull(index) ? null : array.optString(index);
    }

    /**
     * Null for a null array; an element that is not an object throws, so a list reader stops there.
     */
    public static JSONObject getJSONObject(JSONArray array, int index) throws JSONException {
        return array == null ? null : array.getJSONObject(index);
    }

    public static void put(JSONObject json, String key, int value) {
        try {
            // Only JSONException is caught, leaving the object unchanged; a null json still throws
            // NullPointerException.
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    public static void put(JSONObject json, String key, String value) {
        try {
            // A null value removes the key rather than storing a JSON null.
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }
}
