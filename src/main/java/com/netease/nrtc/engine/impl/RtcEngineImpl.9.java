package com.netease.nrtc.engine.impl;

import android.os.Handler;
import android.os.SystemClock;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.Size;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.thread.MainThreadPoster;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.net.NetStatInfo;
import com.netease.nrtc.net.Netlib;
import com.netease.nrtc.rec.RecordEngine;
import com.netease.nrtc.sdk.common.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.stats2.StatisticsMonitor;
import com.netease.nrtc.stats2.StatsKeys;
import com.netease.nrtc.utility.control.AudioBitrate;
import com.netease.nrtc.utility.control.BitrateController;
import com.netease.nrtc.utility.network.ConnectivityListener;
import com.netease.nrtc.utility.network.NetworkUtil;
import com.netease.nrtc.video.engine.HwCodecState;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.VoiceEngineListener;
import com.netease.nrtc.voice.VoiceEngineNative;
import com.netease.nrtc.voice.device.MicrophoneUtil;
import com.netease.nrtc.voice.device.engine.DeviceEngine;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class RtcEngineImpl extends IRtcEngine implements MediaSession.Callback, SessionListener, NetEngine.NetEventListener, RecordEngine.Callback, RecordEngine.Listener, BitrateController.Listener, ConnectivityListener, VideoEventListener, VoiceEngineListener, DeviceEngine.Listener {
    private static volatile int protocolVersion;
    private volatile long videoBitrateKbps;
    private volatile int videoFps;
    private volatile float videoScale;
    private RtcConfig config;
    private long[] recvSsrcs;
    private int[] speakerVolumes;
    private MediaSession mediaSession = null;
    /**
     * Starts at 1; most network callbacks act only once it is 3.
     */
    AtomicInteger channelStatus = new AtomicInteger(1);
    private AtomicBoolean sessionJoined = new AtomicBoolean(false);
    private AtomicBoolean mediaReady = new AtomicBoolean(false);
    private AtomicInteger retryCount = new AtomicInteger(0);
    int videoQualityStrategy = 2;
    boolean released = false;
    private int rtt = 0;
    private long lastForceKeyFrameTime = 0L;
    final Object lock = new Object();
    private long lastKeyFrameRequestTime = 0L;
    private long lastRttCheckTime = 0L;
    private int avgRtt = -1;
    private Handler handler;
    private IRtcEventHandler eventHandler;
    private String appKey;
    private boolean multiMode;
    private boolean videoFpsReported;
    boolean started;
    private boolean audioMuteLocalStream;
    private Map<Long, RemoteUser> remoteUsers;
    NetEngine netEngine;
    private VoiceEngine voiceEngine;
    private VideoEngine videoEngine;
    private DeviceEngine audioDevice;
    private final StatisticsMonitor reporter;

    @Override
    public final void onDisconnectServer(final int code) {
        Trace.info("RtcEngineImpl", "onDisconnectServer:" + code);
        // Server events are ignored unless channelStatus is 3, the state the log calls running.
        if (this.channelStatus.get() != 3) {
            Trace.info("RtcEngineImpl", "status not running");
            return;
        }
        // Relogin only happens in multiMode for code 1. getAndIncrement runs only when the earlier
        // conditions hold, so the counter allows two attempts (values 0 and 1). Nothing in this
        // method resets it.
        if (this.multiMode && code == 1 && shouldRelogin() && this.retryCount.getAndIncrement() < 2) {
            Trace.info("RtcEngineImpl", "disconnect server, login again!");
            relogin();
        }
        // The event reaches the app only while mediaReady is false, whether or not a relogin was
        // just started.
        if (!this.mediaReady.get()) {
            postEvent(this.handler, new EventTask(this.eventHandler) {
                @Override
                final void dispatch(IRtcEventHandler handler) {
                    handler.onDisconnectServer(code);
                }
            });
        }
    }

    @Override
    public final void onSelfLeave() {
        Trace.info("RtcEngineImpl", "onSelfLeave");
        this.reporter.reportSessionState(1);
    }

    @Override
    public final void onPeerDisconnected() {
        Trace.info("RtcEngineImpl", "onPeerDisconnected");
    }

    @Override
    public final void onNetQualityChange(final long uid, final int quality, NetStatInfo stats) {
        Trace.info("RtcEngineImpl", "onNetQualityChange->" + quality);
        if (this.channelStatus.get() != 3) {
            Trace.info("RtcEngineImpl", "status not running");
            return;
        }
        // When stats is null, the event still fires, with a NetStats holding its default values.
        final NetStats netStats = new NetStats();
        if (stats != null) {
            // Packet loss is fed to the voice engine only for the local user's report. For
            // example, audioLostRate 5 becomes 0.05.
            if (uid == this.config.userId) {
                VoiceEngine voiceEngine = this.voiceEngine;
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

    @Override
    public final void onRequestChangeVoiceBitrate(int kbps) {
        Trace.info("RtcEngineImpl", "onRequestChangeVoiceBitrate->" + kbps + " kbps");
        if (this.channelStatus.get() != 3) {
            Trace.info("RtcEngineImpl", "status not running");
        } else if (this.voiceEngine != null) {
            VoiceEngine voiceEngine = this.voiceEngine;
            // The kbps value is multiplied in int and then widened to long; for example, 32 kbps
            // becomes 32000.
            long bitrate = kbps * 1000;
            if (voiceEngine.nativeEngine.acquire(false)) {
                VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
                nativeEngine.setSendCodecRate(nativeEngine.nativeHandle, bitrate);
            }
            voiceEngine.nativeEngine.release();
        }
    }

    @Override
    public final void onPeerNetTypeChange(int netType) {
        Trace.info("RtcEngineImpl", "onPeerNetTypeChange->" + netType);
        if (this.channelStatus.get() != 3) {
            Trace.info("RtcEngineImpl", "status not running");
        } else {
            BitrateController.getInstance().setPeerNetType(netType);
        }
    }

    @Override
    public final void onProtocolIncompatible(final int status) {
        Trace.info("RtcEngineImpl", "onProtocolIncompatible->" + status);
        if (this.channelStatus.get() != 3) {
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

    @Override
    public final void onRequestChangeSendFrequency(int freq) {
        Trace.info("RtcEngineImpl", "onRequestChangeSendFrequency->" + freq);
    }

    @Override
    public final void applyVideoParams(int bitrate, int fps) {
        if (this.channelStatus.get() != 3) {
            Trace.info("RtcEngineImpl", "status not running");
        } else if (this.videoEngine.isStarted()) {
            VideoEngine videoEngine = this.videoEngine;
            if (videoEngine.isReady()) {
                videoEngine.encoder.applyParams(bitrate, fps);
            }
        }
    }

    @Override
    public final void onRequestChangeVideoBitrate(int kbps, int fps, float scale) {
        Trace.debug("RtcEngineImpl", "onRequestChangeVideoBitrate->" + kbps + "kbps, fps:" + fps + ", res:" + scale);
        // Only kbps of 0 or more updates the stored bitrate, fps and scale. These are stored even
        // when status is not 3 or video is not started.
        if (kbps >= 0) {
            this.videoBitrateKbps = kbps;
            this.videoFps = fps;
            this.videoScale = scale;
        }
        if (this.channelStatus.get() == 3 && this.videoEngine.isStarted()) {
            VideoEngine videoEngine = this.videoEngine;
            // kbps * 1000 is int arithmetic; for example, 800 kbps gives 800000 bps.
            int bps = kbps * 1000;
            Trace.debug("VideoEngine", "set bitrate: " + bps + "bps, fps:" + fps + ", scale:" + scale);
            if (videoEngine.isReady()) {
                videoEngine.encoder.setBitrate(bps, fps, scale);
            }
        }
    }

    @Override
    public final void onCommandReceived(byte[] buffer, long uid) {
        // Commands from uids not in remoteUsers are dropped. Bytes are decoded with the platform
        // default charset, which is UTF-8 on Android, matching sendCommand.
        if (buffer != null && this.mediaSession != null && this.remoteUsers.containsKey(uid)) {
            this.mediaSession.handleCommand(new String(buffer), uid);
        }
    }

    @Override
    public final void onLiveEvent(int event) {
        Trace.info("RtcEngineImpl", "onLiveEvent:" + event);
        if (this.eventHandler != null) {
            this.eventHandler.onLiveEvent(event);
        }
    }

    @Override
    public final void sendAudioData(byte[] data, int len, int timestamp) {
        if (this.netEngine != null) {
            NetEngine netEngine = this.netEngine;
            if (netEngine.loggedIn.get()) {
                Netlib netlib = netEngine.netlib;
                netlib.sendAudio(netlib.nativeHandle, data, len, timestamp);
            }
            // Traffic is counted even when not logged in and nothing was sent.
            this.reporter.buffer.audioTraffic.add(len);
        }
    }

    @Override
    public final void sendVideoData(byte[] data, int len, int timestamp) {
        if (this.netEngine != null) {
            NetEngine netEngine = this.netEngine;
            if (netEngine.loggedIn.get()) {
                Netlib netlib = netEngine.netlib;
                netlib.sendVideo(netlib.nativeHandle, data, len, timestamp);
            }
            this.reporter.buffer.videoTraffic.add(len);
            // The first sent frame only stamps the clock. After that, peers with protocolVersion
            // below 34 outside multiMode get a forced key frame when more than 1000 ms have passed
            // since the last one.
            if (this.lastForceKeyFrameTime == 0L) {
                this.lastForceKeyFrameTime = SystemClock.elapsedRealtime();
            } else {
                long now = SystemClock.elapsedRealtime();
                // Peers on old protocol versions get a forced key frame at most once per second
                if (now - this.lastForceKeyFrameTime > 1000L && protocolVersion < 34 && !this.multiMode) {
                    this.lastForceKeyFrameTime = now;
                    this.videoEngine.requestKeyFrame();
                    Trace.info("RtcEngineImpl", "#S force_Iframe for old version!");
                }
            }
        }
    }

    @Override
    public final synchronized int muteRemoteAudioStream(long uid, boolean mute) {
        // Playout is started or stopped only when the muted state actually changes. The result is
        // always 0.
        if (mute) {
            if (!remoteAudioStreamMuted(uid)) {
                stopVoicePlayout(uid);
            }
        } else if (remoteAudioStreamMuted(uid)) {
            startVoicePlayout(uid);
        }
        return 0;
    }

    @Override
    public final synchronized int muteLocalAudioStream(boolean mute) {
        // Audience users cannot mute the local stream and get -1.
        if (isAudience()) {
            Trace.info("RtcEngineImpl", "audience unsupported muteLocalAudioStream");
            return -1;
        }
        StatsKeys.record(StatsKeys.MUTE_LOCAL_AUDIO);
        this.voiceEngine.setMute(mute);
        this.audioMuteLocalStream = mute;
        // Peers are told of the mute only after the session is joined; the local mute applies
        // either way.
        if (this.sessionJoined.get()) {
            notifySyncState(MediaSession.SyncType.SYNC_AUDIO_MUTE, -1L);
        }
        return 0;
    }

    @Override
    public final synchronized boolean localAudioStreamMuted() {
        boolean z = false;
        VoiceEngine voiceEngine = this.voiceEngine;
        if (voiceEngine.nativeEngine.acquire(false)) {
            VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
            z = nativeEngine.isMute(nativeEngine.nativeHandle);
        }
        voiceEngine.nativeEngine.release();
        return z;
    }

    @Override
    public final synchronized boolean remoteAudioStreamMuted(long uid) {
        boolean playing = false;
        VoiceEngine voiceEngine = this.voiceEngine;
        if (voiceEngine.nativeEngine.acquire(false)) {
            VoiceEngineNative nativeEngine = voiceEngine.nativeEngine;
            playing = nativeEngine.playing(nativeEngine.nativeHandle, uid);
        }
        return !playing;
    }

    @Override
    public final synchronized boolean isSpeakerphoneOn() {
        DeviceEngine deviceEngine = this.audioDevice;
        MainThreadPoster.checkThread();
        return deviceEngine.audioRoute == 0;
    }

    @Override
    public final synchronized int setSpeakerphoneOn(boolean on) {
        DeviceEngine deviceEngine = this.audioDevice;
        // Speakerphone on selects route 0 and off selects route 2. isSpeakerphoneOn reports true
        // only for route 0.
        int i = 0;
        if (!on) {
            i = 2;
        }
        deviceEngine.setAudioRoute(i);
        StatsKeys.record(StatsKeys.SET_SPEAKERPHONE);
        return 0;
    }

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

    @Override
    public final int pushExternalAudioData(byte[] data, int len, int timestamp, int offset, int size, boolean endpoint) {
        StatsKeys.record(StatsKeys.PUSH_EXTERNAL_AUDIO);
        Preconditions.checkNotNull(data, "audio data is null");
        // Each sample takes two bytes, so len samples need len * 2 bytes. For example, 480 samples
        // need at least 960 bytes. Both checks run before the join check, so bad data fails even
        // when not joined.
        Preconditions.checkArgument(len << 1 <= data.length, "audio data samples illegality");
        // Returns -1 before the session is joined and -2 without a voice engine. Otherwise the
        // voice engine's result is passed through.
        if (!this.sessionJoined.get()) {
            return -1;
        }
        if (this.voiceEngine == null) {
            return -2;
        }
        return this.voiceEngine.pushExternalAudioData(data, len, timestamp, offset, size, endpoint);
    }

    @Override
    public final void sendCommand(String data, long uid) {
        if (this.sessionJoined.get() && this.channelStatus.get() == 3 && this.netEngine != null) {
            NetEngine netEngine = this.netEngine;
            if (netEngine.loggedIn.get()) {
                // Encoded as UTF-8 to match the decoding in onCommandReceived.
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

    @Override
    public final void onCameraStatusChange(final long userId, final boolean open) {
        Trace.info("RtcEngineImpl", "onCameraStatusChange->" + userId + "#" + open);
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                // The camera "open" flag is inverted into a mute-video flag.
                handler.onUserMuteVideo(userId, !open);
            }
        });
    }

    @Override
    public final void onRtcModeChange(final long uid, final int mode) {
        Trace.info("RtcEngineImpl", "onRtcModeChange->" + uid + "#" + mode);
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                // Video counts as enabled only for mode 2.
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

    @Override
    public final void onVideoDeviceEvent(final long userId, final int event, final String desc) {
        Trace.info("RtcEngineImpl", "onVideoDeviceEvent->" + userId + "#" + event + "#" + desc);
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onDeviceEvent(mapVideoDeviceEvent(event), desc);
            }
        });
    }

    @Override
    public final void requestKeyFrame(final long uid) {
        // Old protocol peers are throttled harder
        int delayMs = 30;
        // The minimum spacing is 30 ms, or 500 ms for peers with protocolVersion below 34 outside
        // multiMode.
        if (protocolVersion < 34 && !this.multiMode) {
            delayMs = 500;
        }
        if (SystemClock.elapsedRealtime() - this.lastKeyFrameRequestTime > delayMs) {
            // The sync notice is posted to the handler thread, but the timestamp below is updated
            // at once on the caller's thread. Calls arriving before the post runs are therefore
            // dropped.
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

    @Override
    public final void onVideoFpsReported(final long uid, final int fps) {
        // Frame rate reports are forwarded only when videoFpsReported is set.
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

    @Override
    public final void onVideoSenderCodecChanged(int codec) {
        Trace.info("RtcEngineImpl", "onVideoSenderCodecChanged->" + codec);
        MainThreadPoster.runOnMainThread(new CodecChangeTask(this, codec));
    }

    @Override
    public final boolean onVideoFrame(VideoFrame frame, boolean extend) {
        StatsKeys.record(StatsKeys.VIDEO_FRAME_FILTER);
        // With no event handler, every frame passes; otherwise the handler's filter decides.
        return this.eventHandler == null || this.eventHandler.onVideoFrameFilter(frame, extend);
    }

    @Override
    public final void onRequestKeyFrame(long uid) {
        int currentRtt = this.rtt;
        // Smoothed RTT: follows drops immediately, rises slowly
        if (this.avgRtt == -1) {
            this.avgRtt = currentRtt;
        } else if (currentRtt < this.avgRtt) {
            this.avgRtt = currentRtt;
        } else {
            // Smoothed RTT takes any drop at once and moves only 10% toward a rise. For example,
            // avgRtt 100 and rtt 200 gives 90 + 20 = 110, while rtt 50 sets it straight to 50. The
            // -1 start value means no sample yet.
            this.avgRtt = (int) (((double) this.avgRtt) * 0.9d + ((double) currentRtt) * 0.1d);
        }
        if (this.lastRttCheckTime == 0) {
            this.lastRttCheckTime = SystemClock.elapsedRealtime();
        }
        long now = SystemClock.elapsedRealtime();
        // Key frame requests are spaced by at least 200 ms, or by the smoothed RTT when it is
        // larger. With avgRtt 120 the gap is 200 ms; with 350 it is 350 ms. The first call only
        // sets the clock, so no request goes out until a later call.
        int fRtt = Math.max(this.avgRtt, 200);
        if (now - this.lastRttCheckTime > ((long) fRtt)) {
            Trace.info("RtcEngineImpl", "#Drop #Process onRequestKeyFrame->" + uid + "mAvgRTT : " + this.avgRtt + "mRtt : " + currentRtt);
            this.videoEngine.requestKeyFrame();
            this.lastRttCheckTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public final void onBitrateChange(boolean rxAudioDRChanged, boolean txAudioDRChanged, boolean videoDRChanged) {
        if (this.channelStatus.get() == 3) {
            if (rxAudioDRChanged || txAudioDRChanged) {
                AudioBitrate rates = BitrateController.getInstance().getAudioBitrate();
                // The controller gives audio rates in bps; the net engine is given kbps, so 64000
                // becomes 64.
                this.netEngine.updateAudioBitrate(rates.receiveBitrate / 1000, rates.sendBitrate / 1000,
                        BitrateController.getInstance().audioParams.codec,
                        BitrateController.getInstance().audioParams.sampleRate);
                Trace.info("RtcEngineImpl", "onChange : audio bitrate -> " + rates.toString());
            }
            if (videoDRChanged) {
                Size resolution = BitrateController.getInstance().videoParams.getResolution();
                int frameRate = BitrateController.getInstance().videoParams.frameRate;
                int netType = toNetType(NetworkUtil.getNetworkType(AppContext.context));
                int kbps = this.netEngine.computeVideoBitrate(resolution.width, resolution.height, frameRate, netType);
                BitrateController controller = BitrateController.getInstance();
                // The net engine returns kbps, while defaultBitrate is stored in bps. For example,
                // 600 becomes 600000.
                int bps = kbps * 1000;
                Trace.info("Controller", "update video default bitrate:" + bps + "bps");
                controller.videoParams.defaultBitrate = bps;
                this.netEngine.setVideoProfile(HwCodecState.forSize(resolution.width, resolution.height));
                Trace.info("RtcEngineImpl", "onChange : video bitrate -> " + kbps);
            }
        }
    }

    @Override
    public final void onConnectionTypeChanged(final int netType) {
        Trace.info("RtcEngineImpl", "onConnectionTypeChanged (" + netType + ")");
        // The connection change always reaches the app, even when no config is set.
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onConnectionTypeChanged(netType);
            }
        });
        if (this.config != null) {
            // For any type other than 70 with a config present, a relogin follows whatever the
            // status. The net type itself is pushed only in status 3.
            if (netType != 70) {
                if (this.channelStatus.get() == 3) {
                    this.netEngine.setNetType(toNetType(netType));
                }
                relogin();
            }
        }
    }

    @Override
    public final void onAudioDeviceEvent(final int event, final String desc) {
        Trace.info("RtcEngineImpl", "onAudioDeviceEvent->" + event + "#" + desc);
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onDeviceEvent(mapAudioDeviceEvent(event), desc);
            }
        });
    }

    @Override
    public final boolean onAudioFrame(AudioFrame frame) {
        StatsKeys.record(StatsKeys.AUDIO_FRAME_FILTER);
        // With no event handler, every audio frame passes; otherwise the handler's filter decides.
        if (this.eventHandler == null || this.eventHandler.onAudioFrameFilter(frame)) {
            return true;
        }
        return false;
    }

    @Override
    public final void onReportSpeaker(final int size, long[] ssrcs, int[] levels, final int mixedEnergy) {
        // The arrays are reused and only grow when size exceeds their length, so they can hold
        // stale entries past size. The handler is given size to bound them.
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
        // The task reads the shared arrays when it runs, not a copy. A report arriving before
        // dispatch overwrites them.
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onReportSpeaker(size, RtcEngineImpl.this.recvSsrcs, RtcEngineImpl.this.speakerVolumes, mixedEnergy);
            }
        });
    }

    @Override
    public final void onAudioMixingEvent(final int event) {
        Trace.info("RtcEngineImpl", "onAudioMixingEvent->" + event);
        postEvent(this.handler, new EventTask(this.eventHandler) {
            @Override
            final void dispatch(IRtcEventHandler handler) {
                handler.onAudioMixingEvent(mapAudioMixingEvent(event));
            }
        });
    }

    /**
     * Returns the first uid in map iteration order that is not the local user, or 0 when there is
     * none.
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
     * Quality 12 maps to 1, 13 and above to 2, and anything lower to 0.
     */
    private static int mapAudioProfile(int quality) {
        if (quality == 12) {
            return 1;
        }
        return quality >= 13 ? 2 : 0;
    }

    // Maps a connectivity type to the network type used by the net engine
    static int toNetType(int type) {
        // For example, 10 and 20 keep 2, 30 gives 12, 40 gives 1, 50 gives 11, and any other value
        // gives 0.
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
        // The native engine hears of the route change first; the app is notified afterwards on the
        // handler thread.
        postEvent(this.handler, new AudioRouteTask(this, this.eventHandler, routing, set));
    }

    private static void postEvent(Handler handler, EventTask event) {
        // Without a Handler the event is dropped, not run inline.
        if (handler != null) {
            MainThreadPoster.post(handler, event);
        }
    }

    private static void runEvent(Handler handler, EventTask event) {
        if (handler != null) {
            MainThreadPoster.postSync(handler, event);
        }
    }

    /**
     * Runnable that delivers one callback to the event handler captured when the task is built. A
     * later change of eventHandler does not affect tasks already posted.
     */
    abstract static class EventTask implements Runnable {
        private IRtcEventHandler handler;

        public EventTask(IRtcEventHandler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // A task built while no event handler was set does nothing.
            if (handler != null) {
                dispatch(handler);
            }
        }

        abstract void dispatch(IRtcEventHandler handler);
    }
}
