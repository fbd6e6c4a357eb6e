package com.netease.nrtc.engine.impl;

import android.content.Context;

/**
 * Process-wide facts about the engine, published by the engine for the parts that have no engine
 * reference. A new engine overwrites them.
 */
public final class AppContext {
    /** The application context. */
    public static volatile Context context;
    /**
     * The app key of the engine built last; volatile like the other fields, so any thread reads
     * the newest value.
     */
    public static volatile String appKey;
    /** Whether GPL-licensed codecs may be used. */
    public static volatile boolean gplEnabled;
    /** elapsedRealtime when the engine was built. */
    public static volatile long startTime;
    /** The channel profile of the next or current call. */
    public static volatile int channelProfile;
    /** The local user of the current call. */
    public static volatile long userId;

    private AppContext() {
    }
}
