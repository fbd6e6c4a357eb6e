package com.netease.nrtc.video.codec;

import java.util.Locale;

/** Codec ids: 1 software H.264, 2 VP8, 4 hardware H.264. */
public final class CodecUtil {
    private CodecUtil() {
    }

    /**
     * Maps a configured decoder name to its codec id: VP8 names to 2, platform software decoders
     * ("OMX.google.", "c2.android.") and plain names to 1, other MediaCodec names to 4.
     */
    public static int fromName(String name) {
        // A null name counts as empty and maps to 1, software H.264.
        String n = name == null ? "" : name.toLowerCase(Locale.US);
        // Checked first, so a platform VP8 decoder name maps to 2, not 1.
        if (n.contains("vp8")) {
            return 2;
        }
        if (n.startsWith("omx.google.") || n.startsWith("c2.android.")) {
            return 1;
        }
        return n.startsWith("omx.") || n.startsWith("c2.") ? 4 : 1;
    }
}
