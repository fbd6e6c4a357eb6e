// Stand-in for the core of the call engine's native video engine: its channels, one per remote
// user, and the local source.
package com.netease.nrtc.video;

import android.util.LongSparseArray;

import com.netease.nrtc.video.channel.VideoChannel;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class VideoCore {

    /** Guards {@link #channels}. */
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public final LongSparseArray<VideoChannel> channels = new LongSparseArray<>();
    public final VideoChannel localSource = new VideoChannel(0);

    /** The channel of a user, the local source for the local uid, or null. */
    public VideoChannel get(long uid) {
        if (uid == localSource.uid) {
            return localSource;
        }
        lock.readLock().lock();
        try {
            return channels.get(uid);
        } finally {
            lock.readLock().unlock();
        }
    }
}
