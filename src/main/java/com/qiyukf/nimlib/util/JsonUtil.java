package com.qiyukf.nimlib.util;

/**
 * Reads one key from JSON text, such as a message's extension.
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    /**
     * Null when the text is null or malformed or the key is missing.
     */
    public static String getString(String json, String key) {
        // A value that is not a string comes back as its text, for example "12" for a number.
        return JsonHelper.getString(JsonHelper.parse(json), key);
    }
}
