// Stand-in for the listener interface of the call engine's native voice engine: what the voice
// engine hands back to the call engine.
package com.netease.nrtc.voice;

import com.netease.nrtc.sdk.common.AudioFrame;

public interface VoiceEngineListener {

    /** Audio to send; {@code len} bytes of {@code data}. */
    void sendAudioData(byte[] data, int len, int timestamp);

    /** The captured frame before it is sent; false drops it. */
    boolean onAudioFrame(AudioFrame frame);

    void onReportSpeaker(int size, long[] uids, int[] levels, int mixedEnergy);

    void onAudioMixingEvent(int event);
}
