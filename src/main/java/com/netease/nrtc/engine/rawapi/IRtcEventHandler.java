package com.netease.nrtc.engine.rawapi;

import com.netease.nrtc.sdk.common.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;

import java.util.Set;

/**
 * The engine's events, delivered on the main thread (only {@link #onLiveEvent} comes on the net
 * engine's thread). Every event does nothing by default; both frame filters let the frame pass.
 */
public interface IRtcEventHandler {

    // channel

    /**
     * The channel was joined, or rejoined after a reconnect.
     *
     * @param code    the server's login code, 200 on success
     * @param elapsed ms from the join call to the server's answer
     */
    default void onJoinedChannel(int code, String audioFile, String videoFile, long elapsed) {
    }

    /** The channel was left; the session's last statistics. */
    default void onLeaveChannel(SessionStats stats) {
    }

    /** The session's statistics, every two seconds. */
    default void onSessionStats(SessionStats stats) {
    }

    /** The call is set up: media flows from now on. */
    default void onCallEstablished() {
    }

    /**
     * Fires when the server connection is lost. The code is passed on as the server gave it.
     */
    default void onDisconnectServer(int code) {
    }

    // users

    default void onUserJoined(long uid) {
    }

    /**
     * stats holds the figures for the user's stay, with duration in ms since joining.
     */
    default void onUserLeave(long uid, RtcStats stats, int reason) {
    }

    default void onUserMuteAudio(long uid, boolean muted) {
    }

    default void onUserMuteVideo(long uid, boolean muted) {
    }

    default void onUserEnableVideo(long uid, boolean enabled) {
    }

    // network

    default void onNetworkQuality(long uid, int quality, NetStats stats) {
    }

    default void onProtocolIncompatible(int status) {
    }

    /**
     * The only event not delivered on the main thread, so move work to the main thread before
     * touching views.
     */
    default void onLiveEvent(int event) {
    }

    /** The device's network type changed (see NetworkUtil's types). */
    default void onConnectionTypeChanged(int netType) {
    }

    // devices

    /** A device problem: 1xxx video, 3xxx audio. */
    default void onDeviceEvent(int event, String desc) {
    }

    /** The audio route changed: the device now used, and the devices available. */
    default void onAudioDeviceChanged(int selected, Set<Integer> devices) {
    }

    // video

    default void onFirstVideoFrameAvailable(long uid) {
    }

    default void onFirstVideoFrameRendered(long uid) {
    }

    default void onVideoFrameResolutionChanged(long uid, int width, int height, int rotation) {
    }

    /**
     * Only sent while key_video_fps_reported is enabled.
     */
    default void onVideoFpsReported(long uid, int fps) {
    }

    default void onTakeSnapshotResult(long uid, boolean success, String file) {
    }

    default void onVideoCapturerStarted(boolean success) {
    }

    default void onVideoCapturerStopped() {
    }

    /**
     * Sees, and may change, each captured video frame before it is sent.
     *
     * @return false to drop the frame
     */
    default boolean onVideoFrameFilter(VideoFrame frame, boolean maybeDualInput) {
        // By default every video frame passes, so an app without a filter sends its video
        // unchanged.
        return true;
    }

    /**
     * Sees, and may change, each captured audio frame before it is sent.
     *
     * @return false to drop the frame
     */
    default boolean onAudioFrameFilter(AudioFrame frame) {
        // By default every audio frame passes, the same as the video filter.
        return true;
    }

    // audio

    /** The speakers' volumes; the local user has its own uid. Only the first {@code size} count. */
    default void onReportSpeaker(int size, long[] uids, int[] volumes, int mixedVolume) {
    }

    /** An audio mixing event (31xx). */
    default void onAudioMixingEvent(int event) {
    }

    // recording

    default void onLowStorageSpaceWarning(long freeBytes) {
    }

    /**
     * Names the uid whose audio and video went into the file.
     */
    default void onAVRecordingCompletion(long uid, String file) {
    }

    default void onAudioRecordingCompletion(String file) {
    }
}
