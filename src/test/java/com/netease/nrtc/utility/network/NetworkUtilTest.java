/*
 * Checks NetworkUtil.getNetworkType's mapping from the active connection to the engine's network
 * types, and checks that ConnectionMonitor reports connectivity broadcasts to observers. connect
 * sets the active network on Robolectric's ConnectivityManager shadow, and a negative type removes
 * it. Broadcasts are delivered when the main looper is idled.
 */
package com.netease.nrtc.utility.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.netease.nrtc.engine.impl.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void connect(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what maps to TYPE_NONE.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void mapsConnectionsToEngineNetworkTypes() {
        connect(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals(NetworkUtil.TYPE_WIFI, NetworkUtil.getNetworkType(app));
        // EDGE maps to 2G, HSPA to 3G and LTE to 4G.
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals(NetworkUtil.TYPE_2G, NetworkUtil.getNetworkType(app));
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA);
        assertEquals(NetworkUtil.TYPE_3G, NetworkUtil.getNetworkType(app));
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(NetworkUtil.TYPE_4G, NetworkUtil.getNetworkType(app));
        connect(-1, 0);
        assertEquals(NetworkUtil.TYPE_NONE, NetworkUtil.getNetworkType(app));
    }

    @Test
    public void monitorReportsEachChangeOfTypeOnceWhileMonitoring() {
        final List<Integer> types = new ArrayList<>();
        ConnectivityListener observer = new ConnectivityListener() {
            @Override
            public void onConnectionTypeChanged(int netType) {
                types.add(netType);
            }
        };
        // The monitor reads its context from AppContext.context, so that field is set before
        // getInstance.
        AppContext.context = app;
        // Wi-Fi is the starting state, so only the switch to LTE counts as a change.
        connect(ConnectivityManager.TYPE_WIFI, 0);
        ConnectionMonitor monitor = ConnectionMonitor.getInstance();
        monitor.addObserver(observer);
        monitor.setMonitoring(true);

        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // A second broadcast with the same type is not reported again.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(NetworkUtil.TYPE_4G), types);

        // With monitoring off, the loss of connection is not reported, even though the observer is
        // still registered.
        monitor.setMonitoring(false);
        connect(-1, 0);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        monitor.removeObserver(observer);
        assertEquals(List.of(NetworkUtil.TYPE_4G), types);
    }
}
