// Stand-in for the call engine's native recorder. It registers each recording with the media
// engines, keeps an (empty) file in the given folder for it, and hands that file on completion;
// it encodes nothing.
package com.netease.nrtc.rec.impl;

import com.netease.nrtc.rec.RecordEngine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class RecEngine implements RecordEngine {

    /** Below this many free bytes in the folder, a start warns of low storage. */
    static final long LOW_SPACE_BYTES = 100L << 20;

    private Callback callback;
    private Listener listener;
    private File dir;
    private long nextRecording = 1;
    private int fileCount;
    private final Map<Long, File> avFiles = new HashMap<>();
    private File audioFile;

    @Override
    public synchronized boolean init(Callback callback, Listener listener, String dir) {
        File folder = dir == null ? null : new File(dir);
        if (folder == null || !folder.isDirectory()) {
            return false;
        }
        this.callback = callback;
        this.listener = listener;
        this.dir = folder;
        return true;
    }

    @Override
    public synchronized boolean startAVRecording(long uid) {
        if (callback == null || avFiles.containsKey(uid)
                || !callback.registerAVRecording(uid, nextRecording++)) {
            return false;
        }
        avFiles.put(uid, newFile("av_" + uid, ".mp4"));
        checkSpace();
        return true;
    }

    @Override
    public synchronized boolean stopAVRecording(long uid) {
        File file = avFiles.remove(uid);
        if (file == null) {
            return false;
        }
        callback.registerAVRecording(uid, 0);
        listener.onAVRecordingCompletion(uid, file.getAbsolutePath());
        return true;
    }

    @Override
    public synchronized boolean startAudioRecording() {
        if (callback == null || audioFile != null
                || !callback.registerAudioRecording(nextRecording++)) {
            return false;
        }
        audioFile = newFile("audio", ".aac");
        checkSpace();
        return true;
    }

    @Override
    public synchronized boolean stopAudioRecording() {
        File file = audioFile;
        if (file == null) {
            return false;
        }
        audioFile = null;
        callback.registerAudioRecording(0);
        listener.onAudioRecordingCompletion(file.getAbsolutePath());
        return true;
    }

    @Override
    public synchronized void stopAllRecording() {
        for (Long uid : new ArrayList<>(avFiles.keySet())) {
            stopAVRecording(uid);
        }
        stopAudioRecording();
    }

    @Override
    public synchronized void stop() {
        stopAllRecording();
    }

    private File newFile(String name, String suffix) {
        File file = new File(dir, name + "_" + (++fileCount) + suffix);
        try {
            file.createNewFile();
        } catch (IOException e) {
            // the path is still reported; a missing file only means nothing was written
        }
        return file;
    }

    private void checkSpace() {
        long free = dir.getUsableSpace();
        if (free < LOW_SPACE_BYTES) {
            listener.onLowStorageSpaceWarning(free);
        }
    }
}
