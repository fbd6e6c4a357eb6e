/*
 * A single shared instance owns a broadcast receiver for CONNECTIVITY_ACTION on the engine's app
 * context while monitoring is on. Each broadcast runs checkNetworkType, which reads the type,
 * compares it with the last one under the lock and, on a change, notifies the observers outside
 * the lock. setMonitoring(false) unregisters the receiver and forgets the baseline.
 */
package com.netease.nrtc.utility.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.engine.impl.AppContext;
import com.netease.nrtc.utility.AndroidUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the device's network type while monitoring is on and tells each observer when it
 * changes.
 */
public final class ConnectionMonitor {

    private static final String TAG = "NetworkMonitor";

    private static ConnectionMonitor instance;

    /**
     * Iteration walks a snapshot, so observers may add or remove themselves during a notification.
     * An observer removed mid-dispatch still receives that event.
     */
    private final List<ConnectivityListener> observers = new CopyOnWriteArrayList<>();

    private Context context;
    private BroadcastReceiver receiver;
    /** The type last seen, or -1 before monitoring starts. */
    private int networkType = -1;

    private ConnectionMonitor() {
    }

    public static synchronized ConnectionMonitor getInstance() {
        if (instance == null) {
            instance = new ConnectionMonitor();
        }
        return instance;
    }

    public void addObserver(ConnectivityListener observer) {
        // Null and duplicate observers are ignored, so each observer hears of a change once.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(ConnectivityListener observer) {
        observers.remove(observer);
    }

    /** Starts or stops following the network type (on the engine's app context). */
    public synchronized void setMonitoring(boolean monitoring) {
        // A repeat start while the receiver exists does nothing and does not refresh the baseline.
        if (monitoring && receiver == null) {
            context = AppContext.context;
            // Without an app context, nothing is registered and receiver stays null, so a later
            // call can try again.
            if (context == null) {
                return;
            }
            // Reading the baseline first means a broadcast showing the same type is not reported.
            networkType = NetworkUtil.getNetworkType(context);
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    checkNetworkType();
                }
            };
            // A refused registration is only logged here, and receiver stays set. Stopping later
            // then lands in the IllegalArgumentException catch below.
            AndroidUtils.registerReceiver(context, receiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (!monitoring && receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Trace.warn(TAG, "receiver was not registered");
            }
            receiver = null;
            context = null;
            // Dropping the context also makes any broadcast that arrives late return early in
            // checkNetworkType.
            networkType = -1;
        }
    }

    /** Reads the network type again and reports it when it changed. */
    void checkNetworkType() {
        int type;
        // The lock spans the read, compare and store, so two broadcasts can't both report one
        // change. Observers run outside it.
        synchronized (this) {
            if (context == null) {
                return;
            }
            type = NetworkUtil.getNetworkType(context);
            // For example, Wi-Fi (10) followed by Wi-Fi reports nothing, while Wi-Fi followed by
            // 4G (50) logs and reports 50.
            if (type == networkType) {
                return;
            }
            networkType = type;
        }
        Trace.info(TAG, "network type -> " + type);
        for (ConnectivityListener observer : observers) {
            observer.onConnectionTypeChanged(type);
        }
    }
}
