/*
 * Runs one real-time audio/video call session by tying together the network, voice, video,
 * recording, audio-device and statistics components. The constructor loads and version-checks the
 * native libraries, fills the static AppContext, builds the components and takes wifi and wake
 * locks. joinChannel validates an RtcConfig and moves engineState from 1 to 2, then to 3 or back
 * to 1 depending on whether the net engine connect call succeeds. Net callbacks such as
 * onConnectedServer, onCallEstablished and onUserJoin then start voice and video sending and
 * per-user receive channels, while leaveChannel and dispose tear them down. App events are mostly
 * wrapped in EventTask objects and posted to the main-looper handler, and most paths first check
 * engineState, the started flag or the remoteUsers map.
 */
package com.netease.nrtc.engine.impl;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Pair;
import android.view.Display;
import android.view.WindowManager;
import com.netease.nrtc.base.DeviceUtil;
import com.netease.nrtc.base.NativeLibLoader;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.SdkVersion;
import com.netease.nrtc.base.Size;
import com.netease.nrtc.base.StringUtil;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.annotation.Privilege;
import com.netease.nrtc.base.http.HttpRequest;
import com.netease.nrtc.base.stats.StatsObserver;
import com.netease.nrtc.base.thread.MainThreadPoster;
import com.netease.nrtc.config.CodecConfig;
import com.netease.nrtc.config.CodecConfigKey;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;
import com.netease.nrtc.engine.rawapi.RtcChannelProfile;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.VideoRxStatistics;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.net.NetRemoteStatInfo;
import com.netease.nrtc.net.NetSessionInfo;
import com.netease.nrtc.net.NetStatInfo;
import com.netease.nrtc.net.Netlib;
import com.netease.nrtc.net.auth_result;
import com.netease.nrtc.net.net_config;
import com.netease.nrtc.net.rtc_parameter;
import com.netease.nrtc.net.user_info;
import com.netease.nrtc.rec.RecordEngine;
import com.netease.nrtc.rec.impl.RecEngine;
import com.netease.nrtc.sdk.common.AudioFrame;
import com.netease.nrtc.sdk.common.IVideoCapturer;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.stats.NetworkStatsCollector;
import com.netease.nrtc.stats.SessionStatistic;
import com.netease.nrtc.stats.StatsSeries;
import com.netease.nrtc.stats.counter.JoinTimer;
import com.netease.nrtc.stats2.MonitorTask;
import com.netease.nrtc.stats2.ReportTask;
import com.netease.nrtc.stats2.StatisticsMonitor;
import com.netease.nrtc.stats2.StatsKeys;
import com.netease.nrtc.utility.AndroidUtils;
import com.netease.nrtc.utility.AppEnvironment;
import com.netease.nrtc.utility.AppUtil;
import com.netease.nrtc.utility.NativeVersion;
import com.netease.nrtc.utility.WindowOrientationListener;
import com.netease.nrtc.utility.network.AudioAdaptiveModel;
import com.netease.nrtc.utility.network.AudioBitrate;
import com.netease.nrtc.utility.network.ConnectionMonitor;
import com.netease.nrtc.utility.network.ConnectivityListener;
import com.netease.nrtc.utility.network.NetworkStateMonitor;
import com.netease.nrtc.utility.network.NetworkUtil;
import com.netease.nrtc.utility.rotation.RotationUtil;
import com.netease.nrtc.video.VideoCore;
import com.netease.nrtc.video.VideoReceiverManager;
import com.netease.nrtc.video.channel.VideoChannel;
import com.netease.nrtc.video.codec.CodecManager;
import com.netease.nrtc.video.codec.HwCodecSupport;
import com.netease.nrtc.video.engine.HwCodecState;
import com.netease.nrtc.video.engine.ResolutionUtil;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.video.engine.VideoResolution;
import com.netease.nrtc.video.engine.VideoResolutions;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.receiver.VideoReceiver;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.voice.AudioConfigStats;
import com.netease.nrtc.voice.AudioHandlerStats;
import com.netease.nrtc.voice.AudioJitterStats;
import com.netease.nrtc.voice.AudioReceiverStats;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.VoiceEngineListener;
import com.netease.nrtc.voice.VoiceEngineNative;
import com.netease.nrtc.voice.codec.VoiceCodecParams;
import com.netease.nrtc.voice.config.VoiceConfigs;
import com.netease.nrtc.voice.device.MicrophoneUtil;
import com.netease.nrtc.voice.device.engine.AudioStreamConfig;
import com.netease.nrtc.voice.device.engine.BluetoothManager;
import com.netease.nrtc.voice.device.engine.CallProximityManager;
import com.netease.nrtc.voice.device.engine.DeviceEngine;
import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLContext;

import org.json.JSONObject;

public final class RtcEngineImpl extends IRtcEngine implements MediaSession.Callback, SessionListener,
        NetEngine.NetEventListener, RecordEngine.Listener, RecordEngine.Callback, NetworkStateMonitor.Listener, ConnectivityListener, VideoEventListener,
        VoiceEngineListener, DeviceEngine.Listener {

    /**
     * Main-looper handler. postEvent, heartbeatTask, requestKeyFrame and onReceiveAudio all post
     * their work through it, so app callbacks run on the main thread.
     */
    private Handler handler;
    /**
     * App callback target. dispose sets it to null; an EventTask built after that holds a null
     * handler, and its run skips dispatch.
     */
    private IRtcEventHandler eventHandler;
    /**
     * Assigned by joinChannel once validation passes and engineState has moved to 2. Methods that
     * read config.userId or config.channel assume a join has already happened.
     */
    private RtcConfig config;

    private static volatile int         sRunningCount = 0;
    /**
     * Lower of the local and remote protocol versions, set in onCallEstablished. Below 34 outside
     * multi mode it lengthens the key-frame throttle and forces periodic key frames in
     * sendVideoData. Below 24 it turns off high-quality audio.
     */
    private static volatile int sProtocolVersion;
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes. onLowStorageSpaceWarning stops every recording when the
     * reported free space is below this.
     */
    private static final long LOW_STORAGE_SIZE = 10 * 1024 * 1024;

    // RtcEngine components
    NetEngine netEngine;
    /**
     * Exchanges mute, camera and mode state with peers. It is created in the constructor, started
     * by a successful join, stopped by leaveChannel and dispose, and nulled by dispose.
     */
    private MediaSession mediaSession = null;
    /**
     * Local recorder. startLocalRecording initialises it lazily and dispose nulls it, which is why
     * each recording method returns -1 when it is null.
     */
    private RecordEngine recorder;
    private VideoEngine videoEngine;
    private VoiceEngine voiceEngine;
    /**
     * Shared audio device manager taken from DeviceEngine.getInstance. onCallEstablished starts it
     * inline on the first establishment of a call; leaveChannel and dispose stop it.
     */
    private DeviceEngine audioDevice;
    /**
     * Statistics monitor built with statsListener. It owns the join timer, the traffic buffers and
     * the per-user rx stats that the join path and the packet callbacks write into.
     */
    private final StatisticsMonitor reporter;
    // orientation listener
    private WindowOrientationListener orientationListener;

    // State machine: 1 stopped, 2 joining, 3 running, 4 leaving
    AtomicInteger engineState = new AtomicInteger(1);
    /**
     * Set only by the compareAndSet(false, true) in onCallEstablished and cleared by leaveChannel.
     * Packet handling, peer sync, role changes and external audio all wait for it, and onUserJoin
     * parks peers in pendingUsers until it is set.
     */
    private AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Holds the result of netEngine.connect from joinChannel. onConnectedServer clears it with
     * compareAndSet(true, false), which is how a first join is told apart from a relogin.
     */
    private AtomicBoolean connectPending = new AtomicBoolean(false);
    /**
     * Holds the result of netEngine.startSession when updateDisconnectState starts a relogin.
     * While it is true, onDisconnectServer keeps the disconnect from the app, and
     * onConnectedServer treats the next result as a reconnect.
     */
    private AtomicBoolean disconnectNotified = new AtomicBoolean(false);
    /**
     * Relogin attempt counter. onDisconnectServer retries while getAndIncrement returns below 2, a
     * 200 result on reconnect resets it, and leaveChannel zeroes it.
     */
    private AtomicInteger errorCount = new AtomicInteger(0);

    /**
     * Last rotation in degrees handed to the video engine. The starting value of -1 matches no
     * real angle, so the first orientation callback always gets through.
     */
    private int                   lastRotation = -1;

    /**
     * Toggled by enableVideo and disableVideo. It picks voip_mode 2 or 1 in the net config, the
     * mode sent to peers, and the default audio device in onCallEstablished.
     */
    private boolean videoEnabled = false;

    /**
     * Last video target from onRequestChangeVideoBitrate, kept only when kbps is not negative.
     * setSlotWriter reports these three values as the QoS bitrate, fps and scale.
     */
    private volatile long videoBitrateKbps;
    private volatile int videoFps;
    private volatile float videoScale;

    private boolean                     audioFlag = false;
    /**
     * Set by setChannelProfile to 0, 1 or 2, and only while no call is running; it is mirrored
     * into AppContext.channelProfile. Profile 2 turns on the activity heartbeat in onReceiveAudio.
     */
    volatile int channelProfile = 0;
    // 1 voip mode, 2 music mode
    private AtomicInteger audioMode = new AtomicInteger(-1);
    /**
     * Elapsed-realtime stamp of the last audio packet received in profile 2. heartbeatTask
     * measures idle time from it.
     */
    private volatile long lastActiveTime = 0L;
    /**
     * Guarded by lock. It is true while a heartbeat is scheduled, so onReceiveAudio does not post
     * another one until switchToMusicMode or leaveChannel clears it.
     */
    boolean heartbeatStarted = false;

    /**
     * High-performance wifi lock and partial wake lock managed by updateWifiAndWakeLocks. Both are
     * non-reference-counted, so a single release frees them.
     */
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;

    private final String appKey;
    private String logDir;

    /**
     * Passed to netEngine.setQosParams and copied into the collector mode when the monitor
     * registers a network listener.
     */
    int videoQualityStrategy = 2;
    int playMode = 1;
    /**
     * Starts at 1 and is replaced by netEngine.jitterSize() in onCallEstablished.
     * startVoicePlayout uses it when creating voice receive channels.
     */
    private int jitterSize = 1;
    /**
     * Jitter strategy types default to 2. joinChannel overrides them only when CodecConfig holds
     * the key, and the video one is also reported in session stats.
     */
    private int jitterAudioType = 2;
    private String sessionId;
    private String serverUrl;
    private int jitterVideoType = 2;
    /**
     * QoS defaults sent with setQosParams. joinChannel replaces each one only when CodecConfig
     * contains its key, so values from a previous join carry over otherwise.
     */
    int qosTurnOffVideo = 3;
    int qosMinKeepAudioMode = 3;
    int qosVideoInitBitrateMode = 1;
    boolean qosMusicQosRollback = false;
    private String channelKey;
    /**
     * Reused output arrays for onReportSpeaker. They are reallocated only when missing or shorter
     * than the reported size, so slots past that size can hold values from earlier reports.
     */
    private long[] recvSsrcs;
    private int[] speakerVolumes;
    private int sessionStateB;
    private int videoParameter;
    private int callState;
    /**
     * Refreshed from the net stat info on each setSlotWriter call. onRequestKeyFrame smooths it
     * into avgRtt.
     */
    private int rtt = 0;
    private long joinTime = 0;
    private int audioParameter;
    boolean enableAec = false;
    /**
     * Last auth code seen by onConnectedServer. It is also written into session stats as the
     * connect state.
     */
    private int authCode;
    private int audioCodecIndex;
    /**
     * Video codec index from the established call parameters. registerAVRecording registers video
     * frames only when it equals 5.
     */
    private int videoCodecIndex;
    private int audioOption;
    /**
     * True only after onP2PState reports state 4; reported in session stats.
     */
    private boolean p2pConnected = false;
    /**
     * Converted to whole seconds by applyNetTimeout, which sends -1 when it is not positive.
     */
    private int timeoutMillis;

    /**
     * Monitor for heartbeatStarted. onReceiveAudio reads and writes that flag without holding the
     * engine's own monitor.
     */
    final Object lock = new Object();
    /**
     * Peers that joined before the call was established. onCallEstablished replays them through
     * onUserJoin and then clears the array; joinChannel also clears it when a call starts.
     */
    private LongSparseArray<user_info> pendingUsers = new LongSparseArray<>();
    /**
     * Time of the last key-frame sync posted by requestKeyFrame. Its starting value of 0 lets the
     * first request through.
     */
    private long lastKeyFrameRequestTime = 0L;
    private long lastRttCheckTime = 0;
    /**
     * Smoothed RTT used by onRequestKeyFrame. The value -1 means no sample yet, so the first call
     * adopts the current rtt as it is.
     */
    private int avgRtt = -1;
    /**
     * The first sendVideoData call only records the time here; later calls measure the forced
     * key-frame interval from it.
     */
    private long lastForceKeyFrameTime = 0L;

    private int[] cpuLevels;

    private boolean audioEnabled;

    // Switches audio to music mode once nothing was active for 5 s, else checks again later
    private Runnable heartbeatTask = new Runnable() {
        @Override
        public final void run() {
            // span is the idle time since the last audio packet received in profile 2.
            long span = SystemClock.elapsedRealtime() - lastActiveTime;
            // Example: a packet last seen 6000 ms ago gives 6000 > 5000 and a switch to music
            // mode. At 3000 ms the task posts itself again for another 5 s.
            if (span > 5000L) {
                switchToMusicMode();
            } else {
                MainThreadPoster.postDelayed(handler, this, 5000L);
            }
        }
    };

    /**
     * Reusable output objects that native code fills in the statsListener getters. Each getter
     * resets their fields first, and the same instance is returned every time, so the next call
     * overwrites earlier results.
     */
    private AudioJitterStats jitterStats = new AudioJitterStats();
    private AudioReceiverStats receiverStats = new AudioReceiverStats();
    private AudioConfigStats configStats = new AudioConfigStats();
    private AudioHandlerStats handlerStats = new AudioHandlerStats();

    // Config
    private boolean serverAudioRecord;
    private boolean serverVideoRecord;
    private boolean serverSingleRecord;
    /**
     * When true and video is off, the proximity sensor is enabled at call establishment and again
     * on disableVideo.
     */
    private boolean audioCallProximity;
    private boolean videoRotateInRendering;
    private boolean videoDefaultFrontCamera;
    /**
     * App-chosen quality level. HwCodecState uses it to limit the default preview size and the
     * send resolution index.
     */
    private int videoQuality;
    // multi mode
    private int audienceRole;
    /**
     * Meeting mode. It changes the default audio parameters, allows setRole, sets the remote net
     * level to 0, and makes onConnectedServer build the call parameters locally when the auth code
     * is 200.
     */
    private boolean multiMode;
    private boolean videoFpsReported;
    private int deviceDefaultRotation;
    /**
     * Added, after RotationUtil.toDegrees, to every sensor rotation in handleOrientationChanged.
     */
    private int deviceRotationFixedOffset;
    // interactive live
    private boolean liveMode;
    /**
     * A non-empty url marks this user as the bypass host in the net config and is required by
     * setAsMainArea. While running, a new value is pushed to the net engine.
     */
    private String liveUrl;
    /**
     * Requested capture fps, 15 by default. In bypass live mode adjustVideoFrameRate caps capture
     * at 15 while other users are present and restores this value when alone.
     */
    private int frameRate;
    private RtcLiveCompositingLayout liveCompositingLayout;
    private int osCategory;
    /**
     * Kept in the range 0 to 1 and rounded to one decimal before it reaches native code, both here
     * and in startAudioMixing.
     */
    private float mixingStreamVolume;
    /**
     * Requested full-band audio. onConnectedServer keeps it only when the server allows it and the
     * device supports it, and onCallEstablished clears it for protocol versions below 24.
     */
    boolean audioHighQuality;
    private boolean audioMuteLocalStream;
    private boolean localVideoMuted;
    private boolean dtxEnabled;
    private boolean serverLiveRecord;
    private int captureOrientation;
    private int fixedCropRatio;
    private int maxBitrate;
    /**
     * Resolution index the peer can decode. It starts at 11, is replaced in onCallEstablished, and
     * caps videoResolution and the quality-derived capture size.
     */
    private int decodeResolution;
    /**
     * Current send resolution index. joinChannel sets it from device defaults and quality; after
     * establishment it never exceeds decodeResolution.
     */
    private int videoResolution;
    /**
     * Sent to the server as video_resolution, and kept at least as large as videoResolution.
     */
    private int maxVideoResolution;
    private int videoSendMode;
    /**
     * Latched true once recorder.init succeeds; later recordings skip directory creation and reuse
     * that initialised recorder.
     */
    private boolean recorderReady;
    /**
     * Effect modes saved by switchToVoipMode and restored by switchToMusicMode. They stay null
     * until the first voip switch.
     */
    private String savedAecMode;
    private String savedNsMode;
    private String savedAgcMode;

    // Remote user state
    /**
     * Keys are peer user ids. setSlotWriter and forEachRemoteUser iterate these keys.
     */
    private Map<Long, RemoteUser> remoteUsers;

    /**
     * Loads the two native libraries, then compares IRtcEngine.versionCode() with
     * NativeVersion.buildVersionCode(). A mismatch throws Error, so construction stops before any
     * native engine is created.
     */
    private static void loadNativeLibs() {
        NativeLibLoader.load("nrtc_network");
        NativeLibLoader.load("nrtc_engine");
        int libVer = IRtcEngine.versionCode();
        int srcVer = NativeVersion.buildVersionCode();
        if (libVer != srcVer) {
            throw new Error("native lib version wrong!!!");
        }
        Log.d("RtcEngineImpl", "check nrtc_engine.so ok");
    }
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
        // Example: orientation 1 gives 270; if the fixed offset converts to 180 degrees, 270 + 180
        // = 450 becomes 90 after % 360.
        rotation = rotation + RotationUtil.toDegrees(engine.deviceRotationFixedOffset);
        rotation = rotation % 360;
        // lastRotation starts at -1, so the first callback always reaches the video engine; later
        // callbacks apply only when the degree value changes.
        if (rotation != engine.lastRotation) {
            // The stored value is in degrees after the offset, so a sensor change that lands on
            // the same angle is skipped.
            engine.lastRotation = rotation;
            Trace.info("RtcEngineImpl", "orientationChanged -> " + engine.lastRotation);
            if (engine.videoEngine != null) {
                engine.videoEngine.setRotation(engine.lastRotation);
            }
        }
    }

    // Maps an internal code to its 1xxx counterpart, 0 when there is none.
    static int mapToCode1000(int code) {
        // Used by onVideoDeviceEvent. Codes 6 to 9 and any code above 11 map to 0.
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
        // Used by onAudioDeviceEvent. Any code outside 1 to 5 maps to 0.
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
        // Used by onAudioMixingEvent. Code 3 has no counterpart and maps to 0, like any other
        // unlisted code.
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

    /**
     * Builds an engine that is ready to join. It checks API level 16, context, handler, log dir
     * and app key, loads native code, fills AppContext and sets up tracing and logging. It then
     * sets parameter defaults, creates the net, voice, video and record engines and the media
     * session, registers for connectivity changes, takes the wifi and wake locks, and initialises
     * codec config. Failures of net init or voice creation throw RuntimeException.
     */
    public RtcEngineImpl(Context context, String appKey, IRtcEventHandler eh, String logDir) {
        if (!SdkVersion.isAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
            throw new RuntimeException("Require sdk level 16 or higher!");
        }
        Preconditions.checkArgument(context != null, "Context is null!");
        Preconditions.checkArgument(eh != null, "Handler is null!");
        Preconditions.checkArgument(StringUtil.isNotEmpty(logDir), "Log dir is empty!");
        Preconditions.checkArgument(StringUtil.isNotEmpty(appKey), "App key is empty!");

        loadNativeLibs();

        // AppContext fields are static and shared with the other components; a later engine
        // instance overwrites them.
        AppContext.context = context.getApplicationContext();
        AppContext.appKey = appKey;
        AppContext.gplEnabled = false;
        AppContext.startTime = SystemClock.elapsedRealtime();
        // channelProfile still holds its default 0 here; setChannelProfile updates AppContext
        // later.
        AppContext.channelProfile = channelProfile;

        // Events are posted to the main looper whatever thread a callback arrives on.
        handler = new Handler(Looper.getMainLooper());
        eventHandler = eh;
        // The log directory is kept in logDir. The key passed in is kept in appKey and
        // AppContext.appKey.
        this.logDir = logDir;
        this.appKey = appKey;

        // trace
        Trace.init();
        // A debuggable, privileged app gets trace filter 1; every other app gets filter 3.
        if ((AppUtil.isDebuggable(AppContext.context) || "rel".equals("dev"))
                && AppUtil.isPrivileged(AppContext.context)) {
            Trace.setTraceFilter(1);
        } else {
            Trace.setTraceFilter(3);
        }

        // Creates the directory when needed and sends trace output to nrtc_engine.log inside it.
        if (!StringUtil.isEmpty(this.logDir)) {
            File dir = new File(this.logDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(this.logDir, "nrtc_engine" + ".log");
            Trace.setTraceFile(file.getAbsolutePath(), false);
        }

        AppUtil.setup(AppContext.context);

        Context appContext = AppContext.context;
        Preconditions.checkNotNull(appContext);
        // From API 23, this only logs whether the app is exempt from battery optimisation; nothing
        // else depends on the result.
        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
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

        // Package and device facts are gathered for the log only. Any exception is caught and
        // logged as an unknown host, so it does not stop construction.
        try {
            PackageManager pm = AppContext.context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(AppContext.context.getPackageName(), 0);
            String packageName = pi.packageName;
            String versionName = pi.versionName;
            int versionCode = pi.versionCode;
            int targetSdkVersion = pi.applicationInfo.targetSdkVersion;
            String[] abis;
            // Build.SUPPORTED_ABIS exists from API 21; older systems report the single
            // Build.CPU_ABI.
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
                    + ", version:" + versionName + ", build:" + versionCode
                    + ", targetSdkVer:" + targetSdkVersion
                    + ", debuggable:" + debuggable + ", largeheap:" + largeHeap + "}");
            Trace.info("NRTC", "Device: {MANUFACTURER:" + Build.MANUFACTURER
                    + ", MODEL:" + Build.MODEL + ", BOARD:" + Build.BOARD
                    + ", VERSION.SDK_INT:" + Build.VERSION.SDK_INT + ", " + abi
                    + ", DISPLAY:" + Build.DISPLAY + "}");
        } catch (Exception e) {
            Trace.error("NRTC", "Host: {Unknown}");
        }

        // Parameter defaults that getParameters reports until setParameters or a join changes
        // them.
        serverAudioRecord = false;
        serverVideoRecord = false;
        serverSingleRecord = false;
        audioCallProximity = true;
        videoRotateInRendering = true;
        videoDefaultFrontCamera = true;
        videoQuality = 0;
        audienceRole = 0;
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
        dtxEnabled = true;
        serverLiveRecord = false;
        captureOrientation = 0;
        fixedCropRatio = 0;
        maxBitrate = -1;
        decodeResolution = 11;
        started.set(false);
        // A ConcurrentHashMap lets the stats callbacks iterate the keys while session callbacks
        // add or remove peers, without ConcurrentModificationException.
        remoteUsers = new ConcurrentHashMap<>();

        // Hardware codec state is static; it is reset here so a new engine starts with both flags
        // false.
        HwCodecState.channelStatus = new AtomicBoolean(false);
        HwCodecState.encoderHwActive = new AtomicBoolean(false);
        HwCodecSupport.init();
        CodecManager.init();

        netEngine = new NetEngine(this);
        voiceEngine = new VoiceEngine(AppContext.context, this, this);
        videoEngine = new VideoEngine(AppContext.context, this, this);
        recorder = new RecEngine();
        // Net init and voice creation with acquire(true) both throw on failure, so a constructed
        // engine has working handles for both.
        boolean netInit = Preconditions.checkResult(netEngine.init(), "RtcEngineImpl", "net#init");
        if (!netInit) {
            throw new RuntimeException("net engine init error");
        }
        boolean voiceInit = Preconditions.checkResult(voiceEngine.nativeEngine.acquire(true), "RtcEngineImpl", "voe#create");
        if (!voiceInit) {
            throw new RuntimeException("voe create error");
        }
        // videoEngine was just assigned, so this always marks video as created; dispose resets the
        // flag with compareAndSet.
        if (videoEngine != null) {
            Trace.info("VideoEngine", "create");
            videoEngine.created.set(true);
            Preconditions.checkResult(true, "RtcEngineImpl", "vie#create");
        }

        mediaSession = new MediaSession(this);

        // dispose removes this observer; onConnectionTypeChanged receives its callbacks.
        ConnectionMonitor.getInstance().addObserver(this);
        // true acquires the locks; dispose passes false to release them.
        updateWifiAndWakeLocks(true);

        audioDevice = DeviceEngine.getInstance(AppContext.context);

        // Sensor registration waits for enableVideo; until then no orientation callbacks arrive.
        orientationListener = new WindowOrientationListener(context, handler) {
            @Override
            public final void onOrientationChanged(int orientation) {
                handleOrientationChanged(RtcEngineImpl.this, orientation);
            }
        };

        // statsListener is an instance field initialised before the constructor body runs, so it
        // is already set when it is passed here.
        reporter = new StatisticsMonitor(appKey, statsListener);

        CodecConfig.init(AppContext.context, "https://lbs.example/cc/nrtc/v2");

    }

    /**
     * Acquires the locks when close is true and releases them when it is false. It does nothing
     * unless DeviceUtil reports keep-awake enabled. On acquire, the wifi lock is taken only when
     * wifi is obtaining an address or connected, while the wake lock is taken whenever
     * PowerManager is available.
     */
    private void updateWifiAndWakeLocks(boolean close) {
        if (!DeviceUtil.isKeepAwakeEnabled(AppContext.context)) {
            return;
        }
        String on = close ? "acquire" : "release";
        Trace.info("RtcEngineImpl", on + " high performance wifi lock");
        if (close) {
            WifiManager wm = (WifiManager) AppContext.context.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.netease.nrtc.wifilock");
                wifiLock.setReferenceCounted(false);
                if (!wifiLock.isHeld()) {
                    WifiInfo wifiInfo = wm.getConnectionInfo();
                    if (wifiInfo != null) {
                        SupplicantState state = wifiInfo.getSupplicantState();
                        NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(state);
                        // Only an interface that is getting or has an IP address benefits from the
                        // high-performance lock; in any other wifi state nothing is held.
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
            // The wake lock object is created once and reused; release nulls it, so the next
            // acquire builds a new one.
            if (wakeLock == null && pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.netease.nrtc..wakelock");
                wakeLock.setReferenceCounted(false);
            }
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * A multi-mode user with role 1 is an audience member; the default role 0 is a host.
     */
    private boolean isAudience() {
        // Outside multi mode the role is ignored: this returns false even when audienceRole is 1.
        return multiMode && audienceRole == 1;
    }

    /**
     * Returns a new RtcParameters with the current value of each readable key, filtered by
     * privilege. A null argument means all readable keys; otherwise only its keys are read. A key
     * whose value is null is removed from the result. A failing set only prints a stack trace.
     */
    @Override
    public final synchronized RtcParameters getParameters(RtcParameters parameters) {
        RtcParameters params = new RtcParameters();
        List<String> keys = new ArrayList<>();
        Privilege annotation = AppUtil.isPrivileged(AppContext.context) ? Privilege.PROTECTED : Privilege.PUBLIC;
        if (parameters == null) {
            keys.addAll(RtcParameters.getReadableKeys(annotation));
        } else {
            keys.addAll(RtcParameters.getReadableKeys(parameters.keys(), annotation));
        }
        for (String key : keys) {
            Object value = null;
            switch (key) {
                case "key_video_encoder_mode":
                    // While running, the answer comes from the live capturer. Otherwise it comes
                    // from the static preference: hardware if the encoder is active, auto if auto
                    // is configured, else software.
                    if (engineState.get() == 3) {
                        Trace.info("VideoEngine", "is using hw encoder?");
                        boolean isUseHwCodec = videoEngine.isReady() && videoEngine.capturer.isUsingHwEncoder();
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
                    // The live decoder is asked about a single peer, so this path is used only
                    // outside multi mode. getOtherUserId gives the first non-local id, or 0.
                    if (engineState.get() == 3 && !multiMode) {
                        long otherUserId = getOtherUserId();
                        Trace.info("VideoEngine", "is using hw decoder:" + otherUserId);
                        boolean isUseHwCodec = videoEngine.isReady() && videoEngine.receiver.isUsingHwDecoder(otherUserId);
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
                    value = getEchoCancelerMode();
                    break;
                case "key_audio_effect_noise_suppressor":
                    value = getNoiseSuppressorMode();
                    break;
                case "key_audio_effect_automatic_gain_control":
                    value = getGainControlMode();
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
                // While capturing, the level is derived from the real capture width and height;
                // otherwise the stored videoQuality is reported.
                case "key_video_quality":
                    VideoResolution resolution = videoEngine.getCaptureFormat();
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
                    resolution = videoEngine.getCaptureFormat();
                    if (videoEngine.isCapturing()) {
                        value = resolution.frameRate;
                    } else {
                        value = frameRate;
                    }
                    break;
                case "key_video_frame_filter":
                    Trace.info("VideoEngine", "frame filter?");
                    value = videoEngine.isReady() && videoEngine.capturer.isFrameFilterEnabled();
                    break;
                case "key_video_frame_filter_format":
                    Trace.info("VideoEngine", "frame filter format?");
                    // When the video engine is not ready the fixed format 13 is reported.
                    value = !videoEngine.isReady() ? 13 : videoEngine.capturer.getFrameFilterFormat();
                    break;
                case "key_audio_frame_filter":
                    value = voiceEngine.frameFilterEnabled.get();
                    break;
                case "key_audio_report_speaker": {
                    // Every native voice call in this class pairs acquire(false) with release(),
                    // and release runs even when acquire failed. A failed acquire yields the
                    // fallback value.
                    boolean reportSpeakerEnabled;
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
                    value = dtxEnabled;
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
                    value = videoEngine.isReady() && videoEngine.capturer.isPreviewMirror();
                    break;
                case "key_video_transport_mirror":
                    Trace.info("VideoEngine", "is front camera transport mirror?");
                    value = videoEngine.isReady() && videoEngine.capturer.isTransportMirror();
                    break;
                case "key_audio_external_capture":
                    value = voiceEngine.isExternalCapture();
                    break;
                case "key_sdk_enable_gpl":
                    value = AppContext.gplEnabled;
                    break;
                default:
                    Trace.error("RtcEngineImpl", "get parameter [" + key.toUpperCase() + "] unsupported!");
            }

            // Values are boxed into RtcParameters by key; unsupported keys fall through with a
            // null value and are removed.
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
    /**
     * Checks each key for privilege, writability and, while running, runtime support before
     * applying any value. One bad key therefore throws IllegalArgumentException and nothing is
     * applied. The values are then applied one by one in the key set's iteration order.
     */
    @Override
    public final synchronized void setParameters(RtcParameters parameters) {
        Preconditions.checkArgument(parameters != null, "parameters is null");
        Set<String> keys = parameters.keys();
        // An empty set returns before the privilege check.
        if (keys.size() == 0) {
            return;
        }
        String[] keyArray = new String[keys.size()];
        Object[] valueArray = new Object[keys.size()];
        Privilege privilege = AppUtil.isPrivileged(AppContext.context) ? Privilege.PROTECTED : Privilege.PUBLIC;
        int index = 0;
        for (String key : keys) {
            if (!RtcParameters.checkPrivilege(key, privilege)) {
                throw new IllegalArgumentException("check parameter [" + key.toUpperCase() + "] privilege failed!");
            }
            if (!RtcParameters.writeSupported(key)) {
                throw new IllegalArgumentException("check parameter [" + key.toUpperCase() + "] access mode failed!");
            }
            if (engineState.get() == 3 && !RtcParameters.runtimeSupported(key)) {
                throw new IllegalArgumentException("parameter [" + key.toUpperCase() + "] unsupported runtime!");
            }
            keyArray[index] = key;
            valueArray[index] = parameters.getObject(key);
            index++;
        }
        for (int i = 0; i < keyArray.length; i++) {
            applyParameter(keyArray[i], valueArray[i]);
        }
    }

    // Maps the current effect flags to an audio effect mode value.
    private static String getEchoCancelerMode() {
        // Disabled wins over the priority flag. Example: AEC enabled with SDK priority gives
        // sdk_builtin_priority; disabled gives disable whatever the priority is.
        return VoiceConfigs.isAecEnabled()
                ? !VoiceConfigs.isAecSdkPriority() ? "audio_effect_mode_platform_builtin_priority"
                : "audio_effect_mode_sdk_builtin_priority" : "audio_effect_mode_disable";
    }

    /**
     * Same mapping as getEchoCancelerMode, read from the gain-control flags.
     */
    private static String getGainControlMode() {
        return VoiceConfigs.isAgcEnabled()
                ? !VoiceConfigs.isAgcSdkPriority() ? "audio_effect_mode_platform_builtin_priority"
                : "audio_effect_mode_sdk_builtin_priority" : "audio_effect_mode_disable";
    }

    /**
     * Same mapping as getEchoCancelerMode, read from the noise-suppressor flags.
     */
    private static String getNoiseSuppressorMode() {
        return VoiceConfigs.isNsEnabled()
                ? !VoiceConfigs.isNsSdkPriority() ? "audio_effect_mode_platform_builtin_priority"
                : "audio_effect_mode_sdk_builtin_priority" : "audio_effect_mode_disable";
    }

    /**
     * Applies one key. The live url is logged only as null or url, so its text stays out of the
     * trace. A null value is logged and ignored, and an unknown key only logs a warning. Each cast
     * assumes the type the key expects, so a wrong type throws ClassCastException.
     */
    private void applyParameter(String key, Object value) {
        switch (key) {
            case "key_session_live_url":
                Trace.info("RtcEngineImpl", "set parameter: [" + key.toUpperCase() + ", "
                        + (StringUtil.isEmpty((CharSequence) (String) value) ? "null" : "url") + "]");
                break;
            default:
                Trace.info("RtcEngineImpl", "set parameter: [" + key.toUpperCase() + ", " + value + "]");
                break;
        }
        // switchToMusicMode depends on this: saved effect modes that are still null are skipped
        // here.
        if (value == null) {
            Trace.info("RtcEngineImpl", "ignore parameter: [" + key.toUpperCase() + "]");
            return;
        }
        switch (key) {
            case "key_audio_effect_acoustic_echo_canceler":
                // Each effect mode records a stats value (0 disable, 1 sdk, 2 platform) and sets
                // the enable and priority flags; an unknown string changes nothing.
                switch ((String) value) {
                    case "audio_effect_mode_disable":
                        StatsKeys.record(StatsKeys.ECHO_CANCELER_MODE, 0);
                        VoiceConfigs.setAecEnabled(false);
                        break;
                    case "audio_effect_mode_sdk_builtin_priority":
                        StatsKeys.record(StatsKeys.ECHO_CANCELER_MODE, 1);
                        VoiceConfigs.setAecEnabled(true);
                        VoiceConfigs.setAecSdkPriority(true);
                        break;
                    case "audio_effect_mode_platform_builtin_priority":
                        StatsKeys.record(StatsKeys.ECHO_CANCELER_MODE, 2);
                        VoiceConfigs.setAecEnabled(true);
                        VoiceConfigs.setAecSdkPriority(false);
                        break;
                    default:
                        break;
                }
                break;
            case "key_audio_effect_noise_suppressor":
                switch ((String) value) {
                    case "audio_effect_mode_disable":
                        StatsKeys.record(StatsKeys.NOISE_SUPPRESSOR_MODE, 0);
                        VoiceConfigs.setNsEnabled(false);
                        break;
                    case "audio_effect_mode_sdk_builtin_priority":
                        StatsKeys.record(StatsKeys.NOISE_SUPPRESSOR_MODE, 1);
                        VoiceConfigs.setNsEnabled(true);
                        VoiceConfigs.setNsSdkPriority(true);
                        break;
                    case "audio_effect_mode_platform_builtin_priority":
                        StatsKeys.record(StatsKeys.NOISE_SUPPRESSOR_MODE, 2);
                        VoiceConfigs.setNsEnabled(true);
                        VoiceConfigs.setNsSdkPriority(false);
                        break;
                    default:
                        break;
                }
                break;
            case "key_audio_effect_automatic_gain_control":
                switch ((String) value) {
                    case "audio_effect_mode_disable":
                        StatsKeys.record(StatsKeys.GAIN_CONTROL_MODE, 0);
                        VoiceConfigs.setAgcEnabled(false);
                        break;
                    case "audio_effect_mode_sdk_builtin_priority":
                        StatsKeys.record(StatsKeys.GAIN_CONTROL_MODE, 1);
                        VoiceConfigs.setAgcEnabled(true);
                        VoiceConfigs.setAgcSdkPriority(true);
                        break;
                    case "audio_effect_mode_platform_builtin_priority":
                        StatsKeys.record(StatsKeys.GAIN_CONTROL_MODE, 2);
                        VoiceConfigs.setAgcEnabled(true);
                        VoiceConfigs.setAgcSdkPriority(false);
                        break;
                    default:
                        break;
                }
                break;
            // Auto and hardware both enable the hardware encoder, and hardware also forces it.
            case "key_video_encoder_mode":
                switch ((String) value) {
                    case "media_codec_auto":
                        StatsKeys.record(StatsKeys.VIDEO_ENCODER_MODE, 0);
                        HwCodecState.encoderForceHardware.set(false);
                        HwCodecState.setEncoderHardwareEnabled(true);
                        break;
                    case "media_codec_hardware":
                        StatsKeys.record(StatsKeys.VIDEO_ENCODER_MODE, 2);
                        HwCodecState.encoderForceHardware.set(true);
                        HwCodecState.setEncoderHardwareEnabled(true);
                        break;
                    case "media_codec_software":
                        StatsKeys.record(StatsKeys.VIDEO_ENCODER_MODE, 1);
                        HwCodecState.encoderForceHardware.set(false);
                        HwCodecState.setEncoderHardwareEnabled(false);
                        break;
                    default:
                        break;
                }
                // While running, the encoder is rebuilt so the new mode applies to the live
                // stream.
                if (engineState.get() == 3) {
                    videoEngine.resetCodec(true);
                }
                break;
            // Mirrors the encoder case for the decoder; resetCodec(false) rebuilds decoding while
            // running.
            case "key_video_decoder_mode":
                switch ((String) value) {
                    case "media_codec_auto":
                        StatsKeys.record(StatsKeys.VIDEO_DECODER_MODE, 0);
                        HwCodecState.decoderForceHardware.set(false);
                        HwCodecState.setDecoderHardwareEnabled(true);
                        break;
                    case "media_codec_hardware":
                        StatsKeys.record(StatsKeys.VIDEO_DECODER_MODE, 2);
                        HwCodecState.decoderForceHardware.set(true);
                        HwCodecState.setDecoderHardwareEnabled(true);
                        break;
                    case "media_codec_software":
                        StatsKeys.record(StatsKeys.VIDEO_DECODER_MODE, 1);
                        HwCodecState.decoderForceHardware.set(false);
                        HwCodecState.setDecoderHardwareEnabled(false);
                        break;
                }
                if (engineState.get() == 3) {
                    videoEngine.resetCodec(false);
                }
                break;
            case "key_server_audio_record":
                serverAudioRecord = (boolean) value;
                break;
            case "key_server_video_record":
                serverVideoRecord = (boolean) value;
                break;
            case "key_server_live_record":
                this.serverLiveRecord = (boolean) value;
                break;
            case "key_server_single_record":
                serverSingleRecord = (boolean) value;
                break;
            case "key_audio_call_proximity":
                audioCallProximity = (boolean) value;
                break;
            // The new quality is applied to capture only while a capture format exists. Otherwise
            // it is just stored for the next preview or join.
            case "key_video_quality":
                videoQuality = (int) value;
                VideoResolution currentResolution = videoEngine.getCaptureFormat();
                if (currentResolution.isValid()) {
                    int capability = HwCodecState.getCapabilityLevel(AppContext.context, multiMode);
                    int denseLevel = HwCodecState.getQualityLevel(videoQuality, capability);
                    // Example: if getQualityLevel returns 13 and decodeResolution is still 11,
                    // index 11 is used, because the peer's decode limit wins.
                    VideoResolution property = VideoResolutions.get(Math.min(decodeResolution, denseLevel));
                    videoEngine.setCaptureFormat(property.width, property.height, currentResolution.frameRate);
                }
                // Quality values 5 and 6 are swapped when recorded to stats; every other value is
                // recorded as it is.
                switch (videoQuality) {
                    case 5:
                        StatsKeys.record(StatsKeys.VIDEO_QUALITY, 6);
                        break;
                    case 6:
                        StatsKeys.record(StatsKeys.VIDEO_QUALITY, 5);
                        break;
                    default:
                        StatsKeys.record(StatsKeys.VIDEO_QUALITY, videoQuality);
                        break;
                }
                break;
            case "key_video_rotate_in_rending":
                videoRotateInRendering = (boolean) value;
                videoEngine.setRotateInRendering(videoRotateInRendering);
                break;
            case "key_video_default_front_camera":
                videoDefaultFrontCamera = (boolean) value;
                break;
            case "key_audio_mute_local_stream":
                audioMuteLocalStream = (boolean) value;
                muteLocalAudioStream(audioMuteLocalStream);
                break;
            case "key_video_mute_local_stream":
                localVideoMuted = (boolean) value;
                muteLocalVideoStream(localVideoMuted);
                break;
            case "key_session_multi_mode":
                multiMode = (boolean) value;
                break;
            case "key_session_multi_mode_user_role":
                // Before running the role is only stored. While running, setRole applies it, and
                // setRole rejects it outside multi mode.
                int audRole = (int) value;
                if (engineState.get() != 3) {
                    audienceRole = audRole;
                } else {
                    setRole(audRole);
                }
                break;
            case "key_video_fps_reported":
                videoFpsReported = (boolean) value;
                break;
            case "key_video_max_bitrate":
                // Before a call the value is only stored; the existing comment covers the running
                // case. Stats record the raw value, including the default -1.
                maxBitrate = (int) value;
                // While running, the new bitrate goes out immediately to the net engine;
                // before start, it is only stored.
                if (engineState.get() == 3) {
                    netEngine.setVideoMaxBitrate(maxBitrate);
                }
                StatsKeys.record(StatsKeys.VIDEO_MAX_BITRATE, maxBitrate);
                break;
            case "key_video_frame_rate":
                frameRate = (int) value;
                VideoResolution current = videoEngine.getCaptureFormat();
                if (current.isValid()) {
                    videoEngine.setCaptureFormat(current.width, current.height, frameRate);
                }
                // Stats bucket by integer division: 15 records 15 / 5 + 1 = 4, and 24 records 5.
                StatsKeys.record(StatsKeys.VIDEO_FRAME_RATE, frameRate / 5 + 1);
                break;
            case "key_video_frame_filter": {
                boolean frameFilter = (Boolean) value;
                Trace.info("VideoEngine", "set frame filter: " + frameFilter);
                if (videoEngine.hasCapturer()) {
                    videoEngine.capturer.setFrameFilter(frameFilter);
                }
                break;
            }
            case "key_video_frame_filter_format": {
                int frameFilterFormat = (int) value;
                Trace.info("VideoEngine", "set frame filter format:" + frameFilterFormat);
                if (videoEngine.hasCapturer()) {
                    videoEngine.capturer.setFrameFilterFormat(frameFilterFormat);
                }
                break;
            }
            case "key_video_fixed_crop_ratio":
                fixedCropRatio = (Integer) value;
                videoEngine.setFixedCropRatio(fixedCropRatio);
                break;
            case "key_audio_frame_filter": {
                boolean audioFrameFilter = (boolean) value;
                Trace.info("VoiceEngine", "frame filter -> " + audioFrameFilter);
                voiceEngine.frameFilterEnabled.set(audioFrameFilter);
                break;
            }
            case "key_audio_external_capture":
                boolean externalCapture = (boolean) value;
                voiceEngine.setExternalCapture(externalCapture);
                break;
            case "key_audio_high_quality":
                audioHighQuality = (boolean) value;
                StatsKeys.record(StatsKeys.AUDIO_HIGH_QUALITY);
                break;
            case "key_audio_dtx_enable": {
                this.dtxEnabled = (boolean) value;
                // The native call is skipped when acquire fails, but release is always called and
                // dtxEnabled is still stored.
                if (voiceEngine.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                    nativeEngine.setDtx(nativeEngine.nativeHandle, dtxEnabled);
                }
                voiceEngine.nativeEngine.release();
                StatsKeys.record(StatsKeys.AUDIO_DTX);
                break;
            }
            case "key_audio_report_speaker": {
                boolean reportSpeaker = (boolean) value;
                if (voiceEngine.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                    nativeEngine.setReportSpeaker(nativeEngine.nativeHandle, reportSpeaker);
                }
                voiceEngine.nativeEngine.release();
                break;
            }
            case "key_audio_mixing_stream_volume": {
                mixingStreamVolume = (float) value;
                // Example: 1.3 clamps to 1.0; 0.37 stays and rounds to 0.4; -0.2 clamps to 0.0.
                if (mixingStreamVolume < 0.0f) {
                    mixingStreamVolume = 0.0f;
                }
                if (mixingStreamVolume > 1.0f) {
                    mixingStreamVolume = 1.0f;
                }
                float roundedVolume = Math.round(mixingStreamVolume * 10f) / 10f;
                if (voiceEngine.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                    nativeEngine.setMixingStreamVolume(nativeEngine.nativeHandle, roundedVolume);
                }
                voiceEngine.nativeEngine.release();
                break;
            }
            case "key_session_live_mode":
                liveMode = (boolean) value;
                break;
            case "key_session_live_url":
                liveUrl = (String) value;
                // While running, the url goes to the net engine at once; before that,
                // buildNetConfig picks it up at join time.
                if (engineState.get() == 3) {
                    netEngine.setLiveUrl(liveUrl);
                }
                break;
            // Stored as given, then converted by RotationUtil.convert for the video engine.
            case "key_device_default_rotation":
                deviceDefaultRotation = (Integer) value;
                videoEngine.setDefaultRotation(RotationUtil.convert(deviceDefaultRotation));
                break;
            case "key_device_rotation_fixed_offset":
                deviceRotationFixedOffset = (Integer) value;
                break;
            case "key_session_live_compositing_layout":
                liveCompositingLayout = (RtcLiveCompositingLayout) value;
                break;
            case "key_os_category": {
                osCategory = (int) value;
                if (voiceEngine.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                    nativeEngine.setOsCategory(nativeEngine.nativeHandle, osCategory);
                }
                voiceEngine.nativeEngine.release();
                break;
            }
            case "key_sdk_enable_gpl":
                AppContext.gplEnabled = (boolean) value;
                break;
            // Both compatibility-config keys record the same stats key and then load config from a
            // local path or from the server.
            case "key_compatibility_config_local":
                StatsKeys.record(StatsKeys.COMPATIBILITY_CONFIG);
                String cfgPath = (String) value;
                CodecConfig.loadLocalConfig(cfgPath);
                break;
            case "key_compatibility_config_server":
                StatsKeys.record(StatsKeys.COMPATIBILITY_CONFIG);
                CodecConfig.loadServerConfig(AppContext.context, (String) value);
                break;
            // The value must be a Pair whose first element names the feature; only the
            // call-control feature is recorded.
            case "key_sdk_feature_statistics":
                Pair pair = (Pair) value;
                String feature = String.valueOf(pair.first);
                Object statInfo = pair.second;
                Trace.info("RtcEngineImpl", "external requesting feature, key:" + feature + ", ext:" + statInfo);
                switch (feature) {
                    case "feature_statistics_call_control":
                        StatsKeys.record(StatsKeys.CALL_CONTROL);
                        break;
                    default:
                        Trace.error("RtcEngineImpl", "Unknown requesting feature!");
                        break;
                }
                break;
            case "key_video_transport_mirror": {
                StatsKeys.record(StatsKeys.TRANSPORT_MIRROR);
                boolean transportMirror = (Boolean) value;
                Trace.info("VideoEngine", "set front camera transport mirror:" + transportMirror);
                if (videoEngine.hasCapturer()) {
                    videoEngine.capturer.setTransportMirror(transportMirror);
                }
                break;
            }
            case "key_video_local_preview_mirror": {
                StatsKeys.record(StatsKeys.LOCAL_PREVIEW_MIRROR);
                boolean previewMirror = (Boolean) value;
                Trace.info("VideoEngine", "set front camera preview mirror:" + previewMirror);
                if (videoEngine.hasCapturer()) {
                    videoEngine.capturer.setPreviewMirror(previewMirror);
                }
                break;
            }
            // The value is stored, and is passed to the capturer only when one exists.
            case "key_video_capture_orientation": {
                captureOrientation = (int) value;
                int orientation = RotationUtil.convert(captureOrientation);
                Trace.info("VideoEngine", "set capture orientation:" + orientation);
                if (videoEngine.hasCapturer()) {
                    videoEngine.capturer.setCaptureOrientation(orientation);
                }
                break;
            }
            case "key_audio_howling_suppress":
                StatsKeys.record(StatsKeys.HOWLING_SUPPRESS);
                VoiceConfigs.setHowlingSuppress((boolean) value);
                break;
            case "key_audio_adjust_playback_signal_volume": {
                int playbackVolume = (Integer) value;
                if (voiceEngine.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                    nativeEngine.adjustPlaybackSignalVolume(nativeEngine.nativeHandle, playbackVolume);
                }
                voiceEngine.nativeEngine.release();
                break;
            }
            default:
                Trace.warn("RtcEngineImpl", "set parameter [" + key.toUpperCase() + "] unsupported!");
                break;
        }
    }
    /**
     * False only when a connect and a relogin are both outstanding. joinChannel,
     * updateDisconnectState and onDisconnectServer check it before starting another connect or
     * session.
     */
    private boolean isPendingJoin() {
        return !connectPending.get() || !disconnectNotified.get();
    }

    /**
     * Starts a relogin while running and stores the result of startSession in disconnectNotified,
     * which then keeps disconnect events from the app.
     */
    private void updateDisconnectState() {
        if (engineState.get() == 3 && isPendingJoin()) {
            disconnectNotified.set(netEngine.startSession());
        }
    }
    /**
     * Tears the engine down, leaving the channel first if running. It disposes the net engine, the
     * voice processor and core, and the video channels under the core's write lock, then stops the
     * monitor, session and audio device. After that it removes the connectivity observer, releases
     * the locks and nulls the components, so the instance is not reusable. It always returns 0.
     */
    @Override
    public final synchronized int dispose() {
        Trace.info("RtcEngineImpl", "dispose");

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
        // compareAndSet lets video teardown run at most once even if dispose is called again.
        if (video.created.compareAndSet(true, false)) {
            Trace.info("VideoEngine", "vie dispose start");
            video.core.dispose();
            VideoCore videoCore = video.videoCore;
            try {
                // The write lock keeps readers of the channel table out while each channel is
                // released and the table is cleared.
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

        reporter.stopMonitor();
        mediaSession.stop();
        audioDevice.stop();
        ConnectionMonitor.getInstance().removeObserver(this);
        updateWifiAndWakeLocks(false);

        this.voiceEngine = null;
        this.videoEngine = null;
        mediaSession = null;
        audioDevice = null;
        recorder = null;
        orientationListener.release();
        orientationListener = null;
        eventHandler = null;
        Trace.info("RtcEngineImpl", "dispose done");
        Trace.flush();

        // quitSafely (API 18 and later) lets messages already due finish; quit on older systems
        // discards all pending messages.
        AppEnvironment environment = AppEnvironment.getInstance();
        if (environment.worker != null) {
            if (SdkVersion.isAtLeast(18)) {
                environment.worker.getLooper().quitSafely();
            } else {
                environment.worker.getLooper().quit();
            }
            environment.worker = null;
        }
        // Clears the environment singleton, the static codec config and the stats keys along with
        // this engine.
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
        // The range is checked before recording, so an invalid profile returns -400 with no stats
        // entry. A valid one is recorded as profile + 1 even if the call then fails with -500
        // because a call is running.
        if (profile != 0 && profile != 1 && profile != 2) {
            Trace.error("RtcEngineImpl", "setVideoQualityStrategy error: profile is illegality");
            return -400;
        }

        StatsKeys.record(StatsKeys.CHANNEL_PROFILE, profile + 1);

        if (engineState.get() == 3) {
            Trace.info("RtcEngineImpl", "set channel profile error, rtc is running.");
            return -500;
        }
        // Stored for the next join; AppContext carries it to components that read the profile.
        channelProfile = profile;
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

        // Stores the strategy and sends the whole QoS parameter set to the net engine at once,
        // whether or not a call is running. Any value is accepted.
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
        // Returns -500 when video is disabled, and -700 without camera permission or any camera.
        // Those two checks are skipped when an external capturer is in use.
        Trace.info("RtcEngineImpl", "start video preview");
        StatsKeys.record(StatsKeys.START_VIDEO_PREVIEW);
        if (!videoEnabled) {
            Trace.error("RtcEngineImpl", "start video preview error: video is not enable!!");
            return -500;
        }

        Trace.info("VideoEngine", "is using external video capturer?");
        boolean customCapture = videoEngine.isReady() && videoEngine.core.isUsingExternalCapturer();
        if (!customCapture) {
            if (!DeviceUtil.hasCameraPermission(AppContext.context)) {
                Trace.error("RtcEngineImpl", "no camera permission!");
                return -700;
            }

            // Camera.getNumberOfCameras counts the device cameras; zero means there is nothing to
            // preview.
            if (Camera.getNumberOfCameras() <= 0) {
                Trace.error("RtcEngineImpl", "no video capture device");
                return -700;
            }
        }

        VideoResolution resolution;
        // Once the call is established the negotiated videoResolution is used; before that, the
        // quality-limited device default is used.
        if (started.get()) {
            resolution = VideoResolutions.get(videoResolution);
        } else {
            resolution = VideoResolutions.get(HwCodecState.limitResolution(videoQuality,
                    HwCodecState.defaultResolution(AppContext.context, multiMode)));
        }

        Trace.info("VideoEngine", "start preview");
        if (videoEngine.isReady()) {
            videoEngine.core.startPreview(videoDefaultFrontCamera, resolution.width, resolution.height, frameRate);
        }
        videoEngine.startLocalVideo(0L);
        return 0;
    }

    @Override
    public final synchronized int setupVideoCapturer(IVideoCapturer capturer) {
        // Returns -501 when the video engine is not ready, otherwise the core's own result.
        Trace.info("RtcEngineImpl", "setupVideoCapturer");
        Trace.info("VideoEngine", "setup video capturer");
        return !videoEngine.isReady() ? -501 : videoEngine.core.setupCapturer(capturer);
    }

    @Override
    public final synchronized int stopVideoPreview() {
        // Stops local video before stopping the core preview; always returns 0.
        Trace.info("RtcEngineImpl", "stop video preview");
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
        // Throws IllegalArgumentException for a non-positive user id, an empty turn list, channel
        // 0, an unknown user type, a null token or an unknown encrypt type. Only a stopped engine
        // may join, otherwise -1; a voice init failure gives -2. It resets per-call state, derives
        // resolutions and QoS settings, connects, and returns 0 in state 3 with monitors running,
        // or -5 back in state 1.
        reporter.joinTimer.startTime = time;
        Trace.info("RtcEngineImpl", "joinChannel");
        Preconditions.checkNotNull(config, "join channel error [config is null]");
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
        if (!(config.encrypt_type == 1
                || config.encrypt_type == 2
                || config.encrypt_type == 0)) {
            throw new IllegalArgumentException("RtcConfig invalid [encrypt_type]");
        }

        // compareAndSet(1, 2) turns away a second join while joining, running or leaving.
        if (!engineState.compareAndSet(1, 2)) {
            Trace.error("RtcEngineImpl", "joinChannel error (status not stop)");
            return -1;
        }
        CodecConfig.init(config.grayReleased, AppContext.channelProfile);
        // Voice init uses the current audioHighQuality value, so that setting must be made before
        // joining.
        if (!voiceEngine.init(audioHighQuality)) {
            Trace.error("RtcEngineImpl", "joinChannel error (voe init error)");
            engineState.set(1);
            return -2;
        }
        // Per-call state is cleared here rather than in leaveChannel, so the previous call's users
        // stay in remoteUsers until the next join.
        pendingUsers.clear();
        lastKeyFrameRequestTime = 0L;
        remoteUsers.clear();
        lastActiveTime = 0L;
        audioMode.set(-1);

        // Log config
        Trace.info("Config", "appkey source:" + config.appKeyChannel + ", userId:" + config.userId + ", userType:" + (int) config.userType + ", remote_user_type:" + (int) config.peerUserType);
        Trace.info("Config", "channel:" + config.channel);
        Trace.info("Config", "p2p:" + config.p2p + ", dTunnel:" + config.dTunnel);
        Trace.info("Config", "gpl:" + config.gpl + ", gray:" + config.grayReleased);

        // buildNetConfig reads this.config, so it has to be assigned before the net config is
        // built below.
        this.config = config;

        long userId = config.userId;
        Trace.info("VideoEngine", "set local channel :" + userId);
        if (videoEngine.isReady()) {
            videoEngine.localUserId = userId;
            videoEngine.core.setLocalChannel(userId);
        }
        videoEngine.setRotateInRendering(videoRotateInRendering);

        // The send index starts at the device default limited by quality, and the advertised
        // maximum is raised to at least that index.
        audioParameter = VoiceConfigs.defaultAudioParameter(multiMode);
        videoParameter = 5;
        videoResolution = HwCodecState.defaultResolution(AppContext.context, multiMode);
        maxVideoResolution = HwCodecState.maxResolution(multiMode);
        videoResolution = HwCodecState.limitResolution(videoQuality, videoResolution);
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
            // The rollback flag is on only when the configured value is 0; a missing key leaves
            // the previous value.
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
        // The join time is written under the monitor's lock because the monitor thread reads the
        // join timer.
        synchronized (reporter.lock) {
            reporter.joinTimer.joinTime = SystemClock.elapsedRealtime();
        }
        net_config netConfig = buildNetConfig();

        // When both a connect and a relogin are outstanding, connect is skipped and connectPending
        // keeps its earlier value.
        if (isPendingJoin()) {
            connectPending.set(netEngine.connect(netConfig));
        }

        int netType = toNetType(NetworkUtil.getNetworkType(AppContext.context));
        netEngine.setQosParams(videoQualityStrategy, playMode, netType, channelProfile, audioHighQuality,
                qosVideoInitBitrateMode, qosTurnOffVideo, qosMinKeepAudioMode, qosMusicQosRollback);

        // Sent after connect and QoS so the net engine gets the timeout for this session.
        applyNetTimeout();

        // Only the connect call's result decides the state here; the server's auth result comes
        // later through onConnectedServer.
        final boolean connected = connectPending.get();
        if (connected) {
            engineState.set(3);
        } else {
            engineState.set(1);
        }
        if (connected) {
            synchronized (reporter.lock) {
                // The monitor thread and first task are created only once; the first task runs
                // 2000 ms after the join.
                if (reporter.monitorTask == null) {
                    HandlerThread thread = new HandlerThread("nrtc_monitor");
                    thread.start();
                    reporter.handler = new Handler(thread.getLooper());
                    reporter.monitorTask = new MonitorTask(reporter);
                    reporter.handler.postDelayed(reporter.monitorTask, 2000L);
                    Trace.info("StatisticsMonitor", "start session stats");
                }
            }
            Trace.info("StatisticsMonitor", "Statistics monitor started");
            mediaSession.start();
            // The network state monitor learns the current network type and starts receiving
            // connectivity changes and delivering bitrate callbacks to this engine.
            NetworkStateMonitor stateMonitor = NetworkStateMonitor.getInstance();
            stateMonitor.networkType = NetworkUtil.getNetworkType(AppContext.context);
            stateMonitor.upstreamEstimator.setNetworkType(stateMonitor.networkType);
            stateMonitor.downstreamEstimator.setNetworkType(stateMonitor.networkType);
            ConnectionMonitor.getInstance().addObserver(stateMonitor);
            NetworkStateMonitor.getInstance().setListener(this, true);
            ConnectionMonitor connectionMonitor = ConnectionMonitor.getInstance();
            Trace.info("NetworkMonitor", "start network monitoring");
            connectionMonitor.setMonitoring(true);
            // Stats record which kind of call started; live mode also records layout mode + 1, or
            // 0 without a layout.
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
        return connected ? 0 : -5;
    }

    @Override
    public final synchronized int leaveChannel() {
        // Resets the connect and relogin flags and errorCount even when not running. Only a
        // running engine goes through state 4 to 1; otherwise -1 is returned. Teardown stops the
        // heartbeat, monitors and network watchers, then video and voice pipelines for every user,
        // stops recording and reports voice rx stats.
        Trace.info("RtcEngineImpl", "leaveChannel");
        connectPending.set(false);
        disconnectNotified.set(false);
        errorCount.set(0);

        int callResult = 0;
        // compareAndSet(3, 4) makes concurrent or repeated leaves fail with -1 instead of tearing
        // down twice.
        if (!engineState.compareAndSet(3, 4)) {
            Trace.error("RtcEngineImpl", "leaveChannel error (status not running)");
            callResult = -1;
        } else {
            // Clearing started first makes the packet, command and sync paths ignore data during
            // teardown.
            started.set(false);
            MainThreadPoster.removeCallbacks(handler, heartbeatTask);
            synchronized (lock) {
                heartbeatStarted = false;
            }
            reporter.stopMonitor();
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

            // -1 means every user in remoteUsers; the map itself is not cleared here.
            stopVideoSend();
            stopVideoRendering(-1L);
            stopVideoReceive(-1L);
            deleteVideoChannel(-1L);

            // Voice teardown follows the same send, playout, receive and delete order as video
            // above.
            stopVoiceSend();
            stopVoicePlayout(-1L);
            stopVoiceReceiving(-1L);
            deleteVoiceChannel(-1L);

            // Stop recording
            recorder.stop();

            // The best voice rx stats of the session go to the net engine before the state returns
            // to 1.
            VoiceRxStatistics statistics = reporter.getBestStats();
            int freezeSessionRate = statistics.freezeSessionRate;
            int gapPacketCount = statistics.gapPacketCount;
            int outOfDatePacketCount = statistics.outOfDatePacketCount;
            netEngine.reportVoiceRxStats(freezeSessionRate, gapPacketCount, outOfDatePacketCount);
            engineState.set(1);
            Trace.info("RtcEngineImpl", "leaveChannel done");
        }
        return callResult;
    }

    /**
     * Restores the effect modes saved by switchToVoipMode, reinitialises voice and sets audio mode
     * 2. It does nothing unless running and not already in mode 2. Clearing heartbeatStarted lets
     * onReceiveAudio schedule the next heartbeat.
     */
    private synchronized void switchToMusicMode() {
        Trace.info("RtcEngineImpl", "switch audio to music mode");
        if (engineState.get() != 3 || audioMode.get() == 2) return;

        applyParameter("key_audio_effect_acoustic_echo_canceler", savedAecMode);
        applyParameter("key_audio_effect_noise_suppressor", savedNsMode);
        applyParameter("key_audio_effect_automatic_gain_control", savedAgcMode);
        voiceEngine.init(audioHighQuality);
        voiceEngine.setAudioMode(2);
        audioMode.set(2);
        synchronized (lock) {
            heartbeatStarted = false;
        }
        Trace.info("RtcEngineImpl", "switch audio to music mode done ");
    }

    /**
     * Saves the current effect modes, forces platform-priority AEC, NS and AGC, reinitialises
     * voice and sets audio mode 1. It does nothing unless running and not already in mode 1.
     */
    final synchronized void switchToVoipMode() {
        Trace.info("RtcEngineImpl", "switch audio to voip mode");
        if (engineState.get() != 3 || audioMode.get() == 1) return;
        savedAecMode = getEchoCancelerMode();
        savedNsMode = getNoiseSuppressorMode();
        savedAgcMode = getGainControlMode();
        applyParameter("key_audio_effect_acoustic_echo_canceler", "audio_effect_mode_platform_builtin_priority");
        applyParameter("key_audio_effect_noise_suppressor", "audio_effect_mode_platform_builtin_priority");
        applyParameter("key_audio_effect_automatic_gain_control", "audio_effect_mode_platform_builtin_priority");
        voiceEngine.init(audioHighQuality);
        voiceEngine.setAudioMode(1);
        audioMode.set(1);
        Trace.info("RtcEngineImpl", "switch audio to voip mode done ");
    }
    /**
     * Builds the native net config from this.config and the current settings. Non-empty proxies
     * are joined with commas; turn groups are joined with # and the addresses inside a group with
     * commas. Example: turn [[a, b], [c]] gives a,b#c.
     */
    private net_config buildNetConfig() {
        net_config c = new net_config();

        c.checkproxy = 0;
        c.client_type = config.userType;
        c.peer_client_type = config.peerUserType;
        c.app_key_source = config.appKeyChannel;
        StringBuilder proxyIpList = new StringBuilder();
        if (config.proxy != null) {
            for (String proxy : config.proxy) {
                if (!StringUtil.isEmpty(proxy)) {
                    if (proxyIpList.length() > 0) {
                        proxyIpList.append(",");
                    }
                    proxyIpList.append(proxy);
                }
            }
        }

        String proxyStr = proxyIpList.toString();
        // With no non-empty proxy, proxyip stays null and checkproxy stays 0.
        if (StringUtil.isEmpty(proxyStr)) {
            c.proxyip = null;
        } else {
            c.proxyip = proxyStr;
        }

        // A turn address from CodecConfig replaces the caller's config.turn with one
        // single-address group.
        if (CodecConfig.contains(CodecConfigKey.TURN_ADDRESS)) {
            List<List<String>> turn = new ArrayList<>();
            List<String> list = new ArrayList<>();
            list.add(CodecConfig.getString(CodecConfigKey.TURN_ADDRESS));
            turn.add(list);
            config.turn = turn;
        }

        // An empty group still adds a separator, so [[a], []] gives a#.
        StringBuilder allTurns = new StringBuilder();
        for (List<String> turn : config.turn) {
            if (allTurns.length() > 0) {
                allTurns.append("#");
            }
            StringBuilder turnStr = new StringBuilder();
            for (String turnItem : turn) {
                if (!StringUtil.isEmpty(turnItem)) {
                    if (turnStr.length() > 0) {
                        turnStr.append(",");
                    }
                    turnStr.append(turnItem);
                }
            }

            allTurns.append(turnStr.toString());
        }

        c.turnip = allTurns.toString();

        if (!StringUtil.isEmpty(c.proxyip)) {
            c.checkproxy = 1;
        }

        c.id = "" + config.userId;
        c.channel = "" + config.channel;
        c.checkp2p = config.p2p ? 1 : 0;
        c.double_tunnel = config.dTunnel;

        if (config.networkProxy != null) {
            c.use_net_proxy = true;
            c.net_proxy_scheme = config.networkProxy.scheme;
            c.net_proxy_username = config.networkProxy.userName;
            c.net_proxy_password = config.networkProxy.userPassword;
            c.net_proxy_address = config.networkProxy.host + ":" +
                    config.networkProxy.port;
        }

        c.checkpull = 0;

        c.log_path = StringUtil.isEmpty(logDir) ? "" : logDir;
        c.client_name = "nrtc_net";

        // Log level 6 by default; a debuggable, privileged app gets 7.
        int logLevel = 6;
        if (AppUtil.isDebuggable(AppContext.context) || "rel".equals("dev")) {
            if (AppUtil.isPrivileged(AppContext.context)) {
                logLevel = 7;
            }
        }

        c.log_level = logLevel;
        c.video_parameter = videoParameter;
        c.video_resolution = maxVideoResolution;
        c.audio_parameter = audioParameter;
        // voip_mode 2 with video enabled, 1 for audio only, decided at join time.
        c.voip_mode = videoEnabled ? 2 : 1;
        c.is_audience = isAudience();
        c.encrypt_token = config.encryptToken;
        c.encrypt_type = config.encrypt_type;
        c.net_type = toNetType(NetworkUtil.getNetworkType(AppContext.context));
        c.bandwidth_threshold = NetworkStateMonitor.getInstance().netThreshold.bandwidth;
        c.packetloss_threshold = NetworkStateMonitor.getInstance().netThreshold.packetLoss;
        c.codec_rate_max_threshold = NetworkStateMonitor.getInstance().getCodecRate().maxRate / 1000;
        c.codec_rate_min_threshold = NetworkStateMonitor.getInstance().getCodecRate().minRate / 1000;
        c.rate_down_weight = NetworkStateMonitor.getInstance().audioModel.rateDownWeight;
        c.rate_up_weight = NetworkStateMonitor.getInstance().audioModel.rateUpWeight;
        c.rtt_max_threshold = NetworkStateMonitor.getInstance().netThreshold.rttMax;
        c.rtt_min_threshold = NetworkStateMonitor.getInstance().netThreshold.rttMin;

        // 255 stays unless a 460 operator code with a numeric remainder is found.
        c.isp_type = 255;
        String operator = null;
        TelephonyManager tm = (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            operator = tm.getSimOperator();
        }

        // Only mainland China operators (MCC 460) carry an ISP code
        if (StringUtil.isNotEmpty(operator)) {
            // Example: 46001 drops the first three digits to 01, which parses as 1; a non-numeric
            // remainder leaves 255.
            if (operator.startsWith("460")) {
                operator = operator.substring(3);
                if (StringUtil.isNumeric(operator)) {
                    c.isp_type = Integer.parseInt(operator);
                }
            }
        }

        c.os_type = osCategory;

        // Screen resolution is filled only when versionCode() is at least 1011; it stays -1 when
        // no WindowManager is available.
        if (versionCode() >= 1011) {
            int screenResolution = -1;

            WindowManager wm = (WindowManager)
                    AppContext.context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                int displayWidth;
                int displayHeight;
                Point point = new Point();
                // getRealSize exists from API 17 and includes system decorations; getSize on older
                // systems excludes them.
                if (SdkVersion.isAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
                    display.getRealSize(point);
                } else {
                    display.getSize(point);
                }
                displayWidth = point.x;
                displayHeight = point.y;

                Trace.info("RtcEngineImpl", "Display id " + display.getDisplayId() + ":" + displayWidth + "x" + displayHeight);
                screenResolution = ResolutionUtil.fromScreenSize(displayWidth, displayHeight);
            }

            c.screen_resolution = screenResolution;
        }

        c.support_audio_record = serverAudioRecord;
        c.support_video_record = serverVideoRecord;
        c.support_single_record_in_meeting = serverSingleRecord;
        c.multi_user = multiMode;
        // Any non-empty live url makes this user the bypass host, while bypass rtmp needs both
        // multi mode and live mode.
        c.bypass_is_host = !StringUtil.isEmpty(liveUrl);
        c.support_bypass_rtmp = multiMode && liveMode;
        c.bypass_rtmp_url = liveUrl;

        if (liveCompositingLayout != null) {
            c.participant_mode = liveCompositingLayout.mode;
            c.layout_string = liveCompositingLayout.extraInfo;
        }
        c.support_live_record = serverLiveRecord;
        c.audio_high_quality = audioHighQuality;

        return c;
    }

    /**
     * Bypass rtmp is active only in multi mode with live mode set.
     */
    private boolean isBypassRtmpActive() {
        return multiMode && liveMode;
    }

    /**
     * The local user id does nothing. For -1, every remote user gets a receive channel with the
     * current jitter settings and receiving starts, each step in its own try/catch so one failure
     * does not stop the rest; then mixed playout starts. For one id, only that user's channel and
     * playout start.
     */
    private void startVoicePlayout(long id) {
        Trace.info("RtcEngineImpl", "startVoicePlayout ->" + id);
        if (config.userId != id) {
            if (id == -1) {
                for (Long userId : remoteUsers.keySet()) {
                    if (userId == config.userId) {
                        continue;
                    }

                    try {
                        voiceEngine.createReceiveChannel(userId, jitterAudioType, jitterSize);
                        voiceEngine.startReceive(userId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                VoiceEngine engine = voiceEngine;
                if (engine.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = engine.nativeEngine;
                    nativeEngine.startPlayout(nativeEngine.nativeHandle);
                }
                engine.nativeEngine.release();
            } else {
                voiceEngine.createReceiveChannel(id, jitterAudioType, jitterSize);
                voiceEngine.startReceive(id);
                VoiceEngine engine = voiceEngine;
                if (engine.nativeEngine.acquire(false)) {
                    engine.nativeEngine.startChannelPlayout(id);
                }
                engine.nativeEngine.release();
            }
        }

        Trace.info("RtcEngineImpl", "startVoicePlayout done");
    }

    /**
     * Stops receiving for one remote user or, with -1, for all; the local id does nothing, and
     * each user in the loop is isolated by try/catch.
     */
    private void stopVoiceReceiving(long id) {
        Trace.info("RtcEngineImpl", "stopVoiceReceiving ->" + id);
        if (config.userId != id) {
            if (id == -1) {
                for (Long userId : remoteUsers.keySet()) {
                    if (userId == config.userId) {
                        continue;
                    }

                    try {
                        voiceEngine.stopReceive(userId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                voiceEngine.stopReceive(id);
            }
        }

        Trace.info("RtcEngineImpl", "stopVoiceReceiving done");
    }

    /**
     * Session stats for each user are collected before its voice channel is deleted, in both the
     * single and the all-users path.
     */
    private void deleteVoiceChannel(long id) {
        Trace.info("RtcEngineImpl", "deleteVoiceChannel ->" + id);
        if (config.userId != id) {
            if (id == -1) {
                for (Long userId : remoteUsers.keySet()) {
                    if (userId == config.userId) {
                        continue;
                    }

                    try {
                        reporter.collectSessionStats(userId);
                        voiceEngine.deleteChannel(userId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                reporter.collectSessionStats(id);
                voiceEngine.deleteChannel(id);
            }
        }

        Trace.info("RtcEngineImpl", "deleteVoiceChannel done");
    }

    /**
     * With -1, native mixed playout stops while the receive channels stay; with one id, only that
     * user's playout stops.
     */
    private void stopVoicePlayout(long id) {
        Trace.info("RtcEngineImpl", "stopVoicePlayout ->" + id);
        if (config.userId != id) {
            if (id == -1) {
                VoiceEngine engine = voiceEngine;
                if (engine.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = engine.nativeEngine;
                    nativeEngine.stopPlayout(nativeEngine.nativeHandle);
                }
                engine.nativeEngine.release();
            } else {
                voiceEngine.stopPlayout(id);
            }
        }

        Trace.info("RtcEngineImpl", "stopVoicePlayout done");
    }

    /**
     * Sets the audio model's bitrate range to 32000-48000 bps for high quality or 12000-20000
     * otherwise, and derives a target from the model level. It then recomputes rates, builds the
     * send codec from profile, codec rate, quality, music mode and DTX, applies the local mute and
     * starts sending. Returns the checked startSend result.
     */
    private boolean startVoiceSend() {
        Trace.info("RtcEngineImpl", "startVoiceSend");

        NetworkStateMonitor netMonitor = NetworkStateMonitor.getInstance();
        boolean fullBand = this.audioHighQuality;
        boolean music = isMusicMode();
        Trace.info("Controller", "update audio codec mode, fullBand:" + fullBand + ", music:" + music);
        AudioAdaptiveModel audioAdaptiveModel = netMonitor.audioModel;
        if (fullBand) {
            if (music) {
                audioAdaptiveModel.maxBitrate = 48000;
                audioAdaptiveModel.minBitrate = 32000;
            } else {
                audioAdaptiveModel.maxBitrate = 48000;
                audioAdaptiveModel.minBitrate = 32000;
            }
        } else {
            audioAdaptiveModel.maxBitrate = 20000;
            audioAdaptiveModel.minBitrate = 12000;
        }

        // Example: level 50 at full band gives max(RATIO_50 * 48000, 32000); any unlisted level
        // uses RATIO_DEFAULT. minBitrate is always the floor.
        switch (audioAdaptiveModel.level) {
            case 50:
                audioAdaptiveModel.targetBitrate = Math.max((int) (AudioAdaptiveModel.RATIO_50 * audioAdaptiveModel.maxBitrate), audioAdaptiveModel.minBitrate);
                break;
            case 40:
                audioAdaptiveModel.targetBitrate = Math.max((int) (AudioAdaptiveModel.RATIO_40 * audioAdaptiveModel.maxBitrate), audioAdaptiveModel.minBitrate);
                break;
            case 30:
                audioAdaptiveModel.targetBitrate = Math.max((int) (AudioAdaptiveModel.RATIO_30 * audioAdaptiveModel.maxBitrate), audioAdaptiveModel.minBitrate);
                break;
            case 20:
                audioAdaptiveModel.targetBitrate = Math.max((int) (AudioAdaptiveModel.RATIO_20 * audioAdaptiveModel.maxBitrate), audioAdaptiveModel.minBitrate);
                break;
            case 10:
                audioAdaptiveModel.targetBitrate = Math.max((int) (AudioAdaptiveModel.RATIO_10 * audioAdaptiveModel.maxBitrate), audioAdaptiveModel.minBitrate);
                break;
            default:
                audioAdaptiveModel.targetBitrate = Math.max((int) (AudioAdaptiveModel.RATIO_DEFAULT * audioAdaptiveModel.maxBitrate), audioAdaptiveModel.minBitrate);
        }

        // Rates are recomputed with the new model before the codec reads the current codec rate
        // below.
        netMonitor.updateRates(false, true, false);

        // The codec bitrate comes from the monitor's current codec rate, which updateRates has
        // just refreshed.
        VoiceCodecParams voiceConfig = VoiceConfigs.build(VoiceConfigs.profileFor(channelProfile),
                NetworkStateMonitor.getInstance().getCodecRate().currentRate, this.audioHighQuality, isMusicMode(), dtxEnabled);
        VoiceEngine engine = voiceEngine;
        if (engine.nativeEngine.acquire(false)) {
            VoiceEngineNative nativeEngine = engine.nativeEngine;
            nativeEngine.setSendCodec(nativeEngine.nativeHandle, voiceConfig.payloadType, voiceConfig.sampleRate,
                    voiceConfig.channels, voiceConfig.packetSize, voiceConfig.bitrate, voiceConfig.vbr,
                    voiceConfig.complexity, voiceConfig.fec, voiceConfig.dtx, voiceConfig.packetLoss,
                    voiceConfig.application);
        }
        engine.nativeEngine.release();

        // The stored local mute is applied before sending starts; audioMode becomes 2 for music
        // mode, else 1.
        voiceEngine.muteSend(audioMuteLocalStream);
        audioMode.set(isMusicMode() ? 2 : 1);

        return Preconditions.checkResult(voiceEngine.startSend(audioMode.get()), "RtcEngineImpl", "voe#startSend");
    }

    /**
     * Example: audioHighQuality with profile 2 and multiMode false gives false; profile 0 is never
     * music.
     */
    private boolean isMusicMode() {
        // Music mode needs audioHighQuality. Profile 1 always counts as music, and profile 2 counts only in
        // multi mode.
        if (audioHighQuality) {
            if (channelProfile == 1) {
                return true;
            } else if (channelProfile == 2) {
                return multiMode;
            }
        }
        return false;
    }

    private void stopVoiceSend() {
        Preconditions.checkResult(voiceEngine.stopSend(), "RtcEngineImpl", "voe#stopSend");
    }

    /**
     * Needs video enabled and the local entry that onCallEstablished puts in remoteUsers, whose
     * protocolVersion is the negotiated minimum.
     */
    private void startVideoSend() {
        Trace.info("RtcEngineImpl", "startVideoSend");

        if (!videoEnabled) {
            Trace.error("RtcEngineImpl", "video unsupported！");
            return;
        }

        RemoteUser user = remoteUsers.get(config.userId);
        // mapAudioProfile turns the version into a video protocol level: 12 gives 1, 13 or more
        // gives 2, anything lower gives 0.
        int protocolVer = mapAudioProfile(user.protocolVersion);

        Trace.info("RtcEngineImpl", "local video protocol ver -> " + protocolVer);
        videoEngine.setProtocolVersion(config.userId, protocolVer);
        videoEngine.setFixedCropRatio(fixedCropRatio);

        videoEngine.setVideoMode(config.userId, videoSendMode);

        VideoEngine engine = videoEngine;
        Trace.info("VideoEngine", "set codec frame skip: false");
        if (engine.isReady()) {
            engine.localVideo.disableCodecFrameSkip();
        }

        // Limits the send index by what quality allows, never raising it above its current value.
        videoResolution = Math.min(videoResolution, HwCodecState.maxResolution(videoQuality,
                videoResolution));
        VideoResolution videoResolution = VideoResolutions.get(this.videoResolution);

        videoEngine.setCaptureFormat(videoResolution.width, videoResolution.height, frameRate);

        // When muted, sending stays stopped, but the capture format above is still applied.
        if (localVideoMuted) {
            videoEngine.stopSend();
        } else {
            videoEngine.startSend();
        }
    }

    private boolean stopVideoSend() {
        Trace.info("RtcEngineImpl", "stopVideoSend");

        videoEngine.stopSend();
        Trace.info("RtcEngineImpl", "stopVideoSend done");
        return true;
    }

    /**
     * Returns false only for the local user id. With -1 every remote user gets a channel; with one
     * id only a known user does, though true is still returned for an unknown id. Example: peer
     * version 14 with local net version 12 gives min 12, mapped to 1.
     */
    private boolean startVideoReceive(long id) {
        Trace.info("RtcEngineImpl", "startVideoReceive ->" + id);
        boolean started = false;
        if (config.userId != id) {
            if (id == -1) {
                for (RemoteUser user : remoteUsers.values()) {
                    // The local user's entry only carries its protocol version: it gets no
                    // receive channel.
                    if (user.uid == config.userId) {
                        continue;
                    }

                    videoEngine.createReceiveChannel(user.uid, mapAudioProfile(Math.min(Netlib.version(), user.protocolVersion)), jitterVideoType);
                    videoEngine.setVideoMode(user.uid, videoSendMode);
                    videoEngine.setProtocolVersion(user.uid, mapAudioProfile(Math.min(Netlib.version(), user.protocolVersion)));
                    videoEngine.startReceive(user.uid);
                    videoEngine.startRender(user.uid);
                }
            } else {
                RemoteUser remote = remoteUsers.get(id);
                if (remote != null) {
                    videoEngine.createReceiveChannel(remote.uid, mapAudioProfile(Math.min(Netlib.version(), remote.protocolVersion)), jitterVideoType);
                    videoEngine.setVideoMode(remote.uid, videoSendMode);
                    videoEngine.setProtocolVersion(remote.uid, mapAudioProfile(Math.min(Netlib.version(), remote.protocolVersion)));
                    videoEngine.startReceive(remote.uid);
                    videoEngine.startRender(remote.uid);
                }
            }
            started = true;
        }
        Trace.info("RtcEngineImpl", "startVideoReceive done");
        return started;
    }

    /**
     * Unlike the voice helpers, -1 here also covers the local user's entry.
     */
    private void deleteVideoChannel(long id) {
        Trace.info("RtcEngineImpl", "deleteVideoChannel ->" + id);
        if (id == -1) {
            for (RemoteUser user : remoteUsers.values()) {
                videoEngine.deleteChannel(user.uid);
            }
        } else {
            videoEngine.deleteChannel(id);
        }

        Trace.info("RtcEngineImpl", "deleteVideoChannel done");
    }

    /**
     * With -1, every entry in remoteUsers, the local one included, has its render stopped.
     */
    private void stopVideoRendering(long id) {
        Trace.info("RtcEngineImpl", "stopVideoRending(" + id + ") start");
        if (id == -1) {
            for (RemoteUser user : remoteUsers.values()) {
                videoEngine.stopRender(user.uid);
            }
        } else {
            videoEngine.stopRender(id);
        }
        Trace.info("RtcEngineImpl", "stopVideoRending(" + id + ") done");
    }

    /**
     * With -1, every entry in remoteUsers, the local one included, has its receive stopped.
     */
    private void stopVideoReceive(long id) {
        Trace.info("RtcEngineImpl", "stopVideoReceive(" + id + ") start");
        if (id == -1) {
            for (RemoteUser user : remoteUsers.values()) {
                videoEngine.stopReceive(user.uid);
            }
        } else {
            videoEngine.stopReceive(id);
        }
    }

    /**
     * Returns -1 when video is disabled or setup fails, 0 on success. A renderer already attached
     * to a different session throws RuntimeException; before the first join config is null and
     * that check is skipped.
     */
    @Override
    public final synchronized int setupLocalVideoRenderer(IVideoRender render, int renderType,
                                                          boolean mirror) {
        Trace.info("RtcEngineImpl", "setupLocalVideoRenderer:" + (render == null
                ? "null" : Integer.toHexString(render.hashCode())) +
                ",render mode:" + renderType + ", mirror:" + mirror);
        int ret = -1;
        if (!videoEnabled) {
            Trace.info("RtcEngineImpl", "setup local video renderer error: video is not enabled!");
        } else {
            if (render != null && render.isAttachedToSession()) {
                if (config != null &&
                        render.getAttachedSession() != config.userId) {
                    throw new RuntimeException("the canvas already attached a user, reused need detach.");
                }
            }
            VideoEngine engine = videoEngine;
            Trace.info("VideoEngine", "setup local video renderer");
            ret = engine.isReady() && engine.localVideo.setupRenderer(render, mirror, renderType) ? 0 : -1;
        }
        return ret;
    }

    /**
     * uid 0 fails the precondition. A renderer attached to a different uid throws
     * RuntimeException; otherwise -1 or 0 as in the local case.
     */
    @Override
    public final synchronized int setupRemoteVideoRenderer(IVideoRender render, long uid,
                                                           int renderType, boolean mirror) {
        Preconditions.checkArgument(uid != 0, "uid can not be 0.");
        Trace.info("RtcEngineImpl", "setupRemoteVideoRenderer:" + (render == null ?
                "null" : Integer.toHexString(render.hashCode())) + ", uid:" + uid +
                ",render mode:" + renderType + ", mirror:" + mirror);
        int ret = -1;
        if (!videoEnabled) {
            Trace.info("RtcEngineImpl", "setup remote video renderer error: video is not enabled!");
        } else {
            if (render != null && render.isAttachedToSession()) {
                if (render.getAttachedSession() != uid) {
                    throw new RuntimeException("the canvas already attached a user, reused need detach.");
                }
            }
            VideoEngine engine = videoEngine;
            Trace.info("VideoEngine", "setup remote video renderer");
            ret = engine.isReady() && engine.remoteVideo.setupRenderer(uid, render, mirror, renderType) ? 0 : -1;
        }
        return ret;
    }

    /**
     * The local id routes to the local view and any other uid to that remote view; the image comes
     * later through onSnapshot.
     */
    @Override
    public final synchronized int takeSnapshot(long uid) {
        StatsKeys.record(StatsKeys.SNAPSHOT);
        Trace.info("RtcEngineImpl", "takeSnapshot: " + uid);
        VideoEngine engine = videoEngine;
        Trace.info("VideoEngine", "take snapshot:" + uid);
        boolean taken = engine.isReady()
                && (uid == engine.localUserId ? engine.localVideo.takeSnapshot() : engine.remoteVideo.takeSnapshot(uid));
        return taken ? 0 : -1;
    }

    /**
     * Returns -2 outside multi mode and 0 otherwise, even if nothing changed. Role 1 stops
     * recordings, mixing, video send, preview and voice send. Any other role restarts voice send,
     * posting device event 3002 on failure, then preview and video send.
     */
    @Override
    public final synchronized int setRole(int role) {
        Trace.info("RtcEngineImpl", "setRole: " + role);

        int errCode = 0;
        if (!multiMode) {
            Trace.info("RtcEngineImpl", "role only supported multi mode");
            errCode = -2;
        } else {
            if (role != audienceRole) {
                audienceRole = role;
                // A role change is always recorded, but the net engine and the media pipelines are
                // touched only while started is set.
                if (started.get()) {
                    if (netEngine != null) {
                        netEngine.setAudience(role == 1);
                    }
                    if (audienceRole == 1) {
                        stopAVRecording(0L);
                        stopAudioRecording();
                        stopAudioMixing();
                        stopVideoSend();
                        stopVideoPreview();
                        stopVoiceSend();
                    } else {
                        if (!startVoiceSend()) {
                            postEvent(handler, new EventTask(eventHandler) {
                                @Override
                                final void dispatch(IRtcEventHandler handler) {
                                    handler.onDeviceEvent(3002, "start voice send error");
                                }
                            });
                        }
                        startVideoPreview();
                        startVideoSend();
                    }
                }
            }
        }
        return errCode;
    }

    @Override
    public final synchronized int getRole() {
        return audienceRole;
    }
    /**
     * While running it sets audio device mode 0 without proximity, starts video send unless
     * audience, receives from everyone, and tells the net engine and peers. Either way the
     * orientation sensor is registered. Since videoEnabled is true at the end it returns 0.
     */
    @Override
    public final synchronized int enableVideo() {
        Trace.info("RtcEngineImpl", "enable video");
        if (!videoEnabled) {
            videoEnabled = true;
            if (engineState.get() == 3) {
                Trace.info("RtcEngineImpl", "switchToVideoMode");
                audioDevice.setMode(0);
                audioDevice.setProximityEnabled(false);
                if (!isAudience()) {
                    startVideoSend();
                }
                startVideoReceive(-1L);
                netEngine.setMode(videoEnabled ? 2 : 1);
                notifySyncState(MediaSession.SyncType.SYNC_MODE, -1L);
                reportEngineState();
            }
        } else {
            Trace.info("RtcEngineImpl", "video is already enabled");
        }
        if (videoEnabled) {
            WindowOrientationListener listener = orientationListener;
            // Registration is done inline under the listener's lock. A missing sensor only logs,
            // and an already enabled listener is left alone.
            synchronized (listener.lock) {
                if (listener.sensor == null) {
                    Trace.error("WindowOrientationListener_J", "Cannot detect sensors. Not enabled");
                } else if (!listener.enabled) {
                    listener.sensorListener.reset();
                    listener.sensorManager.registerListener(listener.sensorListener, listener.sensor, listener.rate, listener.handler);
                    listener.enabled = true;
                }
            }
        }
        Trace.info("RtcEngineImpl", "enable video : " + videoEnabled);
        return videoEnabled ? 0 : -2;
    }

    /**
     * While running it restores proximity, stops video send, preview and receive, and tells the
     * net engine and peers; the orientation listener is then disabled. Since videoEnabled is false
     * at the end it returns 0.
     */
    @Override
    public final synchronized int disableVideo() {
        Trace.info("RtcEngineImpl", "disable video");
        if (videoEnabled) {
            videoEnabled = false;
            if (engineState.get() == 3) {
                Trace.info("RtcEngineImpl", "switchToAudioMode");
                audioDevice.setProximityEnabled(audioCallProximity);
                stopVideoSend();
                stopVideoPreview();
                stopVideoReceive(-1L);
                netEngine.setMode(videoEnabled ? 2 : 1);
                notifySyncState(MediaSession.SyncType.SYNC_MODE, -1L);
                reportEngineState();
            }
        } else {
            Trace.info("RtcEngineImpl", "video is already disabled");
        }
        if (!videoEnabled) {
            orientationListener.disable();
        }
        // A running call keeps receiving no video after this, since stopVideoReceive(-1) covers
        // every user.
        return videoEnabled ? -1 : 0;
    }

    /**
     * Mode switches are recorded only outside multi mode.
     */
    private void reportEngineState() {
        if (!multiMode) {
            StatsKeys.record(StatsKeys.MODE_SWITCH);
        }
    }

    /**
     * Returns -1 for an audience member. The flag is stored even before establishment, so
     * startVideoSend honours it later; the engine and peers are told only once started.
     */
    @Override
    public final synchronized int muteLocalVideoStream(boolean mute) {
        Trace.info("RtcEngineImpl", "muteLocalVideoStream: " + mute);
        // when audience, can't use vie.
        if (isAudience()) {
            Trace.info("RtcEngineImpl", "audience, unsupported muteLocalVideoStream");
            return -1;
        }
        localVideoMuted = mute;
        if (started.get()) {
            if (mute) {
                videoEngine.muteLocalVideo();
            } else {
                videoEngine.unmuteLocalVideo();
            }
            notifySyncState(MediaSession.SyncType.SYNC_VIDEO_CAMERA, -1L);
        }
        return 0;
    }

    /**
     * Acts only on a change: receive stops for a mute of a receiving stream and restarts for an
     * unmute of a stopped one. Always returns 0.
     */
    @Override
    public final synchronized int muteRemoteVideoStream(long uid, boolean mute) {
        Trace.info("RtcEngineImpl", "muteRemoteVideoStream: " + uid + "#" + mute);
        // local process for remote media stream
        if (mute && !remoteVideoStreamMuted(uid)) {
            stopVideoReceive(uid);
        } else if (!mute && remoteVideoStreamMuted(uid)) {
            startVideoReceive(uid);
        }
        return 0;
    }

    @Override
    public final synchronized boolean localVideoStreamMuted() {
        return localVideoMuted;
    }

    /**
     * Reports muted whenever the video engine is not ready, as well as when it is not receiving
     * from uid.
     */
    @Override
    public final synchronized boolean remoteVideoStreamMuted(long uid) {
        VideoEngine engine = this.videoEngine;
        Trace.info("VideoEngine", "receiving: " + uid + "?");
        return !(engine.isReady() && engine.remoteVideo.isReceiving(uid));
    }

    /**
     * Needs live mode (result 300) and a live url (result 301), then sends a room-server command
     * with the channel, own id and target uid. The request runs on a new thread with a 3000 ms
     * timeout and reports to handler, which may be null. Exceptions while building it report 400.
     */
    @Override
    public final void setAsMainArea(long uid, final IRtcRoomServerHandler handler) {
        if (!liveMode) {
            if (handler != null) {
                handler.onResult(300, "not in live mode");
            }
            Trace.error("RtcEngineImpl", "setAsMainArea not live mode ");
            return;
        }
        if (TextUtils.isEmpty(liveUrl)) {
            if (handler != null) {
                handler.onResult(301, "not anchor");
            }
            Trace.error("RtcEngineImpl", "setAsMainArea not anchor");
            return;
        }
        try {
            RoomServerRequest request = new RoomServerRequest();
            long channel = config.channel;
            String roomServerToken = config.roomServerToken;
            long userId = config.userId;
            String url = String.format(Locale.getDefault(), "%s/%d",
                    "https://roomserver.example/v1/sdk/command/rooms", Long.valueOf(channel));
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Token", roomServerToken);
            JSONObject body = new JSONObject();
            body.put("suid", userId);
            body.put("cid", channel);
            body.put("uid", uid);
            body.put("cmd", 10001);
            // The token goes in a header; the JSON body carries the ids and the command number.
            HttpRequest httpRequest = new HttpRequest(url, body.toString(), request.createCallback(handler));
            httpRequest.headers = headers;
            httpRequest.timeout = 3000;
            new Thread(httpRequest.createTask()).start();
        } catch (Exception e) {
            if (handler != null) {
                handler.onResult(400, e.getMessage());
            }
            Trace.error("RtcEngineImpl", e.getMessage());
        }
    }

    /**
     * Acts only once the call is started. A positive to targets that one user; otherwise every
     * remote id except the local one is targeted.
     */
    private void notifySyncState(MediaSession.SyncType type, long to) {
        if (mediaSession != null && started.get()) {
            MediaSession.State state = new MediaSession.State(localAudioStreamMuted(),
                    videoEngine.isLocalVideoMuted(), videoEnabled ? 2 : 1);
            List<Long> clients = null;
            // to is -1 for broadcasts and a uid for replies such as the full sync after a join.
            if (to > 0) {
                clients = new ArrayList<>();
                clients.add(to);
            } else {
                clients = new ArrayList<>(remoteUsers.keySet());
                clients.remove(config.userId);
            }

            mediaSession.sync(type, state, clients);
        }
    }

    /**
     * The local user id is stored as uid 0 for the recorder. After a successful start a key frame
     * is requested from that peer, or from the local encoder for uid 0. Returns -1 when the
     * recorder is missing, cannot be prepared, or refuses.
     */
    @Override
    public final synchronized int startAVRecording(long uid) {
        StatsKeys.record(StatsKeys.AV_RECORDING);
        // The recorder knows the local stream as 0; onAVRecordingCompletion maps 0 back to the
        // local id.
        if (uid == config.userId) {
            uid = 0;
        }
        if (recorder == null) {
            return -1;
        }
        if (!startLocalRecording()) {
            return -1;
        }
        if (recorder.startAVRecording(uid)) {
            if (uid != 0) {
                requestKeyFrame(uid);
            } else {
                if (videoEngine != null) {
                    videoEngine.requestKeyFrame();
                }
            }
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Applies the same local-id-to-0 mapping as startAVRecording.
     */
    @Override
    public final synchronized int stopAVRecording(long uid) {
        if (uid == config.userId) {
            uid = 0;
        }
        if (recorder == null) {
            return -1;
        } else {
            return recorder.stopAVRecording(uid) ? 0 : -1;
        }
    }

    /**
     * Prepares the record directory on first use, then starts audio recording; -1 on any failure.
     */
    @Override
    public final synchronized int startAudioRecording() {
        StatsKeys.record(StatsKeys.AUDIO_RECORDING);
        if (recorder == null) {
            return -1;
        }
        if (!startLocalRecording()) {
            return -1;
        }
        return recorder.startAudioRecording() ? 0 : -1;
    }

    @Override
    public final synchronized int stopAudioRecording() {
        if (recorder == null) {
            return -1;
        }
        return recorder.stopAudioRecording() ? 0 : -1;
    }

    /**
     * Creates a timestamped folder under the app's external record dir and initialises the
     * recorder there. Once that works, later calls return true at once. It fails without storage
     * permission or external dir, or when mkdirs fails; an existing path of the same name is
     * deleted first.
     */
    private boolean startLocalRecording() {
        if (recorderReady) {
            return true;
        }
        boolean result = false;
        if (DeviceUtil.hasStoragePermission(AppContext.context)) {
            if (AppContext.context.getExternalFilesDir("record") != null) {
                File rootFile = AppContext.context.getExternalFilesDir("record");
                String root = rootFile != null ? rootFile.getAbsolutePath() : null;
                if (!StringUtil.isEmpty((CharSequence) root)) {
                    // Folder name format yyyyMMddHHmmss gives one folder per second.
                    String absPath = root + "/" +
                            new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                    File file = new File(absPath);
                    if (file.exists()) {
                        file.delete();
                    }
                    if (file.mkdirs()) {
                        recorderReady = recorder.init(RtcEngineImpl.this, RtcEngineImpl.this, file.getAbsolutePath());
                        result = recorderReady;
                    }
                }
            } else {
                Trace.error("RtcEngineImpl", "init local record error: can not find dir!");
            }
        } else {
            Trace.error("RtcEngineImpl", "init local record error: no permission!");
        }
        return result;
    }

    /**
     * The app is always told; all recordings stop only when free space is below LOW_STORAGE_SIZE.
     * Example: 8 MiB free is below 10 MiB and stops them.
     */
    @Override
    public final void onLowStorageSpaceWarning(final long freeBytes) {
        Trace.error("RtcEngineImpl", "onLowStorageSpaceWarning ->" + freeBytes);
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler listener) {
                listener.onLowStorageSpaceWarning(freeBytes);
            }
        });
        if (freeBytes < LOW_STORAGE_SIZE) {
            // stop recording when storage space is low
            recorder.stopAllRecording();
        }
    }

    /**
     * uid 0 from the recorder is reported to the app as the local user id.
     */
    @Override
    public final void onAVRecordingCompletion(long uid, final String file) {
        final long userId = uid == 0 ? config.userId : uid;
        Trace.info("RtcEngineImpl", "onAVRecordingCompletion ->" + uid);
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler listener) {
                listener.onAVRecordingCompletion(userId, file);
            }
        });
    }

    @Override
    public final void onAudioRecordingCompletion(final String file) {
        Trace.info("RtcEngineImpl", "onAudioRecordingCompletion");
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler listener) {
                listener.onAudioRecordingCompletion(file);
            }
        });
    }

    /**
     * Voice is registered first. If video registration then fails, voice is unregistered by
     * passing 0 and false is returned.
     */
    @Override
    public final boolean registerAVRecording(long uid, long recording) {
        boolean result = voiceEngine.registerAVRecording(uid, recording);
        if (result) {
            // Video is registered only when videoCodecIndex is 5. Uid 0 registers the local video, any
            // other uid that remote user's video.
            if (videoCodecIndex == 5) {
                VideoEngine engine = this.videoEngine;
                Trace.info("VideoEngine", "register av recording:" + uid);
                boolean registered = engine.isReady()
                        && (uid == 0L ? engine.localVideo.registerRecording(recording)
                        : engine.remoteVideo.registerRecording(uid, recording));
                if (!registered) {
                    voiceEngine.registerAVRecording(uid, 0L);
                    return false;
                }
            }
        }
        return result;
    }

    /**
     * The audience flag is worked out as in isAudience and passed to native code; false if acquire
     * fails.
     */
    @Override
    public final boolean registerAudioRecording(long uid) {
        boolean audience = multiMode && audienceRole == 1;
        boolean result = false;
        if (voiceEngine.nativeEngine.acquire(false)) {
            result = voiceEngine.nativeEngine.registerAudioRecording(voiceEngine.nativeEngine.nativeHandle, uid, audience);
        }
        voiceEngine.nativeEngine.release();
        return result;
    }

    /**
     * Only in bypass live mode. remoteUsers holds the local entry too, so a size above 1 means at
     * least one peer. Example: frameRate 24 with a peer drops to 15, and returns to 24 when the
     * peer leaves.
     */
    private void adjustVideoFrameRate() {
        if (isBypassRtmpActive()) {
            VideoResolution resolution = videoEngine.getCaptureFormat();
            if (remoteUsers.size() > 1) {
                if (resolution.frameRate > 15) {
                    videoEngine.setCaptureFormat(resolution.width, resolution.height, 15);
                }
            } else {
                videoEngine.setCaptureFormat(resolution.width, resolution.height, frameRate);
            }
        }
    }

    /**
     * Returns -501 without a voice engine and -1 if acquire fails, otherwise the native result;
     * markStarted runs only on 0.
     */
    @Override
    public final synchronized int startPlayCapturedAudio() {
        Trace.info("RtcEngineImpl", "start play capture audio");
        if (voiceEngine == null) {
            Trace.error("RtcEngineImpl", "start play capture audio error, voe is null!");
            return -501;
        }
        int ret = -1;
        if (voiceEngine.nativeEngine.acquire(false)) {
            ret = voiceEngine.nativeEngine.startPlayCapturedAudio(voiceEngine.nativeEngine.nativeHandle);
            if (ret == 0)
                voiceEngine.nativeEngine.markStarted(0);
        }
        voiceEngine.nativeEngine.release();
        return ret;
    }

    @Override
    public final synchronized int stopPlayCapturedAudio() {
        Trace.info("RtcEngineImpl", "stop play capture audio");
        if (voiceEngine == null) {
            Trace.error("RtcEngineImpl", "stop play capture audio error, voe is null!");
            return -501;
        }
        int ret = -1;
        if (voiceEngine.nativeEngine.acquire(false)) {
            ret = voiceEngine.nativeEngine.stopPlayCapturedAudio(voiceEngine.nativeEngine.nativeHandle);
            if (ret == 0)
                voiceEngine.nativeEngine.markStopped(0);
        }
        voiceEngine.nativeEngine.release();
        return ret;
    }

    /**
     * The volume is clamped to [0, 1]. Example: 1.5 becomes 1.0.
     */
    @Override
    public final synchronized int setPlayCapturedAudioVolume(float volume) {
        Trace.info("RtcEngineImpl", "set play capture audio volume:" + volume);
        if (voiceEngine == null) {
            Trace.error("RtcEngineImpl", "set play capture audio volume error, voe is null!");
            return -501;
        }
        volume = Math.max(Math.min(volume, 1.0f), 0f);

        int ret = -1;
        if (voiceEngine.nativeEngine.acquire(false)) {
            ret = voiceEngine.nativeEngine.setPlayCapturedAudioVolume(voiceEngine.nativeEngine.nativeHandle, volume);
        }
        voiceEngine.nativeEngine.release();
        return ret;

    }

    /**
     * Returns -700 for audience, -501 without voice, -400 for an empty path and -701 when the path
     * is missing or not a regular file. The volume is clamped, rounded to one decimal and stored
     * in mixingStreamVolume, so the mixing-volume parameter then reads the new value. Example:
     * 0.44 becomes 0.4.
     */
    @Override
    public final synchronized int startAudioMixing(String file, boolean loop, boolean replace, int cycle, float playbackVolume) {
        StatsKeys.record(StatsKeys.AUDIO_MIXING);
        if (isAudience()) {
            Trace.info("RtcEngineImpl", "audience unsupported startAudioMixing");
            return -700;
        }
        if (voiceEngine == null) {
            Trace.error("RtcEngineImpl", "start audio mixing error, voe is null!");
            return -501;
        }
        if (StringUtil.isEmpty((CharSequence) file)) {
            Trace.error("RtcEngineImpl", "start audio mixing error, file path is empty!");
            return -400;
        }
        File mixingFile = new File(file);
        if (!mixingFile.exists() || !mixingFile.isFile()) {
            Trace.error("RtcEngineImpl", "start audio mixing error, file illegality!");
            return -701;
        }

        playbackVolume = playbackVolume < 0 ? 0f : playbackVolume;
        playbackVolume = playbackVolume > 1 ? 1 : playbackVolume;
        mixingStreamVolume = (Math.round(playbackVolume * 10) / 10.0f);
        Trace.info("RtcEngineImpl", "start audio mixing (file:" + mixingFile.getName() + ",loop:" + loop + ",replace:" + replace + ",cycle:"
                + cycle + ",volume:" + mixingStreamVolume + ")");

        int ret = -1;
        if (voiceEngine.nativeEngine.acquire(false)) {
            ret = voiceEngine.nativeEngine.startAudioMixing(voiceEngine.nativeEngine.nativeHandle, file, loop, replace, cycle, mixingStreamVolume);
            if (ret == 0)
                voiceEngine.nativeEngine.markStarted(0);
        }
        voiceEngine.nativeEngine.release();
        return ret;
    }

    /**
     * Returns -700 for audience and -501 without voice; markStopped runs only when native returns
     * 0.
     */
    @Override
    public final synchronized int stopAudioMixing() {
        if (isAudience()) {
            Trace.info("RtcEngineImpl", "audience unsupported stopAudioMixing");
            return -700;
        }
        if (voiceEngine == null) {
            Trace.error("RtcEngineImpl", "stop audio mixing error, voe is null!");
            return -501;
        }
        Trace.info("RtcEngineImpl", "stop audio mixing");
        int ret = -1;
        if (voiceEngine.nativeEngine.acquire(false)) {
            ret = voiceEngine.nativeEngine.stopAudioMixing(voiceEngine.nativeEngine.nativeHandle);
            if (ret == 0)
                voiceEngine.nativeEngine.markStopped(0);
        }
        voiceEngine.nativeEngine.release();
        return ret;
    }

    /**
     * Returns 0 whenever a voice engine exists, whether or not native resume ran.
     */
    @Override
    public final synchronized int resumeAudioMixing() {
        if (voiceEngine == null) {
            Trace.error("RtcEngineImpl", "resume audio mixing error, voe is null!");
            return -501;
        }
        Trace.info("RtcEngineImpl", "resume audio mixing");
        if (voiceEngine.nativeEngine.acquire(false)) {
            voiceEngine.nativeEngine.resumeAudioMixing(voiceEngine.nativeEngine.nativeHandle);
        }
        voiceEngine.nativeEngine.release();
        return 0;
    }

    /**
     * Returns -1 without a voice engine, where resumeAudioMixing returns -501; otherwise 0.
     */
    @Override
    public final synchronized int pauseAudioMixing() {
        if (voiceEngine == null) {
            Trace.error("RtcEngineImpl", "pause audio mixing error, voe is null!");
            return -1;
        }
        Trace.info("RtcEngineImpl", "pause audio mixing");
        if (voiceEngine.nativeEngine.acquire(false)) {
            voiceEngine.nativeEngine.pauseAudioMixing(voiceEngine.nativeEngine.nativeHandle);
        }
        voiceEngine.nativeEngine.release();
        return 0;
    }

    /**
     * Returns -1 without a video engine and -2 when it is not ready. A null context passes null to
     * both the local and remote views.
     */
    @Override
    public final int updateSharedEGLContext(EGLContext context) {
        if (videoEngine == null) {
            Trace.error("RtcEngineImpl", "updateSharedEGL10Context error, vie is null");
            return -1;
        }
        Trace.info("RtcEngineImpl", "updateSharedEGL10Context:" + context);
        VideoEngine engine = this.videoEngine;
        Trace.info("VideoEngine", "update shared egl context");
        boolean ret;
        if (!engine.isReady()) {
            ret = false;
        } else {
            EglBase.Context sharedContext = null;
            if (context != null) {
                sharedContext = EglBase.wrapEgl10(context);
            }
            engine.localVideo.updateSharedContext(sharedContext);
            engine.remoteVideo.updateSharedContext(sharedContext);
            ret = true;
        }
        return ret ? 0 : -2;
    }

    /**
     * Same as the EGL10 version, wrapping an EGL14 context instead.
     */
    @Override
    public final int updateSharedEGLContext(android.opengl.EGLContext context) {
        if (videoEngine == null) {
            Trace.error("RtcEngineImpl", "updateSharedEGL14Context error, vie is null");
            return -1;
        }
        Trace.info("RtcEngineImpl", "updateSharedEGL14Context:" + context);
        VideoEngine engine = this.videoEngine;
        Trace.info("VideoEngine", "update shared egl context");
        boolean ret;
        if (!engine.isReady()) {
            ret = false;
        } else {
            EglBase.Context sharedContext = null;
            if (context != null) {
                sharedContext = EglBase.wrapEgl14(context);
            }
            engine.localVideo.updateSharedContext(sharedContext);
            engine.remoteVideo.updateSharedContext(sharedContext);
            ret = true;
        }
        return ret ? 0 : -2;
    }
    /**
     * Handles every auth result. The two compareAndSets tell a first join from a relogin and clear
     * that flag. Code 101 posts a report task and 200 records connect time. While running,
     * high-quality audio is kept only if the server allows it and the device supports it. In multi
     * mode a 200 result goes straight on to onCallEstablished.
     */
    @Override
    public final void onConnectedServer(auth_result result) {
        // Only one of connectPending and disconnectNotified is expected to be set; the one that
        // was set decides the branch below.
        boolean joining = connectPending.compareAndSet(true, false);
        boolean reconnecting = disconnectNotified.compareAndSet(true, false);
        authCode = result.code;
        switch (authCode) {
            case 101:
                {
                    // The report task runs on the monitor's handler, not the main thread.
                    StatisticsMonitor monitor = reporter;
                    MainThreadPoster.post(monitor.handler, new ReportTask(monitor));
                    break;
                }
            case 200:
                {
                    JoinTimer timer = reporter.joinTimer;
                    timer.connectedTime = SystemClock.elapsedRealtime();
                    timer.connected = true;
                    Trace.debug("RtcEngineImpl",
                            "onConnectedServer, signalElapsed->" + reporter.joinTimer.signalElapsed()
                            + ", connectElapsed->" + reporter.joinTimer.connectElapsed());
                    break;
                }
            default:
                break;
        }
        // A result that is neither a join nor a relogin only updates authCode and timing.
        if (joining || reconnecting) {
            Trace.debug("RtcEngineImpl", "onConnectedServer->" + result.toString());
            if (engineState.get() != 3) {
                Trace.debug("RtcEngineImpl", "status not running");
            } else {
                boolean highQuality;
                // Both the server flag and the device check must pass; otherwise audioHighQuality
                // becomes false for the rest of the call.
                if (audioHighQuality && result.audioQualityLegal) {
                    VoiceEngine voice = this.voiceEngine;
                    boolean deviceHighQualityAudioSupported;
                    if (voice.nativeEngine.acquire(false)) {
                        VoiceEngineNative engine = voice.nativeEngine;
                        deviceHighQualityAudioSupported = engine.isDeviceHighQualityAudioSupported(engine.nativeHandle);
                    } else {
                        deviceHighQualityAudioSupported = false;
                    }
                    voice.nativeEngine.release();
                    highQuality = deviceHighQualityAudioSupported;
                } else {
                    highQuality = false;
                }
                audioHighQuality = highQuality;
                // A first join always tells the app through onJoinedChannel, whatever the code; a
                // relogin with 200 only resets errorCount.
                if (joining) {
                    postEvent(handler, new EventTask(eventHandler) {
                        @Override
                        final void dispatch(IRtcEventHandler listener) {
                            listener.onJoinedChannel(result.code, result.audioFileName, result.videoFileName,
                                    RtcEngineImpl.this.reporter.joinTimer.joinElapsed());
                        }
                    });
                } else if (authCode == 200) {
                    errorCount.set(0);
                } else {
                    // A failed relogin: 101 with count 1 increments the count and retries once
                    // more. Otherwise a non-zero count reports onDisconnectServer(1), and zero
                    // reports onJoinedChannel with the failure code.
                    int count = errorCount.get();
                    if (authCode == 101 && count == 1) {
                        Trace.debug("RtcEngineImpl", "relogin timeout, try again!");
                        errorCount.incrementAndGet();
                        updateDisconnectState();
                        return;
                    }
                    if (count != 0) {
                        postEvent(handler, new EventTask(eventHandler) {
                            @Override
                            final void dispatch(IRtcEventHandler listener) {
                                listener.onDisconnectServer(1);
                            }
                        });
                    } else {
                        postEvent(handler, new EventTask(eventHandler) {
                            @Override
                            final void dispatch(IRtcEventHandler listener) {
                                listener.onJoinedChannel(result.code, result.audioFileName, result.videoFileName,
                                        RtcEngineImpl.this.reporter.joinTimer.joinElapsed());
                            }
                        });
                    }
                }
                // in multi mode the call is established with locally built parameters
                if (authCode == 200 && multiMode) {
                    // Both protocol versions are the local net version, and the decode resolution
                    // is the mode's maximum index.
                    rtc_parameter parameter = new rtc_parameter();
                    parameter.audio_parameter = VoiceConfigs.defaultAudioParameter(multiMode);
                    parameter.video_parameter = 5;
                    parameter.video_resolution = VideoResolutions.maxIndex(multiMode);
                    parameter.my_protocal_version = Netlib.version();
                    parameter.other_protocal_version = Netlib.version();
                    parameter.other_screen_resolution = 0;
                    // toNetType(10) gives 2.
                    parameter.other_net_type = toNetType(10);
                    onCallEstablished(parameter);
                }
            }
        }
    }

    /**
     * Example: 15000 ms gives 15 and 1500 gives 1 by integer division; 0 or less gives -1.
     */
    private void applyNetTimeout() {
        int seconds = timeoutMillis > 0 ? timeoutMillis / 1000 : -1;
        netEngine.setTimeout(seconds);
    }

    /**
     * Runs once per call; started's compareAndSet makes later calls only log reconnecting. It
     * negotiates the protocol version, records the local user and codec indices, and caps the send
     * resolution by the peer's decode ability. It then tells the app, starts the audio device,
     * sets the remote net level, starts sending unless audience, and replays pending joins.
     */
    @Override
    public final synchronized void onCallEstablished(rtc_parameter parameter) {
        Trace.debug("RtcEngineImpl", "onCallEstablished");
        Trace.debug("RtcEngineImpl", parameter.toString());
        if (engineState.get() != 3) {
            Trace.debug("RtcEngineImpl", "status not running");
        } else if (started.compareAndSet(false, true)) {
            // Example: local 36 and remote 30 give 30, below 34, so the old-peer key-frame
            // handling applies.
            sProtocolVersion = Math.min(parameter.my_protocal_version, parameter.other_protocal_version);
            Trace.debug("RtcEngineImpl", "my protocol version -> " + parameter.my_protocal_version);
            Trace.debug("RtcEngineImpl", "remote protocol version -> " + parameter.other_protocal_version);
            RemoteUser self = new RemoteUser();
            self.uid = config.userId;
            self.protocolVersion = sProtocolVersion;
            // The local user goes into remoteUsers so startVideoSend can read its protocol
            // version; loops skip it by comparing against config.userId.
            remoteUsers.put(config.userId, self);
            StatisticsMonitor monitor = reporter;
            long userId = config.userId;
            synchronized (monitor.lock) {
                monitor.voiceTxStats.uid = userId;
                monitor.voiceTxStats.joinedTimestamp = SystemClock.elapsedRealtime();
            }
            audioCodecIndex = parameter.audio_parameter;
            Trace.debug("RtcEngineImpl", "audio codec index -> " + audioCodecIndex);
            videoCodecIndex = parameter.video_parameter;
            Trace.debug("RtcEngineImpl", "video codec index -> " + videoCodecIndex);
            Trace.debug("RtcEngineImpl", "video other decode resolution index -> " + parameter.video_resolution);
            decodeResolution = parameter.video_resolution;
            // The send index is lowered to what the peer decodes, never raised.
            videoResolution = Math.min(videoResolution, decodeResolution);
            Trace.debug("RtcEngineImpl", "video encode resolution index -> " + videoResolution);
            jitterSize = netEngine.jitterSize();
            Trace.debug("RtcEngineImpl", "jitter size -> " + jitterSize);
            // Versions below 24 turn off full-band audio before startVoiceSend builds the codec.
            if (sProtocolVersion < 24) {
                Trace.debug("RtcEngineImpl", "disable audio high quality");
                audioHighQuality = false;
            }
            postEvent(handler, new EventTask(this.eventHandler) {
                @Override
                final void dispatch(IRtcEventHandler listener) {
                    listener.onCallEstablished();
                }
            });
            DeviceEngine device = this.audioDevice;
            int defaultDevice;
            // Default audio device 0 when video is on, 2 for audio-only calls; it is used only if
            // no default was set before.
            if (videoEnabled) {
                defaultDevice = 0;
            } else {
                defaultDevice = 2;
            }
            isMusicMode();
            Preconditions.checkNotNull(Integer.valueOf(defaultDevice),
                    "RtcAudioDeviceManager start error, default audio device is null");
            Preconditions.checkNotNull(this, "RtcAudioDeviceManager start error, event callback is null");
            Trace.debug("RtcAudioDeviceManager", "start");
            MainThreadPoster.checkThread();
            // Starts the audio device inline unless it is already RUNNING. It saves the system
            // mode, speaker and mic state, requests focus and sets the mode, then starts a volume
            // logger. It then resets device selection and starts bluetooth, headset and proximity
            // tracking.
            if (device.state == DeviceEngine.State.RUNNING) {
                Trace.warn("RtcAudioDeviceManager", "AudioManager is already active");
            } else {
                Trace.info("RtcAudioDeviceManager", "AudioManager starts...");
                device.eventListener = this;
                device.state = DeviceEngine.State.RUNNING;
                device.savedAudioMode = device.audioManager.getMode();
                device.savedSpeakerphoneOn = device.audioManager.isSpeakerphoneOn();
                device.savedMicrophoneMute = device.audioManager.isMicrophoneMute();
                Trace.debug("RtcAudioDeviceManager",
                        "save system audio state[audio mode:" + DeviceEngine.modeToString(device.savedAudioMode)
                        + ", microphone mute:" + device.savedMicrophoneMute
                        + ", speakerphone on:" + device.savedSpeakerphoneOn + "]");
                device.hasWiredHeadset = device.audioManager.isWiredHeadsetOn();
                device.audioFocusListener = DeviceEngine::onAudioFocusChange;
                int streamType = AudioStreamConfig.streamType();
                int audioSource = AudioStreamConfig.audioSource();
                // Transient focus (2) is requested; a result of 1 means granted, and any other
                // result only warns.
                if (device.audioManager.requestAudioFocus(device.audioFocusListener, streamType, 2) == 1) {
                    Trace.debug("RtcAudioDeviceManager",
                            "Audio focus request granted for " + DeviceEngine.streamTypeToString(streamType));
                } else {
                    Trace.warn("RtcAudioDeviceManager", "Audio focus request failed");
                }
                // Profile 1 uses AudioManager mode 0 (normal) and the other profiles mode 3 (in
                // communication); a CodecConfig AUDIO_MODE entry overrides both.
                int mode;
                if (AppContext.channelProfile == 1) {
                    mode = 0;
                } else {
                    mode = 3;
                }
                if (CodecConfig.contains(CodecConfigKey.AUDIO_MODE)) {
                    mode = CodecConfig.getInt(CodecConfigKey.AUDIO_MODE, mode);
                    Trace.debug("AudioDeviceCompat", "audio mode compat: " + mode);
                }
                Trace.debug("RtcAudioDeviceManager", "set audio mode: " + DeviceEngine.modeToString(mode));
                device.audioManager.setMode(mode);
                DeviceEngine.VolumeLogger volumeLogger = device.volumeLogger;
                // Logs stream volumes every 5000 ms after a first 5000 ms delay, using the maximum
                // volumes of streams 2, 0 and 3 taken once here.
                volumeLogger.timer = new Timer("VolumeLogger");
                volumeLogger.timer.schedule(volumeLogger.new LogTask(volumeLogger.audioManager.getStreamMaxVolume(2),
                        volumeLogger.audioManager.getStreamMaxVolume(0),
                        volumeLogger.audioManager.getStreamMaxVolume(3)), 5000L, 5000L);
                device.setMicrophoneMute(false);
                device.userSelectedDevice = -1;
                device.selectedDevice = -1;
                // A default device chosen earlier is kept; only the initial -1 is replaced.
                if (device.defaultDevice == -1) {
                    device.defaultDevice = defaultDevice;
                }
                device.availableDevices.clear();
                BluetoothManager bluetooth = device.bluetoothManager;
                MainThreadPoster.checkThread();
                Trace.info("BluetoothManager", "start");
                // Each bluetooth precondition that fails only warns and leaves the state
                // unchanged, so the call goes on without bluetooth.
                if (!DeviceUtil.hasBluetoothPermission(bluetooth.context)) {
                    Trace.warn("BluetoothManager", "Missing permission android.permission.BLUETOOTH");
                } else if (!bluetooth.audioManager.isBluetoothScoAvailableOffCall()) {
                    Trace.warn("BluetoothManager", "Bluetooth is not available off call");
                } else if (bluetooth.state != BluetoothManager.State.UNINITIALIZED) {
                    Trace.warn("BluetoothManager", "Invalid BT state");
                } else {
                    bluetooth.bluetoothHeadset = null;
                    bluetooth.bluetoothDevice = null;
                    bluetooth.scoConnectionAttempts = 0;
                    bluetooth.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetooth.bluetoothAdapter == null) {
                        Trace.warn("BluetoothManager", "Bluetooth is not supported  on this hardware platform");
                    } else {
                        BluetoothManager.logBluetoothAdapterInfo(bluetooth.bluetoothAdapter);
                        // Profile 1 is the headset profile, as the warning says; receivers for
                        // headset and SCO state changes are registered only after the proxy
                        // request succeeds.
                        if (!bluetooth.bluetoothAdapter.getProfileProxy(bluetooth.context, bluetooth.profileListener, 1)) {
                            Trace.warn("BluetoothManager", "BluetoothAdapter.getProfileProxy(HEADSET) failed");
                        } else {
                            IntentFilter filter = new IntentFilter();
                            filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
                            filter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
                            filter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
                            AndroidUtils.registerReceiver(bluetooth.context, bluetooth.bluetoothReceiver, filter);
                            Trace.info("BluetoothManager",
                                    "HEADSET profile state: "
                                    + BluetoothManager.stateToString(bluetooth.bluetoothAdapter.getProfileConnectionState(1)));
                            Trace.info("BluetoothManager", "Bluetooth proxy for headset profile has started");
                            bluetooth.state = BluetoothManager.State.HEADSET_UNAVAILABLE;
                            Trace.info("BluetoothManager", "start done: BT state=" + bluetooth.state);
                        }
                    }
                }
                // Device state is recomputed before the wired headset receiver is registered.
                device.updateAudioDeviceState();
                AndroidUtils.registerReceiver(device.context, device.wiredHeadsetReceiver,
                        new IntentFilter("android.intent.action.HEADSET_PLUG"));
                CallProximityManager proximity = device.proximityManager;
                Trace.debug("CallProximityManager", "start tracking");
                // The proximity sensor is registered once; sensorRegistered keeps repeat starts
                // from registering it again.
                if (proximity.proximitySensor != null && !proximity.sensorRegistered) {
                    proximity.active = true;
                    Log.d("CallProximityManager", "Register sensor");
                    proximity.sensorManager.registerListener(proximity, proximity.proximitySensor, 3);
                    proximity.sensorRegistered = true;
                }
                if (!proximity.screenControlEnabled) {
                    proximity.screenController.setEnabled(true);
                    proximity.screenControlEnabled = true;
                }
                if (proximity.displayWatcher != null) {
                    CallProximityManager.DisplayWatcher watcher = proximity.displayWatcher;
                    watcher.displayManager.registerDisplayListener(watcher, null);
                }
                Trace.debug("RtcAudioDeviceManager",
                        "audio profile is: " + RtcChannelProfile.toString(AppContext.channelProfile));
                Trace.debug("RtcAudioDeviceManager", "audio mode is: " + DeviceEngine.modeToString(mode));
                Trace.debug("RtcAudioDeviceManager", "stream type is: " + DeviceEngine.streamTypeToString(streamType));
                Trace.debug("RtcAudioDeviceManager", "audio source is: " + DeviceEngine.audioSourceToString(audioSource));
                Trace.info("RtcAudioDeviceManager", "AudioManager started");
            }
            // Proximity is turned on only for audio-only calls with the proximity setting enabled.
            this.audioDevice.setProximityEnabled(!videoEnabled && audioCallProximity);
            NetworkStateMonitor monitorInstance = NetworkStateMonitor.getInstance();
            int netLevel;
            // Example: other_net_type 12 gives level 30 and 1 gives 40; multi mode always uses 0.
            if (multiMode) {
                netLevel = 0;
            } else {
                switch (parameter.other_net_type) {
                    case 1:
                        netLevel = 40;
                        break;
                    case 2:
                        netLevel = 20;
                        break;
                    case 11:
                        netLevel = 50;
                        break;
                    case 12:
                        netLevel = 30;
                        break;
                    default:
                        netLevel = 0;
                        break;
                }
            }
            monitorInstance.setRemoteNetLevel(netLevel);
            if (isAudience()) {
                Trace.debug("RtcEngineImpl", "role is audience");
            } else {
                if (!startVoiceSend()) {
                    postEvent(handler, new EventTask(this.eventHandler) {
                        @Override
                        final void dispatch(IRtcEventHandler listener) {
                            listener.onDeviceEvent(3002, "start voice send error");
                        }
                    });
                }
                startVideoSend();
            }
            // size is read before the loop; onUserJoin does not add to pendingUsers now that
            // started is set.
            int size = pendingUsers.size();
            for (int index = 0; index < size; index++) {
                long uid = pendingUsers.keyAt(index);
                onUserJoin(uid, pendingUsers.get(uid));
            }
            pendingUsers.clear();
        } else {
            Trace.debug("RtcEngineImpl", "reConnecting");
        }
    }

    /**
     * Only state 4 counts as connected; any other state clears the flag.
     */
    @Override
    public final void onP2PState(int state) {
        Trace.debug("RtcEngineImpl", "onP2PState->" + state);
        p2pConnected = state == 4;
    }

    /**
     * Before establishment the user is parked in pendingUsers, and a later join for the same uid
     * replaces its info. A known uid has its old channels, playout and session entry torn down
     * while keeping its RemoteUser; a new uid gets an entry. Then stats are prepared, voice and
     * video start, the frame rate is adjusted, the app is told and state is synced to that user.
     */
    @Override
    public final synchronized void onUserJoin(long uid, user_info userInfo) {
        Trace.debug("RtcEngineImpl", "onUserJoin->" + uid + ", " + userInfo.toString());
        if (!started.get()) {
            pendingUsers.put(uid, userInfo);
            Trace.debug("RtcEngineImpl", "pending user");
        } else if (engineState.get() != 3) {
            Trace.debug("RtcEngineImpl", "status not running");
        } else {
            // A known uid keeps the protocol version and join type from its first join.
            if (remoteUsers.containsKey(uid)) {
                videoEngine.stopRender(uid);
                videoEngine.stopReceive(uid);
                videoEngine.deleteChannel(uid);
                voiceEngine.stopReceive(uid);
                voiceEngine.deleteChannel(uid);
                voiceEngine.stopPlayout(uid);
                if (mediaSession != null) {
                    mediaSession.removeUser(uid);
                }
            } else {
                RemoteUser user = new RemoteUser();
                user.uid = uid;
                user.protocolVersion = userInfo.net_version;
                user.joinType = userInfo.join_type;
                remoteUsers.put(uid, user);
            }
            StatisticsMonitor monitor = reporter;
            // Rx stats entries are created only when missing, so a rejoin keeps the original
            // joined timestamp.
            synchronized (monitor.lock) {
                monitor.collectSessionStats(uid);
                long elapsedRealtime = SystemClock.elapsedRealtime();
                if (monitor.voiceStats.get(uid) == null) {
                    VoiceRxStatistics statistics = new VoiceRxStatistics();
                    statistics.uid = uid;
                    statistics.joinedTimestamp = elapsedRealtime;
                    monitor.voiceStats.put(uid, statistics);
                }
                if (monitor.videoStats.get(uid) == null) {
                    VideoRxStatistics statistics = new VideoRxStatistics();
                    statistics.uid = uid;
                    statistics.joinedTimestamp = elapsedRealtime;
                    monitor.videoStats.put(uid, statistics);
                }
            }
            startVoicePlayout(uid);
            startVideoReceive(uid);
            adjustVideoFrameRate();
            postEvent(handler, new EventTask(eventHandler) {
                @Override
                final void dispatch(IRtcEventHandler listener) {
                    listener.onUserJoined(uid);
                }
            });
            notifySyncState(MediaSession.SyncType.SYNC_ALL_STATUS, uid);
        }
    }

    /**
     * Ignored unless running. Session stats are collected first because they are passed to the
     * app's onUserLeave. Voice and video teardown follow, then the entry is removed and the frame
     * rate adjusted.
     */
    @Override
    public final synchronized void onUserLeave(long uid, int reason) {
        Trace.debug("RtcEngineImpl", "onUserLeave->" + uid + " #" + reason);
        if (engineState.get() != 3) {
            Trace.debug("RtcEngineImpl", "status not running");
        } else {
            // Collected again inside deleteVoiceChannel; the value kept here is the one given to
            // the app.
            RtcStats stats = reporter.collectSessionStats(uid);
            stopVoicePlayout(uid);
            stopVoiceReceiving(uid);
            deleteVoiceChannel(uid);
            stopVideoRendering(uid);
            stopVideoReceive(uid);
            deleteVideoChannel(uid);
            remoteUsers.remove(Long.valueOf(uid));
            mediaSession.removeUser(uid);
            adjustVideoFrameRate();
            Trace.debug("RtcEngineImpl", "user remained->" + remoteUsers.size());
            postEvent(handler, new EventTask(eventHandler) {
                @Override
                final void dispatch(IRtcEventHandler listener) {
                    listener.onUserLeave(uid, stats, reason);
                }
            });
        }
    }

    /**
     * Ignored until started. Frames are delivered under the receiver table's read lock. Frames for
     * an unknown uid are dropped, but their bytes are still counted in the traffic stats.
     */
    @Override
    public final void onReceiveVideo(byte[] data, long uid, int payloadType, int length) {
        if (started.get()) {
            VideoEngine video = this.videoEngine;
            if (video.isReady()) {
                VideoReceiverManager manager = video.receiverManager;
                try {
                    manager.lock.readLock().lock();
                    VideoReceiver receiver = manager.receivers.get(uid);
                    if (receiver != null) {
                        receiver.onFrameReceived(payloadType, data, length);
                    }
                } finally {
                    manager.lock.readLock().unlock();
                }
            }
            // Per-uid counters are created on first use.
            SessionStatistic traffic = reporter.buffer;
            long bytes = length;
            traffic.rxVideoStats.add(bytes);
            StatsSeries counter = traffic.videoRxByUid.get(uid);
            if (counter == null) {
                counter = new StatsSeries();
                traffic.videoRxByUid.put(uid, counter);
            }
            counter.add(bytes);
        }
    }

    /**
     * Resets the uid's receiver under the same read lock; unknown uids and not-ready engines are
     * ignored.
     */
    @Override
    public final void onVideoReset(long uid) {
        if (started.get()) {
            VideoEngine video = this.videoEngine;
            if (video.isReady()) {
                VideoReceiverManager manager = video.receiverManager;
                try {
                    manager.lock.readLock().lock();
                    VideoReceiver receiver = manager.receivers.get(uid);
                    if (receiver != null) {
                        receiver.reset();
                    }
                } finally {
                    manager.lock.readLock().unlock();
                }
            }
        }
    }

    /**
     * Ignored until the call is started.
     */
    @Override
    public final void onVideoRefresh() {
        if (started.get()) {
            videoEngine.refresh();
        }
    }

    /**
     * Feeds each packet to native voice and counts its bytes per uid. In profile 2 every packet
     * refreshes lastActiveTime. In audio mode 2 with no heartbeat pending, it posts
     * AudioArrivedTask and schedules heartbeatTask 5000 ms later, which calls switchToMusicMode
     * once packets stop for more than 5 s.
     */
    @Override
    public final void onReceiveAudio(byte[] data, long uid, int timestamp, int length, int payloadType) {
        if (started.get()) {
            VoiceEngine voice = this.voiceEngine;
            long packetTimestamp = timestamp;
            if (voice.nativeEngine.acquire(false)) {
                VoiceEngineNative engine = voice.nativeEngine;
                engine.receivePacket(engine.nativeHandle, uid, data, 0, length, packetTimestamp, payloadType);
            }
            voice.nativeEngine.release();
            SessionStatistic traffic = reporter.buffer;
            long bytes = length;
            traffic.rxAudioStats.add(bytes);
            StatsSeries counter = traffic.audioRxByUid.get(uid);
            if (counter == null) {
                counter = new StatsSeries();
                traffic.audioRxByUid.put(uid, counter);
            }
            counter.add(bytes);
            // The heartbeat is used only in channel profile 2.
            if (channelProfile == 2) {
                lastActiveTime = SystemClock.elapsedRealtime();
                if (audioMode.get() == 2) {
                    synchronized (this.lock) {
                        if (heartbeatStarted) {
                            return;
                        }
                    }
                    MainThreadPoster.post(handler, new AudioArrivedTask(this));
                    MainThreadPoster.removeCallbacks(handler, heartbeatTask);
                    MainThreadPoster.postDelayed(handler, heartbeatTask, 5000L);
                    synchronized (this.lock) {
                        heartbeatStarted = true;
                    }
                }
            }
        }
    }
    @Override
    public final void onDisconnectServer(final int code) {
        Trace.info("RtcEngineImpl", "onDisconnectServer:" + code);
        // Server events are ignored unless engineState is 3, the state the log calls running.
        if (this.engineState.get() != 3) {
            Trace.info("RtcEngineImpl", "status not running");
            return;
        }
        // A relogin is tried only in multi mode for code 1. getAndIncrement allows counts 0 and 1
        // to retry, and from 2 on the event is just forwarded.
        if (this.multiMode && code == 1 && isPendingJoin() && this.errorCount.getAndIncrement() < 2) {
            Trace.info("RtcEngineImpl", "disconnect server, login again!");
            updateDisconnectState();
        }
        // The event reaches the app only while disconnectNotified is false, whether or not a relogin was
        // just started.
        if (!this.disconnectNotified.get()) {
            postEvent(this.handler, new EventTask(this.eventHandler) {
                @Override
                final void dispatch(IRtcEventHandler handler) {
                    handler.onDisconnectServer(code);
                }
            });
        }
    }

    /**
     * Session state 1 is the one statsListener delivers to the app as onLeaveChannel.
     */
    @Override
    public final void onSelfLeave() {
        Trace.info("RtcEngineImpl", "onSelfLeave");
        this.reporter.reportSessionState(1);
    }

    @Override
    public final void onPeerDisconnected() {
        Trace.info("RtcEngineImpl", "onPeerDisconnected");
    }

    /**
     * Ignored unless running. For the local user's stats, the audio loss percentage goes to native
     * code as a fraction. Null stats still produce an event with a default NetStats.
     */
    @Override
    public final void onNetQualityChange(final long uid, final int quality, NetStatInfo stats) {
        Trace.info("RtcEngineImpl", "onNetQualityChange->" + quality);
        if (this.engineState.get() != 3) {
            Trace.info("RtcEngineImpl", "status not running");
            return;
        }
        final NetStats netStats = new NetStats();
        if (stats != null) {
            if (uid == this.config.userId) {
                VoiceEngine voiceEngine = this.voiceEngine;
                // Example: audioLostRate 5 becomes 0.05.
                float lossRate = stats.audioLostRate / 100.0F;
                if (voiceEngine.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                    nativeEngine.setPacketLossRate(nativeEngine.nativeHandle, lossRate);
                }
                voiceEngine.nativeEngine.release();
            }
            netStats.rtt = stats.rtt;
            netStats.audioLostRate = stats.audioLostRate;
            netStats.videoLostRate = stats.videoLostRate;
        }
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onNetworkQuality(uid, quality, netStats);
            }
        });
    }

    /**
     * Ignored unless running or without a voice engine.
     */
    @Override
    public final void onRequestChangeVoiceBitrate(int kbps) {
        Trace.info("RtcEngineImpl", "onRequestChangeVoiceBitrate->" + kbps + " kbps");
        if (this.engineState.get() != 3) {
            Trace.info("RtcEngineImpl", "status not running");
        } else if (this.voiceEngine != null) {
            VoiceEngine voiceEngine = this.voiceEngine;
            // kbps * 1000 is computed in int and then widened. Example: 24 becomes 24000 bps.
            long bitrate = kbps * 1000;
            if (voiceEngine.nativeEngine.acquire(false)) {
                VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                nativeEngine.setSendCodecRate(nativeEngine.nativeHandle, bitrate);
            }
            voiceEngine.nativeEngine.release();
        }
    }

    /**
     * Ignored unless running; the network monitor uses the peer type for its estimates.
     */
    @Override
    public final void onPeerNetTypeChange(int netType) {
        Trace.info("RtcEngineImpl", "onPeerNetTypeChange->" + netType);
        if (this.engineState.get() != 3) {
            Trace.info("RtcEngineImpl", "status not running");
        } else {
            NetworkStateMonitor.getInstance().setPeerNetType(netType);
        }
    }

    /**
     * Ignored unless running; otherwise the status is posted to the app.
     */
    @Override
    public final void onProtocolIncompatible(final int status) {
        Trace.info("RtcEngineImpl", "onProtocolIncompatible->" + status);
        if (this.engineState.get() != 3) {
            Trace.info("RtcEngineImpl", "status not running");
        } else {
            postEvent(this.handler, new EventTask(this.eventHandler) {
                @Override
                final void dispatch(IRtcEventHandler handler) {
                    handler.onProtocolIncompatible(status);
                }
            });
        }
    }

    /**
     * Only logged; the send frequency is not changed here.
     */
    @Override
    public final void onRequestChangeSendFrequency(int freq) {
        Trace.info("RtcEngineImpl", "onRequestChangeSendFrequency->" + freq);
    }

    /**
     * Applies only while running with video started and the engine ready.
     */
    @Override
    public final void applyVideoParams(int bitrate, int fps) {
        if (this.engineState.get() != 3) {
            Trace.info("RtcEngineImpl", "status not running");
        } else if (this.videoEngine.isStarted()) {
            VideoEngine videoEngine = this.videoEngine;
            if (videoEngine.isReady()) {
                videoEngine.encoder.applyParams(bitrate, fps);
            }
        }
    }

    /**
     * Non-negative requests are kept for stats. While running with video started, the encoder gets
     * kbps * 1000 bps. Example: 500 becomes 500000.
     */
    @Override
    public final void onRequestChangeVideoBitrate(int kbps, int fps, float scale) {
        Trace.debug("RtcEngineImpl", "onRequestChangeVideoBitrate->" + kbps + "kbps, fps:" + fps + ", res:" + scale);
        if (kbps >= 0) {
            this.videoBitrateKbps = kbps;
            this.videoFps = fps;
            this.videoScale = scale;
        }
        if (this.engineState.get() == 3 && this.videoEngine.isStarted()) {
            VideoEngine videoEngine = this.videoEngine;
            int bps = kbps * 1000;
            Trace.debug("VideoEngine", "set bitrate: " + bps + "bps, fps:" + fps + ", scale:" + scale);
            if (videoEngine.isReady()) {
                videoEngine.encoder.setBitrate(bps, fps, scale);
            }
        }
    }

    /**
     * Commands from ids not in remoteUsers are dropped; the bytes are decoded with the platform
     * default charset.
     */
    @Override
    public final void onCommandReceived(byte[] buffer, long uid) {
        if (buffer != null && this.mediaSession != null && this.remoteUsers.containsKey(uid)) {
            this.mediaSession.handleCommand(new String(buffer), uid);
        }
    }

    /**
     * Forwarded directly on the calling thread, unlike the other events, which are posted to the
     * main handler.
     */
    @Override
    public final void onLiveEvent(int event) {
        Trace.info("RtcEngineImpl", "onLiveEvent:" + event);
        if (this.eventHandler != null) {
            this.eventHandler.onLiveEvent(event);
        }
    }

    /**
     * Sends only while logged in, but the bytes are counted as sent either way.
     */
    @Override
    public final void sendAudioData(byte[] data, int len, int timestamp) {
        if (this.netEngine != null) {
            NetEngine netEngine = this.netEngine;
            if (netEngine.loggedIn.get()) {
                Netlib netlib = netEngine.netlib;
                netlib.sendAudio(netlib.nativeHandle, data, len, timestamp);
            }
            this.reporter.buffer.txAudioStats.add(len);
        }
    }

    /**
     * Sends while logged in and counts the bytes. For old peers outside multi mode it also forces
     * a key frame at most once per second.
     */
    @Override
    public final void sendVideoData(byte[] data, int len, int timestamp) {
        if (this.netEngine != null) {
            NetEngine netEngine = this.netEngine;
            if (netEngine.loggedIn.get()) {
                Netlib netlib = netEngine.netlib;
                netlib.sendVideo(netlib.nativeHandle, data, len, timestamp);
            }
            this.reporter.buffer.txVideoStats.add(len);
            // The first frame only records the time. Example: a frame 1200 ms after the last
            // forced key frame, with protocol 30, forces a new one.
            if (this.lastForceKeyFrameTime == 0L) {
                this.lastForceKeyFrameTime = SystemClock.elapsedRealtime();
            } else {
                long now = SystemClock.elapsedRealtime();
                // Peers on old protocol versions get a forced key frame at most once per second
                if (now - this.lastForceKeyFrameTime > 1000L && sProtocolVersion < 34 && !this.multiMode) {
                    this.lastForceKeyFrameTime = now;
                    this.videoEngine.requestKeyFrame();
                    Trace.info("RtcEngineImpl", "#S force_Iframe for old version!");
                }
            }
        }
    }

    /**
     * Acts only on a change: playout stops for a mute of a playing stream and starts for an unmute
     * of a silent one. Always returns 0.
     */
    @Override
    public final synchronized int muteRemoteAudioStream(long uid, boolean mute) {
        if (mute) {
            if (!remoteAudioStreamMuted(uid)) {
                stopVoicePlayout(uid);
            }
        } else if (remoteAudioStreamMuted(uid)) {
            startVoicePlayout(uid);
        }
        return 0;
    }

    /**
     * Returns -1 for an audience member. Native mute is set and the flag stored, and peers are
     * told only once started.
     */
    @Override
    public final synchronized int muteLocalAudioStream(boolean mute) {
        if (isAudience()) {
            Trace.info("RtcEngineImpl", "audience unsupported muteLocalAudioStream");
            return -1;
        }
        StatsKeys.record(StatsKeys.MUTE_LOCAL_AUDIO);
        this.voiceEngine.setMute(mute);
        this.audioMuteLocalStream = mute;
        if (this.started.get()) {
            notifySyncState(MediaSession.SyncType.SYNC_AUDIO_MUTE, -1L);
        }
        return 0;
    }

    /**
     * Reports not muted when the native engine cannot be acquired.
     */
    @Override
    public final synchronized boolean localAudioStreamMuted() {
        boolean muted = false;
        VoiceEngine voiceEngine = this.voiceEngine;
        if (voiceEngine.nativeEngine.acquire(false)) {
            VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
            muted = nativeEngine.isMute(nativeEngine.nativeHandle);
        }
        voiceEngine.nativeEngine.release();
        return muted;
    }

    /**
     * Reports muted when the native engine cannot be acquired or is not playing that uid.
     */
    @Override
    public final synchronized boolean remoteAudioStreamMuted(long uid) {
        boolean playing = false;
        VoiceEngine voiceEngine = this.voiceEngine;
        if (voiceEngine.nativeEngine.acquire(false)) {
            VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
            playing = nativeEngine.playing(nativeEngine.nativeHandle, uid);
        }
        voiceEngine.nativeEngine.release();
        return !playing;
    }

    /**
     * Speakerphone counts as on only when the route is 0.
     */
    @Override
    public final synchronized boolean isSpeakerphoneOn() {
        DeviceEngine deviceEngine = this.audioDevice;
        MainThreadPoster.checkThread();
        return deviceEngine.audioRoute == 0;
    }

    /**
     * true selects route 0 and false route 2, matching isSpeakerphoneOn.
     */
    @Override
    public final synchronized int setSpeakerphoneOn(boolean on) {
        DeviceEngine deviceEngine = this.audioDevice;
        int i = 0;
        if (!on) {
            i = 2;
        }
        deviceEngine.setAudioRoute(i);
        StatsKeys.record(StatsKeys.SET_SPEAKERPHONE);
        return 0;
    }

    /**
     * Delegates to MicrophoneUtil and returns its result as it is.
     */
    @Override
    public final synchronized int setMicrophoneMute(boolean on) {
        StatsKeys.record(StatsKeys.SET_MICROPHONE_MUTE);
        Trace.info("VoiceEngine", "setMicrophoneMute(" + on + ")");
        return MicrophoneUtil.setMute(on);
    }

    @Override
    public final synchronized boolean isMicrophoneMute() {
        return MicrophoneUtil.isMute();
    }

    /**
     * len << 1 must not exceed data.length, so each of the len samples takes two bytes. Example:
     * len 480 needs at least 960 bytes. Returns -1 before the call is started and -2 without a
     * voice engine.
     */
    @Override
    public final int pushExternalAudioData(byte[] data, int len, int timestamp, int offset, int size, boolean endpoint) {
        StatsKeys.record(StatsKeys.PUSH_EXTERNAL_AUDIO);
        Preconditions.checkNotNull(data, "audio data is null");
        Preconditions.checkArgument(len << 1 <= data.length, "audio data samples illegality");
        if (!this.started.get()) {
            return -1;
        }
        if (this.voiceEngine == null) {
            return -2;
        }
        return this.voiceEngine.pushExternalAudioData(data, len, timestamp, offset, size, endpoint);
    }

    /**
     * Sends only when started, running and logged in, encoding the text as UTF-8.
     */
    @Override
    public final void sendCommand(String data, long uid) {
        if (this.started.get() && this.engineState.get() == 3 && this.netEngine != null) {
            NetEngine netEngine = this.netEngine;
            if (netEngine.loggedIn.get()) {
                byte[] datas = data.getBytes(Charset.forName("UTF-8"));
                Netlib netlib = netEngine.netlib;
                if (netlib.sendNotify(netlib.nativeHandle, datas, datas.length, uid) != 0) {
                }
            } else {
                Trace.error("NetEngine", "set command error, not logined!");
            }
        } else {
            Trace.info("RtcEngineImpl", "can not send command");
        }
    }

    /**
     * Posted to the app as onUserMuteAudio.
     */
    @Override
    public final void onMuteStatusChange(final long userId, final boolean mute) {
        Trace.info("RtcEngineImpl", "onMuteStatusChange->" + userId + "#" + mute);
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onUserMuteAudio(userId, mute);
            }
        });
    }

    /**
     * open is inverted: an open camera is reported as video not muted.
     */
    @Override
    public final void onCameraStatusChange(final long userId, final boolean open) {
        Trace.info("RtcEngineImpl", "onCameraStatusChange->" + userId + "#" + open);
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onUserMuteVideo(userId, !open);
            }
        });
    }

    /**
     * Mode 2 is reported as video enabled and any other mode as disabled.
     */
    @Override
    public final void onRtcModeChange(final long uid, final int mode) {
        Trace.info("RtcEngineImpl", "onRtcModeChange->" + uid + "#" + mode);
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onUserEnableVideo(uid, mode == 2);
            }
        });
    }

    @Override
    public final void onFirstVideoFrameAvailable(final long uid) {
        Trace.info("RtcEngineImpl", "onFirstVideoFrameAvailable->" + uid);
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onFirstVideoFrameAvailable(uid);
            }
        });
    }

    /**
     * The raw event code is mapped through mapToCode1000 before it reaches the app.
     */
    @Override
    public final void onVideoDeviceEvent(final long userId, final int event, final String desc) {
        Trace.info("RtcEngineImpl", "onVideoDeviceEvent->" + userId + "#" + event + "#" + desc);
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onDeviceEvent(mapToCode1000(event), desc);
            }
        });
    }

    @Override
    public final void requestKeyFrame(final long uid) {
        // Old protocol peers are throttled harder
        int delayMs = 30;
        if (sProtocolVersion < 34 && !this.multiMode) {
            delayMs = 500;
        }
        // Example: an old peer whose last request was 300 ms ago is below 500 and is dropped;
        // normally the limit is 30 ms. An accepted request posts a REQ_VIDEO_KEY_FRAME sync to
        // uid.
        if (SystemClock.elapsedRealtime() - this.lastKeyFrameRequestTime > delayMs) {
            MainThreadPoster.post(this.handler, new Runnable() {
                @Override
                public final void run() {
                    RtcEngineImpl.this.notifySyncState(MediaSession.SyncType.REQ_VIDEO_KEY_FRAME, uid);
                }
            });
            Trace.info("RtcEngineImpl", "#reponse (all) request key frame !  request keyframe period min is " + delayMs + "ms");
            this.lastKeyFrameRequestTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Forwarded only when the video fps reported parameter is true.
     */
    @Override
    public final void onVideoFpsReported(final long uid, final int fps) {
        if (this.videoFpsReported) {
            postEvent(this.handler, new EventTask(this.eventHandler) {
                @Override
                final void dispatch(IRtcEventHandler handler) {
                    handler.onVideoFpsReported(uid, fps);
                }
            });
        }
    }

    @Override
    public final void onFirstFrameRendered(final long uid) {
        Trace.info("RtcEngineImpl", "onFirstFrameRendered->" + uid);
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onFirstVideoFrameRendered(uid);
            }
        });
    }

    @Override
    public final void onFrameResolutionChanged(final long uid, final int width, final int height, final int rotation) {
        Trace.info("RtcEngineImpl", "onFrameResolutionChanged->" + uid + "#" + width + "x" + height + ":" + rotation);
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onVideoFrameResolutionChanged(uid, width, height, rotation);
            }
        });
    }

    @Override
    public final void onSnapshot(final long uid, final boolean success, final String path) {
        Trace.info("RtcEngineImpl", "onSnapshot->" + uid + "#" + success);
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onTakeSnapshotResult(uid, success, path);
            }
        });
    }

    @Override
    public final void onVideoCapturerStarted(final boolean result) {
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onVideoCapturerStarted(result);
            }
        });
    }

    @Override
    public final void onVideoCapturerStopped() {
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onVideoCapturerStopped();
            }
        });
    }

    /**
     * Handled on the main thread through CodecChangeTask.
     */
    @Override
    public final void onVideoSenderCodecChanged(int codec) {
        Trace.info("RtcEngineImpl", "onVideoSenderCodecChanged->" + codec);
        MainThreadPoster.runOnMainThread(new CodecChangeTask(this, codec));
    }

    /**
     * With no app handler, frames pass through (true).
     */
    @Override
    public final boolean onVideoFrame(VideoFrame frame, boolean extend) {
        StatsKeys.record(StatsKeys.VIDEO_FRAME_FILTER);
        return this.eventHandler == null || this.eventHandler.onVideoFrameFilter(frame, extend);
    }

    /**
     * Throttles key-frame requests from peers by a smoothed RTT.
     */
    @Override
    public final void onRequestKeyFrame(long uid) {
        int currentRtt = this.rtt;
        // Smoothed RTT: follows drops immediately, rises slowly
        if (this.avgRtt == -1) {
            this.avgRtt = currentRtt;
        } else if (currentRtt < this.avgRtt) {
            this.avgRtt = currentRtt;
        } else {
            this.avgRtt = (int) (((double) this.avgRtt) * 0.9d + ((double) currentRtt) * 0.1d);
        }
        if (this.lastRttCheckTime == 0) {
            this.lastRttCheckTime = SystemClock.elapsedRealtime();
        }
        long now = SystemClock.elapsedRealtime();
        // The interval is avgRtt but at least 200 ms. Example: avgRtt 100 and rtt 300 give 0.9 *
        // 100 + 0.1 * 300 = 120, so the interval is 200 ms. The first call only sets
        // lastRttCheckTime.
        int fRtt = Math.max(this.avgRtt, 200);
        if (now - this.lastRttCheckTime > ((long) fRtt)) {
            Trace.info("RtcEngineImpl", "#Drop #Process onRequestKeyFrame->" + uid + "mAvgRTT : " + this.avgRtt + "mRtt : " + currentRtt);
            this.videoEngine.requestKeyFrame();
            this.lastRttCheckTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Ignored unless running. Audio rates in bps go to the net engine in kbps, together with the
     * current codec and sample rate.
     */
    @Override
    public final void onBitrateChange(boolean rxAudioDRChanged, boolean txAudioDRChanged, boolean videoDRChanged) {
        if (this.engineState.get() == 3) {
            if (rxAudioDRChanged || txAudioDRChanged) {
                AudioBitrate rates = NetworkStateMonitor.getInstance().getAudioBitrate();
                this.netEngine.updateAudioBitrate(rates.receiveBitrate / 1000, rates.sendBitrate / 1000,
                        NetworkStateMonitor.getInstance().audioParams.codec,
                        NetworkStateMonitor.getInstance().audioParams.sampleRate);
                Trace.info("RtcEngineImpl", "onChange : audio bitrate -> " + rates.toString());
            }
            // The default video bitrate is recomputed from the current resolution, fps and net
            // type, stored as kbps * 1000, and the video profile is set from the resolution.
            if (videoDRChanged) {
                Size resolution = NetworkStateMonitor.getInstance().videoParams.getResolution();
                int frameRate = NetworkStateMonitor.getInstance().videoParams.frameRate;
                int netType = toNetType(NetworkUtil.getNetworkType(AppContext.context));
                int kbps = this.netEngine.computeVideoBitrate(resolution.width, resolution.height, frameRate, netType);
                NetworkStateMonitor controller = NetworkStateMonitor.getInstance();
                int bps = kbps * 1000;
                Trace.info("Controller", "update video default bitrate:" + bps + "bps");
                controller.videoParams.defaultBitrate = bps;
                this.netEngine.setVideoProfile(HwCodecState.forSize(resolution.width, resolution.height));
                Trace.info("RtcEngineImpl", "onChange : video bitrate -> " + kbps);
            }
        }
    }

    /**
     * The app is always told. After a join, any type other than 70 updates the net type while
     * running and may start a relogin.
     */
    @Override
    public final void onConnectionTypeChanged(final int netType) {
        Trace.info("RtcEngineImpl", "onConnectionTypeChanged (" + netType + ")");
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onConnectionTypeChanged(netType);
            }
        });
        if (this.config != null) {
            // 70 is passed to the app but changes nothing in the engine.
            if (netType != 70) {
                if (this.engineState.get() == 3) {
                    this.netEngine.setNetType(toNetType(netType));
                }
                updateDisconnectState();
            }
        }
    }

    /**
     * The raw event code is mapped through mapToCode3000 before it reaches the app.
     */
    @Override
    public final void onAudioDeviceEvent(final int event, final String desc) {
        Trace.info("RtcEngineImpl", "onAudioDeviceEvent->" + event + "#" + desc);
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onDeviceEvent(mapToCode3000(event), desc);
            }
        });
    }

    /**
     * With no app handler, frames pass through (true).
     */
    @Override
    public final boolean onAudioFrame(AudioFrame frame) {
        StatsKeys.record(StatsKeys.AUDIO_FRAME_FILTER);
        if (this.eventHandler == null || this.eventHandler.onAudioFrameFilter(frame)) {
            return true;
        }
        return false;
    }

    /**
     * Copies the report into the reused arrays, turning id 0 into the local user id, then posts
     * them to the app.
     */
    @Override
    public final void onReportSpeaker(final int size, long[] ssrcs, int[] levels, final int mixedEnergy) {
        // The posted event passes these shared arrays, which the next report overwrites; only the
        // first size entries belong to this report.
        if (this.recvSsrcs == null || this.speakerVolumes == null || this.recvSsrcs.length < size) {
            this.recvSsrcs = new long[size];
            this.speakerVolumes = new int[size];
        }
        for (int i = 0; i < size; i++) {
            long ssrc = ssrcs[i];
            int level = levels[i];
            // A zero id stands for the local user
            if (ssrc == 0) {
                ssrc = this.config.userId;
            }
            this.recvSsrcs[i] = ssrc;
            this.speakerVolumes[i] = level;
        }
        // mixedEnergy and size are captured by value; the arrays are read when the event runs.
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onReportSpeaker(size, RtcEngineImpl.this.recvSsrcs, RtcEngineImpl.this.speakerVolumes, mixedEnergy);
            }
        });
    }

    /**
     * The raw event code is mapped through mapToCode3100 before it reaches the app.
     */
    @Override
    public final void onAudioMixingEvent(final int event) {
        Trace.info("RtcEngineImpl", "onAudioMixingEvent->" + event);
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onAudioMixingEvent(mapToCode3100(event));
            }
        });
    }

    /**
     * First remote id in map iteration order, or 0 when only the local user is present.
     * ConcurrentHashMap order is not defined, so with several peers the choice is arbitrary.
     */
    private long getOtherUserId() {
        for (long uid : this.remoteUsers.keySet()) {
            if (uid != this.config.userId) {
                return uid;
            }
        }
        return 0;
    }

    /**
     * Example: 12 gives 1, 13 or 40 give 2, 11 gives 0.
     */
    private static int mapAudioProfile(int quality) {
        if (quality == 12) {
            return 1;
        }
        return quality >= 13 ? 2 : 0;
    }

    // Maps a connectivity type to the network type used by the net engine
    static int toNetType(int type) {
        // Example: 10 and 20 keep 2, 30 gives 12, 40 gives 1, 50 gives 11, anything else 0.
        int netType = 2;
        switch (type) {
            case 10:
            case 20:
                break;
            case 30:
                netType = 12;
                break;
            case 40:
                netType = 1;
                break;
            case 50:
                netType = 11;
                break;
            default:
                netType = 0;
                break;
        }
        return netType;
    }

    /**
     * Native voice is told the new route first; the app event is posted through AudioRouteTask.
     */
    @Override
    public final void onAudioRouteChanged(int routing, Set<Integer> set) {
        if (this.voiceEngine != null) {
            VoiceEngine voiceEngine = this.voiceEngine;
            if (voiceEngine.nativeEngine.acquire(false)) {
                VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                nativeEngine.notifyAudioRouter(nativeEngine.nativeHandle, routing);
            }
            voiceEngine.nativeEngine.release();
        }
        postEvent(this.handler, new AudioRouteTask(this, this.eventHandler, routing, set));
    }

    /**
     * Drops the event when the handler is null.
     */
    private static void postEvent(Handler handler, EventTask event) {
        if (handler != null) {
            MainThreadPoster.post(handler, event);
        }
    }

    /**
     * Captures the app handler when it is created; run skips dispatch when that handler was null.
     * postEvent runs dispatch on the main looper.
     */
    abstract static class EventTask implements Runnable {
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
    /**
     * Hooks the statistics monitor calls: it forwards session reports to the app, gates collection
     * on started, and lets the monitor pull native audio and video stats and fill session samples.
     */
    private final StatisticsMonitor.StatisticsCallback statsListener = new StatisticsMonitor.StatisticsCallback() {
        @Override
        public final void onStatsReport(final SessionStats stats) {
            final int state = stats.sessionState;
            // State 0 also sends the encoded video bitrate back to the net engine before the app
            // is told.
            if (state == 0) {
                RtcEngineImpl.this.netEngine.updateVideoEncodedBitrate((int) stats.txVideoEncodedBitrate);
            }
            RtcEngineImpl.postEvent(RtcEngineImpl.this.handler, new RtcEngineImpl.EventTask(RtcEngineImpl.this.eventHandler) {
                @Override
                final void dispatch(IRtcEventHandler handler) {
                    // States 0 and 2 go to onSessionStats and 1 to onLeaveChannel; other states
                    // are dropped.
                    switch (state) {
                        case 0:
                        case 2:
                            handler.onSessionStats(stats);
                            break;
                        case 1:
                            handler.onLeaveChannel(stats);
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        // Collection runs only while the call is started.
        @Override
        public final boolean isEnabled() {
            return started.get();
        }

        @Override
        public final void setNetworkListener(NetworkStatsCollector.NetworkListener listener) {
            // Copies the current videoQualityStrategy value into the listener's collector mode on each
            // registration.
            final int mode = videoQualityStrategy;
            NetworkStatsCollector.NetworkListener collector = listener;
            collector.collector.mode = mode;
        }

        // Returns -1 when acquire fails and 0 without a voice engine; otherwise the native count,
        // with the ids written into uids.
        @Override
        public final int getActiveUids(long[] uids) {
            int mixedChannels;
            if (voiceEngine != null) {
                VoiceEngine voice = voiceEngine;
                mixedChannels = -1;
                if (voice.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = voice.nativeEngine;
                    mixedChannels = nativeEngine.getMixedChannels(nativeEngine.nativeHandle, uids);
                }
                voice.nativeEngine.release();
            } else {
                mixedChannels = 0;
            }
            return mixedChannels;
        }

        // Zeroes the shared object, then returns it only if native code filled it; otherwise null.
        // Every call returns the same instance.
        @Override
        public final AudioReceiverStats getAudioReceiverStats(long peerId) {
            boolean ok = false;
            AudioReceiverStats receiverStat = receiverStats;
            receiverStat.jbFrameListSize = 0L;
            receiverStat.jbFrameListEffSize = 0L;
            receiverStat.jbPrefetch = 0L;
            receiverStat.jbEffLevel = 0L;
            receiverStat.jbNormal = 0L;
            receiverStat.jbPlc = 0L;
            receiverStat.jbCng = 0L;
            receiverStat.jbBlank = 0L;
            receiverStat.jbFec = 0L;
            receiverStat.jbMiss = 0L;
            receiverStat.jbBuffering = 0L;
            receiverStat.jbBufferEmpty = 0L;
            receiverStat.jbBufferDelay = 0L;
            if (RtcEngineImpl.this.voiceEngine != null) {
                VoiceEngine voice = RtcEngineImpl.this.voiceEngine;
                AudioReceiverStats audioReceiverStats = receiverStats;
                if (voice.nativeEngine.acquire(false))
                    ok = voice.nativeEngine.getAudioReceiverStats(voice.nativeEngine.nativeHandle, peerId, audioReceiverStats);
                voice.nativeEngine.release();
                if (ok) {
                    return receiverStats;
                }
            }
            return null;
        }

        // Same pattern as getAudioReceiverStats, for the jitter counters.
        @Override
        public final AudioJitterStats getAudioJitterStats(long peerId) {
            boolean flag = false;
            AudioJitterStats audioJitterStats = jitterStats;
            audioJitterStats.gapPacketCount = 0L;
            audioJitterStats.normalPacketCount = 0L;
            audioJitterStats.plcPacketCount = 0L;
            audioJitterStats.outdatePacketCount = 0L;
            audioJitterStats.freezeSessionRate = 0L;
            if (RtcEngineImpl.this.voiceEngine != null) {
                VoiceEngine voice = RtcEngineImpl.this.voiceEngine;
                if (voice.nativeEngine.acquire(false))
                    flag = voice.nativeEngine.getJitterStatistics(voice.nativeEngine.nativeHandle, peerId, audioJitterStats);
                voice.nativeEngine.release();
                if (flag) {
                    return jitterStats;
                }
            }
            return null;
        }

        // Returns null without a ready video engine, otherwise the channel's receive stats for
        // that peer.
        @Override
        public final int[] getJitterBuffer(long peerId) {
            if (videoEngine != null) {
                VideoEngine video = videoEngine;
                Trace.info("VideoEngine", "get receive channel statistics:" + peerId);
                if (video.isReady()) {
                    return video.channel.getReceiveStats(peerId);
                }
            }
            return null;
        }

        // Fills one sample slot. Audio config and handler stats come from native code, preset to
        // -1. Then global settings and net stats are written, followed by tx sample groups at the
        // current sample index and per-peer rx samples. It also refreshes rtt for
        // onRequestKeyFrame.
        @Override
        public final void setSlotWriter(SessionStatistic.SlotWriter slotWriter) {
            NetSessionInfo netSessionInfo = netEngine.getSessionInfo();
            NetStatInfo netinfo = netEngine.getStatInfo();
            if (voiceEngine != null) {
                // -1 marks values that native code did not fill, for instance when acquire fails.
                configStats.apmAecDelay = -1;
                configStats.apmAecNonlinear = -1.0F;
                configStats.apmAecType = -1;
                configStats.jitterType = -1;
                configStats.apmAecCompressLevel = -1;
                configStats.apmNsType = -1;
                configStats.apmNsLevel = -1;
                configStats.apmAgcType = -1;
                handlerStats.maxSentEnergy = -1;
                handlerStats.maxCapturedEnergy = -1;
                handlerStats.maxPlayoutEnergy = -1;
                VoiceEngine voiceEngine = RtcEngineImpl.this.voiceEngine;
                AudioConfigStats audioConfigStats = configStats;
                if (voiceEngine.nativeEngine.acquire(false))
                    voiceEngine.nativeEngine.getAudioConfigStats(voiceEngine.nativeEngine.nativeHandle, audioConfigStats);
                voiceEngine.nativeEngine.release();
                AudioHandlerStats audioHandlerStats = handlerStats;
                if (voiceEngine.nativeEngine.acquire(false))
                    voiceEngine.nativeEngine.getAudioHandlerStats(voiceEngine.nativeEngine.nativeHandle, audioHandlerStats);
                voiceEngine.nativeEngine.release();
            }
            // rtt is read by onRequestKeyFrame, so its smoothing is only as fresh as the last
            // stats pass.
            rtt = netinfo.rtt;
            VideoResolution videoResolution = videoEngine.getCaptureFormat();
            VideoEngine videoEngine = RtcEngineImpl.this.videoEngine;
            Trace.info("VideoEngine", "camera capability");
            VideoResolution cameraResolution;
            // 352x288 at 15 fps is reported when the video engine is not ready.
            if (!videoEngine.isReady()) {
                cameraResolution = new VideoResolution(352, 288, 15);
            } else {
                cameraResolution = videoEngine.capturer.getResolution();
            }

            String turnIp = netSessionInfo.turnIp;
            if (StringUtil.isNotEmpty(turnIp)) {
                SessionStatistic.setTurnIp(slotWriter.session, turnIp);
            }
            String proxyIp = netSessionInfo.proxyIp;
            SessionStatistic.setProxyIp(slotWriter.session, proxyIp);
            boolean live = liveMode && multiMode;
            SessionStatistic.setLive(slotWriter.session, live);
            boolean isMulti = multiMode;
            SessionStatistic.setMeeting(slotWriter.session, isMulti);
            long channel = config.channel;
            SessionStatistic.setCid(slotWriter.session, channel);
            int jitterType = configStats.jitterType;
            SessionStatistic.setAudioJbStrategy(slotWriter.session, jitterType);
            int videoInitBitrateMode = RtcEngineImpl.this.qosVideoInitBitrateMode;
            SessionStatistic.setQosGrayscaleType1(slotWriter.session, videoInitBitrateMode);
            int jitterVideoType = RtcEngineImpl.this.jitterVideoType;
            SessionStatistic.setQosGrayscaleType2(slotWriter.session, jitterVideoType);
            int grayscaleType3 = qosMinKeepAudioMode;
            SessionStatistic.setQosGrayscaleType3(slotWriter.session, grayscaleType3);
            int grayscaleType4 = qosTurnOffVideo;
            SessionStatistic.setQosGrayscaleType4(slotWriter.session, grayscaleType4);
            int apmAecDelay = configStats.apmAecDelay;
            SessionStatistic.setApmAecDelay(slotWriter.session, apmAecDelay);
            float aecNonlinear = configStats.apmAecNonlinear;
            SessionStatistic.setAecNonlinear(slotWriter.session, aecNonlinear);
            int aecType = configStats.apmAecType;
            SessionStatistic.setApmAecType(slotWriter.session, aecType);
            int apmAecCompressLevel = configStats.apmAecCompressLevel;
            SessionStatistic.setApmAecCompressLevel(slotWriter.session, apmAecCompressLevel);
            int apmNsType = configStats.apmNsType;
            SessionStatistic.setApmNsType(slotWriter.session, apmNsType);
            int apmNsLevel = configStats.apmNsLevel;
            SessionStatistic.setApmNsLevel(slotWriter.session, apmNsLevel);
            int apmAgcType = configStats.apmAgcType;
            SessionStatistic.setApmAgcType(slotWriter.session, apmAgcType);
            long userId = config.userId;
            SessionStatistic.setUid(slotWriter.session, userId);
            int connectState = RtcEngineImpl.this.authCode;
            SessionStatistic.setConnectState(slotWriter.session, connectState);
            String pushUrl = RtcEngineImpl.this.liveUrl;
            SessionStatistic.setPushUrl(slotWriter.session, pushUrl);
            boolean isP2p = p2pConnected;
            SessionStatistic.setP2p(slotWriter.session, isP2p);
            int rtt = netinfo.rtt;
            SessionStatistic.getRtts(slotWriter.session)[SessionStatistic.getSampleIndex(slotWriter.session)] = rtt;
            int jitter = netinfo.jitter;
            SessionStatistic.getRttMdevs(slotWriter.session)[SessionStatistic.getSampleIndex(slotWriter.session)] = jitter;
            int audioLostRate = netinfo.audioLostRate;
            SessionStatistic.getAudioLost(slotWriter.session)[SessionStatistic.getSampleIndex(slotWriter.session)] = audioLostRate;
            int videoLostRate = netinfo.videoLostRate;
            SessionStatistic.getVideoLost(slotWriter.session)[SessionStatistic.getSampleIndex(slotWriter.session)] = videoLostRate;
            long audioSendBitrateKbps = netinfo.audioSendBitrateKbps;
            SessionStatistic.setAudioSentBitrate(slotWriter.session, audioSendBitrateKbps);
            long videoSendBitrateKbps = netinfo.videoSendBitrateKbps;
            SessionStatistic.setVideoSentBitrate(slotWriter.session, videoSendBitrateKbps);

            // Net-reported and locally counted send rates are written side by side, realAKbpsN
            // from the net engine and realAKbps from the traffic buffer.
            long realAKbps = netinfo.audioSendBitrateKbps;
            long realVKbps = netinfo.videoSendBitrateKbps;
            int txBwKbps = netinfo.uplinkBandwidthKbps;
            int vdKbps = (int) netinfo.videoDelayNewBitrate;
            int vrlKbps = (int) netinfo.videoRttAndLostNewBitrate;
            int padKbps = (int) netinfo.paddingSendBitrateKbps;
            int vrr = netinfo.videoRedundancyRate;
            int vfkm = netinfo.videoFrameKMin;
            int vdfn = netinfo.videoDropFrameNum;
            int vin = netinfo.videoIFrameNum;
            // initTxSamples is called before each group, so the slot exists whichever group writes
            // first.
            SessionStatistic.initTxSamples(slotWriter.session);
            int rateSlot = SessionStatistic.getSampleIndex(slotWriter.session);
            SessionStatistic.getTxSamples(slotWriter.session)[rateSlot].realAKbpsN = realAKbps;
            SessionStatistic.getTxSamples(slotWriter.session)[rateSlot].realAKbps = SessionStatistic.getTxAudioStats(slotWriter.session).getKbps();
            SessionStatistic.getTxSamples(slotWriter.session)[rateSlot].realVKbpsN = realVKbps;
            SessionStatistic.getTxSamples(slotWriter.session)[rateSlot].realVKbps = SessionStatistic.getTxVideoStats(slotWriter.session).getKbps();
            SessionStatistic.getTxSamples(slotWriter.session)[rateSlot].txBwKbps = txBwKbps;
            SessionStatistic.getTxSamples(slotWriter.session)[rateSlot].vdKbps = vdKbps;
            SessionStatistic.getTxSamples(slotWriter.session)[rateSlot].vrlKbps = vrlKbps;
            SessionStatistic.getTxSamples(slotWriter.session)[rateSlot].padKbps = padKbps;
            SessionStatistic.getTxSamples(slotWriter.session)[rateSlot].vrr = vrr;
            SessionStatistic.getTxSamples(slotWriter.session)[rateSlot].vfkm = vfkm;
            SessionStatistic.getTxSamples(slotWriter.session)[rateSlot].vdfn = vdfn;
            SessionStatistic.getTxSamples(slotWriter.session)[rateSlot].vin = vin;

            // Sets the app frameRate next to the QoS fps from onRequestChangeVideoBitrate.
            int setVFps = RtcEngineImpl.this.frameRate;
            int qosVFps = RtcEngineImpl.this.videoFps;
            SessionStatistic.initTxSamples(slotWriter.session);
            int fpsSlot = SessionStatistic.getSampleIndex(slotWriter.session);
            SessionStatistic.getTxSamples(slotWriter.session)[fpsSlot].setVFps = setVFps;
            SessionStatistic.getTxSamples(slotWriter.session)[fpsSlot].qosVFps = qosVFps;
            long setKbps = RtcEngineImpl.this.maxBitrate;
            long qosVKbps = RtcEngineImpl.this.videoBitrateKbps;
            SessionStatistic.initTxSamples(slotWriter.session);
            int bitrateSlot = SessionStatistic.getSampleIndex(slotWriter.session);
            SessionStatistic.getTxSamples(slotWriter.session)[bitrateSlot].setKbps = setKbps;
            SessionStatistic.getTxSamples(slotWriter.session)[bitrateSlot].qosVKbps = qosVKbps;
            int videoQuality = RtcEngineImpl.this.videoQuality;
            int width = videoResolution.width;
            int height = videoResolution.height;
            int fps = videoResolution.frameRate;
            float videoScale = RtcEngineImpl.this.videoScale;
            SessionStatistic.initTxSamples(slotWriter.session);
            int resolutionSlot = SessionStatistic.getSampleIndex(slotWriter.session);
            SessionStatistic.getTxSamples(slotWriter.session)[resolutionSlot].setVQuality = SessionStatistic.mapCodecType(videoQuality);
            SessionStatistic.getTxSamples(slotWriter.session)[resolutionSlot].realVRes = width + "x" + height;
            SessionStatistic.getTxSamples(slotWriter.session)[resolutionSlot].vCapFps = fps;
            SessionStatistic.getTxSamples(slotWriter.session)[resolutionSlot].videoScale = videoScale;
            int camCapWidth = cameraResolution.width;
            int camCapHeight = cameraResolution.height;
            int camCapFps = cameraResolution.frameRate;
            SessionStatistic.initTxSamples(slotWriter.session);
            int cameraSlot = SessionStatistic.getSampleIndex(slotWriter.session);
            SessionStatistic.getTxSamples(slotWriter.session)[cameraSlot].camCapWidth = camCapWidth;
            SessionStatistic.getTxSamples(slotWriter.session)[cameraSlot].camCapHeight = camCapHeight;
            SessionStatistic.getTxSamples(slotWriter.session)[cameraSlot].camCapFps = camCapFps;
            int maxSentEnergy = RtcEngineImpl.this.handlerStats.maxSentEnergy;
            int arr = netinfo.aRedRate;
            int maxCapturedEnergy = RtcEngineImpl.this.handlerStats.maxCapturedEnergy;
            SessionStatistic.initTxSamples(slotWriter.session);
            int volumeSlot = SessionStatistic.getSampleIndex(slotWriter.session);
            SessionStatistic.getTxSamples(slotWriter.session)[volumeSlot].aVolume = maxSentEnergy;
            SessionStatistic.getTxSamples(slotWriter.session)[volumeSlot].arr = arr;
            SessionStatistic.getTxSamples(slotWriter.session)[volumeSlot].aCapVolume = maxCapturedEnergy;
            int maxPlayoutEnergy = RtcEngineImpl.this.handlerStats.maxPlayoutEnergy;
            // Playout energy goes to a separate per-slot array, not to the tx samples.
            int playoutSlot = SessionStatistic.getSampleIndex(slotWriter.session);
            int[] audioVolumes = SessionStatistic.getAudioVolumes(slotWriter.session);
            audioVolumes[playoutSlot] = maxPlayoutEnergy;
            int videoLongJumpFlag = netinfo.videoLongJumpFlag;
            int otherVersion = netinfo.otherVersion;
            SessionStatistic.initTxSamples(slotWriter.session);
            int versionSlot = SessionStatistic.getSampleIndex(slotWriter.session);
            SessionStatistic.getTxSamples(slotWriter.session)[versionSlot].vljf = videoLongJumpFlag;
            SessionStatistic.getTxSamples(slotWriter.session)[versionSlot].ov = otherVersion;
            int bweNetDelayMax = netinfo.bweNetDelayMax;
            int bweNetDelayMin = netinfo.bweNetDelayMin;
            int bweThresholdAdjustMax = netinfo.bweThresholdAdjustMax;
            int bweThresholdAdjustMin = netinfo.bweThresholdAdjustMin;
            SessionStatistic.initTxSamples(slotWriter.session);
            SessionStatistic.getTxSamples(slotWriter.session)[SessionStatistic.getSampleIndex(slotWriter.session)].bndMax = bweNetDelayMax;
            SessionStatistic.getTxSamples(slotWriter.session)[SessionStatistic.getSampleIndex(slotWriter.session)].bndMin = bweNetDelayMin;
            SessionStatistic.getTxSamples(slotWriter.session)[SessionStatistic.getSampleIndex(slotWriter.session)].btaMax = bweThresholdAdjustMax;
            SessionStatistic.getTxSamples(slotWriter.session)[SessionStatistic.getSampleIndex(slotWriter.session)].btaMin = bweThresholdAdjustMin;
            long videoIFrameK = netinfo.videoIFrameK;
            long videoIFrameN = netinfo.videoIFrameN;
            long videoPFrameK = netinfo.videoPFrameK;
            long videoPFrameN = netinfo.videoPFrameN;

            SessionStatistic.initTxSamples(slotWriter.session);
            int frameSlot = SessionStatistic.getSampleIndex(slotWriter.session);
            SessionStatistic.getTxSamples(slotWriter.session)[frameSlot].vIKbps = videoIFrameK;
            SessionStatistic.getTxSamples(slotWriter.session)[frameSlot].vINum = videoIFrameN;
            SessionStatistic.getTxSamples(slotWriter.session)[frameSlot].vPKbps = videoPFrameK;
            SessionStatistic.getTxSamples(slotWriter.session)[frameSlot].vPNum = videoPFrameN;

            long audioK = netinfo.audioK;
            long audioN = netinfo.audioN;
            SessionStatistic.initTxSamples(slotWriter.session);
            int audioSlot = SessionStatistic.getSampleIndex(slotWriter.session);
            SessionStatistic.getTxSamples(slotWriter.session)[audioSlot].aKbps = audioK;
            SessionStatistic.getTxSamples(slotWriter.session)[audioSlot].aNum = audioN;
            // setTxLdValues returns a writer on the same session, which is used below for the last
            // sequence and time.
            SessionStatistic.SlotWriter txldVal = slotWriter.setTxLdValues(netinfo.lostDistribution);
            long lastSeq = netEngine.getLastSeq();
            SessionStatistic.setLastSeq(txldVal.session, lastSeq);
            long lastTime = netEngine.getLastTime();
            SessionStatistic.setLastTime(txldVal.session, lastTime);

            // The local entry is skipped; every other user gets rx samples.
            Iterator iterator = remoteUsers.keySet().iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }

                Long peer = (Long) iterator.next();
                long peerId = peer.longValue();
                if (peerId != config.userId) {
                    NetRemoteStatInfo remoteStatInfo = netEngine.getRemoteStatInfo(peerId);
                    long audioRcvBytes = remoteStatInfo.audioRcvBytes;
                    long videoRcvBytes = remoteStatInfo.videoRcvBytes;
                    SessionStatistic.PeerRxStats peerRxStats = SessionStatistic.getOrCreatePeerStats(slotWriter.session, peerId);
                    long curTime = SystemClock.elapsedRealtime();
                    if (peerRxStats.lastNetTime != 0L) {
                        // Example: 20000 more audio bytes over 1000 ms gives 20000 * 8 / 1000 =
                        // 160 bits per ms, which is kbps. A peer's first pass only sets the
                        // baseline.
                        long timeInterval = curTime - peerRxStats.lastNetTime;

                        // bytes received since the previous sample, as bits per millisecond
                        peerRxStats.audioBn[SessionStatistic.getSampleIndex(slotWriter.session)] = ((audioRcvBytes - peerRxStats.lastAudioBytes) << 3) / timeInterval;
                        peerRxStats.videoBn[SessionStatistic.getSampleIndex(slotWriter.session)] = ((videoRcvBytes - peerRxStats.lastVideoBytes) << 3) / timeInterval;
                    }
                    // lastAudioBytes and lastVideoBytes hold cumulative received byte counts.
                    // Together with lastNetTime they are the baseline for the next call's rate.
                    peerRxStats.lastAudioBytes = audioRcvBytes;
                    peerRxStats.lastVideoBytes = videoRcvBytes;
                    peerRxStats.lastNetTime = curTime;
                    // Frame rate is 0 when the video engine is not ready.
                    int frameRate = !videoEngine.isReady() ? 0 : videoEngine.channel.getFrameRate(peerId);
                    int[] videoFrameRate = SessionStatistic.getOrCreatePeerStats(slotWriter.session, peerId).videoFrameRate;
                    videoFrameRate[SessionStatistic.getSampleIndex(slotWriter.session)] = frameRate;
                    int audioSourcePktDecodeRate = remoteStatInfo.audioSourcePktDecodeRate;
                    int audioFecPktDecodeRate = remoteStatInfo.audioFecPktDecodeRate;
                    int audioDecodeSlot = SessionStatistic.getSampleIndex(slotWriter.session);
                    peerRxStats.audioSourcePktDecodeRate[audioDecodeSlot] = audioSourcePktDecodeRate;
                    peerRxStats.audioFecPktDecodeRate[audioDecodeSlot] = audioFecPktDecodeRate;

                    int videoISourcePktDecodeRate = remoteStatInfo.videoISourcePktDecodeRate;
                    int videoIFecPktDecodeRate = remoteStatInfo.videoIFecPktDecodeRate;

                    int videoPSourcePktDecodeRate = remoteStatInfo.videoPSourcePktDecodeRate;
                    int videoPFecPktDecodeRate = remoteStatInfo.videoPFecPktDecodeRate;
                    int videoDecodeSlot = SessionStatistic.getSampleIndex(slotWriter.session);
                    peerRxStats.videoISourcePktDecodeRate[videoDecodeSlot] = videoISourcePktDecodeRate;
                    peerRxStats.videoIFecPktDecodeRate[videoDecodeSlot] = videoIFecPktDecodeRate;
                    peerRxStats.videoPSourcePktDecodeRate[videoDecodeSlot] = videoPSourcePktDecodeRate;
                    peerRxStats.videoPFecPktDecodeRate[videoDecodeSlot] = videoPFecPktDecodeRate;

                    SessionStatistic.SlotWriter rdVal = slotWriter.setNetRdValues(peerId, remoteStatInfo.networkReorderDistribution);
                    // decodeRes holds width, height and frame count; with no data each is reported
                    // as 0.
                    int[] decodeRes = !videoEngine.isReady() ? null : videoEngine.channel.getDecodeRes(peerId);
                    int decodeWidth = decodeRes != null ? decodeRes[0] : 0;
                    int decodeHeight = decodeRes != null ? decodeRes[1] : 0;
                    int decodeFrames = decodeRes != null ? decodeRes[2] : 0;
                    int decodeResSlot = SessionStatistic.getSampleIndex(rdVal.session);
                    SessionStatistic.PeerRxStats rdPeerRxStats = SessionStatistic.getOrCreatePeerStats(rdVal.session, peerId);
                    rdPeerRxStats.videoRes[decodeResSlot] = decodeWidth + "x" + decodeHeight;
                    rdPeerRxStats.videoFrames[decodeResSlot] = decodeFrames;

                    // renderRes holds width then height; 0 is used when unavailable.
                    int[] renderRes = !videoEngine.isReady() ? null : videoEngine.channel.getRenderRes(peerId);
                    int renderResSlot = SessionStatistic.getSampleIndex(rdVal.session);
                    int w = renderRes != null ? renderRes[0] : 0;
                    int h = renderRes != null ? renderRes[1] : 0;

                    rdPeerRxStats.videoRdOlr[renderResSlot] = h;
                    rdPeerRxStats.videoRdOhr[renderResSlot] = w;

                    int videoFrameNetDelayMax = remoteStatInfo.videoFrameNetDelayMax;
                    int videoFrameNetDelayMin = remoteStatInfo.videoFrameNetDelayMin;
                    int videoFrameRecoverRatio = remoteStatInfo.videoFrameRecoverRatio;
                    int videoRedundancyRate = (int) remoteStatInfo.videoRedundancyRate;
                    int videoFrameKMin = remoteStatInfo.videoFrameKMin;
                    int videoNotRecoverGapMax = remoteStatInfo.videoNotRecoverGapMax;
                    int videoIFrameBeforRecoverSuccessMax = remoteStatInfo.videoIFrameBeforRecoverSuccessMax;
                    int videoNetSlot = SessionStatistic.getSampleIndex(rdVal.session);
                    // Jitter-buffer delay bounds are always written as -1.
                    rdPeerRxStats.videoJbBdMax[videoNetSlot] = -1;
                    rdPeerRxStats.videoJbBdMin[videoNetSlot] = -1;
                    rdPeerRxStats.videoFndMax[videoNetSlot] = videoFrameNetDelayMax;
                    rdPeerRxStats.videoFndMin[videoNetSlot] = videoFrameNetDelayMin;
                    rdPeerRxStats.videoFrameRateRr[videoNetSlot] = videoFrameRecoverRatio;
                    rdPeerRxStats.videoRr[videoNetSlot] = videoRedundancyRate;
                    rdPeerRxStats.videoFkm[videoNetSlot] = videoFrameKMin;
                    rdPeerRxStats.videoNrgm[videoNetSlot] = videoNotRecoverGapMax;
                    rdPeerRxStats.videoIbrsm[videoNetSlot] = videoIFrameBeforRecoverSuccessMax;

                    // Per-peer video and audio loss rates go in the same sample slot.
                    int videoLossRateR = remoteStatInfo.videoLossRate;
                    int audioLossRateR = remoteStatInfo.audioLossRate;
                    int lossSlot = SessionStatistic.getSampleIndex(rdVal.session);
                    rdPeerRxStats.videoLr[lossSlot] = videoLossRateR;
                    rdPeerRxStats.audioLr[lossSlot] = audioLossRateR;
                }
            } while (true);
        }

        // Calls the observer for each user id except the local entry.
        @Override
        public final void forEachRemoteUser(StatsObserver observer) {
            for (Iterator iterator = remoteUsers.keySet().iterator(); iterator.hasNext();) {
                Long peer = (Long) iterator.next();
                long peerId = peer;
                if (peerId != config.userId) {
                    observer.onRemoteUser(peerId);
                }
            }
        }
    };
}
