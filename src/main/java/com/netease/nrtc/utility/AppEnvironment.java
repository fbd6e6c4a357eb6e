package com.netease.nrtc.utility;

import android.os.HandlerThread;

/**
 * The engine's process-wide environment: a worker thread for background jobs. Created on first
 * use; the engine quits the worker and drops the instance when it is disposed.
 */
public final class AppEnvironment {

    public static volatile AppEnvironment instance;

    /** The background thread, started with the environment. */
    public HandlerThread worker;

    private AppEnvironment() {
        worker = new HandlerThread("nrtc_worker");
        worker.start();
    }

    /**
     * Synchronized so two first callers can't start two workers. Once the instance is dropped, the
     * next call starts a new one.
     */
    public static synchronized AppEnvironment getInstance() {
        if (instance == null) {
            instance = new AppEnvironment();
        }
        return instance;
    }
}
