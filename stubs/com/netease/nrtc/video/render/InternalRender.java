// Stand-in for the SDK's GL video view (draws with OpenGL, not available here): counts the frames
// it is given, keeps the last one and reports first frame, resolution and rotation changes.
package com.netease.nrtc.video.render;

import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.video.gl.EglBase;

public class InternalRender implements IVideoRender {
    private long session;
    private RendererEvents events;
    private int frameCount;
    private VideoFrame lastFrame;

    @Override
    public synchronized boolean isAttachedToSession() {
        return session != 0;
    }

    @Override
    public synchronized long getAttachedSession() {
        return session;
    }

    @Override
    public boolean isExternalRender() {
        return false;
    }

    @Override
    public synchronized boolean attachToSession(long session) {
        this.session = session;
        return true;
    }

    @Override
    public boolean initialize() {
        return true;
    }

    /** Binds the view to a shared context and the listener of its picture events. */
    public synchronized void init(EglBase.Context sharedContext, RendererEvents events) {
        this.events = events;
        frameCount = 0;
        lastFrame = null;
    }

    public void setMirror(boolean mirror) {
    }

    public void setScalingType(int scalingType) {
    }

    public void refreshLayout() {
    }

    /** Shows one decoded picture. */
    public void renderFrame(VideoFrame frame) {
        RendererEvents listener;
        VideoFrame previous;
        synchronized (this) {
            listener = events;
            previous = lastFrame;
            lastFrame = frame;
            frameCount++;
        }
        if (listener == null) {
            return;
        }
        if (previous == null) {
            listener.onFirstFrameRendered();
        }
        if (previous == null || previous.width != frame.width || previous.height != frame.height) {
            listener.onResolutionChanged(frame.width, frame.height, frame.rotation);
        } else if (previous.rotation != frame.rotation) {
            listener.onRotationChanged(frame.rotation);
        }
    }

    public synchronized int getFrameCount() {
        return frameCount;
    }

    public synchronized VideoFrame getLastFrame() {
        return lastFrame;
    }

    @Override
    public synchronized void release() {
        session = 0;
        events = null;
    }
}
