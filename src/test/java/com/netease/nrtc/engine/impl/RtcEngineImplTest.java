/*
 * Drives RtcEngineImpl through the IRtcEngine interface while the engine's NetEngine acts as the
 * server. Tests add and remove the peer and inject media and commands, then read what the engine
 * sent from netlib.sent and net.settings. Every handler callback is appended as a short string to
 * events, which assertions compare. Work the engine queues on the net thread only runs when
 * settle() is called, so settle must come before any assertion on events. setUp creates a fresh
 * engine per test and tearDown disposes it.
 */
package com.netease.nrtc.engine.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.net.Netlib;
import com.netease.nrtc.net.user_info;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.video.render.InternalRender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the call engine as a caller would: created by IRtcEngine.create, on the net stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RtcEngineImplTest {
    private static final long ME = 1;
    private static final long PEER = 2;

    /**
     * Synchronized because callbacks can be added from the net looper's idler thread while the
     * test thread also touches the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /** What the handler does on the main thread once the call is established. */
    private Runnable whenEstablished = () -> { };
    private final IRtcEventHandler handler = new IRtcEventHandler() {
        @Override
        public void onJoinedChannel(int code, String audioFile, String videoFile, long elapsed) {
            events.add("joined " + code);
        }

        @Override
        public void onCallEstablished() {
            events.add("established");
            // Running the hook inside the callback lets a test call the engine re-entrantly from
            // onCallEstablished.
            whenEstablished.run();
        }

        @Override
        public void onSessionStats(SessionStats stats) {
            events.add("stats");
        }

        @Override
        public void onLeaveChannel(SessionStats stats) {
            events.add("left after " + stats.sessionDuration);
        }

        @Override
        public void onDisconnectServer(int code) {
            events.add("disconnected " + code);
        }

        @Override
        public void onUserJoined(long uid) {
            events.add("user joined " + uid);
        }

        @Override
        public void onUserLeave(long uid, RtcStats stats, int reason) {
            events.add("user left " + uid + " reason " + reason + " after " + stats.duration);
        }

        @Override
        public void onUserMuteAudio(long uid, boolean muted) {
            events.add("audio muted " + uid + " " + muted);
        }

        @Override
        public void onUserMuteVideo(long uid, boolean muted) {
            events.add("video muted " + uid + " " + muted);
        }

        @Override
        public void onFirstVideoFrameAvailable(long uid) {
            events.add("first frame " + uid);
        }

        @Override
        public void onTakeSnapshotResult(long uid, boolean success, String file) {
            events.add("snapshot " + uid + " " + success);
        }

        @Override
        public void onAVRecordingCompletion(long uid, String file) {
            // Only the name two directories above the file is recorded, so tests check where the
            // recording lands ("record"), not its file name.
            events.add("av recorded " + uid + " " + new File(file).getParentFile().getParentFile().getName());
        }

        @Override
        public void onAudioRecordingCompletion(String file) {
            events.add("audio recorded " + new File(file).getParentFile().getParentFile().getName());
        }
    };

    private Application app;
    private IRtcEngine engine;
    private NetEngine net;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        engine = IRtcEngine.create(app, "app-key", handler, new File(app.getFilesDir(), "nrtc").getPath());
        net = ((RtcEngineImpl) engine).netEngine;
    }

    @After
    public void tearDown() {
        engine.dispose();
    }

    @Test
    public void createRefusesBadArgumentsAndDisposeLeavesTheCall() {
        String dir = app.getFilesDir().getPath();
        // Each null context or handler, or empty app key or directory, makes create throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> IRtcEngine.create(null, "k", handler, dir));
        assertThrows(IllegalArgumentException.class, () -> IRtcEngine.create(app, "k", null, dir));
        assertThrows(IllegalArgumentException.class, () -> IRtcEngine.create(app, "", handler, dir));
        assertThrows(IllegalArgumentException.class, () -> IRtcEngine.create(app, "k", handler, ""));
        join(config());

        // dispose on a joined engine returns 0, leaves net logged out and has written
        // voice_rx_stats into net.settings.
        assertEquals(0, engine.dispose());
        assertTrue(net.settings.containsKey("voice_rx_stats"));
        assertFalse(net.loggedIn.get());
        // A new engine is needed because tearDown disposes engine again.
        engine = IRtcEngine.create(app, "app-key", handler, app.getFilesDir().getPath());
    }

    @Test
    public void joinReachesTheHandlerAndRemoteUsersComeAndGo() {
        assertEquals(0, join(config()));
        // After settle the handler has seen the join with code 200 and then "established", in that
        // order.
        assertEquals("[joined 200, established]", events.toString());
        // A second join while in the call returns -1 instead of throwing.
        assertEquals(-1, engine.joinChannel(config(), 0));

        addPeer();
        // Advancing the main clock 1 s before the peer leaves is what gives "after 1000" in the
        // onUserLeave stats.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        net.removeUser(PEER, 3);
        settle();
        assertTrue(events.toString(), events.contains("user joined 2"));
        assertTrue(events.toString(), events.contains("user left 2 reason 3 after 1000"));
    }

    @Test
    public void theHandlerCallsTheEngineWhenTheCallIsEstablished() {
        // The peer is added before joining, so "user joined 2" follows "established" in events.
        net.addUser(PEER, peerInfo());
        List<Integer> results = new ArrayList<>();
        whenEstablished = () -> {
            results.add(engine.muteLocalAudioStream(true));
            results.add(engine.enableVideo());
        };
        assertEquals(0, join(config()));
        // Both engine calls made from inside onCallEstablished return 0.
        assertEquals("[0, 0]", results.toString());
        assertEquals("[joined 200, established, user joined 2]", events.toString());
        // After enableVideo, remoteVideoStreamMuted is true when asked about the local uid and
        // false for the peer.
        assertTrue(engine.remoteVideoStreamMuted(ME));
        assertFalse(engine.remoteVideoStreamMuted(PEER));
        StringBuilder commands = new StringBuilder();
        // Joining the bytes of every NOTIFY sent to the peer lets the checks find the mute and
        // mode fields whichever command carries them.
        for (Netlib.Sent sent : commandsTo(PEER)) {
            commands.append(new String(sent.data, StandardCharsets.UTF_8));
        }
        assertTrue(commands.toString(), commands.indexOf("\"audio_mute\":true") >= 0);
        assertTrue(commands.toString(), commands.indexOf("\"mode\":2") >= 0);
        assertEquals(0, engine.leaveChannel());
        settle();
        // The last event after leaving is onLeaveChannel.
        assertTrue(events.toString(), events.get(events.size() - 1).startsWith("left after"));
    }

    @Test
    public void badConfigIsRefusedAndTheEngineJoinsAgainAfterLeaving() {
        RtcConfig noUser = config();
        noUser.userId = 0;
        // A userId of 0 and a userType of 7 are refused with exceptions, not error codes.
        assertThrows(IllegalArgumentException.class, () -> engine.joinChannel(noUser, 0));
        RtcConfig badType = config();
        badType.userType = 7;
        assertThrows(IllegalArgumentException.class, () -> engine.joinChannel(badType, 0));
        assertEquals(0, join(config()));
        assertEquals(0, engine.leaveChannel());
        settle();
        // A second leave returns -1; the join after a completed leave reports joined 200 and
        // established again.
        assertEquals(-1, engine.leaveChannel());

        events.clear();
        assertEquals(0, join(config()));
        assertEquals("[joined 200, established]", events.toString());
    }

    @Test
    public void audioMuteSpeakerMicExternalAudioAndMixing() throws IOException {
        RtcParameters external = new RtcParameters();
        external.setObject("key_audio_external_capture", true);
        engine.setParameters(external);
        // External capture is on, but pushing audio before joining returns -1.
        assertEquals(-1, engine.pushExternalAudioData(new byte[960], 480, 0, 48000, 1, false));
        join(config());
        addPeer();
        assertEquals(0, engine.muteLocalAudioStream(true));
        assertTrue(engine.localAudioStreamMuted());
        assertEquals(0, engine.muteLocalAudioStream(false));
        assertFalse(engine.localAudioStreamMuted());
        assertFalse(engine.remoteAudioStreamMuted(PEER));
        assertEquals(0, engine.muteRemoteAudioStream(PEER, true));
        assertTrue(engine.remoteAudioStreamMuted(PEER));
        assertEquals(0, engine.muteRemoteAudioStream(PEER, false));
        assertFalse(engine.remoteAudioStreamMuted(PEER));

        assertEquals(0, engine.setSpeakerphoneOn(false));
        assertFalse(engine.isSpeakerphoneOn());
        assertEquals(0, engine.setSpeakerphoneOn(true));
        assertTrue(engine.isSpeakerphoneOn());
        engine.setMicrophoneMute(true);
        assertTrue(engine.isMicrophoneMute());

        // A 10-byte buffer with the same other arguments throws, while 960 bytes are accepted.
        assertThrows(IllegalArgumentException.class,
                () -> engine.pushExternalAudioData(new byte[10], 480, 0, 48000, 1, false));
        assertEquals(0, engine.pushExternalAudioData(new byte[960], 480, 0, 48000, 1, false));

        // An empty path returns -400 and a missing file -701; an existing file is accepted even
        // when empty.
        assertEquals(-400, engine.startAudioMixing("", false, false, 1, 0.5f));
        assertEquals(-701, engine.startAudioMixing(new File(app.getFilesDir(), "none.mp3").getPath(), false, false, 1, 0.5f));
        File music = new File(app.getFilesDir(), "music.mp3");
        new FileOutputStream(music).close();
        assertEquals(0, engine.startAudioMixing(music.getPath(), true, false, 1, 0.46f));
        assertEquals(0, engine.pauseAudioMixing());
        assertEquals(0, engine.resumeAudioMixing());
        assertEquals(0, engine.stopAudioMixing());
    }

    @Test
    public void videoRenderersSnapshotAndARemoteStreamReachesItsReceiver() {
        // Before enableVideo, setting a local renderer returns -1.
        assertEquals(-1, engine.setupLocalVideoRenderer(new InternalRender(), 0, false));
        assertEquals(0, engine.enableVideo());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With the camera permission granted, startVideoPreview still returns -700 here, while
        // stopVideoPreview returns 0.
        assertEquals(-700, engine.startVideoPreview());
        assertEquals(0, engine.stopVideoPreview());
        join(config());
        addPeer();
        assertEquals(0, engine.setupLocalVideoRenderer(new InternalRender(), 0, false));
        InternalRender remote = new InternalRender();
        assertEquals(0, engine.setupRemoteVideoRenderer(remote, PEER, 0, false));
        // The snapshot result arrives through onTakeSnapshotResult only after settle.
        assertEquals(0, engine.takeSnapshot(ME));
        settle();
        assertTrue(events.toString(), events.contains("snapshot 1 true"));

        assertFalse(engine.remoteVideoStreamMuted(PEER));
        // settle hands the injected frame from the net thread on; idleThreads then runs the
        // nrtc_video_receiver loopers so "first frame 2" is reported.
        net.receiveVideo(PEER, new byte[]{7, 1, 0, 0, 64, 0, 48, 9, 9, 9}, 1);
        settle();
        idleThreads("nrtc_video_receiver", 100);
        assertTrue(events.toString(), events.contains("first frame 2"));

        assertEquals(0, engine.muteRemoteVideoStream(PEER, true));
        assertTrue(engine.remoteVideoStreamMuted(PEER));
        assertEquals(0, engine.disableVideo());
    }

    @Test
    public void muteAndCameraChangesReachThePeerAsCommandsAndComeBack() {
        engine.enableVideo();
        join(config());
        addPeer();
        // Cleared so commandsTo sees only the commands caused by the two mute calls.
        net.netlib.sent.clear();
        engine.muteLocalAudioStream(true);
        engine.muteLocalVideoStream(true);

        List<Netlib.Sent> commands = commandsTo(PEER);
        assertEquals(2, commands.size());
        for (Netlib.Sent command : commands) {
            // Feeding the engine's own commands back as if PEER sent them makes the engine report
            // the peer as muted for audio and video.
            net.receiveCommand(PEER, command.data);
        }
        settle();
        assertTrue(events.toString(), events.contains("audio muted 2 true"));
        assertTrue(events.toString(), events.contains("video muted 2 true"));
    }

    @Test
    public void parametersRoundTripAndBadKeysAreRefused() {
        RtcParameters set = new RtcParameters();
        set.setObject("key_video_max_bitrate", 800);
        set.setObject("key_session_multi_mode", true);
        engine.setParameters(set);
        RtcParameters keys = new RtcParameters();
        // Null values mark which keys getParameters should fill in.
        keys.setObject("key_video_max_bitrate", null);
        keys.setObject("key_session_multi_mode", null);
        RtcParameters got = engine.getParameters(keys);
        assertEquals(800, got.getObject("key_video_max_bitrate"));
        assertEquals(true, got.getObject("key_session_multi_mode"));

        RtcParameters unknown = new RtcParameters();
        unknown.setObject("key_no_such_thing", 1);
        assertThrows(IllegalArgumentException.class, () -> engine.setParameters(unknown));
        RtcParameters wrongType = new RtcParameters();
        wrongType.setObject("key_video_max_bitrate", "800");
        // A value of the wrong type fails with ClassCastException rather than
        // IllegalArgumentException.
        assertThrows(ClassCastException.class, () -> engine.setParameters(wrongType));
    }

    @Test
    public void channelProfileAndRolesInMultiMode() {
        // Profile 5 is refused with -400, profile 1 is accepted, and setRole before joining
        // returns -2.
        assertEquals(-400, engine.setChannelProfile(5));
        assertEquals(0, engine.setChannelProfile(1));
        assertEquals(-2, engine.setRole(1));
        RtcParameters external = new RtcParameters();
        external.setObject("key_audio_external_capture", true);
        engine.setParameters(external);
        joinInMultiMode();
        // Once joined in multi mode the profile can no longer change (-500) and the role starts at
        // 0.
        assertEquals(-500, engine.setChannelProfile(0));
        assertEquals(0, engine.getRole());

        // Role 1 sets "audience" to true in net.settings. While it holds, pushing audio, muting
        // and mixing are refused with -2, -1 and -700; role 0 allows them again.
        assertEquals(0, engine.setRole(1));
        assertEquals(true, net.settings.get("audience"));
        assertEquals(-2, engine.pushExternalAudioData(new byte[960], 480, 0, 48000, 1, false));
        assertEquals(-1, engine.muteLocalAudioStream(true));
        assertEquals(-700, engine.startAudioMixing("x", false, false, 1, 1f));
        assertEquals(0, engine.setRole(0));
        assertEquals(false, net.settings.get("audience"));
        assertEquals(0, engine.pushExternalAudioData(new byte[960], 480, 0, 48000, 1, false));
        assertEquals(0, engine.muteLocalAudioStream(true));
    }

    @Test
    public void statsEveryTwoSecondsAndOnLeave() {
        join(config());
        events.clear();
        // Advancing 2 s, running the nrtc_monitor loopers and then the main looper again lets the
        // stats callback land.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        idleThreads("nrtc_monitor", 0);
        ShadowLooper.idleMainLooper();
        assertTrue(events.toString(), events.contains("stats"));
        engine.leaveChannel();
        settle();
        // The session duration is the 2000 ms the clock moved since joining.
        assertEquals("left after 2000", events.get(events.size() - 1));
    }

    @Test
    public void recordingHandsOnItsFiles() {
        // Before joining and before the storage permission is granted, startAudioRecording returns
        // -1.
        assertEquals(-1, engine.startAudioRecording());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        engine.enableVideo();
        join(config());
        assertEquals(0, engine.startAudioRecording());
        assertEquals(0, engine.startAVRecording(ME));
        assertEquals(0, engine.stopAVRecording(ME));
        assertEquals(0, engine.stopAudioRecording());
        // Stopping a recording that is already stopped returns -1.
        assertEquals(-1, engine.stopAudioRecording());
        settle();
        // Both completion callbacks report files under a "record" directory.
        assertTrue(events.toString(), events.contains("av recorded 1 record"));
        assertTrue(events.toString(), events.contains("audio recorded record"));
    }

    @Test
    public void aDisconnectInMultiModeLogsInAgainWithoutTellingTheApp() {
        joinInMultiMode();
        events.clear();
        disconnect(1);
        // In multi mode a disconnect with code 1 logs in again without any callback; code 2
        // reaches the app as "disconnected 2".
        assertEquals("[]", events.toString());
        assertTrue(net.loggedIn.get());

        disconnect(2);
        assertEquals("[disconnected 2]", events.toString());
    }

    /** The server drops the connection: the net thread reports it. */
    private void disconnect(int code) {
        final RtcEngineImpl impl = (RtcEngineImpl) engine;
        // Posting to net.handler makes the call run on the net thread, and settle runs it.
        net.handler.post(() -> impl.onDisconnectServer(code));
        settle();
    }

    /** The commands the engine has sent to {@code uid}, in order. */
    private List<Netlib.Sent> commandsTo(long uid) {
        List<Netlib.Sent> commands = new ArrayList<>();
        // Iterates over a copy so entries the net thread appends meanwhile don't disturb the loop.
        for (Netlib.Sent sent : new ArrayList<>(net.netlib.sent)) {
            if (sent.kind == Netlib.NOTIFY && sent.uid == uid) {
                commands.add(sent);
            }
        }
        return commands;
    }

    /**
     * The minimal valid config every join here uses; tests change one field on a copy to check
     * refusals.
     */
    public static RtcConfig config() {
        RtcConfig config = new RtcConfig();
        config.userId = ME;
        config.channel = 100;
        config.turn = Collections.singletonList(Collections.singletonList("127.0.0.1:3478"));
        config.encryptToken = "";
        return config;
    }

    private int join(RtcConfig config) {
        // The current elapsed-realtime clock is passed as the start time, and settle runs the
        // join's callbacks before the caller asserts.
        int result = engine.joinChannel(config, SystemClock.elapsedRealtime());
        settle();
        return result;
    }

    private void joinInMultiMode() {
        // The mode must be set before joining, since RtcParametersTest shows
        // key_session_multi_mode cannot change during a call.
        RtcParameters multi = new RtcParameters();
        multi.setObject("key_session_multi_mode", true);
        engine.setParameters(multi);
        join(config());
    }

    private void addPeer() {
        net.addUser(PEER, peerInfo());
        settle();
    }

    public static user_info peerInfo() {
        user_info info = new user_info();
        // The peer reports this build's Netlib version.
        info.net_version = Netlib.version();
        return info;
    }

    private void settle() {
        settle(net);
    }

    public static NetEngine netOf(IRtcEngine engine) {
        return ((RtcEngineImpl) engine).netEngine;
    }

    /** Lets the net thread run what it has queued while this (main) thread serves the main looper. */
    public static void settle(NetEngine net) {
        // A second round drains work one looper queued for the other during the first round.
        for (int round = 0; round < 2; round++) {
            final Looper looper = net.handler.getLooper();
            Thread idler = new Thread(() -> shadowOf(looper).idle());
            idler.start();
            // The main looper keeps being idled until the idler thread ends, and one more idle
            // catches anything posted as it finished.
            while (idler.isAlive()) {
                ShadowLooper.idleMainLooper();
                Thread.yield();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Moves the clock on by {@code ms} and runs the background loopers named {@code prefix}. */
    public static void idleThreads(String prefix, long ms) {
        // The main clock is advanced first so delayed messages become due. Loopers whose threads
        // have ended are skipped.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().startsWith(prefix) && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
