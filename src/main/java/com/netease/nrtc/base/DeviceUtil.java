package com.netease.nrtc.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/** What the app may use on this device: the permissions the engine's features need. */
public final class DeviceUtil {
    private DeviceUtil() {
    }

    /** Wi-Fi and wake locks are taken only when the app holds WAKE_LOCK. */
    public static boolean isKeepAwakeEnabled(Context context) {
        return granted(context, Manifest.permission.WAKE_LOCK);
    }

    public static boolean hasCameraPermission(Context context) {
        return granted(context, Manifest.permission.CAMERA);
    }

    public static boolean hasStoragePermission(Context context) {
        return granted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean hasBluetoothPermission(Context context) {
        return granted(context, Manifest.permission.BLUETOOTH);
    }

    /**
     * A null context counts as not granted, so every check here is false before the engine has a
     * context.
     */
    private static boolean granted(Context context, String permission) {
        return context != null && context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
