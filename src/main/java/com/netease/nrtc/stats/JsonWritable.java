package com.netease.nrtc.stats;

import org.json.JSONObject;

/** A part of the quality report that writes its keys into the report's JSON object. */
public interface JsonWritable {
    /**
     * Each part writes its own keys. put replaces an existing key, so two parts using the same key
     * overwrite each other.
     */
    void toJson(JSONObject out);
}
