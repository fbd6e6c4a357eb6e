/*
 * getNetworkType maps the active NetworkInfo to the constants below. Wi-Fi and Ethernet map
 * directly, and any other connection type is graded by its mobile subtype into 2G, 3G or 4G. A
 * missing context, service or network, or a network that is not connected, gives TYPE_NONE.
 */
package com.netease.nrtc.utility.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The device's network type, in the engine's own values.
 */
public final class NetworkUtil {
    public static final int TYPE_WIFI = 10;
    public static final int TYPE_ETHERNET = 20;
    public static final int TYPE_2G = 30;
    public static final int TYPE_3G = 40;
    /** 4G or newer. */
    public static final int TYPE_4G = 50;
    /**
     * Returned for every case without a usable connection.
     */
    public static final int TYPE_NONE = 70;

    private NetworkUtil() {
    }

    /** The type of the active connection, {@link #TYPE_NONE} when there is none. */
    public static int getNetworkType(Context context) {
        // A null context gives TYPE_NONE instead of throwing.
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that is still connecting counts as none.
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return TYPE_WIFI;
            case ConnectivityManager.TYPE_ETHERNET:
                return TYPE_ETHERNET;
            // Every connection type other than Wi-Fi and Ethernet lands here and is graded by its
            // subtype.
            default:
                return mobileType(info.getSubtype());
        }
    }

    /** The generation of a mobile network; an unknown one counts as 3G. */
    private static int mobileType(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return TYPE_2G;
            // IWLAN and NR are counted with LTE under TYPE_4G.
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_NR:
                return TYPE_4G;
            // Any unlisted subtype, NETWORK_TYPE_UNKNOWN included, gives TYPE_3G.
            default:
                return TYPE_3G;
        }
    }
}
