package com.netease.nrtc.engine.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import com.netease.nrtc.base.DeviceUtil;
import com.netease.nrtc.base.Logger;
import com.netease.nrtc.base.NativeLibLoader;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.SdkVersion;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.Privilege;
import com.netease.nrtc.config.CodecConfig;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.rec.RecordEngine;
import com.netease.nrtc.rec.impl.RecEngine;
import com.netease.nrtc.stats2.StatisticsMonitor;
import com.netease.nrtc.utility.AppUtil;
import com.netease.nrtc.utility.NativeVersion;
import com.netease.nrtc.utility.OrientationMonitor;
import com.netease.nrtc.utility.connection.ConnectionListener;
import com.netease.nrtc.utility.connection.ConnectionMonitor;
import com.netease.nrtc.utility.network.NetworkStateMonitor;
import com.netease.nrtc.utility.rotation.RotationUtil;
import com.netease.nrtc.video.codec.CodecManager;
import com.netease.nrtc.video.codec.HwCodecSupport;
import com.netease.nrtc.video.engine.HwCodecState;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.video.engine.VideoResolution;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.VoiceEngineListener;
import com.netease.nrtc.voice.VoiceEngineNative;
import com.netease.nrtc.voice.config.VoiceConfigs;
import com.netease.nrtc.voice.device.manager.DeviceEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class RtcEngineImpl extends IRtcEngine implements
        MediaSession.Callback, SessionListener,
        NetEngine.NetEventListener, RecordEngine.RecordEventListener, RecordEngine.RecordStateListener,
        NetworkStateMonitor.Listener,
        ConnectionListener, VideoEventListener, VoiceEngineListener, DeviceEngine.Listener {
    abstract static class EventTask implements Runnable {
        private IRtcEventHandler handler;

        public EventTask(IRtcEventHandler eh) {
            handler = eh;
        }

        @Override
        public void run() {
            if (handler != null) {
                dispatch(handler);
            }
        }

        abstract void dispatch(IRtcEventHandler eh);
    }

    private static void loadNativeLibs() {
        // nrtc_network loads before nrtc_engine, and both load before any native version call
        // below.
        NativeLibLoader.load("nrtc_network");
        NativeLibLoader.load("nrtc_engine");
        int libVer = IRtcEngine.versionCode();
        int srcVer = NativeVersion.buildVersionCode();
        if (libVer != srcVer) {
            // Error rather than Exception, so callers that catch Exception cannot swallow a
            // mismatch between the Java build and the loaded native build.
            throw new Error("native lib version wrong!!!");
        }
        Log.d("RtcEngineImpl", "check nrtc_engine.so ok");
    }

    private Handler handler;

    private MediaSession mediaSession = null;
    /**
     * Compared against 3 in getParameters; only that state queries the live video sender and
     * receiver.
     */
    AtomicInteger engineState = new AtomicInteger(1);
    private AtomicBoolean started = new AtomicBoolean(false);
    volatile int audioMode3 = 0;
    int level = 2;
    boolean active = false;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private IRtcEventHandler eventHandler;
    private String appKey;

    private final String appKey2;

    private boolean serverAudioRecord;
    private boolean serverVideoRecord;
    private boolean serverSingleRecord;
    private boolean audioCallProximity;
    private boolean videoRotateInRendering;
    private boolean videoDefaultFrontCamera;
    private int videoQuality;
    private int audienceRole;
    private boolean multiMode;
    private boolean videoFpsReported;
    private int deviceDefaultRotation;
    private int deviceRotationFixedOffset;
    private boolean liveMode;
    private String liveUrl;
    private int frameRate;
    private RtcLiveCompositingLayout liveCompositingLayout;
    private int osCategory;
    private float mixingStreamVolume;
    boolean audioHighQuality;
    private boolean audioMuteLocalStream;
    private boolean localVideoMuted;
    private boolean aecEnabled;
    private boolean serverLiveRecord;
    private int captureOrientation;
    private int fixedCropRatio;
    private int maxBitrate;
    private int decodeResolution;


    NetEngine netEngine;
    private VoiceEngine voiceEngine;
    private VideoEngine videoEngine;
    private DeviceEngine deviceEngine;
    private RecordEngine recordEngine;
    private Map<Long, RemoteUser> userSessions;

    private OrientationMonitor utilityManager;
    private int lastError = -1;

    private final StatisticsMonitor reporter;

    // Converts the monitor's orientation to degrees, adds the fixed offset and passes changes to the video engine.
    static void handleOrientationChanged(RtcEngineImpl engine, int orientation) {
        int rotation = 0;
        switch (orientation) {
            case 1:
                rotation = 270;
                break;
            case 2:
                rotation = 180;
                break;
            case 3:
                rotation = 90;
                break;
            default:
                break;
        }
        // The fixed offset is added after the orientation mapping and wrapped into 0..359. For
        // example, orientation 1 gives 270, and an offset of 180 degrees makes 450 % 360 = 90.
        rotation = rotation + RotationUtil.toDegrees(engine.deviceRotationFixedOffset);
        rotation = rotation % 360;
        // lastError holds the last applied rotation here, not an error. It starts at -1, so the
        // first callback always reaches the video engine; later callbacks apply only when the
        // degree value changes.
        if (rotation != engine.lastError) {
            engine.lastError = rotation;
            Trace.info("RtcEngineImpl", "orientationChanged -> " + engine.lastError);
            if (engine.videoEngine != null) {
                engine.videoEngine.setRotation(engine.lastError);
            }
        }
    }

    // Maps an internal code to its 1xxx counterpart, 0 when there is none.
    static int mapToCode1000(int code) {
        switch (code) {
            case 1:
                return 1001;
            case 2:
                return 1002;
            case 3:
                return 1003;
            case 4:
                return 1004;
            case 5:
                return 1005;
            case 10:
                return 1110;
            case 11:
                return 1111;
            default:
                return 0;
        }
    }

    // Maps an internal code to its 30xx counterpart, 0 when there is none.
    static int mapToCode3000(int code) {
        switch (code) {
            case 1:
                return 3001;
            case 2:
                return 3002;
            case 3:
                return 3003;
            case 4:
                return 3004;
            case 5:
                return 3005;
            default:
                return 0;
        }
    }

    // Maps an internal code to its 31xx counterpart, 0 when there is none.
    static int mapToCode3100(int code) {
        switch (code) {
            case 1:
                return 3101;
            case 2:
                return 3102;
            case 4:
                return 3104;
            default:
                return 0;
        }
    }

    public RtcEngineImpl(Context context, String appKey, IRtcEventHandler eh, String logDir) {
        // Checked before the native libraries load, so older platforms fail without touching
        // native code.
        if (!SdkVersion.isAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            throw new RuntimeException("Require sdk level 16 or higher!");
        }
        Preconditions.checkArgument(context != null, "Context is null!");
        Preconditions.checkArgument(eh != null, "Handler is null!");
        Preconditions.checkArgument(Logger.isNotEmpty(logDir), "Log dir is empty!");
        Preconditions.checkArgument(Logger.isNotEmpty(appKey), "App key is empty!");

        // Loading happens before AppContext is filled. A version mismatch aborts construction with
        // the process-wide state untouched.
        loadNativeLibs();

        // AppContext is static, so constructing another engine overwrites these values for every
        // user of AppContext.
        AppContext.context = context.getApplicationContext();
        AppContext.appKey = appKey;
        AppContext.gplEnabled = false;
        AppContext.startTime = SystemClock.elapsedRealtime();
        // Field initializers have already run, so this always publishes 0.
        AppContext.audioMode = audioMode3;

        // Orientation callbacks are posted to this main-thread handler.
        handler = new Handler(Looper.getMainLooper());
        eventHandler = eh;
        // The appKey field holds the log directory. The key passed in is kept in appKey2 and
        // AppContext.appKey.
        this.appKey = logDir;
        this.appKey2 = appKey;

        // trace
        Trace.init();
        // The literal comparison is always false, so the verbose filter needs an app that is both
        // debuggable and privileged.
        if ((AppUtil.isDebuggable(AppContext.context) || "rel".equals("dev"))
                && AppUtil.isPrivileged(AppContext.context)) {
            Trace.setTraceFilter(1);
        } else {
            Trace.setTraceFilter(3);
        }

        // The log directory is created on demand. The trace file is always nrtc_engine.log inside
        // it.
        if (!Logger.isEmpty(this.appKey)) {
            File dir = new File(this.appKey);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(this.appKey, "nrtc_engine" + ".log");
            Trace.setTraceFile(file.getAbsolutePath(), false);
        }

        AppUtil.setup(AppContext.context);

        Context appContext = AppContext.context;
        Preconditions.checkNotNull(appContext);
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        // This is informational only; the result is logged and never changes behaviour.
        if (SdkVersion.isAtLeast(Build.VERSION_CODES.M) && powerManager != null) {
            boolean whiteListed = powerManager.isIgnoringBatteryOptimizations(appContext.getPackageName());
            if (!whiteListed) {
                Trace.warn("NRTC", "app is not on the device's power whitelist, please refer to https://goo.gl/FE5SeB");
            } else {
                Trace.info("NRTC", "app is on the device's power whitelist");
            }
        }

        Trace.info("NRTC", "SDK: {ver:" + IRtcEngine.versionName() + "."
                + IRtcEngine.versionCode() + ", rev:" + IRtcEngine.buildRevision()
                + ", branch:" + IRtcEngine.buildBranch() + ", date:" + IRtcEngine.buildDate()
                + ", server:" + IRtcEngine.serverEnv() + ", host:" + IRtcEngine.buildHost()
                + ", type:" + IRtcEngine.buildType() + "}");

        Trace.info("NRTC", "Submodules: {network:4709c97e2, nmc-research:a7716b184, third_party:rev_unknown}");

        // Any failure while reading package or device info only logs "Host: {Unknown}", and
        // construction continues.
        try {
            PackageManager pm = AppContext.context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(AppContext.context.getPackageName(), 0);
            String packageName = pi.packageName;
            String versioName = pi.versionName;
            int versioCode = pi.versionCode;
            int targetSdkVersion = pi.applicationInfo.targetSdkVersion;
            String[] abis;
            // SUPPORTED_ABIS exists from Lollipop on. Older devices report only the primary
            // CPU_ABI.
            if (SdkVersion.isAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
                abis = Build.SUPPORTED_ABIS;
            } else {
                abis = new String[]{Build.CPU_ABI};
            }
            String abi = "SUPPORTED_ABIS:";
            if (abis != null) {
                abi += Arrays.toString(abis);
            }
            appContext = AppContext.context;
            Preconditions.checkNotNull(appContext);
            boolean largeHeap = (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
            boolean debuggable = AppUtil.isDebuggable(AppContext.context);
            Trace.info("NRTC", "App: {packageName:[" + packageName + "]"
                    + ", version:" + versioName + ", build:" + versioCode
                    + ", targetSdkVer:" + targetSdkVersion
                    + ", debuggable:" + debuggable + ", largeheap:" + largeHeap + "}");
            Trace.info("NRTC", "Device: {MANUFACTURER:" + Build.MANUFACTURER
                    + ", MODEL:" + Build.MODEL + ", BOARD:" + Build.BOARD
                    + ", VERSION.SDK_INT:" + Build.VERSION.SDK_INT + ", " + abi
                    + ", DISPLAY:" + Build.DISPLAY + "}");
        } catch (Exception e) {
            Trace.error("NRTC", "Host: {Unknown}");
        }

        serverAudioRecord = false;
        serverVideoRecord = false;
        serverSingleRecord = false;
        audioCallProximity = true;
        videoRotateInRendering = true;
        videoDefaultFrontCamera = true;
        videoQuality = 0;
        audienceRole = 1;
        multiMode = false;
        videoFpsReported = false;
        deviceDefaultRotation = 0;
        deviceRotationFixedOffset = 0;
        liveMode = false;
        liveUrl = null;
        frameRate = 15;
        liveCompositingLayout = null;
        osCategory = 1;
        mixingStreamVolume = 0.2f;
        audioHighQuality = false;
        localVideoMuted = false;
        audioMuteLocalStream = false;
        aecEnabled = true;
        serverLiveRecord = false;
        captureOrientation = 0;
        fixedCropRatio = 0;
        // -1 is the default for the max bitrate. getParameters reports it as stored.
        maxBitrate = -1;
        decodeResolution = 11;
        // The engine starts out not started, whatever state a previous instance left.
        started.set(false);
        userSessions = new ConcurrentHashMap<>();

        // These are static, so each construction swaps in fresh flags. Code still holding the old
        // AtomicBoolean objects no longer sees updates.
        HwCodecState.channelStatus = new AtomicBoolean(false);
        HwCodecState.encoderHwActive = new AtomicBoolean(false);
        HwCodecSupport.init();
        CodecManager.init();

        netEngine = new NetEngine(this);
        voiceEngine = new VoiceEngine(AppContext.context, this, this);
        videoEngine = new VideoEngine(AppContext.context, this, this);
        recordEngine = new RecEngine();
        // The network engine must initialise before the voice engine acquires its native handle.
        // Either failure aborts construction with a RuntimeException.
        boolean netInit = Preconditions.checkResult(netEngine.init(), "RtcEngineImpl", "net#init");
        if (!netInit) {
            throw new RuntimeException("net engine init error");
        }
        // Passing true creates the native voice engine. getParameters passes false to use an
        // existing one.
        boolean voiceInit = Preconditions.checkResult(voiceEngine.nativeEngine.acquire(true), "RtcEngineImpl", "voe#create");
        if (!voiceInit) {
            throw new RuntimeException("voe create error");
        }
        if (videoEngine != null) {
            Trace.info("VideoEngine", "create");
            videoEngine.created.set(true);
            Preconditions.checkResult(true, "RtcEngineImpl", "vie#create");
        }

        // The media session is created only after the net, voice and video engines exist.
        mediaSession = new MediaSession(this);

        ConnectionMonitor.getInstance().register(this);
        // Locks are acquired as soon as the engine is built, not when a session starts.
        updateWifiAndWakeLocks(true);

        deviceEngine = DeviceEngine.getInstance(AppContext.context);

        utilityManager = new OrientationMonitor(context, handler) {
            @Override
            public final void onOrientationChanged(int orientation) {
                handleOrientationChanged(RtcEngineImpl.this, orientation);
            }
        };

        // The reporter receives the real app key from the parameter, not the appKey field.
        reporter = new StatisticsMonitor(appKey, statsListener);

        CodecConfig.init(AppContext.context, "https://lbs.example/cc/nrtc/v2");

    }

    private void updateWifiAndWakeLocks(boolean close) {
        // When keep-awake is disabled, this returns before both acquire and release, so neither
        // lock is touched in either direction.
        if (!DeviceUtil.isKeepAwakeEnabled(AppContext.context)) {
            return;
        }
        String on = close ? "acquire" : "release";
        Trace.info("RtcEngineImpl", on + " high performance wifi lock");
        // Despite its name, close == true acquires both locks and false releases them.
        if (close) {
            WifiManager wm = (WifiManager) AppContext.context.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.netease.nrtc.wifilock");
                // Not reference counted, so one release() drops the lock however many times
                // acquire() ran.
                wifiLock.setReferenceCounted(false);
                if (!wifiLock.isHeld()) {
                    WifiInfo wifiInfo = wm.getConnectionInfo();
                    if (wifiInfo != null) {
                        SupplicantState state = wifiInfo.getSupplicantState();
                        NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(state);
                        // The Wi-Fi lock is taken only while Wi-Fi is getting an address or
                        // connected. On mobile data or while disconnected it stays unheld.
                        if (detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR
                                || detailedState == NetworkInfo.DetailedState.CONNECTED) {
                            wifiLock.acquire();
                        }
                    }
                }
            }
        } else if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock = null;
        }

        // prevents mobile's cpu from going to sleep after screen goes off.
        on = close ? "acquire" : "release";
        Trace.info("RtcEngineImpl", on + " partial wake lock");
        if (close) {
            Context context = AppContext.context;
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // An existing wake lock object is reused. A new one is created only after a release
            // has cleared the field.
            if (wakeLock == null && pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.netease.nrtc..wakelock");
                wakeLock.setReferenceCounted(false);
            }
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            // Clearing the field makes the next acquire build a fresh lock.
            wakeLock = null;
        }
    }

    /**
     * A multi-mode user counts as host only with role 1, which is also the default role.
     */
    private boolean isMultiModeHost() {
        return multiMode && audienceRole == 1;
    }

    @Override
    public final synchronized RtcParameters getParameters(RtcParameters parameters) {
        RtcParameters params = new RtcParameters();
        List<String> keys = new ArrayList<>();
        // Privileged apps may also read PROTECTED keys. Other apps get only PUBLIC ones.
        Privilege annotation = AppUtil.isPrivileged(AppContext.context) ? Privilege.PROTECTED : Privilege.PUBLIC;
        // A null argument means every readable key. Otherwise only the requested keys that are
        // readable are returned.
        if (parameters == null) {
            keys.addAll(RtcParameters.getReadableKeys(annotation));
        } else {
            keys.addAll(RtcParameters.getReadableKeys(parameters.keys(), annotation));
        }
        for (String key : keys) {
            Object value = null;
            switch (key) {
                case "key_video_encoder_mode":
                    // In state 3, the encoder mode comes from the live sender. In other states it
                    // reports the configured preference, which includes "auto".
                    if (engineState.get() == 3) {
                        Trace.info("VideoEngine", "is using hw encoder?");
                        boolean isUseHwCodec = videoEngine.isCreated() && videoEngine.sender.isUsingHwEncoder();
                        value = isUseHwCodec ? "media_codec_hardware" : "media_codec_software";
                    } else {
                        if (CodecManager.isSupported()) {
                            if (HwCodecState.encoderHwActive.get()) {
                                value = "media_codec_hardware";
                            } else if (CodecManager.isAuto()) {
                                value = "media_codec_auto";
                            } else {
                                value = "media_codec_software";
                            }
                        } else {
                            value = "media_codec_software";
                        }
                    }
                    break;
                case "key_video_decoder_mode":
                    // The live decoder query is made only for a single peer. Multi-mode sessions
                    // report the configured preference.
                    if (engineState.get() == 3 && !multiMode) {
                        long otherUserId = getOtherUserId();
                        Trace.info("VideoEngine", "is using hw decoder:" + otherUserId);
                        boolean isUseHwCodec = videoEngine.isCreated() && videoEngine.receiver.isUsingHwDecoder(otherUserId);
                        value = isUseHwCodec ? "media_codec_hardware" : "media_codec_software";
                    } else {
                        if (HwCodecSupport.isSupported()) {
                            if (HwCodecState.channelStatus.get()) {
                                value = "media_codec_hardware";
                            } else if (HwCodecSupport.isAuto()) {
                                value = "media_codec_auto";
                            } else {
                                value = "media_codec_software";
                            }
                        } else {
                            value = "media_codec_software";
                        }

                    }
                    break;
                case "key_video_supported_hw_encoder":
                    value = CodecManager.isSupported();
                    break;
                case "key_video_supported_hw_decoder":
                    value = HwCodecSupport.isSupported();
                    break;
                case "key_audio_effect_acoustic_echo_canceler":
                    value = aecModeName();
                    break;
                case "key_audio_effect_noise_suppressor":
                    value = nsModeName();
                    break;
                case "key_audio_effect_automatic_gain_control":
                    value = agcModeName();
                    break;
                case "key_audio_howling_suppress":
                    value = VoiceConfigs.isHowlingSuppressEnabled();
                    break;
                case "key_server_audio_record":
                    value = serverAudioRecord;
                    break;
                case "key_server_video_record":
                    value = serverVideoRecord;
                    break;
                case "key_server_single_record":
                    value = serverSingleRecord;
                    break;
                case "key_audio_call_proximity":
                    value = audioCallProximity;
                    break;
                case "key_video_quality":
                    VideoResolution resolution = videoEngine.getResolution();
                    // While capturing, quality is derived from the actual capture resolution.
                    // Otherwise the last configured value is returned.
                    if (videoEngine.isCapturing()) {
                        value = HwCodecState.toVideoQuality(resolution.width, resolution.height);
                    } else {
                        value = videoQuality;
                    }
                    break;
                case "key_video_rotate_in_rending":
                    value = videoRotateInRendering;
                    break;
                case "key_video_default_front_camera":
                    value = videoDefaultFrontCamera;
                    break;
                case "key_audio_mute_local_stream":
                    value = audioMuteLocalStream;
                    break;
                case "key_video_mute_local_stream":
                    value = localVideoMuted;
                    break;
                case "key_session_multi_mode_user_role":
                    value = audienceRole;
                    break;
                case "key_session_multi_mode":
                    value = multiMode;
                    break;
                case "key_video_fps_reported":
                    value = videoFpsReported;
                    break;
                case "key_device_default_rotation":
                    value = deviceDefaultRotation;
                    break;
                case "key_device_rotation_fixed_offset":
                    value = deviceRotationFixedOffset;
                    break;
                case "key_video_max_bitrate":
                    value = maxBitrate;
                    break;
                case "key_session_live_mode":
                    value = isBypassRtmpActive();
                    break;
                case "key_session_live_url":
                    value = liveUrl;
                    break;
                case "key_video_frame_rate":
                    resolution = videoEngine.getResolution();
                    // While capturing, the real capture frame rate wins over the configured
                    // default of 15.
                    if (videoEngine.isCapturing()) {
                        value = resolution.frameRate;
                    } else {
                        value = frameRate;
                    }
                    break;
                case "key_video_frame_filter":
                    Trace.info("VideoEngine", "frame filter?");
                    value = videoEngine.isCreated() && videoEngine.sender.isFrameFilterEnabled();
                    break;
                case "key_video_frame_filter_format":
                    Trace.info("VideoEngine", "frame filter format?");
                    // 13 is returned when the video engine is not created.
                    value = !videoEngine.isCreated() ? 13 : videoEngine.sender.getFrameFilterFormat();
                    break;
                case "key_audio_frame_filter":
                    value = voiceEngine.audioFrameFilter.get();
                    break;
                case "key_audio_report_speaker": {
                    boolean reportSpeakerEnabled;
                    // The native handle is acquired only for this query. release() runs on both
                    // branches afterwards.
                    if (voiceEngine.nativeEngine.acquire(false)) {
                        VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                        reportSpeakerEnabled = nativeEngine.isReportSpeakerEnabled(nativeEngine.nativeHandle);
                    } else {
                        reportSpeakerEnabled = false;
                    }
                    voiceEngine.nativeEngine.release();
                    value = reportSpeakerEnabled;
                    break;
                }
                case "key_session_live_compositing_layout":
                    value = liveCompositingLayout;
                    break;
                case "key_os_category":
                    value = osCategory;
                    break;
                case "key_audio_mixing_stream_volume":
                    value = mixingStreamVolume;
                    break;
                case "key_audio_high_quality":
                    value = audioHighQuality;
                    break;
                case "key_audio_dtx_enable":
                    value = aecEnabled;
                    break;
                case "key_server_live_record":
                    value = serverLiveRecord;
                    break;
                case "key_video_capture_orientation":
                    value = captureOrientation;
                    break;
                case "key_video_fixed_crop_ratio":
                    value = fixedCropRatio;
                    break;
                case "key_video_local_preview_mirror":
                    Trace.info("VideoEngine", "is front camera preview mirror?");
                    value = videoEngine.isCreated() && videoEngine.sender.isPreviewMirror();
                    break;
                case "key_video_transport_mirror":
                    Trace.info("VideoEngine", "is front camera transport mirror?");
                    value = videoEngine.isCreated() && videoEngine.sender.isTransportMirror();
                    break;
                case "key_audio_external_capture":
                    value = voiceEngine.isExternalCapture();
                    break;
                case "key_sdk_enable_gpl":
                    value = AppContext.gplEnabled;
                    break;
                default:
                    // An unsupported key leaves value null, so it is removed from the result
                    // below.
                    Trace.error("RtcEngineImpl", "get parameter [" + key.toUpperCase() + "] unsupported!");
            }

            // Null values are removed rather than stored, so an unset live URL or layout is absent
            // from the result.
            if (value != null) {
                try {
                    params.setObject(key, value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                params.removeParameters(key);
            }
        }
        return params;
    }

}
