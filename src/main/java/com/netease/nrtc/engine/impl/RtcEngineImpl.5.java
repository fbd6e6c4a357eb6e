package com.netease.nrtc.engine.impl;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.LongSparseArray;
import com.netease.nrtc.base.DeviceUtil;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.SdkVersion;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.thread.MainThreadPoster;
import com.netease.nrtc.config.CodecConfig;
import com.netease.nrtc.config.CodecConfigKey;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.net.net_config;
import com.netease.nrtc.net.user_info;
import com.netease.nrtc.rec.RecordEngine;
import com.netease.nrtc.sdk.common.IVideoCapturer;
import com.netease.nrtc.stats2.StatisticsMonitor;
import com.netease.nrtc.stats2.StatsKeys;
import com.netease.nrtc.stats.audio.AudioRxStats;
import com.netease.nrtc.utility.AppEnvironment;
import com.netease.nrtc.utility.NetworkMonitor;
import com.netease.nrtc.utility.netstate.NetworkStateMonitor;
import com.netease.nrtc.utility.network.ConnectionMonitor;
import com.netease.nrtc.utility.network.NetworkChangeObserver;
import com.netease.nrtc.utility.network.NetworkUtil;
import com.netease.nrtc.video.VideoCore;
import com.netease.nrtc.video.channel.VideoChannel;
import com.netease.nrtc.video.engine.HwCodecState;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.video.engine.VideoResolution;
import com.netease.nrtc.video.engine.VideoResolutions;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.VoiceEngineListener;
import com.netease.nrtc.voice.config.VoiceConfigs;
import com.netease.nrtc.voice.device.engine.DeviceEngine;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

// RTC engine implementation.
public final class RtcEngineImpl extends IRtcEngine implements MediaSession.Listener, SessionListener,
        NetEngine.NetEventListener, RecordEngine.Listener, RecordEngine.Observer, NetworkStateMonitor.Listener,
        NetworkChangeObserver, VideoEventListener, VoiceEngineListener, DeviceEngine.Listener {
    private static volatile int sRunningCount;

    // State machine: 1 stopped, 2 joining, 3 running, 4 leaving
    AtomicInteger engineState = new AtomicInteger(1);
    private AtomicBoolean useCustomResolution = new AtomicBoolean(false);
    private AtomicBoolean connectPending = new AtomicBoolean(false);
    private AtomicBoolean disconnectNotified = new AtomicBoolean(false);
    private AtomicInteger errorCount = new AtomicInteger(0);

    // RtcEngine components
    NetEngine netEngine;
    private MediaSession mediaSession = null;
    private RecordEngine recorder;
    private VideoEngine videoEngine;
    private VoiceEngine voiceEngine;
    private DeviceEngine audioDevice;
    private final StatisticsMonitor reporter;
    private NetworkMonitor networkMonitor;

    // Event handler
    private Handler handler;
    private IRtcEventHandler eventHandler;

    // Config
    private RtcConfig config;
    private String appKey;
    private boolean multiMode;
    private boolean videoEnabled = false;
    private boolean audioEnabled;
    private int videoQuality;
    private int frameRate;
    private boolean videoRotateInRendering;
    private boolean videoDefaultFrontCamera;
    private boolean audioCallProximity;
    private RtcLiveCompositingLayout liveCompositingLayout;
    volatile int channelProfile = 0;
    // 1 voip mode, 2 music mode
    private AtomicInteger audioMode = new AtomicInteger(-1);
    // Switches audio to music mode once nothing was active for 5 s, else checks again later
    private Runnable heartbeatTask = new Runnable() {
        @Override
        public final void run() {
            // lastActiveTime is reset to 0 on join, so until activity is recorded, span equals the
            // full device uptime and the switch happens on the first run. With activity at 10000
            // ms and now 13000 ms, span is 3000, so the task reposts itself.
            long span = SystemClock.elapsedRealtime() - lastActiveTime;
            if (span > 5000L) {
                // The task does not repost after switching, so the polling loop ends here until
                // something posts it again.
                switchToMusicMode();
            } else {
                MainThreadPoster.postDelayed(handler, this, 5000L);
            }
        }
    };

    private int audioState;
    private int videoResolution;
    private int maxVideoResolution;
    private String savedAecMode;
    private String savedNsMode;
    private String savedAgcMode;
    private int audioParameter;
    private int audioCodecIndex;
    private long[] remoteUserIds;

    // Remote user state
    private Map<Long, RemoteUser> remoteUsers;
    private volatile long lastActiveTime = 0L;
    private LongSparseArray<user_info> pendingUsers = new LongSparseArray<>();
    private long lastKeyFrameRequestTime = 0L;

    /**
     * True unless both connectPending and disconnectNotified are set. Once connect and
     * startSession have both succeeded, neither is called again until leaveChannel clears the
     * flags.
     */
    private boolean isPendingJoin() {
        return !connectPending.get() || !disconnectNotified.get();
    }

    /**
     * Starts the session only while running and only until one start has succeeded. The result is
     * stored, so a failed start is retried on the next call.
     */
    private void updateDisconnectState() {
        if (engineState.get() == 3 && isPendingJoin()) {
            disconnectNotified.set(netEngine.startSession());
        }
    }

    int videoQualityStrategy = 2;
    int playMode = 1;
    private int jitterAudioType = 2;
    private int jitterVideoType = 2;
    int qosTurnOffVideo = 3;
    int qosMinKeepAudioMode = 3;
    int qosVideoInitBitrateMode = 1;
    boolean qosMusicQosRollback = false;
    boolean audioHighQuality;

    final Object lock = new Object();

    abstract static class EventTask implements Runnable {
        /**
         * The handler is captured when the task is built, so tasks already posted still dispatch
         * after dispose clears eventHandler. A null handler drops the event.
         */
        private IRtcEventHandler handler;

        public EventTask(IRtcEventHandler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            if (handler != null) {
                dispatch(handler);
            }
        }

        abstract void dispatch(IRtcEventHandler handler);
    }

    @Override
    public final synchronized int dispose() {
        Trace.info("RtcEngineImpl", "dispose");

        // A running channel is left first so media and network teardown happen before the
        // components are released.
        if (engineState.get() == 3) {
            Trace.warn("RtcEngineImpl", "dispose warning: need leave channel!");
            leaveChannel();
        }

        netEngine.dispose();

        VoiceEngine voice = this.voiceEngine;
        Trace.info("VoiceEngine", "dispose start");
        if (voice.processor != null) {
            voice.processor.release();
        }
        voice.core.release();
        Trace.info("VoiceEngine", "dispose done");

        VideoEngine video = this.videoEngine;
        // The compareAndSet makes video teardown run at most once, even if dispose is reached
        // twice.
        if (video.initialized.compareAndSet(true, false)) {
            Trace.info("VideoEngine", "vie dispose start");
            video.core.dispose();
            VideoCore videoCore = video.videoCore;
            try {
                // Channels are released and cleared under the write lock. The finally block
                // unlocks it even if a release throws.
                videoCore.lock.writeLock().lock();
                for (int index = 0; index < videoCore.channels.size(); index++) {
                    VideoChannel channel = videoCore.channels.valueAt(index);
                    if (channel != null) {
                        channel.release();
                    }
                }
                videoCore.channels.clear();
                videoCore.localSource.release();
            } finally {
                videoCore.lock.writeLock().unlock();
            }
            video.core = null;
            video.videoCore = null;
            Trace.info("VideoEngine", "vie dispose done");
        }

        reporter.stop();
        mediaSession.stop();
        audioDevice.stop();
        ConnectionMonitor.getInstance().removeObserver(this);
        updateWifiAndWakeLocks(false);

        // After this point the component fields are null. No other engine method, including
        // dispose itself, may be called on this instance.
        this.voiceEngine = null;
        this.videoEngine = null;
        mediaSession = null;
        audioDevice = null;
        recorder = null;
        networkMonitor.release();
        networkMonitor = null;
        eventHandler = null;
        Trace.info("RtcEngineImpl", "dispose done");
        Trace.flush();

        AppEnvironment environment = AppEnvironment.getInstance();
        if (environment.worker != null) {
            // Looper.quitSafely exists from API 18. Older devices fall back to quit, which drops
            // pending messages.
            if (SdkVersion.isAtLeast(18)) {
                environment.worker.getLooper().quitSafely();
            } else {
                environment.worker.getLooper().quit();
            }
            environment.worker = null;
        }
        AppEnvironment.instance = null;

        CodecConfig.clear();
        StatsKeys.reset();
        return 0;
    }


    // Control
    /**
     * <p>选择默认模式，纯语音通话，或者视频语音混合模式。</p>
     * <p>通话进行中不能切换。</p>
     *
     * @param profile 默认模式
     */
    @Override
    public final int setChannelProfile(int profile) {
        Trace.info("RtcEngineImpl", "setChannelProfile " + profile);
        // Only profiles 0, 1 and 2 are accepted. Others return -400.
        if (profile != 0 && profile != 1 && profile != 2) {
            Trace.error("RtcEngineImpl", "setVideoQualityStrategy error: profile is illegality");
            return -400;
        }

        // The stat is recorded as profile + 1 before the running check, so a rejected change is
        // still counted.
        StatsKeys.record(StatsKeys.CHANNEL_PROFILE, profile + 1);

        // Changing the profile while running returns -500.
        if (engineState.get() == 3) {
            Trace.info("RtcEngineImpl", "set channel profile error, rtc is running.");
            return -500;
        }
        channelProfile = profile;
        // CodecConfig.init reads AppContext.channelProfile during joinChannel, so the profile must
        // be set before joining.
        AppContext.channelProfile = channelProfile;

        return 0;
    }

    /**
     * <p>设置视频质量模式。</p>
     *
     * @param quality 视频质量模式
     */
    @Override
    public final int setVideoQualityStrategy(int quality) {
        Trace.info("RtcEngineImpl", "setVideoQualityStrategy :" + quality);

        StatsKeys.record(StatsKeys.VIDEO_QUALITY_STRATEGY, quality);

        // The quality value is not range checked. It is pushed to the net engine immediately when
        // one exists and is also applied at join.
        videoQualityStrategy = quality;
        if (netEngine != null) {
            netEngine.setQosParams(videoQualityStrategy, playMode,
                    toNetType(NetworkUtil.getNetworkType(AppContext.context)), channelProfile,
                    audioHighQuality, qosVideoInitBitrateMode, qosTurnOffVideo, qosMinKeepAudioMode,
                    qosMusicQosRollback);
        }
        return 0;
    }

    /* Video control */

    @Override
    public final synchronized int startVideoPreview() {
        Trace.info("RtcEngineImpl", "start video preview");
        StatsKeys.record(StatsKeys.START_VIDEO_PREVIEW);
        // Preview requires video to be enabled. Otherwise it returns -500.
        if (!videoEnabled) {
            Trace.error("RtcEngineImpl", "start video preview error: video is not enable!!");
            return -500;
        }

        Trace.info("VideoEngine", "is using external video capturer?");
        // Permission and camera count checks apply only when no external capturer is in use.
        boolean customCapture = videoEngine.isReady() && videoEngine.core.isUsingExternalCapturer();
        if (!customCapture) {
            if (!DeviceUtil.hasCameraPermission(AppContext.context)) {
                Trace.error("RtcEngineImpl", "no camera permission!");
                return -700;
            }

            if (Camera.getNumberOfCameras() <= 0) {
                Trace.error("RtcEngineImpl", "no video capture device");
                return -700;
            }
        }

        VideoResolution resolution;
        // A custom resolution wins. Otherwise the device default is capped by videoQuality.
        if (useCustomResolution.get()) {
            resolution = VideoResolutions.get(videoResolution);
        } else {
            resolution = VideoResolutions.get(HwCodecState.limitResolution(videoQuality,
                    HwCodecState.defaultResolution(AppContext.context, multiMode)));
        }

        Trace.info("VideoEngine", "start preview");
        if (videoEngine.isReady()) {
            videoEngine.core.startPreview(videoDefaultFrontCamera, resolution.width, resolution.height, frameRate);
        }
        // Local video is started even when the video core is not ready and preview was skipped.
        videoEngine.startLocalVideo(0L);
        return 0;
    }

    @Override
    public final synchronized int setupVideoCapturer(IVideoCapturer capturer) {
        Trace.info("RtcEngineImpl", "setupVideoCapturer");
        Trace.info("VideoEngine", "setup video capturer");
        // Returns -501 when the video core is not ready.
        return !videoEngine.isReady() ? -501 : videoEngine.core.setupCapturer(capturer);
    }

    @Override
    public final synchronized int stopVideoPreview() {
        Trace.info("RtcEngineImpl", "stop video preview");
        // Local video is stopped before the preview, the reverse of the start order.
        videoEngine.stopLocalVideo(0L);
        Trace.info("VideoEngine", "stop preview");
        if (videoEngine.isReady()) {
            videoEngine.core.stopPreview();
        }
        return 0;
    }

    // Session
    @Override
    public final synchronized int joinChannel(RtcConfig config, long time) {
        // Written before any check, so a rejected join still overwrites the start time.
        reporter.timing.startTime = time;
        Trace.info("RtcEngineImpl", "joinChannel");
        Preconditions.checkNotNull(config, "join channel error [config is null]");

        // Only one join can proceed from stopped (1). A second caller, or a join while joining,
        // running or leaving, gets -1.
        if (!engineState.compareAndSet(1, 2)) {
            Trace.error("RtcEngineImpl", "joinChannel error (status not stop)");
            return -1;
        }
        CodecConfig.init(config.grayReleased, AppContext.channelProfile);
        if (!voiceEngine.init(audioHighQuality)) {
            Trace.error("RtcEngineImpl", "joinChannel error (voe init error)");
            return -2;
        }
        pendingUsers.clear();
        lastKeyFrameRequestTime = 0L;
        remoteUsers.clear();
        lastActiveTime = 0L;
        // -1 means neither voip nor music, so the first switch in either direction is not skipped
        // by the early return.
        audioMode.set(-1);

        // Check config
        if (config.userId <= 0L) {
            throw new IllegalArgumentException("RtcConfig invalid [id]");
        }
        if (config.turn == null || config.turn.size() == 0) {
            throw new IllegalArgumentException("RtcConfig invalid [turn]");
        }
        if (config.channel == 0L) {
            throw new IllegalArgumentException("RtcConfig invalid [channel]");
        }
        // Accepted user types are 0, 1, 2, 3, 101 and 201. Anything else throws.
        if (!(config.userType == 201
                || config.userType == 101
                || config.userType == 1
                || config.userType == 0
                || config.userType == 2
                || config.userType == 3)) {
            throw new IllegalArgumentException("RtcConfig invalid [userType]");
        }
        if (null == config.encryptToken) {
            throw new IllegalArgumentException("RtcConfig invalid [encryptToken]");
        }
        // Accepted encryption types are 0, 1 and 2.
        if (!(config.encrypt_type == 1
                || config.encrypt_type == 2
                || config.encrypt_type == 0)) {
            throw new IllegalArgumentException("RtcConfig invalid [encrypt_type]");
        }

        // Log config
        Trace.info("Config", "appkey source:" + config.appKeyChannel + ", userId:" + config.userId + ", userType:" + (int) config.userType + ", remote_user_type:" + (int) config.peerUserType);
        Trace.info("Config", "channel:" + config.channel);
        Trace.info("Config", "p2p:" + config.p2p + ", dTunnel:" + config.dTunnel);
        Trace.info("Config", "gpl:" + config.gpl + ", gray:" + config.grayReleased);

        this.config = config;

        this.audioDevice.start(audioCallProximity);

        long userId = config.userId;
        Trace.info("VideoEngine", "set local channel :" + userId);
        if (videoEngine.isReady()) {
            videoEngine.localUserId = userId;
            videoEngine.core.setLocalChannel(userId);
        }
        videoEngine.setRotateInRendering(videoRotateInRendering);

        audioParameter = VoiceConfigs.defaultAudioParameter(multiMode);
        audioState = 5;
        videoResolution = HwCodecState.defaultResolution(AppContext.context, multiMode);
        maxVideoResolution = HwCodecState.maxResolution(multiMode);
        videoResolution = HwCodecState.limitResolution(videoQuality, videoResolution);
        // Keeps the maximum from falling below the chosen resolution after the quality limit is
        // applied.
        maxVideoResolution = Math.max(maxVideoResolution, videoResolution);

        if ("rel".equals("dev")) {
            AppContext.gplEnabled = AppContext.gplEnabled || config.gpl;
        } else {
            AppContext.gplEnabled = config.gpl;
        }

        if (CodecConfig.contains(CodecConfigKey.QOS_VIDEO_INIT_BITRATE_MODE)) {
            qosVideoInitBitrateMode = CodecConfig.getInt(CodecConfigKey.QOS_VIDEO_INIT_BITRATE_MODE, qosVideoInitBitrateMode);
        }
        Trace.info("RtcEngineImpl", "qos qosVideoInitBitrateMode -> " + qosVideoInitBitrateMode);

        if (CodecConfig.contains(CodecConfigKey.QOS_MUSIC_QOS_ROLLBACK)) {
            // The test is inverted: a configured 0 turns rollback on and any other value turns it
            // off. The default of 1 is never used, because contains() has already confirmed the
            // key exists.
            qosMusicQosRollback = CodecConfig.getInt(CodecConfigKey.QOS_MUSIC_QOS_ROLLBACK, 1) == 0;
        }
        Trace.info("RtcEngineImpl", "qos qosMusicQosRollback -> " + qosMusicQosRollback);

        if (CodecConfig.contains(CodecConfigKey.QOS_TURN_OFF_VIDEO)) {
            qosTurnOffVideo = CodecConfig.getInt(CodecConfigKey.QOS_TURN_OFF_VIDEO, 3);
        }
        Trace.info("RtcEngineImpl", "qos qosTurnOffVideo -> " + qosTurnOffVideo);

        if (CodecConfig.contains(CodecConfigKey.QOS_MIN_KEEP_AUDIO_MODE)) {
            qosMinKeepAudioMode = CodecConfig.getInt(CodecConfigKey.QOS_MIN_KEEP_AUDIO_MODE, 3);
        }
        Trace.info("RtcEngineImpl", "qos qosMinKeepAudioMode -> " + qosMinKeepAudioMode);

        if (CodecConfig.contains(CodecConfigKey.JITTER_AUDIO_TYPE)) {
            jitterAudioType = CodecConfig.getInt(CodecConfigKey.JITTER_AUDIO_TYPE, 2);
        }
        Trace.info("RtcEngineImpl", "jitter audio type -> " + jitterAudioType);

        if (CodecConfig.contains(CodecConfigKey.JITTER_VIDEO_TYPE)) {
            jitterVideoType = CodecConfig.getInt(CodecConfigKey.JITTER_VIDEO_TYPE, 2);
        }
        Trace.info("RtcEngineImpl", "jitter video type -> " + jitterVideoType);

        AppContext.userId = config.userId;
        synchronized (reporter.lock) {
            StatisticsMonitor.CollectorGroup collectors = reporter.collectors;
            AudioRxStats audioRxStats = reporter.audioRxStats;
            collectors.add(audioRxStats.new Collector());
            reporter.sources.add(reporter.audioRxStats);
            reporter.timing.joinTime = SystemClock.elapsedRealtime();
        }
        net_config netConfig = buildNetConfig();

        // Connect is skipped when an earlier connect and session start have both succeeded.
        if (isPendingJoin()) {
            connectPending.set(netEngine.connect(netConfig));
        }

        int netType = toNetType(NetworkUtil.getNetworkType(AppContext.context));
        netEngine.setQosParams(videoQualityStrategy, playMode, netType, channelProfile, audioHighQuality,
                qosVideoInitBitrateMode, qosTurnOffVideo, qosMinKeepAudioMode, qosMusicQosRollback);

        applyMediaState();

        // A failed connect returns the engine to stopped (1) rather than joining (2), so the
        // caller can retry the join.
        final boolean connected = connectPending.get();
        if (connected) {
            engineState.set(3);
        } else {
            engineState.set(1);
        }
        if (connected) {
            synchronized (reporter.lock) {
                // The monitor thread and stats task are created only if no task exists yet. The
                // first stats run comes 2000 ms after join.
                if (reporter.sessionStatsTask == null) {
                    HandlerThread thread = new HandlerThread("nrtc_monitor");
                    thread.start();
                    reporter.handler = new Handler(thread.getLooper());
                    reporter.sessionStatsTask = new StatisticsMonitor.SessionStatsTask(reporter);
                    reporter.handler.postDelayed(reporter.sessionStatsTask, 2000L);
                    Trace.info("StatisticsMonitor", "start session stats");
                }
            }
            Trace.info("StatisticsMonitor", "Statistics monitor started");
            mediaSession.start();
            NetworkStateMonitor stateMonitor = NetworkStateMonitor.getInstance();
            stateMonitor.networkType = NetworkUtil.getNetworkType(AppContext.context);
            stateMonitor.upstreamEstimator.setNetworkType(stateMonitor.networkType);
            stateMonitor.downstreamEstimator.setNetworkType(stateMonitor.networkType);
            ConnectionMonitor.getInstance().addObserver(stateMonitor);
            NetworkStateMonitor.getInstance().setListener(this, true);
            ConnectionMonitor connectionMonitor = ConnectionMonitor.getInstance();
            Trace.info("NetworkMonitor", "start network monitoring");
            connectionMonitor.setMonitoring(true);
            if (isBypassRtmpActive()) {
                StatsKeys.record(StatsKeys.LIVE_MODE, liveCompositingLayout == null ? 0 : liveCompositingLayout.mode + 1);
            } else {
                if (multiMode) {
                    StatsKeys.record(StatsKeys.VIDEO_CALL);
                } else {
                    StatsKeys.record(StatsKeys.AUDIO_CALL);
                }
            }
        }
        Trace.info("RtcEngineImpl", "joinChannel (" + (connected ? "ok" : "failed") + ")");
        // Returns 0 on success and -5 when the connect failed.
        return connected ? 0 : -5;
    }

    @Override
    public final synchronized int leaveChannel() {
        Trace.info("RtcEngineImpl", "leaveChannel");
        // These flags are cleared even when the state check below fails, so the next joinChannel
        // always calls netEngine.connect again.
        connectPending.set(false);
        disconnectNotified.set(false);
        errorCount.set(0);

        int callResult = 0;
        // Leaving is only possible from running (3). Any other state returns -1 without tearing
        // anything down.
        if (!engineState.compareAndSet(3, 4)) {
            Trace.error("RtcEngineImpl", "leaveChannel error (status not running)");
            callResult = -1;
        } else {
            useCustomResolution.set(false);
            // Cancels the pending heartbeat so no audio mode switch can run after leaving.
            MainThreadPoster.removeCallbacks(handler, heartbeatTask);
            reporter.stop();
            audioDevice.stop();
            mediaSession.stop();
            NetworkStateMonitor.getInstance().setListener(this, false);
            NetworkStateMonitor stateMonitor = NetworkStateMonitor.getInstance();
            synchronized (stateMonitor.sampleLock) {
                stateMonitor.samples.clear();
            }
            ConnectionMonitor.getInstance().removeObserver(stateMonitor);
            NetworkStateMonitor.instance = null;
            ConnectionMonitor connectionMonitor = ConnectionMonitor.getInstance();
            Trace.info("NetworkMonitor", "start network monitoring");
            connectionMonitor.setMonitoring(false);

            stopVideoSend();
            stopVideoRendering(-1L);
            stopVideoReceiving(-1L);
            deleteVideoChannel(-1L);

            stopVoiceSend();
            stopVoicePlayout(-1L);
            stopVoiceReceiving(-1L);
            deleteVoiceChannel(-1L);

            // Stop recording
            recorder.stop();

            // Receive statistics are read after recording stops and reported before the state
            // returns to stopped (1).
            VoiceRxStatistics statistics = reporter.getVoiceRxStatistics();
            int freezeSessionRate = statistics.freezeSessionRate;
            int gapPacketCount = statistics.gapPacketCount;
            int outOfDatePacketCount = statistics.outOfDatePacketCount;
            netEngine.reportVoiceRxStats(freezeSessionRate, gapPacketCount, outOfDatePacketCount);
            engineState.set(1);
            Trace.info("RtcEngineImpl", "leaveChannel done");
        }
        return callResult;
    }

    private synchronized void switchToMusicMode() {
        Trace.info("RtcEngineImpl", "switch audio to music mode");
        // The engine must be running. Repeated calls while already in music mode do nothing.
        if (engineState.get() != 3 || audioMode.get() == 2) return;

        // Restores the AEC/NS/AGC modes saved by switchToVoipMode.
        applyParameter("key_audio_effect_acoustic_echo_canceler", savedAecMode);
        applyParameter("key_audio_effect_noise_suppressor", savedNsMode);
        applyParameter("key_audio_effect_automatic_gain_control", savedAgcMode);
        voiceEngine.init(audioHighQuality);
        voiceEngine.setAudioMode(2);
        audioMode.set(2);
        Trace.info("RtcEngineImpl", "switch audio to music mode done ");
    }

    final synchronized void switchToVoipMode() {
        Trace.info("RtcEngineImpl", "switch audio to voip mode");
        // The engine must be running. Repeated calls while already in voip mode do nothing.
        if (engineState.get() != 3 || audioMode.get() == 1) return;
        // The current modes must be saved before the platform built-in values are applied below.
        // Otherwise switchToMusicMode would restore the built-in values instead of the user's.
        savedAecMode = aecModeName();
        savedNsMode = nsModeName();
        savedAgcMode = agcModeName();
        applyParameter("key_audio_effect_acoustic_echo_canceler", "audio_effect_mode_platform_builtin_priority");
        applyParameter("key_audio_effect_noise_suppressor", "audio_effect_mode_platform_builtin_priority");
        applyParameter("key_audio_effect_automatic_gain_control", "audio_effect_mode_platform_builtin_priority");
        voiceEngine.init(audioHighQuality);
        voiceEngine.setAudioMode(1);
        audioMode.set(1);
        Trace.info("RtcEngineImpl", "switch audio to voip mode done ");
    }
}
