// Stand-in for the call engine's native library loader. There are no native libraries
// (nrtc_network, nrtc_engine) here: the media, network and device parts are Java stand-ins, so
// loading does nothing.
package com.netease.nrtc.base;

public final class NativeLibLoader {

    private NativeLibLoader() {
    }

    /**
     * Loads nothing and never throws.
     *
     * @param name the library name without prefix and suffix
     */
    public static void load(String name) {
    }
}
