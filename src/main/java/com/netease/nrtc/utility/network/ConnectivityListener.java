package com.netease.nrtc.utility.network;

/**
 * Hears of changes of the device's network type.
 */
public interface ConnectivityListener {
    /** @param netType the new type, as {@link NetworkUtil#getNetworkType} gives it */
    void onConnectionTypeChanged(int netType);
}
