package com.netease.nrtc.utility.rotation;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

/**
 * Converts between rotation steps (0..3, as Surface.ROTATION_*) and degrees (0, 90, 180, 270).
 */
public final class RotationUtil {

    private RotationUtil() {
    }

    /** Degrees of a rotation step. */
    public static int toDegrees(int rotation) {
        // The double modulo also maps negative steps into 0..3, so -1 gives 270 and 5 gives 90.
        return ((rotation % 4 + 4) % 4) * 90;
    }

    /** The rotation step of an angle in degrees, rounded down to a quarter turn. */
    public static int convert(int degrees) {
        // Negative angles wrap before the division, so -90 gives 3, 359 gives 3 and 45 gives 0.
        return ((degrees % 360 + 360) % 360) / 90;
    }

    /** The rotation of the default display in degrees; 0 when there is none. */
    public static int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm == null ? null : wm.getDefaultDisplay();
        return display == null ? 0 : toDegrees(display.getRotation());
    }

    /** The renderer's scaling type for a render mode: 0 fit, 1 fill, 2 balanced. */
    public static int toScalingType(int renderMode) {
        // Any mode outside 0..2 falls back to 0, fit.
        return renderMode >= 0 && renderMode <= 2 ? renderMode : 0;
    }
}
