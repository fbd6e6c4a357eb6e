// Stand-in for the call engine's local recorder interface (the native recorder). RecEngine is the
// plain implementation.
package com.netease.nrtc.rec;

public interface RecordEngine {

    /** Events of the recorder. */
    interface Listener {
        void onLowStorageSpaceWarning(long freeBytes);

        /** @param uid 0 for the local user */
        void onAVRecordingCompletion(long uid, String file);

        void onAudioRecordingCompletion(String file);
    }

    /** Hooks a recording into the media engines; a recording of 0 unhooks it. */
    interface Callback {
        boolean registerAVRecording(long uid, long recording);

        boolean registerAudioRecording(long recording);
    }

    /** @return false when {@code dir} is not a folder */
    boolean init(Callback callback, Listener listener, String dir);

    boolean startAVRecording(long uid);

    boolean stopAVRecording(long uid);

    boolean startAudioRecording();

    boolean stopAudioRecording();

    void stopAllRecording();

    void stop();
}
