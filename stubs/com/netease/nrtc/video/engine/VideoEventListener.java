// Stand-in for the listener interface of the call engine's native video engine: what the video
// engine and its receivers hand back to the call engine.
package com.netease.nrtc.video.engine;

import com.netease.nrtc.sdk.common.VideoFrame;

public interface VideoEventListener {

    /** Encoded video to send; {@code len} bytes of {@code data}. */
    void sendVideoData(byte[] data, int len, int timestamp);

    void onFirstVideoFrameAvailable(long uid);

    void onVideoDeviceEvent(long uid, int event, String desc);

    /** Asks the peer {@code uid} for a key frame. */
    void requestKeyFrame(long uid);

    void onVideoFpsReported(long uid, int fps);

    void onFirstFrameRendered(long uid);

    void onFrameResolutionChanged(long uid, int width, int height, int rotation);

    void onSnapshot(long uid, boolean success, String path);

    void onVideoCapturerStarted(boolean success);

    void onVideoCapturerStopped();

    void onVideoSenderCodecChanged(int codec);

    /** A captured frame before it is encoded; false drops it. */
    boolean onVideoFrame(VideoFrame frame, boolean extend);

    void applyVideoParams(int bitrate, int fps);

    default void onRotationChanged(long uid, int rotation) {
    }

    default void onNativeEvent(long uid, boolean receive, String msg) {
    }
}
