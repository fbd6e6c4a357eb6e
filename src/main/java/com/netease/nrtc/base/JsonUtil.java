package com.netease.nrtc.base;

import org.json.JSONObject;

/** JSON helpers for the statistics writers. */
public final class JsonUtil {
    private JsonUtil() {
    }

    /** Checks that a writer has been given an object to fill. */
    public static JSONObject initialize(JSONObject out) {
        // Throws a NullPointerException with this message for null; otherwise returns the same
        // object.
        return Preconditions.checkNotNull(out, "json object is null");
    }
}
