package com.netease.nrtc.engine.impl;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;
import com.netease.nrtc.base.Logger;
import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.SdkVersion;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.config.CodecConfig;
import com.netease.nrtc.config.CodecConfigKey;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcLiveCompositingLayout;
import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.net.Netlib;
import com.netease.nrtc.net.net_config;
import com.netease.nrtc.rec.RecordEngine;
import com.netease.nrtc.stats2.StatisticsMonitor;
import com.netease.nrtc.stats2.StatsKeys;
import com.netease.nrtc.utility.DebugUtils;
import com.netease.nrtc.utility.network.NetworkChangeListener;
import com.netease.nrtc.utility.network.NetworkUtils;
import com.netease.nrtc.utility.qos.AudioAdaptiveModel;
import com.netease.nrtc.utility.qos.NetworkStateMonitor;
import com.netease.nrtc.video.engine.HwCodecState;
import com.netease.nrtc.video.engine.ResolutionUtil;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.video.engine.VideoResolution;
import com.netease.nrtc.video.engine.VideoResolutions;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.VoiceEngineListener;
import com.netease.nrtc.voice.VoiceEngineNative;
import com.netease.nrtc.voice.codec.VoiceCodecParams;
import com.netease.nrtc.voice.config.VoiceConfigs;
import com.netease.nrtc.voice.device.engine.DeviceEngine;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class RtcEngineImpl extends IRtcEngine
        implements MediaSession.Listener,
        SessionListener,
        NetEngine.Listener,
        RecordEngine.Listener,
        RecordEngine.StateListener,
        NetworkStateMonitor.Listener,
        NetworkChangeListener,
        VideoEventListener,
        VoiceEngineListener,
        DeviceEngine.Listener {

    boolean useP2p;
    private static volatile int sRunningCount;
    private Handler handler;
    private final String appKey2;
    NetEngine netEngine;
    private VoiceEngine voiceEngine;
    private DeviceEngine deviceEngine;
    private RecordEngine recorder;
    private VideoEngine videoEngine;
    private IRtcEventHandler eventHandler;

    private Map<Long, RemoteUser> remoteUsers;
    private RtcConfig config;
    private boolean useDirectEngine;
    private int osCategory;

    private boolean localVideoMuted;

    private boolean audioMuteLocalStream;
    private int channelState;
    private boolean serverLiveRecord;
    private boolean serverVideoRecord;
    private boolean serverAudioRecord;
    private boolean serverSingleRecord;
    private boolean aecEnabled;
    private String customKey;
    private boolean videoEnabled = false;
    private AtomicBoolean useCustomResolution = new AtomicBoolean(false);
    volatile int channelProfile = 0;
    private int audioConfig;
    private int qosLevel;
    private int videoSendMode;
    private int videoResolution;
    private int videoQuality;
    private int videoMaxBitrate;
    private int frameRate;
    private int fixedCropRatio;
    private boolean liveMode;
    private String liveUrl;
    private RtcLiveCompositingLayout liveCompositingLayout;
    private boolean multiMode;
    private int audienceRole;
    private int jitterSize = 1;
    private int jitterAudioType = 2;
    private int jitterVideoType = 2;

    private final StatisticsMonitor reporter;

    final Object connectLock = new Object();

    private AtomicInteger audioModeState = new AtomicInteger(-1);

    boolean musicQosRollback = false;

    /**
     * Dispatch is skipped when no event handler was given, so events posted without a listener are
     * dropped.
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

    private net_config buildNetConfig() {
        net_config c = new net_config();

        c.checkproxy = 0;
        c.client_type = config.userType;
        c.peer_client_type = config.peerUserType;
        c.app_key_source = config.appKeyChannel;
        // Non-empty proxies are joined with ",". If all are empty or none are given, proxyip stays
        // null and checkproxy stays 0.
        StringBuilder proxyIpList = new StringBuilder();
        if (config.proxy != null) {
            for (String proxy : config.proxy) {
                if (!Logger.isEmpty(proxy)) {
                    if (proxyIpList.length() > 0) {
                        proxyIpList.append(",");
                    }
                    proxyIpList.append(proxy);
                }
            }
        }

        String proxyStr = proxyIpList.toString();
        if (Logger.isEmpty(proxyStr)) {
            c.proxyip = null;
        } else {
            c.proxyip = proxyStr;
        }

        // A configured TURN address replaces every server list in config.turn with a single
        // one-entry group. The join below then emits just that address.
        if (CodecConfig.has(CodecConfigKey.TURN_ADDRESS)) {
            List<List<String>> turn = new ArrayList<>();
            List<String> list = new ArrayList<>();
            list.add(CodecConfig.getString(CodecConfigKey.TURN_ADDRESS));
            turn.add(list);
            config.turn = turn;
        }

        StringBuilder allTurns = new StringBuilder();
        // config.turn must be non-null here. The result joins the entries of one group with ","
        // and separates groups with "#", so [["a","b"],["c"]] gives "a,b#c". Empty items are
        // dropped, but an empty group after the first still adds its separator: [["a"],[""],["c"]]
        // gives "a##c".
        for (List<String> turn : config.turn) {
            if (allTurns.length() > 0) {
                allTurns.append("#");
            }
            StringBuilder turnStr = new StringBuilder();
            for (String turnItem : turn) {
                if (!Logger.isEmpty(turnItem)) {
                    if (turnStr.length() > 0) {
                        turnStr.append(",");
                    }
                    turnStr.append(turnItem);
                }
            }

            allTurns.append(turnStr.toString());
        }

        c.turnip = allTurns.toString();

        if (!Logger.isEmpty(c.proxyip)) {
            c.checkproxy = 1;
        }

        // Concatenating with "" converts the numeric id and channel to strings.
        c.id = "" + config.userId;
        c.channel = "" + config.channel;
        c.checkp2p = config.p2p ? 1 : 0;
        c.double_tunnel = config.dTunnel;

        if (config.networkProxy != null) {
            c.use_net_proxy = true;
            c.net_proxy_scheme = config.networkProxy.scheme;
            c.net_proxy_username = config.networkProxy.userName;
            c.net_proxy_password = config.networkProxy.userPassword;
            // The proxy address is sent as "host:port", so host h with port 1080 becomes "h:1080".
            c.net_proxy_address = config.networkProxy.host + ":" +
                    config.networkProxy.port;
        }

        c.checkpull = 0;

        c.log_path = Logger.isEmpty(customKey) ? "" : customKey;
        c.client_name = "nrtc_net";

        int logLevel = 6;
        if (DebugUtils.isDebugMode(AppContext.context) || "rel".equals("dev")) {
            if (DebugUtils.isVerboseLog(AppContext.context)) {
                logLevel = 7;
            }
        }

        c.log_level = logLevel;
        c.video_parameter = qosLevel;
        c.video_resolution = videoMaxBitrate;
        c.audio_parameter = audioConfig;
        // The mode is 2 when video is enabled and 1 for audio only.
        c.voip_mode = videoEnabled ? 2 : 1;
        c.is_audience = isMultiModeHost();
        c.encrypt_token = config.encryptToken;
        c.encrypt_type = config.encrypt_type;
        c.net_type = toNetType(NetworkUtils.getNetworkType(AppContext.context));
        c.bandwidth_threshold = NetworkStateMonitor.getInstance().netThreshold.bandwidth;
        c.packetloss_threshold = NetworkStateMonitor.getInstance().netThreshold.packetLoss;
        // The thresholds are sent in thousands with integer division, so a maxRate of 48000
        // becomes 48 and 12500 becomes 12.
        c.codec_rate_max_threshold = NetworkStateMonitor.getInstance().getCodecRate().maxRate / 1000;
        c.codec_rate_min_threshold = NetworkStateMonitor.getInstance().getCodecRate().minRate / 1000;
        c.rate_down_weight = NetworkStateMonitor.getInstance().audioModel.rateDownWeight;
        c.rate_up_weight = NetworkStateMonitor.getInstance().audioModel.rateUpWeight;
        c.rtt_max_threshold = NetworkStateMonitor.getInstance().netThreshold.rttMax;
        c.rtt_min_threshold = NetworkStateMonitor.getInstance().netThreshold.rttMin;

        c.isp_type = 255;
        String operator = null;
        TelephonyManager tm = (TelephonyManager) AppContext.context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            operator = tm.getSimOperator();
        }

        // Only mainland China operators (MCC 460) carry an ISP code
        if (Logger.isNotEmpty(operator)) {
            if (operator.startsWith("460")) {
                operator = operator.substring(3);
                if (Logger.isNumeric(operator)) {
                    c.isp_type = Integer.parseInt(operator);
                }
            }
        }

        c.os_type = osCategory;

        // screen_resolution is filled only at or above this version, and it stays -1 when no
        // WindowManager is available.
        if (versionCode() >= 1011) {
            int screenResolution = -1;

            WindowManager wm = (WindowManager)
                    AppContext.context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                int displayWidth;
                int displayHeight;
                Point point = new Point();
                // getRealSize includes system decorations such as the navigation bar, while
                // getSize on older releases excludes them.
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
        // Any non-empty live URL marks this client as the bypass host. RTMP bypass support
        // additionally needs both multi and live mode.
        c.bypass_is_host = !Logger.isEmpty(liveUrl);
        c.support_bypass_rtmp = multiMode && liveMode;
        c.bypass_rtmp_url = liveUrl;

        if (liveCompositingLayout != null) {
            c.participant_mode = liveCompositingLayout.mode;
            c.layout_string = liveCompositingLayout.extraInfo;
        }
        c.support_live_record = serverLiveRecord;
        // This is the same flag that selects full-band bitrates in startVoiceSend.
        c.audio_high_quality = useP2p;

        return c;
    }

    private boolean isBypassRtmpActive() {
        return multiMode && liveMode;
    }

    private void startVoicePlayout(long id) {
        Trace.info("RtcEngineImpl", "startVoicePlayout ->" + id);
        if (config.userId != id) {
            // An id of -1 means every remote user. The local user is skipped, and an id equal to
            // the local user does nothing at all.
            if (id == -1) {
                for (Long userId : remoteUsers.keySet()) {
                    if (userId == config.userId) {
                        continue;
                    }

                    // Errors are caught per user so that one failing channel does not keep the
                    // others from receiving. The single-id branch does not catch.
                    try {
                        voiceEngine.createReceiveChannel(userId, jitterAudioType, jitterSize);
                        voiceEngine.startReceive(userId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                VoiceEngine engine = voiceEngine;
                if (engine.nativeEngine.lock(false)) {
                    VoiceEngineNative nativeEngine = engine.nativeEngine;
                    nativeEngine.startPlayout(nativeEngine.nativeHandle);
                }
                engine.nativeEngine.unlock();
            } else {
                voiceEngine.createReceiveChannel(id, jitterAudioType, jitterSize);
                voiceEngine.startReceive(id);
                VoiceEngine engine = voiceEngine;
                if (engine.nativeEngine.lock(false)) {
                    engine.nativeEngine.startChannelPlayout(id);
                }
                engine.nativeEngine.unlock();
            }
        }

        Trace.info("RtcEngineImpl", "startVoicePlayout done");
    }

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

    private void deleteVoiceChannel(long id) {
        Trace.info("RtcEngineImpl", "deleteVoiceChannel ->" + id);
        if (config.userId != id) {
            if (id == -1) {
                for (Long userId : remoteUsers.keySet()) {
                    if (userId == config.userId) {
                        continue;
                    }

                    // The user is removed from statistics before its voice channel is deleted.
                    try {
                        reporter.removeUser(userId);
                        voiceEngine.deleteChannel(userId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                reporter.removeUser(id);
                voiceEngine.deleteChannel(id);
            }
        }

        Trace.info("RtcEngineImpl", "deleteVoiceChannel done");
    }

    private void stopVoicePlayout(long id) {
        Trace.info("RtcEngineImpl", "stopVoicePlayout ->" + id);
        if (config.userId != id) {
            if (id == -1) {
                // For -1 the whole native playout stops. For a single id only that channel's
                // playout stops.
                VoiceEngine engine = voiceEngine;
                if (engine.nativeEngine.lock(false)) {
                    VoiceEngineNative nativeEngine = engine.nativeEngine;
                    nativeEngine.stopPlayout(nativeEngine.nativeHandle);
                }
                engine.nativeEngine.unlock();
            } else {
                voiceEngine.stopPlayout(id);
            }
        }

        Trace.info("RtcEngineImpl", "stopVoicePlayout done");
    }

    private boolean startVoiceSend() {
        Trace.info("RtcEngineImpl", "startVoiceSend");

        NetworkStateMonitor netMonitor = NetworkStateMonitor.getInstance();
        boolean fullBand = this.useP2p;
        boolean music = isMusicMode();
        Trace.info("Controller", "update audio codec mode, fullBand:" + fullBand + ", music:" + music);
        AudioAdaptiveModel audioAdaptiveModel = netMonitor.audioModel;
        // Full band uses the 32000 to 48000 range whether or not music mode is on. Otherwise the
        // range is 12000 to 20000.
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

        // The target is a fraction of maxBitrate but never below minBitrate. With maxBitrate 48000
        // and minBitrate 32000, a ratio of 0.5 would give 24000, which is raised to 32000.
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

        // The adaptive bounds and target must be set before updateRates. The codec parameters
        // built next read the rate it produces.
        netMonitor.updateRates(false, true, false);

        VoiceCodecParams voiceConfig = VoiceConfigs.build(VoiceConfigs.profileFor(channelState),
                NetworkStateMonitor.getInstance().getCodecRate().currentRate, this.useP2p, isMusicMode(), aecEnabled);
        VoiceEngine engine = voiceEngine;
        if (engine.nativeEngine.lock(false)) {
            VoiceEngineNative nativeEngine = engine.nativeEngine;
            nativeEngine.setSendCodec(nativeEngine.nativeHandle, voiceConfig.payloadType, voiceConfig.sampleRate,
                    voiceConfig.channels, voiceConfig.packetSize, voiceConfig.bitrate, voiceConfig.vbr,
                    voiceConfig.complexity, voiceConfig.fec, voiceConfig.dtx, voiceConfig.packetLoss,
                    voiceConfig.application);
        }
        engine.nativeEngine.unlock();

        // The mute state is applied before startSend, so a muted local stream never sends audio
        // when sending begins.
        voiceEngine.muteSend(audioMuteLocalStream);
        // The mode passed to startSend is 2 for music and 1 otherwise. It keeps its initial -1
        // until the first send starts.
        audioModeState.set(isMusicMode() ? 2 : 1);

        return Preconditions.checkResult(voiceEngine.startSend(audioModeState.get()), "RtcEngineImpl", "voe#startSend");
    }

    private boolean isMusicMode() {
        // Music mode needs useP2p. Profile 1 always counts as music, and profile 2 counts only in
        // multi mode.
        if (useP2p) {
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

    private void startVideoSend() {
        Trace.info("RtcEngineImpl", "startVideoSend");

        // With video disabled, nothing is configured and no send state changes.
        if (!videoEnabled) {
            Trace.error("RtcEngineImpl", "video unsupported！");
            return;
        }

        // remoteUsers must hold an entry for the local user, because its version picks the local
        // protocol version.
        RemoteUser user = remoteUsers.get(config.userId);
        int protocolVer = mapAudioProfile(user.version);

        Trace.info("RtcEngineImpl", "local video protocol ver -> " + protocolVer);
        videoEngine.setProtocolVersion(config.userId, protocolVer);
        videoEngine.setCropRatio(fixedCropRatio);

        videoEngine.setVideoMode(config.userId, videoSendMode);

        VideoEngine engine = videoEngine;
        Trace.info("VideoEngine", "set codec frame skip: false");
        if (engine.isInitialized()) {
            engine.localVideo.disableCodecFrameSkip();
        }

        // The requested resolution is clamped to what HwCodecState allows for the current quality.
        // The clamped value is stored back in the field, so later calls start from the lower
        // value.
        videoResolution = Math.min(videoResolution, HwCodecState.maxResolution(videoQuality,
                videoResolution));
        // This local shadows the field of the same name. The field is named through "this" on
        // purpose.
        VideoResolution videoResolution = VideoResolutions.of(this.videoResolution);

        videoEngine.setCaptureFormat(videoResolution.width, videoResolution.height, frameRate);

        // The capture format is set even while muted. Only sending is stopped.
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

    private boolean startVideoReceive(long id) {
        Trace.info("RtcEngineImpl", "startVideoReceive ->" + id);
        boolean started = false;
        if (config.userId != id) {
            if (id == -1) {
                for (RemoteUser user : remoteUsers.values()) {
                    // The protocol version is the lower of the local library's version and the
                    // remote user's version.
                    videoEngine.createReceiveChannel(user.uid, mapAudioProfile(Math.min(Netlib.version(), user.version)), jitterVideoType);
                    videoEngine.setVideoMode(user.uid, videoSendMode);
                    videoEngine.setProtocolVersion(user.uid, mapAudioProfile(Math.min(Netlib.version(), user.version)));
                    videoEngine.startReceive(user.uid);
                    videoEngine.startRender(user.uid);
                }
            } else {
                RemoteUser remote = remoteUsers.get(id);
                if (remote != null) {
                    videoEngine.createReceiveChannel(remote.uid, mapAudioProfile(Math.min(Netlib.version(), remote.version)), jitterVideoType);
                    videoEngine.setVideoMode(remote.uid, videoSendMode);
                    videoEngine.setProtocolVersion(remote.uid, mapAudioProfile(Math.min(Netlib.version(), remote.version)));
                    videoEngine.startReceive(remote.uid);
                    videoEngine.startRender(remote.uid);
                }
            }
            // This returns true whenever id is not the local user, even if that remote user is not
            // in the map.
            started = true;
        }
        Trace.info("RtcEngineImpl", "startVideoReceive done");
        return started;
    }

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
            // A renderer already attached to a different session cannot be reused until it is
            // detached. The local check is skipped while config is null.
            if (render != null && render.isAttachedToSession()) {
                if (config != null &&
                        render.getAttachedSession() != config.userId) {
                    throw new RuntimeException("the canvas already attached a user, reused need detach.");
                }
            }
            VideoEngine engine = videoEngine;
            Trace.info("VideoEngine", "setup local video renderer");
            // 0 on success, or -1 when the engine is not initialized or setup fails.
            ret = engine.isInitialized() && engine.localVideo.setupRenderer(render, mirror, renderType) ? 0 : -1;
        }
        return ret;
    }

    @Override
    public final synchronized int setupRemoteVideoRenderer(IVideoRender render, long uid,
                                                           int renderType, boolean mirror) {
        // uid 0 is rejected before anything is logged or set up.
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
            ret = engine.isInitialized() && engine.remoteVideo.setupRenderer(uid, render, mirror, renderType) ? 0 : -1;
        }
        return ret;
    }

    @Override
    public final synchronized int takeSnapshot(long uid) {
        StatsKeys.mark(StatsKeys.SNAPSHOT);
        Trace.info("RtcEngineImpl", "takeSnapshot: " + uid);
        VideoEngine engine = videoEngine;
        Trace.info("VideoEngine", "take snapshot:" + uid);
        // A uid equal to the engine's local uid snapshots the local video. Any other uid is
        // treated as remote.
        boolean taken = engine.isInitialized()
                && (uid == engine.localUid ? engine.localVideo.takeSnapshot() : engine.remoteVideo.takeSnapshot(uid));
        int ret = taken ? 0 : -1;
        return ret;
    }

    @Override
    public final synchronized int setRole(int role) {
        Trace.info("RtcEngineImpl", "setRole: " + role);

        int errCode = 0;
        if (!multiMode) {
            Trace.info("RtcEngineImpl", "role only supported multi mode");
            // -2 means the call was rejected because multi mode is off. A role equal to the
            // current one returns 0 and changes nothing.
            errCode = -2;
        } else {
            if (role != audienceRole) {
                audienceRole = role;
                // A role change is always recorded, but the net engine and the media pipelines are
                // touched only while useCustomResolution is set.
                if (useCustomResolution.get()) {
                    if (netEngine != null) {
                        netEngine.setAudience(role == 1);
                    }
                    // Recording and mixing stop before the send paths. This way nothing keeps
                    // feeding a stream that is being torn down.
                    if (audienceRole == 1) {
                        stopAVRecording(0L);
                        stopAudioRecording();
                        stopAudioMixing();
                        stopVideoSend();
                        stopVideoPreview();
                        stopVoiceSend();
                    } else {
                        // A voice send failure does not stop the role switch. It is reported later
                        // as a device event through the handler, and video preview and send still
                        // start.
                        if (!startVoiceSend()) {
                            postEvent(handler, new EventTask(eventHandler) {
                                @Override
                                final void dispatch(IRtcEventHandler handler) {
                                    handler.onDeviceEvent(3002, "start voice send error");
                                }
                            });
                        }
                        // Preview starts before send so that the capture format set by
                        // startVideoSend applies to a running preview.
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
}
