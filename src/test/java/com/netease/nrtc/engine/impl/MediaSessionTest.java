/*
 * Connects two MediaSession objects through Recorder callbacks. The sender's sync encodes a state
 * into a command string for each listed uid, and deliver strips the uid prefix and feeds the rest
 * to the receiver's handleCommand. The receiver's Recorder then logs the callbacks it gets. The
 * assertions pin down that only changed fields are reported per remote user, that removeUser makes
 * the receiver forget what it knew, and that unreadable commands or a stopped session yield
 * nothing.
 */
package com.netease.nrtc.engine.impl;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaSessionTest {

    /** Records what a session sends and reports. */
    private static class Recorder implements MediaSession.Callback {
        final List<String> sent = new ArrayList<>();
        final List<String> events = new ArrayList<>();

        @Override
        public void sendCommand(String command, long uid) {
            // Prefixing the target uid lets deliver check the address; cutting it off with
            // substring(2) only works while the uid has one digit.
            sent.add(uid + ":" + command);
        }

        @Override
        public void onMuteStatusChange(long uid, boolean mute) {
            events.add("mute " + uid + " " + mute);
        }

        @Override
        public void onCameraStatusChange(long uid, boolean open) {
            events.add("camera " + uid + " " + open);
        }

        @Override
        public void onRtcModeChange(long uid, int mode) {
            events.add("mode " + uid + " " + mode);
        }

        @Override
        public void onRequestKeyFrame(long uid) {
            events.add("keyframe " + uid);
        }
    }

    private final Recorder local = new Recorder();
    private final Recorder remote = new Recorder();
    private MediaSession sender;
    private MediaSession receiver;

    @Before
    public void setUp() {
        sender = new MediaSession(local);
        receiver = new MediaSession(remote);
        // Both sessions must be started, since the second test shows a stopped session neither
        // sends nor reports.
        sender.start();
        receiver.start();
    }

    /** Sends one sync from uid 1 to uid 2 and hands the command to the receiver. */
    private void deliver(MediaSession.SyncType type, MediaSession.State state) {
        local.sent.clear();
        sender.sync(type, state, Arrays.asList(2L));
        // Exactly one command is expected because sync gets a single target uid.
        assertEquals(1, local.sent.size());
        String sent = local.sent.get(0);
        assertEquals("2:", sent.substring(0, 2));
        receiver.handleCommand(sent.substring(2), 1L);
    }

    @Test
    public void stateIsEncodedAndDecodedBackOncePerChange() {
        deliver(MediaSession.SyncType.SYNC_ALL_STATUS, new MediaSession.State(true, false, 2));
        assertEquals(Arrays.asList("mute 1 true", "camera 1 true", "mode 1 2"), remote.events);

        // the same state again changes nothing; a camera sync carries only the camera
        remote.events.clear();
        // Same state as before, so the receiver reports nothing; the camera sync that follows
        // reports only the camera field.
        deliver(MediaSession.SyncType.SYNC_ALL_STATUS, new MediaSession.State(true, false, 2));
        deliver(MediaSession.SyncType.SYNC_VIDEO_CAMERA, new MediaSession.State(false, true, 1));
        assertEquals(Arrays.asList("camera 1 false"), remote.events);

        // a user who left and came back is reported in full again
        remote.events.clear();
        // After removeUser, uid 1 counts as new, so an unchanged mute value is reported again. The
        // key-frame request that follows is reported as its own event.
        receiver.removeUser(1L);
        deliver(MediaSession.SyncType.SYNC_AUDIO_MUTE, new MediaSession.State(true, false, 2));
        deliver(MediaSession.SyncType.REQ_VIDEO_KEY_FRAME, new MediaSession.State(true, false, 2));
        assertEquals(Arrays.asList("mute 1 true", "keyframe 1"), remote.events);
    }

    @Test
    public void unreadableCommandsAndStoppedSessionsAreIgnored() {
        receiver.handleCommand("not a command", 1L);
        // Valid JSON with the unknown type 99 is dropped just like text that is not JSON.
        receiver.handleCommand("{\"type\":99,\"audio_mute\":true}", 1L);
        assertEquals(0, remote.events.size());

        receiver.stop();
        deliver(MediaSession.SyncType.SYNC_AUDIO_MUTE, new MediaSession.State(true, false, 2));
        assertEquals(0, remote.events.size());
        local.sent.clear();
        sender.stop();
        // A stopped sender passes nothing to its Recorder's sendCommand.
        sender.sync(MediaSession.SyncType.SYNC_MODE, new MediaSession.State(true, false, 2), Arrays.asList(2L));
        assertEquals(0, local.sent.size());
    }
}
