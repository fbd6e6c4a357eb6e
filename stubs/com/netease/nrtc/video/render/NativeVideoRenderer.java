// Stand-in for the native render sink (native library, not available here): a handle that the
// native decoder stand-in resolves to pass decoded pictures to the bound renderer.
package com.netease.nrtc.video.render;

import com.netease.nrtc.sdk.common.VideoFrame;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class NativeVideoRenderer {
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, NativeVideoRenderer> handles = new ConcurrentHashMap<>();

    public final long nativeHandle;
    private final IVideoRender render;

    public NativeVideoRenderer(IVideoRender render) {
        this.render = render;
        nativeHandle = nextHandle.getAndIncrement();
        handles.put(nativeHandle, this);
    }

    /** The live renderer behind a handle, or null. */
    public static NativeVideoRenderer find(long handle) {
        return handles.get(handle);
    }

    /** Shows a decoded picture; only the SDK's own renderer draws here. */
    public void renderFrame(VideoFrame frame) {
        if (render instanceof InternalRender) {
            ((InternalRender) render).renderFrame(frame);
        }
    }

    public void dispose() {
        handles.remove(nativeHandle);
    }
}
