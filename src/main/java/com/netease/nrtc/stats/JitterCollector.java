package com.netease.nrtc.stats;

import android.util.LongSparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The report's video jitter-buffer part: the receive statistics each remote uid's video channel
 * gave on the last tick. Writes nothing when no uid gave any, and starts over after each report.
 */
public final class JitterCollector implements JsonWritable {
    private final LongSparseArray<int[]> stats = new LongSparseArray<>();

    public synchronized void put(long uid, int[] values) {
        if (values != null) {
            // Cloned so the caller may reuse its array afterwards. A null array is ignored and
            // leaves any earlier entry for that uid.
            stats.put(uid, values.clone());
        }
    }

    @Override
    public synchronized void toJson(JSONObject out) {
        // When no uid gave any figures, the report carries no v_jb key at all.
        if (stats.size() == 0) {
            return;
        }
        try {
            JSONArray uids = new JSONArray();
            JSONArray values = new JSONArray();
            for (int i = 0; i < stats.size(); i++) {
                // u and s are parallel arrays, so the i-th stats array belongs to the i-th uid.
                // LongSparseArray keeps the uids sorted ascending.
                uids.put(stats.keyAt(i));
                JSONArray v = new JSONArray();
                for (int x : stats.valueAt(i)) {
                    v.put(x);
                }
                values.put(v);
            }
            JSONObject jb = new JSONObject();
            jb.put("u", uids);
            jb.put("s", values);
            out.put("v_jb", jb);
            // Cleared only after v_jb is written. A thrown exception leaves the figures in place.
            stats.clear();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
