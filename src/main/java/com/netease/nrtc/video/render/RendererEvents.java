package com.netease.nrtc.video.render;

/** What a renderer reports about the pictures it shows. */
public interface RendererEvents {
    void onFirstFrameRendered();

    /**
     * Size and rotation arrive together, so both can be applied at once.
     */
    void onResolutionChanged(int width, int height, int rotation);

    void onRotationChanged(int rotation);
}
