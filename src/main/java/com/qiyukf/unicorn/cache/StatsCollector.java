package com.qiyukf.unicorn.cache;

import com.qiyukf.nimlib.util.JsonHelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the latest service statistics the server reports (e.g. staff online, queue length), by key.
 */
public class StatsCollector {

    private final Map<String, String> values = new HashMap<>();

    /**
     * Takes each reported value over the older one; null stats change nothing.
     */
    public void update(Stats stats) {
        if (stats == null) {
            return;
        }
        // Keys missing from this report keep their older values; only reported keys change.
        Iterator<String> keys = stats.json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Every value is stored as a string, whatever its JSON type.
            values.put(key, JsonHelper.getString(stats.json, key));
        }
    }

    /**
     * A set of statistics the server sent with a result.
     */
    public static class Stats implements Serializable {

        /**
         * Transient: after deserialization json is null, and update would then throw on keys(), so
         * such a Stats must not be passed to update.
         */
        private final transient JSONObject json;

        public Stats(JSONObject json) {
            this.json = json;
        }
    }
}
