package com.netease.nrtc.base;

import android.os.Build;

/** The device's Android API level. */
public final class SdkVersion {
    private SdkVersion() {
    }

    /**
     * True on the given API level and on every newer one.
     */
    public static boolean isAtLeast(int sdkInt) {
        return Build.VERSION.SDK_INT >= sdkInt;
    }
}
