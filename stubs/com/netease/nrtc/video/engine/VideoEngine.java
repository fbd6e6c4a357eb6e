// Stand-in for the call engine's native video engine (camera capture, encoder, renderers). There
// is no camera or encoder: it keeps the capture, send and per-user channel state, hands the
// remote streams to the project's own VideoReceiverManager, and renderers and snapshots succeed
// (a snapshot is a blank picture of the stream's size).
package com.netease.nrtc.video.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.netease.nrtc.sdk.common.IVideoCapturer;
import com.netease.nrtc.video.VideoCore;
import com.netease.nrtc.video.VideoReceiverManager;
import com.netease.nrtc.video.channel.VideoChannel;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.receiver.VideoReceiver;
import com.netease.nrtc.video.render.IVideoRender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VideoEngine {

    public final AtomicBoolean created = new AtomicBoolean(false);
    public volatile long localUserId;
    /** Capture control; null once disposed. */
    public Core core = new Core();
    /** The channels; null once disposed. */
    public VideoCore videoCore = new VideoCore();
    public final Capturer capturer = new Capturer();
    public final LocalVideo localVideo = new LocalVideo();
    public final RemoteVideo remoteVideo = new RemoteVideo();
    public final Channels channel = new Channels();
    public final Receiver receiver = new Receiver();
    public final Encoder encoder = new Encoder();
    /** The remote streams. */
    public final VideoReceiverManager receiverManager;
    private final Context context;
    private final VideoEventListener listener;
    private volatile VideoResolution captureFormat = new VideoResolution(0, 0, 0);
    private volatile IVideoCapturer externalCapturer;
    private volatile boolean capturing;
    private volatile boolean sending;
    private volatile boolean localMuted;
    private volatile boolean rotateInRendering;
    private volatile int rotation;
    private volatile int fixedCropRatio;
    private int snapshots;

    /**
     * @param listener hears the local stream's events
     * @param receiverListener hears the remote streams' events
     */
    public VideoEngine(Context context, VideoEventListener listener, VideoEventListener receiverListener) {
        this.context = context;
        this.listener = listener;
        this.receiverManager = new VideoReceiverManager(context, receiverListener);
    }

    public boolean isReady() {
        return created.get() && core != null;
    }

    public boolean isCapturing() {
        return capturing;
    }

    public boolean isStarted() {
        return sending;
    }

    /** Whether a camera preview runs or an external capturer is set up. */
    public boolean hasCapturer() {
        return capturing || externalCapturer != null;
    }

    /** The capture format; not valid before one is set. */
    public VideoResolution getCaptureFormat() {
        return captureFormat;
    }

    public void setCaptureFormat(int width, int height, int frameRate) {
        captureFormat = new VideoResolution(width, height, frameRate);
    }

    /** The device rotation in degrees. */
    public void setRotation(int degrees) {
        rotation = degrees;
        receiverManager.setDeviceOrientation(degrees);
    }

    /** Rebuilds the encoder, or else every decoder. */
    public void resetCodec(boolean encoder) {
        if (encoder) {
            return;
        }
        receiverManager.lock.readLock().lock();
        try {
            for (int i = 0; i < receiverManager.receivers.size(); i++) {
                receiverManager.receivers.valueAt(i).refreshCodec();
            }
        } finally {
            receiverManager.lock.readLock().unlock();
        }
    }

    public void setRotateInRendering(boolean enabled) {
        rotateInRendering = enabled;
        receiverManager.lock.readLock().lock();
        try {
            for (int i = 0; i < receiverManager.receivers.size(); i++) {
                receiverManager.receivers.valueAt(i).setAutoRotate(enabled);
            }
        } finally {
            receiverManager.lock.readLock().unlock();
        }
    }

    public void setFixedCropRatio(int ratio) {
        fixedCropRatio = ratio;
    }

    public void setDefaultRotation(int rotation) {
    }

    /** Starts showing the local stream. */
    public void startLocalVideo(long uid) {
    }

    /** Stops showing the local stream. */
    public void stopLocalVideo(long uid) {
    }

    public void startSend() {
        sending = true;
    }

    public void stopSend() {
        sending = false;
    }

    public void muteLocalVideo() {
        localMuted = true;
    }

    public void unmuteLocalVideo() {
        localMuted = false;
    }

    public boolean isLocalVideoMuted() {
        return localMuted;
    }

    /** Makes the encoder start over with a key frame. */
    public void requestKeyFrame() {
    }

    /** Redraws every remote stream. */
    public void refresh() {
        receiverManager.lock.readLock().lock();
        try {
            for (int i = 0; i < receiverManager.receivers.size(); i++) {
                receiverManager.receivers.valueAt(i).requestRedraw();
            }
        } finally {
            receiverManager.lock.readLock().unlock();
        }
    }

    public void setProtocolVersion(long uid, int version) {
        VideoChannel stream = videoCore.get(uid);
        if (stream != null) {
            stream.protocolVersion = version;
        }
        if (uid != localUserId) {
            receiverManager.setProtocolVersion(uid, version);
        }
    }

    /** The codec mode of a stream. */
    public void setVideoMode(long uid, int mode) {
        VideoChannel stream = videoCore.get(uid);
        if (stream != null) {
            stream.mode = mode;
        }
        if (uid != localUserId) {
            receiverManager.setCodecType(uid, mode);
        }
    }

    /** Opens a remote user's channel and receiver; {@code jitterType} is its render mode. */
    public void createReceiveChannel(long uid, int protocolVersion, int jitterType) {
        videoCore.lock.writeLock().lock();
        try {
            if (videoCore.channels.get(uid) == null) {
                VideoChannel stream = new VideoChannel(uid);
                stream.protocolVersion = protocolVersion;
                videoCore.channels.put(uid, stream);
            }
        } finally {
            videoCore.lock.writeLock().unlock();
        }
        receiverManager.create(uid, protocolVersion, jitterType).setAutoRotate(rotateInRendering);
    }

    public void startReceive(long uid) {
        receiverManager.setReceiving(uid, true);
    }

    public void stopReceive(long uid) {
        receiverManager.setReceiving(uid, false);
    }

    public void startRender(long uid) {
        receiverManager.setRendering(uid, true);
    }

    public void stopRender(long uid) {
        receiverManager.setRendering(uid, false);
    }

    public void deleteChannel(long uid) {
        videoCore.lock.writeLock().lock();
        try {
            VideoChannel stream = videoCore.channels.get(uid);
            if (stream != null) {
                stream.release();
                videoCore.channels.remove(uid);
            }
        } finally {
            videoCore.lock.writeLock().unlock();
        }
        receiverManager.delete(uid);
    }

    /** Writes a blank picture of the given size and reports it. */
    private boolean snapshot(long uid, int width, int height) {
        File file = new File(context.getCacheDir(), "snapshot_" + uid + "_" + (++snapshots) + ".png");
        Bitmap picture = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        boolean written;
        try (OutputStream out = new FileOutputStream(file)) {
            written = picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            written = false;
        }
        listener.onSnapshot(uid, written, written ? file.getAbsolutePath() : null);
        return written;
    }

    /** The camera side. */
    public final class Core {
        public boolean isUsingExternalCapturer() {
            return externalCapturer != null;
        }

        /** Opens the camera (the stand-in has none and captures nothing) and reports it. */
        public void startPreview(boolean frontCamera, int width, int height, int frameRate) {
            setCaptureFormat(width, height, frameRate);
            capturing = true;
            listener.onVideoCapturerStarted(true);
        }

        /** @return 0 */
        public int setupCapturer(IVideoCapturer capturer) {
            externalCapturer = capturer;
            return 0;
        }

        public void stopPreview() {
            if (capturing) {
                capturing = false;
                listener.onVideoCapturerStopped();
            }
        }

        public void setLocalChannel(long uid) {
            videoCore.localSource.uid = uid;
        }

        public void dispose() {
            stopPreview();
            externalCapturer = null;
            receiverManager.dispose();
        }
    }

    /** Capture settings. */
    public final class Capturer {
        private volatile boolean frameFilter;
        private volatile int frameFilterFormat = 13;
        private volatile boolean previewMirror;
        private volatile boolean transportMirror;
        private volatile int captureOrientation;

        /** The resolution the camera delivers: the capture format. */
        public VideoResolution getResolution() {
            return captureFormat;
        }

        public boolean isFrameFilterEnabled() {
            return frameFilter;
        }

        public void setFrameFilter(boolean enabled) {
            frameFilter = enabled;
        }

        public int getFrameFilterFormat() {
            return frameFilterFormat;
        }

        public void setFrameFilterFormat(int format) {
            frameFilterFormat = format;
        }

        public boolean isPreviewMirror() {
            return previewMirror;
        }

        public void setPreviewMirror(boolean mirror) {
            previewMirror = mirror;
        }

        public boolean isTransportMirror() {
            return transportMirror;
        }

        public void setTransportMirror(boolean mirror) {
            transportMirror = mirror;
        }

        public void setCaptureOrientation(int orientation) {
            captureOrientation = orientation;
        }

        /** The stand-in has no hardware encoder. */
        public boolean isUsingHwEncoder() {
            return false;
        }
    }

    /** The local stream. */
    public final class LocalVideo {
        public void disableCodecFrameSkip() {
        }

        /** Draws the local stream on {@code render} (null: on nothing). */
        public boolean setupRenderer(IVideoRender render, boolean mirror, int renderType) {
            VideoChannel local = videoCore.localSource;
            IVideoRender old = local.render;
            if (old != null && old != render) {
                old.release();
            }
            local.render = render;
            if (render != null && !render.isAttachedToSession()) {
                return (!render.isExternalRender() || render.initialize()) && render.attachToSession(localUserId);
            }
            return true;
        }

        public boolean takeSnapshot() {
            return snapshot(localUserId, captureFormat.width, captureFormat.height);
        }

        public boolean registerRecording(long recording) {
            videoCore.localSource.recording = recording;
            return true;
        }

        public void updateSharedContext(EglBase.Context context) {
        }
    }

    /** The remote streams, by user. */
    public final class RemoteVideo {
        public boolean setupRenderer(long uid, IVideoRender render, boolean mirror, int renderType) {
            return receiverManager.setupRenderer(uid, render, mirror, renderType);
        }

        public boolean takeSnapshot(long uid) {
            VideoReceiver stream = receiverManager.get(uid);
            if (stream == null) {
                return false;
            }
            int[] size = stream.getDimensions();
            return snapshot(uid, size[0], size[1]);
        }

        public boolean registerRecording(long uid, long recording) {
            VideoChannel stream = videoCore.get(uid);
            if (stream == null) {
                return false;
            }
            stream.recording = recording;
            return true;
        }

        public void updateSharedContext(EglBase.Context context) {
            receiverManager.updateSharedContext(context);
        }

        public boolean isReceiving(long uid) {
            VideoReceiver stream = receiverManager.get(uid);
            return stream != null && stream.isReceivingEnabled();
        }
    }

    /** Statistics of the remote streams. */
    public final class Channels {
        /** The jitter buffer figures of a stream, or null. */
        public int[] getReceiveStats(long uid) {
            VideoReceiver stream = receiverManager.get(uid);
            return stream == null ? null : stream.getRenderStats();
        }

        /** Frames rendered per second since the last call; also reported to the listener. */
        public int getFrameRate(long uid) {
            VideoReceiver stream = receiverManager.get(uid);
            VideoChannel state = videoCore.get(uid);
            if (stream == null || state == null) {
                return 0;
            }
            int rendered = stream.getFrameCounts()[1];
            long now = SystemClock.elapsedRealtime();
            int fps = 0;
            synchronized (state) {
                if (state.lastRateTime != 0 && now > state.lastRateTime) {
                    fps = (int) ((rendered - state.lastRendered) * 1000L / (now - state.lastRateTime));
                }
                state.lastRendered = rendered;
                state.lastRateTime = now;
            }
            listener.onVideoFpsReported(uid, fps);
            return fps;
        }

        /** Width, height and received frames of a stream, or null. */
        public int[] getDecodeRes(long uid) {
            VideoReceiver stream = receiverManager.get(uid);
            if (stream == null) {
                return null;
            }
            int[] size = stream.getDimensions();
            return new int[]{size[0], size[1], stream.getFrameCounts()[0]};
        }

        /** Width and height a stream is drawn at, or null. */
        public int[] getRenderRes(long uid) {
            VideoReceiver stream = receiverManager.get(uid);
            if (stream == null) {
                return null;
            }
            int[] size = stream.getDimensions();
            return new int[]{size[0], size[1]};
        }
    }

    /** The decoders. */
    public final class Receiver {
        public boolean isUsingHwDecoder(long uid) {
            return receiverManager.isUsingHwDecoder(uid);
        }
    }

    /** The encoder (it encodes nothing). */
    public static final class Encoder {
        public void applyParams(int bitrate, int frameRate) {
        }

        public void setBitrate(int bitrate, int frameRate, float scale) {
        }
    }
}
