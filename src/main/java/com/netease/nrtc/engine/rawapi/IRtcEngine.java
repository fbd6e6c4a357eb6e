package com.netease.nrtc.engine.rawapi;

import android.content.Context;

import com.netease.nrtc.engine.impl.RtcEngineImpl;
import com.netease.nrtc.sdk.common.IVideoCapturer;
import com.netease.nrtc.video.render.IVideoRender;

import javax.microedition.khronos.egl.EGLContext;

/**
 * The real-time audio/video call engine. Results are 0 on success and negative error codes
 * otherwise; events arrive at the {@link IRtcEventHandler} the engine was built with.
 */
public abstract class IRtcEngine {

    /**
     * versionName() returns this; versionCode() returns the numeric build that the native part
     * must match.
     */
    private static final String VERSION_NAME = "1.1.0";
    private static final int VERSION_CODE = 1100;

    /**
     * Creates an engine. Refuses a null context or handler and an empty app key or log folder
     * (IllegalArgumentException); the trace goes to nrtc_engine.log in {@code logDir}.
     */
    public static IRtcEngine create(Context context, String appKey, IRtcEventHandler handler, String logDir) {
        // Each call builds a new engine; nothing is shared or reused between calls.
        return new RtcEngineImpl(context, appKey, handler, logDir);
    }

    public static String versionName() {
        return VERSION_NAME;
    }

    /** Must equal the native part's build version. */
    public static int versionCode() {
        return VERSION_CODE;
    }

    /**
     * The build facts here are fixed strings; none is read from the device or the build at
     * runtime.
     */
    public static String buildRevision() {
        return "local";
    }

    public static String buildBranch() {
        return "main";
    }

    public static String buildDate() {
        return "unknown";
    }

    /** The server environment the build talks to. */
    public static String serverEnv() {
        return "release";
    }

    public static String buildHost() {
        return "unknown";
    }

    /** "rel" for release builds. */
    public static String buildType() {
        return "rel";
    }

    // lifecycle

    /** Leaves a running call and releases everything; the engine can't be used afterwards. */
    public abstract int dispose();

    /**
     * Joins a channel.
     *
     * @param time when the app started joining, for the join time statistics
     * @return 0, -1 when not idle, -2 when audio can't start, -5 when the server can't be reached
     */
    public abstract int joinChannel(RtcConfig config, long time);

    public abstract int leaveChannel();

    // settings

    /** 0..2, see RtcChannelProfile; only outside a call. */
    public abstract int setChannelProfile(int profile);

    public abstract int setVideoQualityStrategy(int quality);

    /** The values of the keys asked for, or of every readable key when null. */
    public abstract RtcParameters getParameters(RtcParameters parameters);

    /** Checks every key first (IllegalArgumentException), then applies them in order. */
    public abstract void setParameters(RtcParameters parameters);

    /** Multi-user sessions only: 1 is the audience, which sends nothing. */
    public abstract int setRole(int role);

    public abstract int getRole();

    // video

    public abstract int enableVideo();

    public abstract int disableVideo();

    public abstract int startVideoPreview();

    public abstract int stopVideoPreview();

    public abstract int setupVideoCapturer(IVideoCapturer capturer);

    public abstract int setupLocalVideoRenderer(IVideoRender render, int renderType, boolean mirror);

    public abstract int setupRemoteVideoRenderer(IVideoRender render, long uid, int renderType, boolean mirror);

    /** The result comes with onTakeSnapshotResult. */
    public abstract int takeSnapshot(long uid);

    public abstract int muteLocalVideoStream(boolean mute);

    public abstract int muteRemoteVideoStream(long uid, boolean mute);

    public abstract boolean localVideoStreamMuted();

    public abstract boolean remoteVideoStreamMuted(long uid);

    /**
     * For an EGL10 context from javax.microedition.khronos.
     */
    public abstract int updateSharedEGLContext(EGLContext context);

    /**
     * For an EGL14 context from android.opengl.
     */
    public abstract int updateSharedEGLContext(android.opengl.EGLContext context);

    // audio

    public abstract int muteLocalAudioStream(boolean mute);

    public abstract int muteRemoteAudioStream(long uid, boolean mute);

    public abstract boolean localAudioStreamMuted();

    public abstract boolean remoteAudioStreamMuted(long uid);

    public abstract int setSpeakerphoneOn(boolean on);

    public abstract boolean isSpeakerphoneOn();

    public abstract int setMicrophoneMute(boolean mute);

    public abstract boolean isMicrophoneMute();

    /** Sends app-supplied 16-bit PCM instead of the microphone's ({@code len} samples). */
    public abstract int pushExternalAudioData(byte[] data, int len, int timestamp, int offset, int size, boolean endpoint);

    public abstract int startAudioMixing(String file, boolean loop, boolean replace, int cycle, float volume);

    public abstract int stopAudioMixing();

    public abstract int pauseAudioMixing();

    public abstract int resumeAudioMixing();

    public abstract int startPlayCapturedAudio();

    public abstract int stopPlayCapturedAudio();

    public abstract int setPlayCapturedAudioVolume(float volume);

    // recording

    /** Records a user's audio and video; the local user may be given as its uid or 0. */
    public abstract int startAVRecording(long uid);

    public abstract int stopAVRecording(long uid);

    public abstract int startAudioRecording();

    public abstract int stopAudioRecording();

    // live

    /** Live mode: shows a user in the main area of the live stream; the result goes to the handler. */
    public abstract void setAsMainArea(long uid, IRtcRoomServerHandler handler);
}
