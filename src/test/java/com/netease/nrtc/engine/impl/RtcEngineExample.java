/*
 * Runs one whole call through IRtcEngine and prints each call's return value and each handler
 * callback with an "[example]" prefix; nothing is asserted. The engine's NetEngine plays the
 * server's part. The test adds and removes the peer and injects its audio, video and commands, and
 * RtcEngineImplTest.settle runs what the net thread queued before the next step. The steps follow
 * a fixed order: create, enableVideo, join, peer joins and sends media, mute round trip, peer
 * leaves, leaveChannel, dispose.
 */
package com.netease.nrtc.engine.impl;

import android.app.Application;
import android.os.SystemClock;

import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.net.Netlib;
import com.netease.nrtc.net.user_info;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.video.render.InternalRender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

/**
 * The README's call example: one call on the net stand-in, printing each callback the app gets.
 * Run: mvn -B -q test -Dtest=RtcEngineExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RtcEngineExample {
    private static final long ME = 1;
    private static final long PEER = 2;

    private final IRtcEventHandler handler = new IRtcEventHandler() {
        @Override
        public void onJoinedChannel(int code, String audioFile, String videoFile, long elapsed) {
            print("onJoinedChannel code=" + code);
        }

        @Override
        public void onCallEstablished() {
            print("onCallEstablished");
        }

        @Override
        public void onUserJoined(long uid) {
            print("onUserJoined uid=" + uid);
        }

        @Override
        public void onFirstVideoFrameAvailable(long uid) {
            print("onFirstVideoFrameAvailable uid=" + uid);
        }

        @Override
        public void onUserMuteAudio(long uid, boolean muted) {
            print("onUserMuteAudio uid=" + uid + " muted=" + muted);
        }

        @Override
        public void onSessionStats(SessionStats stats) {
            print("onSessionStats " + stats);
        }

        @Override
        public void onUserLeave(long uid, RtcStats stats, int reason) {
            print("onUserLeave uid=" + uid + " reason=" + reason + " freeze=" + stats.freezeSessionRate);
        }

        @Override
        public void onLeaveChannel(SessionStats stats) {
            print("onLeaveChannel " + stats);
        }
    };

    private NetEngine net;

    @Test
    public void call() {
        Application app = RuntimeEnvironment.getApplication();
        IRtcEngine engine = IRtcEngine.create(app, "example-app-key", handler,
                new File(app.getFilesDir(), "nrtc").getPath());
        // The cast to RtcEngineImpl exposes netEngine, through which the remote side is driven, so
        // this depends on create returning that class.
        net = ((RtcEngineImpl) engine).netEngine;
        engine.enableVideo();

        RtcConfig config = new RtcConfig();
        config.userId = ME;
        config.channel = 100;
        config.turn = Collections.singletonList(Collections.singletonList("127.0.0.1:3478"));
        config.encryptToken = "";
        print("joinChannel -> " + engine.joinChannel(config, SystemClock.elapsedRealtime()));
        RtcEngineImplTest.settle(net);

        // The "server" announces a remote user, who then sends audio and video.
        user_info peer = new user_info();
        // The peer reports the same net version as this build's Netlib.
        peer.net_version = Netlib.version();
        net.addUser(PEER, peer);
        RtcEngineImplTest.settle(net);
        // The remote renderer is set up only after settle has delivered the peer's join.
        print("setupRemoteVideoRenderer -> " + engine.setupRemoteVideoRenderer(new InternalRender(), PEER, 0, false));
        net.receiveAudio(PEER, new byte[160], 0, 0);
        net.receiveVideo(PEER, new byte[]{7, 1, 0, 0, 64, 0, 48, 9, 9, 9}, 1);
        RtcEngineImplTest.settle(net);
        // Video is handled on the nrtc_video_receiver looper, which idleThreads runs after
        // advancing the clock 100 ms, so onFirstVideoFrameAvailable can fire.
        RtcEngineImplTest.idleThreads("nrtc_video_receiver", 100);

        // Muting goes to the peer as a command; the peer mutes too and the app hears of it.
        print("muteLocalAudioStream(true) -> " + engine.muteLocalAudioStream(true));
        print("localAudioStreamMuted -> " + engine.localAudioStreamMuted());
        // The last entry in netlib.sent is taken as the mute command just sent. Echoing it back as
        // if the peer sent it produces onUserMuteAudio for PEER.
        net.receiveCommand(PEER, net.netlib.sent.get(net.netlib.sent.size() - 1).data);
        RtcEngineImplTest.settle(net);
        print("muteLocalAudioStream(false) -> " + engine.muteLocalAudioStream(false));

        // Advancing 2000 ms and running the nrtc_monitor looper lets the periodic onSessionStats
        // fire before the peer leaves.
        RtcEngineImplTest.idleThreads("nrtc_monitor", 2000);
        // The 0 passed here comes back as the reason in onUserLeave, as RtcEngineImplTest checks
        // with reason 3.
        net.removeUser(PEER, 0);
        RtcEngineImplTest.settle(net);
        print("leaveChannel -> " + engine.leaveChannel());
        RtcEngineImplTest.settle(net);
        print("dispose -> " + engine.dispose());
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
