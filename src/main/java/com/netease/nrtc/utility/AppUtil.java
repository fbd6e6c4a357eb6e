package com.netease.nrtc.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Facts about the host app.
 */
public final class AppUtil {

    private AppUtil() {
    }

    /** Prepares the process-wide engine environment (its worker thread) for this app. */
    public static void setup(Context context) {
        // Only creates the environment and starts its worker. The context is not used.
        AppEnvironment.getInstance();
    }

    public static boolean isDebuggable(Context context) {
        // A null context or a null app info counts as not debuggable.
        ApplicationInfo info = context == null ? null : context.getApplicationInfo();
        return info != null && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Whether the app may use PROTECTED parameters and verbose native logs. Those are kept for
     * the engine maker's own apps; no app is recognised as one here.
     */
    public static boolean isPrivileged(Context context) {
        return false;
    }
}
