// Stand-in for a channel of the call engine's native video engine: the per-user state of one
// video stream (the local source or a remote user).
package com.netease.nrtc.video.channel;

import com.netease.nrtc.video.render.IVideoRender;

public final class VideoChannel {

    public volatile long uid;
    public volatile int protocolVersion;
    public volatile int mode;
    /** The renderer the stream is drawn on, or null. */
    public volatile IVideoRender render;
    /** The recording the stream is hooked into, 0 for none. */
    public volatile long recording;
    /** Rendered frames and the time (elapsed ms) at the last frame-rate reading. */
    public int lastRendered;
    public long lastRateTime;

    public VideoChannel(long uid) {
        this.uid = uid;
    }

    /** Unhooks the renderer and the recording. */
    public void release() {
        render = null;
        recording = 0;
    }
}
