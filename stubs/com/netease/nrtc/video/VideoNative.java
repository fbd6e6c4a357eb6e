// Stand-in for the engine's native video decoder (native library, not available here): a decoder
// registered for a codec and size turns each unpacked frame into a decoded picture of the size the
// frame says and hands it to the bound renderer.
package com.netease.nrtc.video;

import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.render.NativeVideoRenderer;

import java.util.concurrent.atomic.AtomicLong;

public final class VideoNative {
    private static final AtomicLong nextHandle = new AtomicLong(1);

    public final long nativeHandle = nextHandle.getAndIncrement();
    private int codec;
    private int registrations;
    private int width;
    private int height;
    private long renderer;
    private VideoFrame lastFrame;

    /** Registers the decoder (1 software H.264, 2 VP8, 4 hardware) for a frame size; 0 on success. */
    public synchronized int registerReceiveCodec(long handle, int codec, int width, int height) {
        this.codec = codec;
        this.width = width;
        this.height = height;
        registrations++;
        return 0;
    }

    /**
     * Decodes one frame and renders it. -1 before registration or with no data. A delta frame of
     * another size than the registered one can't be decoded: -2000 from the hardware decoder,
     * -2001 from software H.264, -1 from VP8. A key frame of a new size re-sizes the decoder.
     */
    public int onRemoteFrameRending(long handle, byte[] data, int len, boolean keyFrame, int width,
                                    int height, int rotation, long timestamp) {
        VideoFrame frame;
        NativeVideoRenderer sink;
        synchronized (this) {
            if (codec == 0 || len <= 0 || data == null) {
                return -1;
            }
            if (width != this.width || height != this.height) {
                if (!keyFrame) {
                    return codec == 4 ? -2000 : codec == 1 ? -2001 : -1;
                }
                this.width = width;
                this.height = height;
            }
            frame = new VideoFrame(width, height, rotation, timestamp, new byte[width * height * 3 / 2]);
            lastFrame = frame;
            sink = NativeVideoRenderer.find(renderer);
        }
        if (sink != null) {
            sink.renderFrame(frame);
        }
        return 0;
    }

    public synchronized void setRenderer(long rendererHandle) {
        renderer = rendererHandle;
    }

    /** Shows the last decoded picture again. */
    public void redraw() {
        VideoFrame frame;
        NativeVideoRenderer sink;
        synchronized (this) {
            frame = lastFrame;
            sink = NativeVideoRenderer.find(renderer);
        }
        if (frame != null && sink != null) {
            sink.renderFrame(frame);
        }
    }

    public boolean setRenderTimestamp(long timestamp) {
        return true;
    }

    public void setVideoHwAcceleration(long handle, EglBase.Context context) {
    }

    /** Frees the decoder; the next frame needs a new registration. */
    public synchronized void release() {
        codec = 0;
        lastFrame = null;
    }

    public synchronized int getCodec() {
        return codec;
    }

    /** How many times a decoder was registered. */
    public synchronized int getRegistrations() {
        return registrations;
    }
}
