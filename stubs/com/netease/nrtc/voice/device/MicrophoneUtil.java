// Stand-in for the call engine's microphone mute switch (a device). It keeps the switch's state.
package com.netease.nrtc.voice.device;

public final class MicrophoneUtil {

    private static volatile boolean mute;

    private MicrophoneUtil() {
    }

    /** @return 0 */
    public static int setMute(boolean on) {
        mute = on;
        return 0;
    }

    public static boolean isMute() {
        return mute;
    }
}
