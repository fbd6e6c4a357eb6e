// Stand-in for the call engine's Bluetooth headset manager (a device). It follows the headset
// profile proxy and its broadcasts and marks a connected headset as an available route; it does
// not drive SCO audio.
package com.netease.nrtc.voice.device.engine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

import java.util.List;

public final class BluetoothManager {

    public enum State {
        UNINITIALIZED, HEADSET_UNAVAILABLE, HEADSET_AVAILABLE
    }

    private static final String TAG = "BluetoothManager";

    public final Context context;
    public final AudioManager audioManager;
    private final DeviceEngine device;
    public volatile State state = State.UNINITIALIZED;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothHeadset bluetoothHeadset;
    public BluetoothDevice bluetoothDevice;
    public int scoConnectionAttempts;

    public final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET && state != State.UNINITIALIZED) {
                bluetoothHeadset = (BluetoothHeadset) proxy;
                updateDevice();
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET && state != State.UNINITIALIZED) {
                bluetoothHeadset = null;
                bluetoothDevice = null;
                state = State.HEADSET_UNAVAILABLE;
                BluetoothManager.this.device.updateAudioDeviceState();
            }
        }
    };

    public final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (state != State.UNINITIALIZED
                    && BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                updateDevice();
            }
        }
    };

    BluetoothManager(DeviceEngine device) {
        this.device = device;
        this.context = device.context;
        this.audioManager = device.audioManager;
    }

    /** Takes the first connected headset, if any, and lets the device engine choose again. */
    void updateDevice() {
        List<BluetoothDevice> devices = null;
        try {
            devices = bluetoothHeadset == null ? null : bluetoothHeadset.getConnectedDevices();
        } catch (SecurityException e) {
            Log.w(TAG, "no permission to list headsets");
        }
        if (devices == null || devices.isEmpty()) {
            bluetoothDevice = null;
            state = State.HEADSET_UNAVAILABLE;
        } else {
            bluetoothDevice = devices.get(0);
            state = State.HEADSET_AVAILABLE;
        }
        device.updateAudioDeviceState();
    }

    void stop() {
        if (state == State.UNINITIALIZED) {
            return;
        }
        device.unregister(bluetoothReceiver);
        if (bluetoothAdapter != null && bluetoothHeadset != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
        }
        bluetoothHeadset = null;
        bluetoothDevice = null;
        state = State.UNINITIALIZED;
    }

    public static void logBluetoothAdapterInfo(BluetoothAdapter adapter) {
        Log.d(TAG, "BluetoothAdapter: enabled=" + adapter.isEnabled() + ", state=" + adapter.getState());
    }

    public static String stateToString(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "CONNECTING";
            case BluetoothProfile.STATE_CONNECTED:
                return "CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "DISCONNECTING";
            default:
                return "INVALID";
        }
    }
}
