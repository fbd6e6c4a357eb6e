package com.netease.nrtc.engine.impl;
import android.os.Handler;
import android.text.TextUtils;
import com.netease.nrtc.base.DeviceUtil;
import com.netease.nrtc.base.StringUtil;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.http.HttpRequest;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.rec.RecordEngine;
import com.netease.nrtc.stats2.StatsKeys;
import com.netease.nrtc.utility.WindowOrientationListener;
import com.netease.nrtc.utility.monitor.MonitorCallback;
import com.netease.nrtc.utility.network.NetworkStateMonitor;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.video.engine.VideoResolution;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.VoiceEngineListener;
import com.netease.nrtc.voice.device.engine.DeviceEngine;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLContext;

import org.json.JSONObject;

public final class RtcEngineImpl extends IRtcEngine implements MediaSession.Listener, SessionListener, NetEngine.NetEventListener, RecordEngine.Listener, RecordEngine.Callback, NetworkStateMonitor.Listener, MonitorCallback, VideoEventListener, VoiceEngineListener, DeviceEngine.Listener {
    /**
     * Free-space threshold of 10 * 1024 * 1024 = 10,485,760 bytes (10 MiB). Below it, every
     * recording is stopped when a low-storage warning arrives.
     */
    private static final long LOW_STORAGE_SIZE = 10 * 1024 * 1024;

    // multi mode
    private int audienceRole;

    private IRtcEventHandler eventHandler;
    private Handler handler;

    private long[] recvSsrcs;

    private String appKey;

    private Map<Long/* uid */, RemoteUser> remoteUsers;

    private RtcConfig config;

    boolean useP2p;

    // AV capture
    private boolean videoEnabled;
    private VideoEngine videoEngine;
    private boolean localVideoMuted;
    private boolean recorderReady;
    private RecordEngine recorder;
    private int frameRate;
    private int audioMode;

    private float mixingStreamVolume;

    // pipeline engine
    private MediaSession mediaSession;
    NetEngine netEngine;
    private VoiceEngine voiceEngine;

    // orientation listener
    private WindowOrientationListener orientationListener;
    private int[] cpuLevels;

    // interactive live
    private boolean liveMode;
    private String liveUrl;

    private boolean multiMode;

    private DeviceEngine audioDevice;
    private boolean audioCallProximity;

    // controller
    AtomicInteger engineState = new AtomicInteger(1);
    private AtomicBoolean started = new AtomicBoolean(false);

    @Override
    public final synchronized int enableVideo() {
        Trace.info("RtcEngineImpl", "enable video");
        if (!videoEnabled) {
            videoEnabled = true;
            // Devices, capture and network mode are switched only when engineState is 3. In any
            // other state only the flag changes here.
            if (engineState.get() == 3) {
                Trace.info("RtcEngineImpl", "switchToVideoMode");
                audioDevice.setMode(0);
                audioDevice.setProximityEnabled(false);
                if (!isAudience()) {
                    startLocalVideo();
                }
                startVideoReceive(-1L);
                // videoEnabled was just set, so this always passes 2; disableVideo passes 1.
                netEngine.setMode(videoEnabled ? 2 : 1);
                notifySyncState(MediaSession.SyncType.SYNC_MODE, -1L);
                reportEngineState();
            }
        } else {
            Trace.info("RtcEngineImpl", "video is already enabled");
        }
        // This runs even when video was already enabled. The enabled check under listener.lock
        // keeps the sensor listener from being registered twice.
        if (videoEnabled) {
            WindowOrientationListener listener = orientationListener;
            synchronized (listener.lock) {
                if (listener.sensor == null) {
                    Trace.error("WindowOrientationListener_J", "Cannot detect sensors. Not enabled");
                } else if (!listener.enabled) {
                    // The sensor listener is reset before it is registered again.
                    listener.sensorListener.reset();
                    listener.sensorManager.registerListener(listener.sensorListener, listener.sensor, listener.rate, listener.handler);
                    listener.enabled = true;
                }
            }
        }
        Trace.info("RtcEngineImpl", "enable video : " + videoEnabled);
        return videoEnabled ? 0 : -2;
    }

    @Override
    public final synchronized int disableVideo() {
        Trace.info("RtcEngineImpl", "disable video");
        if (videoEnabled) {
            videoEnabled = false;
            if (engineState.get() == 3) {
                Trace.info("RtcEngineImpl", "switchToAudioMode");
                audioDevice.setProximityEnabled(audioCallProximity);
                stopLocalVideo();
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
        return videoEnabled ? -1 : 0;
    }

    private void reportEngineState() {
        // The mode-switch statistic is reported only outside multi mode.
        if (!multiMode) {
            StatsKeys.report(StatsKeys.MODE_SWITCH);
        }
    }

    @Override
    public final synchronized int muteLocalVideoStream(boolean mute) {
        Trace.info("RtcEngineImpl", "muteLocalVideoStream: " + mute);
        // when audience, can't use vie.
        if (isAudience()) {
            Trace.info("RtcEngineImpl", "audience, unsupported muteLocalVideoStream");
            return -1;
        }
        // The flag is stored even before start, but it reaches the video engine and peers only
        // once started is set.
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

    @Override
    public final synchronized boolean remoteVideoStreamMuted(long uid) {
        VideoEngine engine = this.videoEngine;
        Trace.info("VideoEngine", "receiving: " + uid + "?");
        // A remote stream counts as muted whenever the video engine is not ready.
        return !(engine.isReady() && engine.remoteVideo.isReceiving(uid));
    }

    @Override
    public final void setAsMainArea(long uid, final IRtcRoomServerHandler handler) {
        // Result codes go to the optional handler: 300 when not in live mode, 301 when there is no
        // live URL, 400 when building or sending the request throws.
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
            // The URL is the rooms path plus "/" and the channel, so channel 123 gives
            // ".../rooms/123".
            String url = String.format(Locale.getDefault(), "%s/%d",
                    "https://roomserver.example/v1/sdk/command/rooms", Long.valueOf(channel));
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Token", roomServerToken);
            JSONObject body = new JSONObject();
            body.put("suid", userId);
            body.put("cid", channel);
            body.put("uid", uid);
            body.put("cmd", 10001);
            HttpRequest httpRequest = new HttpRequest(url, body.toString(), request.createCallback(handler));
            httpRequest.headers = headers;
            httpRequest.timeout = 3000;
            // The request runs on its own thread with a 3000 ms timeout. The handler's result
            // comes from that thread's callback, not from the caller's thread.
            new Thread(httpRequest.createTask()).start();
        } catch (Exception e) {
            if (handler != null) {
                handler.onResult(400, e.getMessage());
            }
            Trace.error("RtcEngineImpl", e.getMessage());
        }
    }

    private void notifySyncState(MediaSession.SyncType type, long to) {
        // This does nothing until a media session exists and the engine has started, so calls made
        // earlier are dropped rather than queued.
        if (mediaSession != null && started.get()) {
            MediaSession.State state = new MediaSession.State(localAudioStreamMuted(),
                    videoEngine.isLocalVideoMuted(), videoEnabled ? 2 : 1);
            List<Long> clients = null;
            // A positive target sends the state to that one client only. Zero or negative, as with
            // -1, sends it to every key in remoteUsers except the local user.
            if (to > 0) {
                clients = new ArrayList<>();
                clients.add(to);
            } else {
                clients = new ArrayList<>(remoteUsers.keySet());
                // config.userId is a long, so it boxes to Long and selects List.remove(Object).
                // The local user's entry is removed rather than an index.
                clients.remove(config.userId);
            }

            mediaSession.sync(type, state, clients);
        }
    }

    @Override
    public final synchronized int startAVRecording(long uid) {
        StatsKeys.report(StatsKeys.AV_RECORDING);
        // The recorder refers to the local user as uid 0. onAVRecordingCompletion maps 0 back to
        // config.userId.
        if (uid == config.userId) {
            uid = 0;
        }
        if (recorder == null) {
            return -1;
        }
        // The recorder is prepared lazily on the first recording request. If preparation fails,
        // recording is refused with -1.
        if (!startLocalRecording()) {
            return -1;
        }
        if (recorder.startAVRecording(uid)) {
            if (uid != 0) {
                // A key frame is requested from the recorded source so the recording can start on
                // a decodable frame. Uid 0 asks the local video engine.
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

    @Override
    public final synchronized int startAudioRecording() {
        StatsKeys.report(StatsKeys.AUDIO_RECORDING);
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
     * After one success, this returns true without creating another directory. Otherwise it makes
     * a directory under the app's external "record" files dir, named with the 14-digit
     * yyyyMMddHHmmss pattern.
     */
    private boolean startLocalRecording() {
        if (recorderReady) {
            return true;
        }
        boolean result = false;
        if (DeviceUtil.hasStoragePermission(AppContext.context)) {
            // getExternalFilesDir returns null when external storage is unavailable.
            if (AppContext.context.getExternalFilesDir("record") != null) {
                File rootFile = AppContext.context.getExternalFilesDir("record");
                String root = rootFile != null ? rootFile.getAbsolutePath() : null;
                if (!StringUtil.isEmpty((CharSequence) root)) {
                    String absPath = root + "/" +
                            new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                    File file = new File(absPath);
                    // A plain file with the same name is removed first. mkdirs returns false if
                    // the path already exists, and recorderReady then stays false.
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


    @Override
    public final void onLowStorageSpaceWarning(final long freeBytes) {
        Trace.error("RtcEngineImpl", "onLowStorageSpaceWarning ->" + freeBytes);
        postEvent(handler, new EventTask(eventHandler) {
            @Override
            void dispatch(IRtcEventHandler listener) {
                listener.onLowStorageSpaceWarning(freeBytes);
            }
        });
        // The warning is always forwarded to the event handler. Recordings are stopped only below
        // LOW_STORAGE_SIZE.
        if (freeBytes < LOW_STORAGE_SIZE) {
            // stop recording when storage space is low
            recorder.stopAllRecording();
        }
    }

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

    @Override
    public final boolean registerAVRecording(long uid, long recording) {
        boolean result = voiceEngine.registerAVRecording(uid, recording);
        if (result) {
            // Video is registered only when audioMode is 5. Uid 0 registers the local video, any
            // other uid that remote user's video.
            if (audioMode == 5) {
                VideoEngine engine = this.videoEngine;
                Trace.info("VideoEngine", "register av recording:" + uid);
                boolean registered = engine.isReady()
                        && (uid == 0L ? engine.localVideo.registerRecording(recording)
                        : engine.remoteVideo.registerRecording(uid, recording));
                if (!registered) {
                    // If video registration fails, the audio registration is undone by registering
                    // 0, so audio is not recorded without its video.
                    voiceEngine.registerAVRecording(uid, 0L);
                    return false;
                }
            }
        }
        return result;
    }

    @Override
    public final boolean registerAudioRecording(long uid) {
        // Counts as audience only in multi mode with audienceRole 1.
        boolean audience = multiMode && audienceRole == 1;
        boolean result = false;
        // The native call is made only when the lock is taken; otherwise the result stays false.
        // The same pattern gives -1 in the methods below.
        if (voiceEngine.voiceNative.lock(false)) {
            result = voiceEngine.voiceNative.registerAudioRecording(voiceEngine.voiceNative.engineCore, uid, audience);
        }
        voiceEngine.voiceNative.unlock();
        return result;
    }

    /**
     * Applies only while bypass RTMP is active. With more than one entry in remoteUsers, capture
     * is capped at 15 fps at the same size, so 30 fps becomes 15. Otherwise the configured
     * frameRate is restored.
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

    @Override
    public final synchronized int startPlayCapturedAudio() {
        Trace.info("RtcEngineImpl", "start play capture audio");
        if (voiceEngine == null) {
            Trace.error("RtcEngineImpl", "start play capture audio error, voe is null!");
            // -501 means there is no voice engine. The other audio methods use the same code,
            // except pauseAudioMixing, which returns -1.
            return -501;
        }
        int ret = -1;
        if (voiceEngine.voiceNative.lock(false)) {
            ret = voiceEngine.voiceNative.startPlayCapturedAudio(voiceEngine.voiceNative.engineCore);
            // The native engine is marked started only when the call returns 0.
            if (ret == 0)
                voiceEngine.voiceNative.markStarted(0);
        }
        voiceEngine.voiceNative.unlock();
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
        if (voiceEngine.voiceNative.lock(false)) {
            ret = voiceEngine.voiceNative.stopPlayCapturedAudio(voiceEngine.voiceNative.engineCore);
            if (ret == 0)
                voiceEngine.voiceNative.markStopped(0);
        }
        voiceEngine.voiceNative.unlock();
        return ret;
    }

    @Override
    public final synchronized int setPlayCapturedAudioVolume(float volume) {
        Trace.info("RtcEngineImpl", "set play capture audio volume:" + volume);
        if (voiceEngine == null) {
            Trace.error("RtcEngineImpl", "set play capture audio volume error, voe is null!");
            return -501;
        }
        // Volume is clamped to [0, 1]: 1.3 becomes 1.0 and -0.2 becomes 0.
        volume = Math.max(Math.min(volume, 1.0f), 0f);

        int ret = -1;
        if (voiceEngine.voiceNative.lock(false)) {
            ret = voiceEngine.voiceNative.setPlayCapturedAudioVolume(voiceEngine.voiceNative.engineCore, volume);
        }
        voiceEngine.voiceNative.unlock();
        return ret;

    }

    @Override
    public final synchronized int startAudioMixing(String file, boolean loop, boolean replace, int cycle, float playbackVolume) {
        StatsKeys.report(StatsKeys.AUDIO_MIXING);
        // Codes: -700 for an audience member, -501 with no voice engine, -400 for an empty path,
        // -701 when the path is missing or not a regular file.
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
        // Volume is rounded to one decimal: 0.46 becomes 0.5 and 0.44 becomes 0.4. The rounded
        // value is what the native engine receives.
        mixingStreamVolume = (Math.round(playbackVolume * 10) / 10.0f);
        Trace.info("RtcEngineImpl", "start audio mixing (file:" + mixingFile.getName() + ",loop:" + loop + ",replace:" + replace + ",cycle:"
                + cycle + ",volume:" + mixingStreamVolume + ")");

        int ret = -1;
        if (voiceEngine.voiceNative.lock(false)) {
            ret = voiceEngine.voiceNative.startAudioMixing(voiceEngine.voiceNative.engineCore, file, loop, replace, cycle, mixingStreamVolume);
            if (ret == 0)
                voiceEngine.voiceNative.markStarted(0);
        }
        voiceEngine.voiceNative.unlock();
        return ret;
    }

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
        if (voiceEngine.voiceNative.lock(false)) {
            ret = voiceEngine.voiceNative.stopAudioMixing(voiceEngine.voiceNative.engineCore);
            if (ret == 0)
                voiceEngine.voiceNative.markStopped(0);
        }
        voiceEngine.voiceNative.unlock();
        return ret;
    }

    @Override
    public final synchronized int resumeAudioMixing() {
        if (voiceEngine == null) {
            Trace.error("RtcEngineImpl", "resume audio mixing error, voe is null!");
            return -501;
        }
        Trace.info("RtcEngineImpl", "resume audio mixing");
        // 0 is returned whether or not the lock was taken and the native call ran.
        if (voiceEngine.voiceNative.lock(false)) {
            voiceEngine.voiceNative.resumeAudioMixing(voiceEngine.voiceNative.engineCore);
        }
        voiceEngine.voiceNative.unlock();
        return 0;
    }

    @Override
    public final synchronized int pauseAudioMixing() {
        if (voiceEngine == null) {
            Trace.error("RtcEngineImpl", "pause audio mixing error, voe is null!");
            return -1;
        }
        Trace.info("RtcEngineImpl", "pause audio mixing");
        if (voiceEngine.voiceNative.lock(false)) {
            voiceEngine.voiceNative.pauseAudioMixing(voiceEngine.voiceNative.engineCore);
        }
        voiceEngine.voiceNative.unlock();
        return 0;
    }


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
     * Runs a callback against the event handler, if one is set.
     */
    abstract static class EventTask implements Runnable {
        private IRtcEventHandler handler;

        public EventTask(IRtcEventHandler eventListener) {
            this.handler = eventListener;
        }

        @Override
        public void run() {
            if (handler != null) {
                dispatch(handler);
            }
        }

        abstract void dispatch(IRtcEventHandler listener);
    }
}
