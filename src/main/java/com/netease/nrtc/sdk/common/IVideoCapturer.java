package com.netease.nrtc.sdk.common;

/**
 * A video source the app supplies in place of the camera (see
 * {@code IRtcEngine.setupVideoCapturer}); the video engine drives it.
 */
public interface IVideoCapturer {
}
