/*
 * Receives encoded video packets, unpacks them into pooled frames and queues them in a jitter
 * buffer. Once a renderer is set, the first decodable frame starts a dedicated worker thread. On
 * that thread a self-rescheduling render loop takes frames, registers the decoder again on a key
 * frame when the codec is dirty, and passes each frame to native decode and render. Settings such
 * as receiving, rendering, orientation, auto-rotate, protocol version and codec type each sit
 * behind their own lock and are read by the loop. Calls that must touch native state are posted to
 * the worker and awaited on latches. A watchdog stops the worker after 30 s without an incoming
 * frame.
 */
package com.netease.nrtc.video.receiver;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.concurrent.LooperGuard;
import com.netease.nrtc.base.thread.MainThreadPoster;
import com.netease.nrtc.base.pool.ObjectPool;
import com.netease.nrtc.config.CodecConfig;
import com.netease.nrtc.config.CodecConfigKey;
import com.netease.nrtc.utility.CpuUtil;
import com.netease.nrtc.utility.rotation.RotationUtil;
import com.netease.nrtc.video.JitterBuffer;
import com.netease.nrtc.video.ReceiverControl;
import com.netease.nrtc.video.EncodedFrame;
import com.netease.nrtc.video.VideoNative;
import com.netease.nrtc.video.codec.CodecUtil;
import com.netease.nrtc.video.codec.HwCodecSupport;
import com.netease.nrtc.video.engine.HwCodecState;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.packet.unpack.FrameDecoder;
import com.netease.nrtc.video.receiver.smooth.FrameInfo;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.video.render.InternalRender;
import com.netease.nrtc.video.render.NativeVideoRenderer;
import com.netease.nrtc.video.render.RendererEvents;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Also receives the renderer's callbacks (rotation, resolution, first frame, native events) and
 * forwards each one to the event listener through the worker handler.
 */
public final class VideoReceiver extends AbstractVideoReceiver implements ReceiverControl.ReceiverControlListener, RendererEvents {

    /**
     * Runs on the worker thread: takes at most one frame from the jitter buffer per pass,
     * hands it to the native decoder/renderer and reschedules itself.
     */
    private final class RenderLoop implements Runnable {

        /**
         * Result of the latest native render call; a negative value sends the frame down the
         * decoder fallback path instead of the pacing path.
         */
        private int renderResult = -1;
        private long nextDelay = 0;
        /**
         * Highest sequence taken so far; a frame with a lower sequence is discarded. It starts at
         * -1 so that sequence 0 is accepted.
         */
        private long lastFrameSeq = -1;
        /**
         * This and baseFrameTime form an anchor that maps frame timestamps to wall-clock time;
         * both are set from the first rendered frame and used to pace every later one.
         */
        private long baseRenderTime = 0;
        private long baseFrameTime = 0;
        /**
         * Adaptive latency: renderDelay grows by 60 after 8 consecutive empty passes (capped at
         * 300) and shrinks by 10 after 61 consecutive rendered frames (floored at 0).
         */
        private int smoothCount = 0;
        private int idleCount = 0;
        private int renderDelay = 0;
        /**
         * Set by stopWorker from another thread; it is checked both at the start of a pass and
         * before reposting, so the loop stops rescheduling itself.
         */
        AtomicBoolean stopped = new AtomicBoolean(false);
        private long idleWaitMs = 40;
        private long lastIdleTime = 0;

        @Override
        public final void run() {
            looperGuard.checkThread();
            boolean hasFrame = false;

            // This loop repeats only when a frame is discarded (out of order, zero area or a
            // failed render); every other path breaks, so at most one frame is rendered per
            // scheduled run.
            for (;;) {

                if (stopped.get()) {
                    break;
                }

                // Local reference, so the statistics below all update the same buffer instance.
                JitterBuffer buffer = jitterBuffer;
                EncodedFrame frame;
                // In mode 1 frames are taken directly; any other mode takes timed frames and also
                // keeps the key-frame request timer and the render-interval statistics.
                if (buffer.mode == 1) {
                    frame = buffer.takeFrame();
                } else {
                    frame = buffer.takeTimedFrame();
                    long now = SystemClock.elapsedRealtime();
                    // With no frame, a key frame is requested once more than 1 s has passed since
                    // lastRequestTime, and the timer is then reset. For example, with the last
                    // frame at 5000, requests go out only after 6000, then after 7000. Any pass
                    // that gets a frame, or finds the timer at 0, restarts the timer at now.
                    if (buffer.lastRequestTime != 0L && frame == null) {
                        if (now - buffer.lastRequestTime > 1000L && !buffer.requestDisabled) {
                            buffer.lastRequestTime = now;
                            if (buffer.listener != null) {
                                buffer.listener.onRequestKeyFrame(buffer.sessionId);
                            }
                            Trace.debug("VideoBuffer", buffer.sessionId,
                                    "#R #reponse request key frame for long time no frame to render");
                        }
                    } else {
                        buffer.lastRequestTime = now;
                    }
                    if (buffer.statStartTime == 0L) {
                        buffer.statStartTime = now;
                    }
                    if (frame != null) {
                        if (buffer.lastRenderTime != 0L) {
                            // Gaps between renders under 200 ms count as normal and gaps from 200
                            // to 399 count as low-level; gaps of 400 or more go into neither sum
                            // and so fall into the high-level share.
                            long interval = now - buffer.lastRenderTime;
                            if (interval < 200L) {
                                buffer.normalIntervalSum = (int) (interval + buffer.normalIntervalSum);
                            } else if (interval < 400L) {
                                buffer.lowLevelIntervalSum = (int) (interval + buffer.lowLevelIntervalSum);
                            }
                        }
                        buffer.lastRenderTime = now;
                    }
                    // Each window longer than 2 s closes with ratios in percent. For example,
                    // elapsed 2100, normal 1800, low 250 gives low 25000/2100 = 11 and high
                    // (2100-1800-250)*100/2100 = 2.
                    int elapsed = (int) (now - buffer.statStartTime);
                    if (elapsed > 2000) {
                        buffer.lowLevelRatio = buffer.lowLevelIntervalSum * 100 / elapsed;
                        buffer.highLevelRatio = (elapsed - buffer.normalIntervalSum - buffer.lowLevelIntervalSum) * 100 / elapsed;
                        // An interval measured from a render before the window started can push
                        // the sums past elapsed, which would make the high share negative.
                        if (buffer.highLevelRatio < 0) {
                            buffer.highLevelRatio = 0;
                        }
                        // Both sums and the start time reset, so each ratio describes only its own
                        // window.
                        buffer.lowLevelIntervalSum = 0;
                        buffer.normalIntervalSum = 0;
                        buffer.statStartTime = now;
                        Trace.debug("VideoBuffer", buffer.sessionId,
                                "video_render_diftime_over_lowlevel_ratio " + buffer.lowLevelRatio
                                + " video_render_diftime_over_highlevel_ratio" + buffer.highLevelRatio);
                    }
                }
                // Feeds the smoother each taken frame's timestamp, arrival time and queue depth;
                // for example, headSeq 10 and tailSeq 13 give 4 buffered frames.
                if (frame != null && buffer.smoothEnabled) {
                    FrameInfo info = new FrameInfo();
                    info.timestamp = frame.timestamp;
                    info.receiveTime = frame.receiveTime;
                    info.bufferedCount = buffer.tailSeq - buffer.headSeq + 1;
                    info.sequence = frame.sequence;
                    buffer.smoothState = buffer.smoother.update(info);
                }

                long now = SystemClock.elapsedRealtime();
                // Queue size after the take; a backlog of 4 or more later caps the pacing delay at
                // 25.
                int size = jitterBuffer.size();

                if (jitterBuffer.hasDropped()) {
                    frameSource.release(jitterBuffer.takeDropped());
                }

                // Records whether the last take of this pass produced a frame; the smoother uses
                // it to pick the next delay.
                hasFrame = frame != null;

                if (frame == null) {
                    // An empty pass polls again after 20 unless the smoother overrides the delay,
                    // and it also breaks the run of smooth frames.
                    nextDelay = 20;
                    lastIdleTime = now;
                    ++idleCount;
                    smoothCount = 0;
                    if (idleCount > 7) {
                        renderDelay += 60;
                        idleCount = 0;
                        renderDelay = (renderDelay > 300) ? 300 : renderDelay;
                        Trace.debug(tag, "smooth render delay increase : " + renderDelay);
                    }
                    break;
                }

                // Only strictly older frames are discarded; a repeated sequence number still
                // passes.
                if (frame.sequence < lastFrameSeq) {
                    frameSource.release(frame);
                    continue;
                } else {
                    lastFrameSeq = frame.sequence;
                }

                int rotation = 0;
                if (isAutoRotate()) {
                    // Combines device orientation, frame rotation and display rotation into
                    // 0..359. For example, device 90, frame 0 and display 90 give (270 + 0 + 270)
                    // % 360 = 180. The inner modulo maps a display rotation of 0 to 0 instead of
                    // 360.
                    rotation = (360 - getDeviceOrientation() + frame.rotation + (360 - RotationUtil.getDisplayRotation(context))%360)%360;
                }

                // Frames whose width times height is not positive cannot be decoded; they go back
                // to the pool and the loop tries the next one.
                if (frame.width * frame.height <= 0) {
                    frameSource.release(frame);
                    continue;
                }

                // Reports the first usable frame once; reset clears the flag so the next stream
                // reports it again.
                if (!decoderReady) {
                    Trace.info(tag, "onFirstFrameReadyForDecoder ->" + sessionId);
                    if (eventListener != null) {
                        eventListener.onFirstVideoFrameAvailable(getSessionId());
                    }
                    decoderReady = true;
                }

                // Codec registration happens only on a key frame while the codec is dirty, and
                // under codecLock so setters on other threads cannot change the settings in the
                // middle of it. If a hardware codec fails to register, hardware decoding is turned
                // off through HwCodecState and channelStatus is cleared, then registration is
                // tried once more with the resolution-based choice.
                synchronized (codecLock) {
                    if (codecDirty && frame.keyFrame) {
                        if (0 != configureCodec(frame.width, frame.height)) {
                            Trace.error(tag, getSessionId(), "register codec failed!");
                            if (HwCodecState.isHardware(activeCodec)) {
                                Trace.error(tag, getSessionId(), "codec fallback to sw!");
                                HwCodecState.setDecoderHardwareEnabled(false);
                                HwCodecState.channelStatus.set(false);
                                configureCodec(frame.width, frame.height);
                            }
                        }
                        // Cleared after the attempt, whatever it returned; the next registration
                        // waits for another event that marks the codec dirty.
                        codecDirty = false;
                    }
                }

                if (!isRenderingEnabled()) {
                    // With rendering off, the frame is counted as rendered and paced as usual but
                    // never decoded.
                    renderResult = 0;
                } else {
                    renderResult = nativeVideo.onRemoteFrameRending(nativeVideo.nativeHandle, frame.data, frame.dataLen, frame.keyFrame, frame.width, frame.height,
                            rotation, frame.timestamp);
                }

                // Read again after the native call, so decode intervals include the render time.
                now = SystemClock.elapsedRealtime();

                // maxDecodeInterval keeps the largest gap between consecutive decodes since
                // pollMaxDecodeInterval last reset it.
                if (lastDecodeTime != 0) {
                    int decodeInterval = (int) (now - lastDecodeTime);
                    if (decodeInterval > maxDecodeInterval) {
                        maxDecodeInterval = decodeInterval;
                    }
                }
                lastDecodeTime = now;

                // On a hardware decoder, -2000 turns hardware off and marks the codec dirty, so
                // the next key frame re-registers. On software codec level 1, -2001 sets
                // softwareFallback, which makes configureCodec take the useVP8 branch (level 2).
                if (renderResult < 0) {
                    if (isHardwareDecoding()) {
                        if (renderResult == -2000) {
                            // hw decoder error
                            HwCodecState.setDecoderHardwareEnabled(false);
                            synchronized (codecLock) {
                                codecDirty = true;
                            }
                        }
                    } else {
                        if (renderResult == -2001) {
                            // sw decoder error
                            synchronized (codecLock) {
                                if (activeCodec == 1) {
                                    softwareFallback = true;
                                    codecDirty = true;
                                }
                            }
                        }
                    }
                    frameSource.release(frame);
                    continue;
                }

                // Counts frames that passed the render step, including those skipped while
                // rendering is off.
                synchronized (statsLock) {
                    ++renderedCount;
                }

                // Pacing compares elapsed media time with elapsed wall time shifted by
                // renderDelay. For example, base 1000/5000, renderDelay 60, now 1500 and timestamp
                // 5480 give period 440 and a delay of 480 - 440 = 40. The result is clamped to
                // 10..70, and to 25 when the backlog is 4 or more.
                if (baseRenderTime > 0 && baseFrameTime > 0) {
                    long period = SystemClock.elapsedRealtime() - (baseRenderTime + renderDelay);
                    nextDelay = frame.timestamp - baseFrameTime - period;
                    if (nextDelay > 70) {
                        nextDelay = 70;
                    }
                    if (nextDelay < 10) {
                        nextDelay = 10;
                    }
                    if (size >= 4) {
                        nextDelay = Math.min(nextDelay, 25L);
                    }
                } else {
                    // The first frame anchors on its arrival time, not its render time; on this
                    // pass nextDelay keeps its previous value.
                    baseRenderTime = frame.receiveTime;
                    baseFrameTime = frame.timestamp;
                }

                frameSource.release(frame);
                ++smoothCount;
                idleCount = 0;
                if (smoothCount > 60) {
                    renderDelay -= 10;
                    smoothCount = 0;
                    renderDelay = (renderDelay <= 0) ? 0 : renderDelay;
                    Trace.debug(tag, "smooth render delay decrease : " + renderDelay);
                }
                break;
            }

            if (jitterBuffer.smoothEnabled) {
                // When smoothing is enabled, the smoother's delay replaces the computed one
                // entirely.
                nextDelay = jitterBuffer.smoother.nextDelay(hasFrame);
            }

            if (!stopped.get()) {
                // Reposting happens under workerLock with a null check because stopWorker clears
                // the handler on another thread.
                synchronized (workerLock) {
                    if (workerHandler != null) {
                        workerHandler.postDelayed(this, nextDelay);
                    }
                }
            }
        }
    }

    /** Prepares the native side on the freshly started worker thread. */
    final class WorkerSetup implements Runnable {
        WorkerSetup() {
        }

        @Override
        public final void run() {
            // A fresh worker has no registered decoder yet, so the codec is marked dirty and the
            // first key frame registers it.
            synchronized(VideoReceiver.this.codecLock) {
                VideoReceiver.this.codecDirty = true;
            }

            // Wraps the current renderer for native use on the worker thread; with no renderer
            // nothing is attached.
            synchronized(VideoReceiver.this.rendererLock) {
                if (VideoReceiver.this.renderer != null) {
                    VideoReceiver.this.nativeRenderer = new NativeVideoRenderer(VideoReceiver.this.renderer);
                    VideoReceiver.this.nativeVideo.setRenderer(VideoReceiver.this.nativeRenderer.nativeHandle);
                }
            }

            synchronized(VideoReceiver.this.renderTimestampLock) {
                // Applies a timestamp stored while no worker existed; setRenderTimestamp only
                // calls native code when a worker is alive.
                VideoReceiver.this.nativeVideo.setRenderTimestamp(VideoReceiver.this.renderTimestamp);
            }
        }
    }

    private String tag;
    VideoNative nativeVideo;
    private FrameDecoder decoder;
    Context context;
    private int protocolVersion;
    private boolean decoderReady;
    private boolean firstFrameReceived;
    private boolean firstIFrameReceived;
    /**
     * Codec level chosen by configureCodec, starting at 1; the loop checks it through
     * HwCodecState.isHardware and against 1 to classify decoder errors.
     */
    private int activeCodec;
    /**
     * Compared only to detect a change in setCodecType.
     */
    private int codecTypeSetting;
    /**
     * Guarded by codecLock; many callers set it, and only the render loop clears it, after a
     * key-frame registration.
     */
    private boolean codecDirty;
    private boolean softwareFallback;
    private final Object codecLock;
    private EglBase eglBase;
    private RenderLoop renderLoop;
    /**
     * Arrival time of the latest received frame; the watchdog compares it with the current time.
     */
    private AtomicLong lastFrameTime;
    private Runnable watchdog;
    /**
     * The renderer wrapped for native use; it is created and disposed on the worker thread.
     */
    NativeVideoRenderer nativeRenderer;
    IVideoRender renderer;
    /**
     * Guards renderer, mirror and scalingType, and the swapping of nativeRenderer.
     */
    final Object rendererLock;
    private boolean mirror;
    private int scalingType;
    private boolean receiving;
    private final Object receivingLock;
    private boolean rendering;
    private final Object renderingLock;
    private EglBase.Context sharedEglContext;
    private long sessionId;
    private final Object sessionLock;
    private int deviceOrientation;
    private final Object orientationLock;
    private HandlerThread workerThread;
    /**
     * Non-null exactly while a worker is running; every post checks it under workerLock.
     */
    private Handler workerHandler;
    private final Object workerLock;
    private boolean autoRotate;
    private final Object autoRotateLock;
    private ObjectPool<EncodedFrame> frameSource;
    private JitterBuffer jitterBuffer;
    private VideoEventListener eventListener;
    LooperGuard looperGuard;
    private final Object protocolLock;
    private final Object eglLock;
    /**
     * The last requested render timestamp, kept so a newly started worker can apply it.
     */
    long renderTimestamp;
    final Object renderTimestampLock;
    private int receivedCount;
    private int renderedCount;
    private final Object statsLock;
    /**
     * Written by the worker and read or reset by pollMaxDecodeInterval on another thread.
     */
    private volatile long lastDecodeTime;
    private volatile int maxDecodeInterval;
    /**
     * Width, height and rotation as reported by the renderer callbacks.
     */
    private final int[] dimensions;
    /**
     * Gives each worker thread a distinct numbered name.
     */
    private static AtomicInteger threadSeq = new AtomicInteger(0);

    public VideoReceiver(Context context, EglBase.Context eglContext, ObjectPool<EncodedFrame> frameSource, VideoEventListener eventListener, long sessionId, int protocolVer, int renderMode) {
        this.tag = "VideoReceiver";
        this.nativeVideo = new VideoNative();
        this.decoderReady = false;
        this.firstFrameReceived = false;
        this.firstIFrameReceived = false;
        this.activeCodec = 1;
        this.codecTypeSetting = 5;
        this.codecDirty = true;
        this.softwareFallback = false;
        this.codecLock = new Object();
        this.lastFrameTime = new AtomicLong(0);
        this.nativeRenderer = null;
        this.renderer = null;
        this.rendererLock = new Object();
        this.receiving = false;
        this.receivingLock = new Object();
        this.rendering = false;
        this.renderingLock = new Object();
        this.sessionId = 0;
        this.sessionLock = new Object();
        this.deviceOrientation = 0;
        this.orientationLock = new Object();
        this.workerLock = new Object();
        this.autoRotate = true;
        this.autoRotateLock = new Object();
        this.protocolLock = new Object();
        this.eglLock = new Object();
        this.renderTimestampLock = new Object();
        this.statsLock = new Object();
        this.lastDecodeTime = 0;
        this.maxDecodeInterval = 0;
        this.dimensions = new int[3];
        // Runs on the worker every 30 s. With no frame received for over 30 s it stops the worker
        // from within the worker itself; otherwise it reposts itself while a handler exists.
        this.watchdog = new Runnable() {
            @Override
            public final void run() {
                if (SystemClock.elapsedRealtime() - VideoReceiver.this.lastFrameTime.get() > 30000) {
                    Trace.info(VideoReceiver.this.tag, VideoReceiver.this.getSessionId(), "worker died!");
                    VideoReceiver.this.stopWorker();
                } else {
                    synchronized(VideoReceiver.this.workerLock) {
                        if (VideoReceiver.this.workerHandler != null) {
                            VideoReceiver.this.workerHandler.postDelayed(this, 30000);
                        }
                    }
                }

            }
        };

        synchronized(this.workerLock) {
            this.context = context;
            this.eventListener = eventListener;
            this.sessionId = sessionId;
            this.protocolVersion = protocolVer;
            this.frameSource = frameSource;
            // Key-frame requests raised by the jitter buffer are forwarded to the event listener
            // with the session id.
            this.jitterBuffer = new JitterBuffer(sessionId, new JitterBuffer.Listener() {
                @Override
                public final void onRequestKeyFrame(long sessionId) {
                    if (VideoReceiver.this.eventListener != null) {
                        VideoReceiver.this.eventListener.requestKeyFrame(sessionId);
                    }

                }
            });
            this.looperGuard = new LooperGuard();
            this.decoder = new FrameDecoder();
            this.sharedEglContext = eglContext;
            // Render mode 1 turns the smoother off, so pacing uses the loop's own delay
            // calculation.
            this.jitterBuffer.smoothEnabled = renderMode != 1;
            Trace.info(this.tag, this.sessionId, "create receiver");
        }
    }

    private boolean isWorkerAlive() {
        synchronized(this.workerLock) {
            return this.workerHandler != null;
        }
    }

    /**
     * Posts the task to the worker and blocks the caller on a latch until it finishes. It returns
     * false when there is no worker or the post fails, and also when the task throws, since the
     * exception is swallowed and the holder keeps false.
     */
    private boolean runOnWorker(final Callable<Boolean> task) {
        final class BoolHolder {
            public boolean value;
        }

        final BoolHolder holder = new BoolHolder();
        final CountDownLatch latch = new CountDownLatch(1);
        boolean posted = false;

        synchronized(this.workerLock) {
            if (this.workerHandler == null) {
                return false;
            }

            posted = this.workerHandler.post(new Runnable() {
                @Override
                public final void run() {
                    try {
                        holder.value = task.call().booleanValue();
                    } catch (Exception e) {
                    }

                    latch.countDown();
                }
            });
        }

        if (posted) {
            MainThreadPoster.await(latch);
        }

        return holder.value;
    }

    final long getSessionId() {
        synchronized(this.sessionLock) {
            return this.sessionId;
        }
    }

    @Override
    public final void enableReceiving(boolean recv) {
        Trace.info(this.tag, this.getSessionId(), "enableReceiving ->" + recv);
        synchronized(this.receivingLock) {
            this.receiving = recv;
        }

        if (!recv) {
            this.stopWorker();
        }

    }

    @Override
    public final void enableRendering(boolean enabled) {
        Trace.info(this.tag, this.getSessionId(), "enableRending ->" + enabled);
        synchronized(this.renderingLock) {
            this.rendering = enabled;
        }
    }

    public final boolean isRenderingEnabled() {
        synchronized(this.renderingLock) {
            return this.rendering;
        }
    }

    @Override
    public final boolean isReceivingEnabled() {
        synchronized(this.receivingLock) {
            return this.receiving;
        }
    }

    @Override
    public final void setDeviceOrientation(int ori) {
        Trace.info(this.tag, this.getSessionId(), "setDeviceOrientation ->" + ori);
        synchronized(this.orientationLock) {
            this.deviceOrientation = ori;
        }
    }

    private int getDeviceOrientation() {
        synchronized(this.orientationLock) {
            return this.deviceOrientation;
        }
    }

    @Override
    public final void setAutoRotate(boolean enabled) {
        Trace.info(this.tag, this.getSessionId(), "set video auto rotate");
        synchronized(this.autoRotateLock) {
            this.autoRotate = enabled;
        }
    }

    private boolean isAutoRotate() {
        synchronized(this.autoRotateLock) {
            return this.autoRotate;
        }
    }

    @Override
    public final boolean requestRedraw() {
        if (this.isReceivingEnabled() && this.isRenderingEnabled()) {
            synchronized(this.workerLock) {
                if (this.workerHandler != null) {
                    return this.workerHandler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            VideoReceiver.this.nativeVideo.redraw();
                        }
                    }, 10);
                }
            }
        }

        return false;
    }

    /**
     * Sets the loop's stop flag, cancels the watchdog and runs native cleanup on the worker. It
     * then clears the handler under workerLock so no new tasks are posted, marks the codec dirty
     * for the next worker, waits for the cleanup latch and quits the thread.
     */
    private void stopWorker() {
        Trace.info(this.tag, this.getSessionId(), "try stop worker");
        final CountDownLatch latch = new CountDownLatch(1);
        synchronized(this.workerLock) {
            if (this.workerHandler == null) {
                Trace.info(this.tag, this.sessionId, "worker is already stopped");
                return;
            }

            this.renderLoop.stopped.set(true);
            this.workerHandler.removeCallbacks(this.watchdog);
            Runnable cleanup = new Runnable() {
                @Override
                public final void run() {
                    VideoReceiver.this.nativeVideo.setRenderer(0L);
                    VideoReceiver.this.nativeVideo.release();
                    if (VideoReceiver.this.nativeRenderer != null) {
                        VideoReceiver.this.nativeRenderer.dispose();
                        VideoReceiver.this.nativeRenderer = null;
                    }

                    if (VideoReceiver.this.eglBase != null) {
                        VideoReceiver.this.eglBase.release();
                        VideoReceiver.this.eglBase = null;
                    }

                    VideoReceiver.this.looperGuard.thread = null;
                    latch.countDown();
                }
            };
            // The watchdog stops the worker from the worker itself: a posted cleanup would be
            // dropped by quit(), so it runs inline there.
            if (Looper.myLooper() == this.workerHandler.getLooper()) {
                cleanup.run();
            } else {
                MainThreadPoster.post(this.workerHandler, cleanup);
            }
            this.workerHandler = null;
        }

        synchronized(this.codecLock) {
            this.codecDirty = true;
        }

        // A bounded wait of 200 for the cleanup, after which the thread is quit either way.
        MainThreadPoster.await(latch, 200L);
        this.workerThread.quit();
        Trace.info(this.tag, this.getSessionId(), "stop worker done");
    }

    @Override
    public final void setProtocolVersion(int ver) {
        Trace.info(this.tag, this.getSessionId(), "set protocol ver -> " + ver);
        synchronized(this.protocolLock) {
            this.protocolVersion = ver;
        }
    }

    private int getProtocolVersion() {
        synchronized(this.protocolLock) {
            return this.protocolVersion;
        }
    }

    @Override
    public final void setCodecType(int type) {
        Trace.info(this.tag, this.getSessionId(), "set video codec type -> " + type);
        synchronized(this.codecLock) {
            if (this.codecTypeSetting != type) {
                this.codecTypeSetting = type;
                this.codecDirty = true;
            }

        }
    }

    @Override
    public final void refreshCodec() {
        Trace.info(this.tag, this.getSessionId(), "refresh video codec");
        synchronized(this.codecLock) {
            this.codecDirty = true;
        }
    }

    @Override
    public final void dispose() {
        this.stopWorker();
        this.enableReceiving(false);
        this.enableRendering(false);
        synchronized(this.rendererLock) {
            if (this.renderer != null) {
                this.renderer.release();
                this.renderer = null;
            }
        }

        this.clearBuffer();
        Trace.info(this.tag, this.getSessionId(), "dispose receiver");
    }

    /**
     * Drops the buffered frames and marks the codec dirty, so the decoder is registered again at
     * the next key frame; the new stream's first frame is reported again.
     */
    @Override
    public final void reset() {
        Trace.info(this.tag, this.getSessionId(), "reset receiver");
        this.clearBuffer();
        synchronized(this.codecLock) {
            this.codecDirty = true;
        }
        this.decoderReady = false;
        this.firstFrameReceived = false;
        this.firstIFrameReceived = false;
    }

    /** Empties the jitter buffer and hands its frames back to the pool. */
    private void clearBuffer() {
        for (EncodedFrame frame : this.jitterBuffer.clear()) {
            this.frameSource.release(frame);
        }
    }

    /**
     * 解帧
     */
    @Override
    public final void onFrameReceived(int seq, byte[] data, int timestamp) {
        // Frames arriving while receiving is off, or with null data, are ignored.
        if (this.isReceivingEnabled() && data != null) {
            long threadTime = SystemClock.elapsedRealtime();
            // One timestamp feeds both the watchdog and the frame's receiveTime.
            this.lastFrameTime.set(threadTime);
            // The pooled frame is requested with the packet length as its size hint.
            EncodedFrame frame = this.frameSource.acquire(Integer.valueOf(data.length));
            if (!this.firstFrameReceived) {
                Trace.info(this.tag, "onFirstFrameReceived ->" + this.sessionId);
                this.firstFrameReceived = true;
            }

            FrameDecoder packets = this.decoder;
            int err = -1;
            // The protocol version chooses the unpacker; any other version leaves err at -1, so
            // the frame goes straight back to the pool.
            switch(this.getProtocolVersion()) {
                case 0:
                    err = packets.unpackV0(data, timestamp, frame);
                    break;
                case 1:
                    err = packets.unpackV1(data, timestamp, frame);
                    break;
                case 2:
                    err = packets.unpackV2(data, timestamp, frame);
            }
            if (err <= 0) {
                this.frameSource.release(frame);
            }


            if (err > 0) {
                frame.sequence = seq;
                frame.receiveTime = threadTime;
                // For protocol 0 or lower the type comes from the low five bits of data[24]: a
                // value of 1 gives type 0, anything else type 1.
                if (this.getProtocolVersion() <= 0) {
                    frame.frameType = (byte)((1 != (data[24] & 31)) ? 1 : 0);
                }

                frame.keyFrame = 1 == frame.frameType;
                if (!this.firstIFrameReceived && frame.keyFrame) {
                    Trace.info(this.tag, "onFirstIFrameReceived ->" + this.sessionId);
                    this.firstIFrameReceived = true;
                }

                // The worker starts lazily on the first decodable frame once a renderer is set.
                // The labeled block skips all of this when a worker already runs. On start the
                // buffer is emptied before this frame is queued, the loop is posted after 10 ms
                // and the watchdog after 30 s. Without a renderer, frames are still buffered.
                synchronized(this.rendererLock) {
                    workerStart: {
                        if (this.renderer != null) {
                            synchronized(this.workerLock) {
                                if (this.workerHandler != null) {
                                    break workerStart;
                                }
                                this.workerThread = new HandlerThread("nrtc_video_receiver_" + threadSeq.getAndAdd(1),
                                        Process.THREAD_PRIORITY_URGENT_DISPLAY);
                                this.workerThread.start();
                                this.workerHandler = new Handler(this.workerThread.getLooper());
                                this.renderLoop = new RenderLoop();
                                MainThreadPoster.post(this.workerHandler, new WorkerSetup());
                            }

                            this.clearBuffer();
                            synchronized(this.workerLock) {
                                if (this.workerHandler != null) {
                                    this.workerHandler.postDelayed(this.renderLoop, 10);
                                    this.workerHandler.postDelayed(this.watchdog, 30000);
                                }
                            }

                            Trace.info(this.tag, this.getSessionId(), "start worker");
                        }
                    }
                }

                // A key frame clears any pending key-frame request flag on the buffer.
                if (frame.frameType == 1) {
                    this.jitterBuffer.keyFrameRequested = false;
                }

                this.jitterBuffer.put(frame);
                synchronized(this.statsLock) {
                    ++this.receivedCount;
                }

                // Frames the buffer drops on insertion go back to the pool here; the render loop
                // does the same for its own drops.
                if (this.jitterBuffer.hasDropped()) {
                    this.frameSource.release(jitterBuffer.takeDropped());
                }
            }
        }
    }

    @Override
    public final void requestKeyFrame() {
        // Ignored while receiving is off; otherwise the flag is left for the jitter buffer to act
        // on.
        if (this.isReceivingEnabled()) {
            this.jitterBuffer.keyFrameRequested = true;
        }
    }

    /**
     * Runs on the worker. With hardware acceleration configured, it first replaces any EglBase
     * with a new one sharing sharedEglContext and hands it to native code. It returns the native
     * registration result; the render loop treats 0 as success.
     */
    private int configureCodec(int width, int height) {
        this.looperGuard.checkThread();
        int hwCapabilityLevel = 1;
        if (CodecConfig.isEnabled(CodecConfigKey.HW_ACCELERATION)) {
            synchronized(this.eglLock) {
                EglBase.Context sharedEglContext = this.sharedEglContext;
                if (this.eglBase != null) {
                    Trace.error(this.tag, "Egl context already set.");
                    this.eglBase.release();
                    this.eglBase = null;
                }

                this.eglBase = EglBase.create(sharedEglContext);
                VideoNative nativeVideo = this.nativeVideo;
                EglBase.Context eglContext = this.eglBase.getEglBaseContext();
                nativeVideo.setVideoHwAcceleration(nativeVideo.nativeHandle, eglContext);
            }
        }

        boolean useVP8;
        selectCodec: {
            // Choice order: a configured decoder name wins, then a forced hardware decoder when
            // supported, then level 2 for protocol 0 or software fallback, and last the rule based
            // on resolution or channel status.
            useVP8 = this.getProtocolVersion() <= 0 || this.softwareFallback;

            if (CodecConfig.contains(CodecConfigKey.DECODER_NAME)) {
                hwCapabilityLevel = CodecUtil.fromName((String) CodecConfig.get(CodecConfigKey.DECODER_NAME));
                break selectCodec;
            }

            if (HwCodecSupport.isSupported() && CodecConfig.contains(CodecConfigKey.FORCE_HW_DECODER)) {
                hwCapabilityLevel = 4;
                break selectCodec;
            }

            if (useVP8) {
                hwCapabilityLevel = 2;
                break selectCodec;
            }

            boolean useHardwareDecoder;
            // With channelStatus false, up to 153600 pixels uses software. Above that, a CPU level
            // of 7 or more keeps software up to 307200 pixels, and otherwise hardware is used if
            // supported. For example, 640x480 (307200) on level 7 uses software, while 1280x720
            // uses hardware when supported.
            if (!HwCodecState.channelStatus.get()) {
                long pixels = (long)(width * height);
                if (pixels > 153600L) {
                    if (CpuUtil.getCpuLevel() >= 7 && pixels <= 307200L) {
                        useHardwareDecoder = false;
                    } else {
                        useHardwareDecoder = HwCodecSupport.isSupported();
                    }
                } else {
                    useHardwareDecoder = false;
                }
            } else {
                // With channelStatus set, support is detected again and hardware is used whenever
                // it is supported.
                HwCodecSupport.detect();
                useHardwareDecoder = HwCodecSupport.isSupported();
            }

            if (useHardwareDecoder) {
                hwCapabilityLevel = 4;
            } else {
                hwCapabilityLevel = 1;
            }
        }

        this.activeCodec = hwCapabilityLevel;
        VideoNative nativeVideo = this.nativeVideo;
        hwCapabilityLevel = this.activeCodec;
        return nativeVideo.registerReceiveCodec(nativeVideo.nativeHandle, hwCapabilityLevel, width, height);
    }

    @Override
    public final boolean isHardwareDecoding() {
        synchronized(this.codecLock) {
            return HwCodecState.isHardware(this.activeCodec);
        }
    }

    @Override
    public final boolean setupRenderer(IVideoRender render, boolean mirror, int scalingType) {
        Trace.info(this.tag, this.getSessionId(), "setup renderer");
        if (render != null) {
            if (render.isAttachedToSession()) {
                if (render.getAttachedSession() != this.getSessionId()) {
                    throw new RuntimeException("render session conflict!");
                }

                if (!render.isExternalRender()) {
                    InternalRender videoRender = (InternalRender)render;
                    videoRender.setMirror(mirror);
                    videoRender.setScalingType(RotationUtil.toScalingType(scalingType));
                    videoRender.refreshLayout();
                    Trace.info(this.tag, this.getSessionId(), "setup renderer done");
                    return true;
                }

                Trace.info(this.tag, this.getSessionId(), "setup renderer done");
                return true;
            }

            if (!render.attachToSession(this.getSessionId())) {
                Trace.error(this.tag, this.getSessionId(), "try attachToSession session error");
                return false;
            }

            if (!render.isExternalRender()) {
                InternalRender videoRender = (InternalRender)render;
                // An internal renderer gets the shared EGL context and this receiver for its
                // callbacks.
                videoRender.init(this.sharedEglContext, this);
                videoRender.setMirror(mirror);
                videoRender.setScalingType(RotationUtil.toScalingType(scalingType));
                videoRender.refreshLayout();
            } else if (!render.initialize()) {
                Trace.error(this.tag, this.getSessionId(), "render init error");
                return false;
            }
        }

        synchronized(this.rendererLock) {
            if (this.renderer != null) {
                this.renderer.release();
                this.renderer = null;
            }

            this.renderer = render;
            if(render != null) {
                // Mirror and scaling are kept only for a non-null renderer, so setSharedEglContext
                // can set the same renderer up again.
                this.mirror = mirror;
                this.scalingType = scalingType;
            }
        }

        boolean result = false;

        final CountDownLatch latch = new CountDownLatch(1);
        boolean posted;
        synchronized(this.workerLock) {
            if (this.workerHandler == null) {
                return true;
            }

            // Front of the queue, so the native renderer swap runs before any pending render pass
            // and the next frame goes to the new renderer.
            posted = this.workerHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public final void run() {
                    synchronized(VideoReceiver.this.rendererLock) {
                        if (VideoReceiver.this.nativeRenderer != null) {

                            VideoReceiver.this.nativeRenderer.dispose();
                            VideoReceiver.this.nativeRenderer = null;
                        }

                        if (VideoReceiver.this.renderer != null) {
                            VideoReceiver.this.nativeRenderer = new NativeVideoRenderer(VideoReceiver.this.renderer);
                            VideoReceiver.this.nativeVideo.setRenderer(VideoReceiver.this.nativeRenderer.nativeHandle);
                        } else {
                            VideoReceiver.this.nativeVideo.setRenderer(0L);
                        }
                    }

                    latch.countDown();
                }
            });
        }

        // Waits for the swap; the result is false only when the post was rejected.
        if (posted) {
            MainThreadPoster.await(latch);
            result = true;
        }

        return result;
    }

    @Override
    public final boolean setRenderTimestamp(final long timestamp) {
        synchronized(this.renderTimestampLock) {
            this.renderTimestamp = timestamp;
        }

        return !this.isWorkerAlive() || this.runOnWorker(new Callable() {
            @Override
            public final Boolean call() {
                return VideoReceiver.this.nativeVideo.setRenderTimestamp(timestamp);
            }
        });
    }

    @Override
    public final void onNativeEvent(final long id, final boolean recv, final String msg) {
        synchronized(this.workerLock) {
            if (this.workerHandler != null) {
                this.workerHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (VideoReceiver.this.eventListener != null) {
                            VideoReceiver.this.eventListener.onNativeEvent(id, recv, msg);
                        }

                    }
                });
            }

        }
    }

    @Override
    public final void onRotationChanged(final int rotation) {
        synchronized(this.workerLock) {
            // The rotation is recorded even when no worker exists to forward the event.
            this.dimensions[2] = rotation;
            if (this.workerHandler != null) {
                this.workerHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (VideoReceiver.this.eventListener != null) {
                            VideoReceiver.this.eventListener.onRotationChanged(VideoReceiver.this.getSessionId(), rotation);
                        }
                    }
                });
            }
        }
    }

    @Override
    public final void onFirstFrameRendered() {
        synchronized(this.workerLock) {
            if (this.workerHandler != null) {
                this.workerHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (VideoReceiver.this.eventListener != null) {
                            VideoReceiver.this.eventListener.onFirstFrameRendered(VideoReceiver.this.getSessionId());
                        }
                    }
                });
            }
        }
    }

    @Override
    public final void onResolutionChanged(final int width, final int height, final int rotation) {
        synchronized(this.workerLock) {
            this.dimensions[0] = width;
            this.dimensions[1] = height;
            if (this.workerHandler != null) {
                this.workerHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (VideoReceiver.this.eventListener != null) {
                            VideoReceiver.this.eventListener.onFrameResolutionChanged(VideoReceiver.this.getSessionId(), width, height, rotation);
                        }
                    }
                });
            }
        }
    }

    @Override
    public final int[] getFrameCounts() {
        synchronized(this.statsLock) {
            return new int[]{this.receivedCount, this.renderedCount};
        }
    }

    @Override
    public final int[] getDimensions() {
        return this.dimensions;
    }

    @Override
    public final int[] getRenderStats() {
        int[] results = new int[4];
        if (this.jitterBuffer != null) {
            JitterBuffer jdb = this.jitterBuffer;
            results[0] = jdb.highLevelRatio;
            results[1] = jdb.lowLevelRatio;
            results[2] = 2000 - jdb.normalIntervalSum - jdb.lowLevelIntervalSum;
            results[3] = jdb.lowLevelIntervalSum;
        }

        return results;
    }

    @Override
    public final boolean setSharedEglContext(EglBase.Context sharedContext) {
        Trace.info(this.tag, "set shared egl context " + sharedContext);
        boolean eglChanged = false;
        boolean needRefresh = false;
        synchronized(this.eglLock) {
            if (this.sharedEglContext != sharedContext) {
                eglChanged = true;
                needRefresh = true;
                this.sharedEglContext = sharedContext;
            }
        }

        if (eglChanged) {
            IVideoRender tmpRender;
            boolean tmpMirror;
            int tmpScaling;
            // Copied under the lock and set up outside it: setupRenderer waits for a worker task
            // that takes rendererLock.
            synchronized(this.rendererLock) {
                tmpRender = this.renderer;
                tmpMirror = this.mirror;
                tmpScaling = this.scalingType;
            }
            if (tmpRender != null) {
                this.setupRenderer((IVideoRender)null, false, 0);
                this.setupRenderer(tmpRender, tmpMirror, tmpScaling);
            }
        }

        if (needRefresh) {
            this.refreshCodec();
        }

        return true;
    }

    @Override
    public final int pollMaxDecodeInterval() {
        // Returns and resets the maximum. A zero maximum also clears lastDecodeTime, so the first
        // decode after an idle stretch does not count the idle time as a gap.
        int decodeInterval = this.maxDecodeInterval;
        if (decodeInterval == 0) {
            this.lastDecodeTime = 0;
        }

        this.maxDecodeInterval = 0;
        return decodeInterval;
    }
}
