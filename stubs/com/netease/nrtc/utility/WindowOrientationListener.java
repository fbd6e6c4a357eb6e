// Stand-in for the call engine's device orientation listener. It reads the accelerometer, when
// the device has one, and reports the rotation as 0..3 (quarter turns); it does no filtering.
package com.netease.nrtc.utility;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

public abstract class WindowOrientationListener {

    /** Guards enabling and disabling. */
    public final Object lock = new Object();
    public final SensorManager sensorManager;
    /** The accelerometer, or null when the device has none. */
    public final Sensor sensor;
    public final int rate = SensorManager.SENSOR_DELAY_UI;
    /** The handler sensor events are delivered on. */
    public final Handler handler;
    public final SensorListener sensorListener = new SensorListener();
    public boolean enabled;

    public WindowOrientationListener(Context context, Handler handler) {
        this.handler = handler;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * @param orientation 0 upright, 1 turned left, 2 upside down, 3 turned right
     */
    public abstract void onOrientationChanged(int orientation);

    public void disable() {
        synchronized (lock) {
            if (enabled) {
                sensorManager.unregisterListener(sensorListener);
                enabled = false;
            }
        }
    }

    public void release() {
        disable();
    }

    /** Turns gravity readings into quarter turns and reports each change. */
    public final class SensorListener implements SensorEventListener {
        private int last = -1;

        /** Forgets the last reported orientation, so the next reading is reported. */
        public void reset() {
            last = -1;
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0];
            float y = event.values[1];
            int orientation;
            if (Math.abs(y) >= Math.abs(x)) {
                orientation = y >= 0 ? 0 : 2;
            } else {
                orientation = x >= 0 ? 1 : 3;
            }
            if (orientation != last) {
                last = orientation;
                onOrientationChanged(orientation);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
