package com.netease.nrtc.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.netease.nrtc.base.Trace;

/**
 * Platform calls that may fail on some devices.
 */
public final class AndroidUtils {

    private AndroidUtils() {
    }

    /** Registers a receiver; a refusal is logged and gives null. */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        try {
            // The result is also null when no sticky intent matches, so null alone does not show a
            // failure.
            return context.registerReceiver(receiver, filter);
        } catch (Exception e) {
            Trace.error("AndroidUtils", "register receiver error: " + e.getMessage());
            return null;
        }
    }
}
