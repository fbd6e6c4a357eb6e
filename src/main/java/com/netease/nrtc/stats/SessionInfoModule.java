package com.netease.nrtc.stats;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/** The report's session part: the app key the engine was made with, and the device. */
public final class SessionInfoModule implements JsonWritable {
    private final String id;

    public SessionInfoModule(String id) {
        this.id = id;
    }

    @Override
    public void toJson(JSONObject out) {
        try {
            // A null id removes app_key instead of failing, since JSONObject.put drops the key on
            // a null value.
            out.put("app_key", id);
            out.put("model", Build.MODEL);
            // The numeric API level, not the release name.
            out.put("os_ver", Build.VERSION.SDK_INT);
            out.put("platform", "android");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
