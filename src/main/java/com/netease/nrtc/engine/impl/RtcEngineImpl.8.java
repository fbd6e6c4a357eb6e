package com.netease.nrtc.engine.impl;

import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.LongSparseArray;

import com.netease.nrtc.base.Checks;
import com.netease.nrtc.base.PermissionUtil;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.thread.ThreadUtils;
import com.netease.nrtc.config.CodecConfig;
import com.netease.nrtc.config.CodecConfigKey;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcChannelProfile;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.VideoRxStatistics;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.net.Netlib;
import com.netease.nrtc.net.auth_result;
import com.netease.nrtc.net.rtc_parameter;
import com.netease.nrtc.net.user_info;
import com.netease.nrtc.rec.RecordEngine;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.stats2.StatisticsMonitor;
import com.netease.nrtc.stats2.StatisticsMonitor$2;
import com.netease.nrtc.stats.counter.ByteCounter;
import com.netease.nrtc.stats.counter.JoinTimer;
import com.netease.nrtc.stats.counter.TrafficStats;
import com.netease.nrtc.utility.AndroidUtils;
import com.netease.nrtc.utility.event.EventCallback;
import com.netease.nrtc.utility.network.NetworkStateMonitor;
import com.netease.nrtc.video.VideoReceiverManager;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.video.engine.VideoResolutions;
import com.netease.nrtc.video.receive.VideoReceiver;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.VoiceEngineListener;
import com.netease.nrtc.voice.VoiceEngineNative;
import com.netease.nrtc.voice.codec.AudioCodecs;
import com.netease.nrtc.voice.device.manager.AudioStreamConfig;
import com.netease.nrtc.voice.device.manager.BluetoothManager;
import com.netease.nrtc.voice.device.manager.CallProximityManager;
import com.netease.nrtc.voice.device.manager.DeviceEngine;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class RtcEngineImpl extends IRtcEngine implements MediaSession.Callback, SessionListener,
        NetEngine.NetEventListener, RecordEngine.DataCallback, RecordEngine.StateCallback,
        NetworkStateMonitor.Listener, EventCallback, VideoEventListener, VoiceEngineListener,
        DeviceEngine.EventListener {

    private static volatile int sProtocolVersion;
    private int videoCodecIndex;
    private int audioCodecIndex;
    private int encodeResolution;
    private int authCode;
    private RtcConfig config;
    private int[] cpuLevels;
    private int audioMode;
    private MediaSession mediaSession = null;
    /**
     * The engine starts in state 1. Callbacks act only in state 3.
     */
    AtomicInteger engineState = new AtomicInteger(1);
    private AtomicBoolean started = new AtomicBoolean(false);
    private AtomicBoolean connectPending = new AtomicBoolean(false);
    private AtomicBoolean disconnectNotified = new AtomicBoolean(false);
    private AtomicInteger errorCount = new AtomicInteger(0);
    private boolean videoEnabled = false;
    private boolean p2pConnected = false;
    volatile int audioMode3 = 0;
    /**
     * The heartbeat state starts at -1. Audio packets arm the heartbeat check only in state 2.
     */
    private AtomicInteger heartbeatState = new AtomicInteger(-1);
    private volatile long lastActiveTime = 0L;
    int audioMode4 = 2;
    int playMode = 1;
    private int jitterSize = 1;
    boolean started2 = false;
    boolean heartbeatStarted = false;
    final Object lock = new Object();
    private LongSparseArray<user_info> pendingUsers = new LongSparseArray<>();
    // reports a heartbeat timeout once no audio has arrived for 5 s
    private Runnable heartbeatTask = new Runnable() {
        @Override
        public final void run() {
            // The task re-posts itself every 5 s while audio keeps arriving. E.g. last packet at
            // 12 s and a check at 18 s gives a 6 s gap, so the timeout fires and the task stops
            // rescheduling.
            if (SystemClock.elapsedRealtime() - RtcEngineImpl.this.lastActiveTime > 5000L) {
                RtcEngineImpl.this.onHeartbeatTimeout();
            } else {
                ThreadUtils.postDelayed(RtcEngineImpl.this.handler, this, 5000L);
            }
        }
    };
    private Handler handler;
    private IRtcEventHandler eventHandler;
    private String token;
    private final String appKey;
    private boolean audioCallProximity;
    private boolean multiMode;
    boolean audioHighQuality;
    private int timeoutMillis;
    private int decodeResolution;
    private Map<Long, RemoteUser> remoteUsers;
    NetEngine netEngine;
    private VoiceEngine voiceEngine;
    private VideoEngine videoEngine;
    private RecordEngine recorder;
    private DeviceEngine audioDevice;
    private final StatisticsMonitor reporter;

    /**
     * The handler is captured when the task is built. If it is null then, dispatch never runs.
     */
    abstract static class EventTask implements Runnable {
        private IRtcEventHandler handler;

        public EventTask(IRtcEventHandler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            if (this.handler != null) {
                this.dispatch(this.handler);
            }
        }

        abstract void dispatch(IRtcEventHandler handler);
    }

    @Override
    public final void onConnectedServer(auth_result result) {
        // Both flags are consumed with compareAndSet, so only the first connect callback after a
        // join or a reconnect reaches the notification branch below. Any later callback leaves
        // both flags false and only records authCode.
        boolean joining = connectPending.compareAndSet(true, false);
        boolean reconnecting = disconnectNotified.compareAndSet(true, false);
        authCode = result.code;
        // Code 101 queues a statistics task on the monitor's own handler. Code 200 stamps the join
        // timer, so signalElapsed and connectElapsed are measured up to this callback.
        switch (authCode) {
            case 101:
                {
                    StatisticsMonitor monitor = reporter;
                    ThreadUtils.post(monitor.handler, new StatisticsMonitor$2(monitor));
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
        if (joining || reconnecting) {
            Trace.debug("RtcEngineImpl", "onConnectedServer->" + result.toString());
            // State 3 is the only state in which connect, call and user callbacks act. Anything
            // else is just logged.
            if (engineState.get() != 3) {
                Trace.debug("RtcEngineImpl", "status not running");
            } else {
                boolean highQuality;
                // High quality audio survives only if it was requested, the server result allows
                // it, and the native engine reports device support. If acquire fails, the device
                // counts as unsupported and the flag is cleared.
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
                // A fresh join always reports onJoinedChannel, whatever the auth code. A reconnect
                // branches on authCode and errorCount instead.
                if (joining) {
                    postEvent2(handler, new EventTask(eventHandler) {
                        @Override
                        final void dispatch(IRtcEventHandler listener) {
                            listener.onJoinedChannel(result.code, result.audioFileName, result.videoFileName,
                                    RtcEngineImpl.this.reporter.joinTimer.joinElapsed());
                        }
                    });
                } else if (authCode == 200) {
                    // A successful reconnect clears the error count, so a later 101 is handled as
                    // a first failure again.
                    errorCount.set(0);
                } else {
                    int count = errorCount.get();
                    // A 101 retries login only when errorCount is exactly 1. The count is bumped
                    // to 2 before the retry, so another 101 falls through to onDisconnectServer
                    // instead of looping.
                    if (authCode == 101 && count == 1) {
                        Trace.debug("RtcEngineImpl", "relogin timeout, try again!");
                        errorCount.incrementAndGet();
                        restartLogin();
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
                        postEvent2(handler, new EventTask(eventHandler) {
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
                    rtc_parameter parameter = new rtc_parameter();
                    parameter.audio_parameter = AudioCodecs.defaultCodec(multiMode);
                    parameter.video_parameter = 5;
                    parameter.video_resolution = VideoResolutions.maxIndex(multiMode);
                    parameter.my_protocal_version = Netlib.version();
                    parameter.other_protocal_version = Netlib.version();
                    parameter.other_screen_resolution = 0;
                    parameter.other_net_type = toNetType(10);
                    onCallEstablished(parameter);
                }
            }
        }
    }

    private void applyNetTimeout() {
        // Whole seconds by integer division, e.g. 2500 ms gives 2 and 999 ms gives 0. Zero or
        // negative millis map to -1.
        int seconds = timeoutMillis > 0 ? timeoutMillis / 1000 : -1;
        netEngine.setTimeout(seconds);
    }

    @Override
    public final synchronized void onCallEstablished(rtc_parameter parameter) {
        Trace.debug("RtcEngineImpl", "onCallEstablished");
        Trace.debug("RtcEngineImpl", parameter.toString());
        if (engineState.get() != 3) {
            Trace.debug("RtcEngineImpl", "status not running");
        } else if (started.compareAndSet(false, true)) {
            // The session uses the lower of the two protocol versions, e.g. local 26 and remote 23
            // give 23. Below 24 high quality audio is turned off further down.
            sProtocolVersion = Math.min(parameter.my_protocal_version, parameter.other_protocal_version);
            Trace.debug("RtcEngineImpl", "my protocol version -> " + parameter.my_protocal_version);
            Trace.debug("RtcEngineImpl", "remote protocol version -> " + parameter.other_protocal_version);
            RemoteUser self = new RemoteUser();
            self.uid = config.userId;
            self.protocolVersion = sProtocolVersion;
            // The local user is entered in remoteUsers under its own uid, with the negotiated
            // protocol version.
            remoteUsers.put(config.userId, self);
            StatisticsMonitor monitor = reporter;
            long userId = config.userId;
            synchronized (monitor.lock) {
                monitor.localStats.uid = userId;
                monitor.localStats.joinedTimestamp = SystemClock.elapsedRealtime();
            }
            audioCodecIndex = parameter.audio_parameter;
            Trace.debug("RtcEngineImpl", "audio codec index -> " + audioCodecIndex);
            videoCodecIndex = parameter.video_parameter;
            Trace.debug("RtcEngineImpl", "video codec index -> " + videoCodecIndex);
            Trace.debug("RtcEngineImpl", "video other decode resolution index -> " + parameter.video_resolution);
            decodeResolution = parameter.video_resolution;
            // Local encoding never exceeds what the peer decodes, e.g. encode index 4 and decode
            // index 2 give 2.
            encodeResolution = Math.min(encodeResolution, decodeResolution);
            Trace.debug("RtcEngineImpl", "video encode resolution index -> " + encodeResolution);
            jitterSize = netEngine.jitterSize();
            Trace.debug("RtcEngineImpl", "jitter size -> " + jitterSize);
            if (sProtocolVersion < 24) {
                Trace.debug("RtcEngineImpl", "disable audio high quality");
                audioHighQuality = false;
            }
            postEvent2(handler, new EventTask(this.eventHandler) {
                @Override
                final void dispatch(IRtcEventHandler listener) {
                    listener.onCallEstablished();
                }
            });
            DeviceEngine device = this.audioDevice;
            int defaultDevice;
            // Index 0 is used for video calls and 2 for audio-only calls. It only applies if the
            // device engine has no default yet (-1).
            if (videoEnabled) {
                defaultDevice = 0;
            } else {
                defaultDevice = 2;
            }
            isMusicMode();
            Checks.notNull(Integer.valueOf(defaultDevice),
                    "RtcAudioDeviceManager start error, default audio device is null");
            Checks.notNull(this, "RtcAudioDeviceManager start error, event callback is null");
            Trace.debug("RtcAudioDeviceManager", "start");
            // Device start touches state that is checked against the expected thread. The
            // Bluetooth start repeats the same check.
            ThreadUtils.checkThread();
            // If the device engine is already running, none of the steps below repeat, including
            // audio focus, mode and receivers.
            if (device.state == DeviceEngine.State.RUNNING) {
                Trace.warn("RtcAudioDeviceManager", "AudioManager is already active");
            } else {
                Trace.info("RtcAudioDeviceManager", "AudioManager starts...");
                device.eventListener = this;
                device.state = DeviceEngine.State.RUNNING;
                // Mode, speakerphone and mute are read here, before setMode and setMicrophoneMute
                // below change them.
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
                // A result of 1 is AUDIOFOCUS_REQUEST_GRANTED, and hint 2 asks for transient gain.
                // A refused request is only logged and the start continues.
                if (device.audioManager.requestAudioFocus(device.audioFocusListener, streamType, 2) == 1) {
                    Trace.debug("RtcAudioDeviceManager",
                            "Audio focus request granted for " + DeviceEngine.streamTypeToString(streamType));
                } else {
                    Trace.warn("RtcAudioDeviceManager", "Audio focus request failed");
                }
                int mode;
                // Profile 1 uses MODE_NORMAL (0), and every other profile uses
                // MODE_IN_COMMUNICATION (3). An AUDIO_MODE entry in CodecConfig overrides either
                // one.
                if (EngineConfig.channelProfile == 1) {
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
                // The first volume log comes after 5 s and then repeats every 5 s. It reports the
                // max volumes of streams 2, 0 and 3 (ring, voice call, music).
                volumeLogger.timer = new Timer("VolumeLogger");
                volumeLogger.timer.schedule(volumeLogger.new LogTask(volumeLogger.audioManager.getStreamMaxVolume(2),
                        volumeLogger.audioManager.getStreamMaxVolume(0),
                        volumeLogger.audioManager.getStreamMaxVolume(3)), 5000L, 5000L);
                device.setMicrophoneMute(false);
                // Both selections are reset on every start, so a choice from an earlier session
                // does not carry over.
                device.userSelectedDevice = -1;
                device.selectedDevice = -1;
                if (device.defaultDevice == -1) {
                    device.defaultDevice = defaultDevice;
                }
                device.availableDevices.clear();
                BluetoothManager bluetooth = device.bluetoothManager;
                ThreadUtils.checkThread();
                Trace.info("BluetoothManager", "start");
                // Each failed precondition leaves the Bluetooth state as it was and the audio
                // start continues without Bluetooth. Only an UNINITIALIZED manager proceeds.
                if (!PermissionUtil.hasBluetoothPermission(bluetooth.context)) {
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
                        // Profile 1 is BluetoothProfile.HEADSET.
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
                            // The state leaves UNINITIALIZED only after the proxy and receiver are
                            // registered. A repeated start then stops at the Invalid BT state
                            // branch.
                            bluetooth.state = BluetoothManager.State.HEADSET_UNAVAILABLE;
                            Trace.info("BluetoothManager", "start done: BT state=" + bluetooth.state);
                        }
                    }
                }
                // This runs after the Bluetooth start, so the headset state found there is
                // included in the first device update.
                device.updateAudioDeviceState();
                AndroidUtils.registerReceiver(device.context, device.wiredHeadsetReceiver,
                        new IntentFilter("android.intent.action.HEADSET_PLUG"));
                CallProximityManager proximity = device.proximityManager;
                Trace.debug("CallProximityManager", "start tracking");
                // The sensorRegistered flag keeps the listener from being registered twice. Delay
                // 3 is SENSOR_DELAY_NORMAL.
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
                        "audio profile is: " + RtcChannelProfile.toString(EngineConfig.channelProfile));
                Trace.debug("RtcAudioDeviceManager", "audio mode is: " + DeviceEngine.modeToString(mode));
                Trace.debug("RtcAudioDeviceManager", "stream type is: " + DeviceEngine.streamTypeToString(streamType));
                Trace.debug("RtcAudioDeviceManager", "audio source is: " + DeviceEngine.audioSourceToString(audioSource));
                Trace.info("RtcAudioDeviceManager", "AudioManager started");
            }
            // The proximity sensor is used only for audio-only calls, and only when
            // audioCallProximity is set.
            this.audioDevice.setProximityEnabled(!videoEnabled && audioCallProximity);
            NetworkStateMonitor monitorInstance = NetworkStateMonitor.getInstance();
            int netLevel;
            // Multi mode always reports level 0. Otherwise only remote net types 1, 2, 11 and 12
            // map to a nonzero level, and any other type gives 0.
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
            // An audience member sends nothing. For other roles, a voice send failure is reported
            // as device event 3002, yet video send is still attempted.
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
            // Users that joined before the call started are replayed now. Since started is already
            // true they are processed, not re-queued, and the list is then cleared.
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

    @Override
    public final void onP2PState(int state) {
        Trace.debug("RtcEngineImpl", "onP2PState->" + state);
        // Only state 4 counts as connected. Any other state clears the flag.
        p2pConnected = state == 4;
    }

    @Override
    public final synchronized void onUserJoin(long uid, user_info userInfo) {
        Trace.debug("RtcEngineImpl", "onUserJoin->" + uid + ", " + userInfo.toString());
        // Before the call starts, joins are only queued by uid. A second join for the same uid
        // replaces the earlier user_info.
        if (!started.get()) {
            pendingUsers.put(uid, userInfo);
            Trace.debug("RtcEngineImpl", "pending user");
        } else if (engineState.get() != 3) {
            Trace.debug("RtcEngineImpl", "status not running");
        } else {
            // A repeated join tears down all existing channels for that uid but keeps its
            // RemoteUser entry. The protocol version and join type from the new user_info are not
            // applied.
            if (remoteUsers.containsKey(uid)) {
                videoEngine.stopRender(uid);
                videoEngine.stopReceive(uid);
                videoEngine.deleteChannel(uid);
                voiceEngine.stopReceivingRemote(uid);
                voiceEngine.deleteChannel(uid);
                voiceEngine.stopPlayRemote(uid);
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
            synchronized (monitor.lock) {
                // Old statistics for the uid are dropped first, so the receive stats created below
                // start from this join's timestamp.
                monitor.removeUser(uid);
                long elapsedRealtime = SystemClock.elapsedRealtime();
                if (monitor.voiceRxStats.get(uid) == null) {
                    VoiceRxStatistics statistics = new VoiceRxStatistics();
                    statistics.uid = uid;
                    statistics.joinedTimestamp = elapsedRealtime;
                    monitor.voiceRxStats.put(uid, statistics);
                }
                if (monitor.videoRxStats.get(uid) == null) {
                    VideoRxStatistics statistics = new VideoRxStatistics();
                    statistics.uid = uid;
                    statistics.joinedTimestamp = elapsedRealtime;
                    monitor.videoRxStats.put(uid, statistics);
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
            // Sync state is sent only after the join event is queued.
            notifySyncState(MediaSession.EventType.SYNC_ALL_STATUS, uid);
        }
    }

    @Override
    public final synchronized void onUserLeave(long uid, int reason) {
        Trace.debug("RtcEngineImpl", "onUserLeave->" + uid + " #" + reason);
        if (engineState.get() != 3) {
            Trace.debug("RtcEngineImpl", "status not running");
        } else {
            stopVoicePlayout(uid);
            stopVoiceReceiving(uid);
            deleteVoiceChannel(uid);
            stopVideoRendering(uid);
            stopVideoReceive2(uid);
            deleteVideoChannel(uid);
            remoteUsers.remove(Long.valueOf(uid));
            mediaSession.removeUser(uid);
            adjustVideoFrameRate();
            Trace.debug("RtcEngineImpl", "user remained->" + remoteUsers.size());
            // The removed statistics are handed to the listener with the leave reason.
            RtcStats stats = reporter.removeUser(uid);
            postEvent(handler, new EventTask(eventHandler) {
                @Override
                final void dispatch(IRtcEventHandler listener) {
                    listener.onUserLeave(uid, stats, reason);
                }
            });
        }
    }

    @Override
    public final void onReceiveVideo(byte[] data, long uid, int payloadType, int length) {
        // Packets that arrive before the call starts are dropped and not counted.
        if (started.get()) {
            VideoEngine video = this.videoEngine;
            if (video.isInitialized()) {
                VideoReceiverManager manager = video.receiverManager;
                try {
                    // A read lock lets several packets be delivered at once. A uid with no
                    // receiver is dropped silently.
                    manager.lock.readLock().lock();
                    VideoReceiver receiver = manager.receivers.get(uid);
                    if (receiver != null) {
                        receiver.onPacket(payloadType, data, length);
                    }
                } finally {
                    manager.lock.readLock().unlock();
                }
            }
            // Bytes are counted even when the video engine is not initialized or no receiver
            // exists for the uid.
            TrafficStats traffic = reporter.trafficStats;
            long bytes = length;
            traffic.videoBytes.add(bytes);
            ByteCounter counter = traffic.videoBytesByUser.get(uid);
            if (counter == null) {
                counter = new ByteCounter();
                traffic.videoBytesByUser.put(uid, counter);
            }
            counter.add(bytes);
        }
    }

    @Override
    public final void onVideoReset(long uid) {
        if (started.get()) {
            VideoEngine video = this.videoEngine;
            if (video.isInitialized()) {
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

    @Override
    public final void onVideoRefresh() {
        if (started.get()) {
            videoEngine.refresh();
        }
    }

    @Override
    public final void onReceiveAudio(byte[] data, long uid, int timestamp, int length, int payloadType) {
        if (started.get()) {
            VoiceEngine voice = this.voiceEngine;
            long packetTimestamp = timestamp;
            // If the native engine can't be acquired, the packet is not delivered but its bytes
            // are still counted below.
            if (voice.nativeEngine.acquire(false)) {
                VoiceEngineNative engine = voice.nativeEngine;
                engine.receivePacket(engine.nativeHandle, uid, data, 0, length, packetTimestamp, payloadType);
            }
            voice.nativeEngine.release();
            TrafficStats traffic = reporter.trafficStats;
            long bytes = length;
            traffic.audioBytes.add(bytes);
            ByteCounter counter = traffic.audioBytesByUser.get(uid);
            if (counter == null) {
                counter = new ByteCounter();
                traffic.audioBytesByUser.put(uid, counter);
            }
            counter.add(bytes);
            // Heartbeat tracking applies only in mode 2. Every packet refreshes lastActiveTime,
            // which heartbeatTask compares against.
            if (audioMode3 == 2) {
                lastActiveTime = SystemClock.elapsedRealtime();
                // The first audio seen in heartbeat state 2 posts AudioArrivedTask and arms the 5
                // s check. The heartbeatStarted flag then makes later packets return early.
                if (heartbeatState.get() == 2) {
                    synchronized (this.lock) {
                        if (heartbeatStarted) {
                            return;
                        }
                    }
                    ThreadUtils.post(handler, new AudioArrivedTask(this));
                    // The pending check is removed before the new post, so at most one heartbeat
                    // check is queued.
                    ThreadUtils.removeCallbacks(handler, heartbeatTask);
                    ThreadUtils.postDelayed(handler, heartbeatTask, 5000L);
                    synchronized (this.lock) {
                        heartbeatStarted = true;
                    }
                }
            }
        }
    }
}
