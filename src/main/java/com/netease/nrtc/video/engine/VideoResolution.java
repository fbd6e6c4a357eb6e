package com.netease.nrtc.video.engine;

/**
 * A capture or encode format: size in pixels and frames per second.
 */
public class VideoResolution {
    public final int width;
    public final int height;
    public final int frameRate;

    public VideoResolution(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
    }

    /** True once a real format is set: all three values positive. */
    public boolean isValid() {
        // Zero or a negative value in any field marks an unset format.
        return width > 0 && height > 0 && frameRate > 0;
    }

    @Override
    public String toString() {
        // Example: 640x480@15.
        return width + "x" + height + "@" + frameRate;
    }
}
