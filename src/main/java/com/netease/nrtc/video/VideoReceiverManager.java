package com.netease.nrtc.video;

import android.content.Context;
import android.util.LongSparseArray;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.pool.ObjectPool;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.receiver.VideoReceiver;
import com.netease.nrtc.video.render.IVideoRender;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The engine's video receive side: one {@link VideoReceiver} per remote user, created when the
 * user's receive channel is, fed through {@link #receivers}, disposed when the channel goes.
 */
public final class VideoReceiverManager {
    private static final String TAG = "VideoReceiverManager";
    /** Frames kept for reuse, shared by all receivers. */
    private static final int POOL_SIZE = 64;

    /** Receivers by remote uid: read under the read lock of {@link #lock}, changed under its write lock. */
    public final LongSparseArray<VideoReceiver> receivers = new LongSparseArray<>();
    /**
     * Public so callers reading receivers directly can take the same lock.
     */
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Context context;
    private final VideoEventListener listener;
    /** One frame pool for all receivers. */
    private final ObjectPool<EncodedFrame> framePool;
    private EglBase.Context sharedContext;
    private int deviceOrientation;

    public VideoReceiverManager(Context context, VideoEventListener listener) {
        this.context = context;
        this.listener = listener;
        // One pool of up to 64 frames, shared by every receiver this manager creates.
        this.framePool = new ObjectPool<EncodedFrame>(POOL_SIZE) {
            /** The hint is the packet length: the new frame's buffer holds its payload. */
            @Override
            protected EncodedFrame create(Object hint) {
                EncodedFrame frame = new EncodedFrame();
                // The hint must be an Integer; it sizes the buffer of a fresh frame only.
                frame.data = new byte[(Integer) hint];
                return frame;
            }

            @Override
            protected void reset(EncodedFrame frame, Object hint) {
                // The buffer stays as it is; FrameDecoder grows it when a later payload is larger.
                frame.reset();
            }
        };
    }

    /**
     * Creates the receiver of a remote user, or returns the one it has. renderMode 1 renders
     * frames as they come; other modes smooth them.
     */
    public VideoReceiver create(long uid, int protocolVersion, int renderMode) {
        lock.writeLock().lock();
        try {
            VideoReceiver receiver = receivers.get(uid);
            if (receiver == null) {
                // Built under the write lock, so concurrent creates for one uid yield a single
                // receiver.
                receiver = new VideoReceiver(context, sharedContext, framePool, listener, uid,
                        protocolVersion, renderMode);
                // A new receiver starts with the last orientation set on the manager.
                receiver.setDeviceOrientation(deviceOrientation);
                receivers.put(uid, receiver);
                Trace.info(TAG, uid, "receiver created");
            }
            return receiver;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** The receiver of a remote user, or null. */
    public VideoReceiver get(long uid) {
        lock.readLock().lock();
        try {
            return receivers.get(uid);
        } finally {
            lock.readLock().unlock();
        }
    }

    /** Removes and disposes the receiver of a remote user. */
    public void delete(long uid) {
        VideoReceiver receiver;
        lock.writeLock().lock();
        try {
            receiver = receivers.get(uid);
            // Removed under the lock so get no longer returns it once disposal starts.
            receivers.remove(uid);
        } finally {
            lock.writeLock().unlock();
        }
        if (receiver != null) {
            // Disposed outside the lock so a slow dispose doesn't block readers or other creates.
            receiver.dispose();
            Trace.info(TAG, uid, "receiver deleted");
        }
    }

    /** Starts or stops taking the user's packets; false when the user has no receiver. */
    public boolean setReceiving(long uid, boolean enabled) {
        VideoReceiver receiver = get(uid);
        if (receiver != null) {
            receiver.enableReceiving(enabled);
        }
        return receiver != null;
    }

    /** Starts or stops drawing the user's frames; false when the user has no receiver. */
    public boolean setRendering(long uid, boolean enabled) {
        VideoReceiver receiver = get(uid);
        if (receiver != null) {
            receiver.enableRendering(enabled);
        }
        return receiver != null;
    }

    public boolean setProtocolVersion(long uid, int version) {
        VideoReceiver receiver = get(uid);
        if (receiver != null) {
            receiver.setProtocolVersion(version);
        }
        return receiver != null;
    }

    public boolean setCodecType(long uid, int type) {
        VideoReceiver receiver = get(uid);
        if (receiver != null) {
            receiver.setCodecType(type);
        }
        return receiver != null;
    }

    /** Binds a renderer to the user's stream; false when the user has no receiver. */
    public boolean setupRenderer(long uid, IVideoRender render, boolean mirror, int scalingType) {
        VideoReceiver receiver = get(uid);
        return receiver != null && receiver.setupRenderer(render, mirror, scalingType);
    }

    public boolean isUsingHwDecoder(long uid) {
        VideoReceiver receiver = get(uid);
        return receiver != null && receiver.isHardwareDecoding();
    }

    /** Device orientation in degrees for every receiver, present and future. */
    public void setDeviceOrientation(int orientation) {
        // Stored first so receivers created from now on start with it.
        deviceOrientation = orientation;
        for (VideoReceiver receiver : all()) {
            receiver.setDeviceOrientation(orientation);
        }
    }

    /** The shared EGL context for every receiver, present and future. */
    public void updateSharedContext(EglBase.Context context) {
        // Stored first so receivers created from now on start with it.
        sharedContext = context;
        for (VideoReceiver receiver : all()) {
            receiver.setSharedEglContext(context);
        }
    }

    /** Disposes every receiver. */
    public void dispose() {
        // Snapshot taken before the clear; the receivers are disposed after the write lock is
        // released.
        List<VideoReceiver> list = all();
        lock.writeLock().lock();
        try {
            receivers.clear();
        } finally {
            lock.writeLock().unlock();
        }
        for (VideoReceiver receiver : list) {
            receiver.dispose();
        }
    }

    /**
     * Copies under the read lock so callers can call into receivers without holding it.
     */
    private List<VideoReceiver> all() {
        lock.readLock().lock();
        try {
            List<VideoReceiver> list = new ArrayList<>(receivers.size());
            for (int i = 0; i < receivers.size(); i++) {
                list.add(receivers.valueAt(i));
            }
            return list;
        } finally {
            lock.readLock().unlock();
        }
    }
}
