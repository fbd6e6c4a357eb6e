// Stand-in for the call engine's proximity manager (a device). While tracking, it marks the screen
// to be turned off when something is near the sensor during an audio call; it holds no wake lock.
package com.netease.nrtc.voice.device.engine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;

public final class CallProximityManager implements SensorEventListener {

    public final SensorManager sensorManager;
    /** The proximity sensor, or null when the device has none. */
    public final Sensor proximitySensor;
    public final ScreenController screenController = new ScreenController();
    /** Watches the displays, or null when there is no display service. */
    public final DisplayWatcher displayWatcher;
    public boolean sensorRegistered;
    public boolean screenControlEnabled;
    /** Set while tracking. */
    public volatile boolean active;
    /** Whether the call may use the sensor (audio-only calls). */
    public volatile boolean enabled;

    CallProximityManager(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        DisplayManager displays = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        displayWatcher = displays == null ? null : new DisplayWatcher(displays);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean near = event.values[0] < proximitySensor.getMaximumRange();
        screenController.setScreenOff(active && enabled && near);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    void stop() {
        active = false;
        if (sensorRegistered) {
            sensorManager.unregisterListener(this);
            sensorRegistered = false;
        }
        if (screenControlEnabled) {
            screenController.setEnabled(false);
            screenControlEnabled = false;
        }
        if (displayWatcher != null) {
            displayWatcher.displayManager.unregisterDisplayListener(displayWatcher);
        }
    }

    /** Whether the screen should be off; only while enabled. */
    public static final class ScreenController {
        private boolean enabled;
        /** Whether the screen should be off now. */
        public boolean screenOff;

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
            if (!enabled) {
                screenOff = false;
            }
        }

        void setScreenOff(boolean off) {
            screenOff = enabled && off;
        }
    }

    /** Turns proximity control off while the display is off. */
    public final class DisplayWatcher implements DisplayManager.DisplayListener {
        public final DisplayManager displayManager;

        DisplayWatcher(DisplayManager displayManager) {
            this.displayManager = displayManager;
        }

        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
            screenController.setScreenOff(false);
        }
    }
}
