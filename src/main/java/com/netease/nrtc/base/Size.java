/*
 * Holds a fixed width and height pair, set once by the constructor.
 */
package com.netease.nrtc.base;

/** A width and height in pixels. */
public final class Size {
    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        // Width 640 and height 480 print as 640x480.
        return width + "x" + height;
    }
}
