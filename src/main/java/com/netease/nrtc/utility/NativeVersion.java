package com.netease.nrtc.utility;

/**
 * The version the engine's native part was built as; it must equal the Java side's version
 * code.
 */
public final class NativeVersion {

    /**
     * Must be changed together with the Java side's version code.
     */
    private static final int VERSION_CODE = 1100;

    private NativeVersion() {
    }

    public static int buildVersionCode() {
        return VERSION_CODE;
    }
}
