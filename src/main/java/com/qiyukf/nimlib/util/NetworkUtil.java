/*
 * Decides from the active network whether the device is on a slow 2G mobile connection.
 */
package com.qiyukf.nimlib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network checks of the client.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * True on a connected 2G mobile network, where answers take longer.
     */
    public static boolean isWeakNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No network, a disconnected one, or a non-mobile type such as Wi-Fi never counts as weak.
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        // Only these five 2G subtypes count as weak; 3G, 4G and unknown subtypes fall to the
        // default and return false.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return true;
            default:
                return false;
        }
    }
}
