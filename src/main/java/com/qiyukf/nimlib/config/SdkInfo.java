package com.qiyukf.nimlib.config;

/**
 * The client's version, sent with each session request.
 */
public final class SdkInfo {

    /**
     * The same value for every request; nothing here reads it from the build.
     */
    private static final String VERSION = "1.0.0";

    private SdkInfo() {
    }

    public static String getVersion() {
        return VERSION;
    }
}
