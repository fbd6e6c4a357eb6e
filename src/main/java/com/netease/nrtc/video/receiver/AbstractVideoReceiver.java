package com.netease.nrtc.video.receiver;

import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.render.IVideoRender;

/** Receives, buffers, decodes and renders the video of one remote user. */
public abstract class AbstractVideoReceiver {

    /**
     * VideoReceiverManager.setReceiving passes its flag through unchanged.
     */
    public abstract void enableReceiving(boolean recv);

    public abstract void enableRendering(boolean enabled);

    public abstract boolean isReceivingEnabled();

    /** Device orientation in degrees, used for auto-rotation. */
    public abstract void setDeviceOrientation(int ori);

    public abstract void setAutoRotate(boolean enabled);

    public abstract boolean requestRedraw();

    public abstract void setProtocolVersion(int ver);

    public abstract void setCodecType(int type);

    public abstract void refreshCodec();

    public abstract void dispose();

    /** Drops what is buffered; the stream restarts from its next key frame. */
    public abstract void reset();

    /** One packet of the stream: sequence, packet bytes, sender timestamp in ms. */
    public abstract void onFrameReceived(int seq, byte[] data, int timestamp);

    public abstract void requestKeyFrame();

    /**
     * VideoReceiverManager.isUsingHwDecoder reports this, and false when the user has no receiver.
     */
    public abstract boolean isHardwareDecoding();

    /**
     * VideoReceiverManager.setupRenderer returns this result unchanged.
     */
    public abstract boolean setupRenderer(IVideoRender render, boolean mirror, int scalingType);

    public abstract boolean setRenderTimestamp(long timestamp);

    /** [received, rendered] frames. */
    public abstract int[] getFrameCounts();

    /** [width, height, rotation] of the rendered picture. */
    public abstract int[] getDimensions();

    /** [high-level ratio, low-level ratio, normal-window remainder, low-level sum]. */
    public abstract int[] getRenderStats();

    public abstract boolean setSharedEglContext(EglBase.Context sharedContext);

    /** Largest gap between decode passes since the last call, in ms. */
    public abstract int pollMaxDecodeInterval();
}
