/*
 * Drives VideoReceiver through VideoReceiverManager as the engine does. Receivers are created per
 * uid and fed packets in protocol versions 0 to 2. Each receiver's worker looper (threads named
 * "nrtc_video_receiver_") is run under Robolectric to check ordering, decoding, rendering and
 * listener events. Further tests cover codec switches with hardware fallback, rotation, key-frame
 * requests, reset, deletion and the idle stop. The helpers v0, v1 and v2 build packets, start
 * wires up a receiver, and worker, run and jump drive the newest worker looper. Hardware codec
 * state is static, so setUp and tearDown detect it again and restore it.
 */
package com.netease.nrtc.video.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.os.Looper;

import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.video.VideoReceiverManager;
import com.netease.nrtc.video.codec.HwCodecSupport;
import com.netease.nrtc.video.engine.HwCodecState;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.render.InternalRender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The receiver driven as the engine's video side drives it. */
@RunWith(RobolectricTestRunner.class)
public class VideoReceiverTest {
    private static final long UID = 7;

    /** Records the listener calls the engine would get. */
    static final class Events implements VideoEventListener {
        /**
         * The list is synchronized because listener calls may come from worker threads. The test
         * iterates over a copy.
         */
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onFirstVideoFrameAvailable(long uid) {
            log.add("available " + uid);
        }

        @Override
        public void requestKeyFrame(long uid) {
            log.add("keyframe " + uid);
        }

        @Override
        public void onFirstFrameRendered(long uid) {
            log.add("rendered " + uid);
        }

        @Override
        public void onFrameResolutionChanged(long uid, int w, int h, int rotation) {
            log.add("resolution " + uid + " " + w + "x" + h + " " + rotation);
        }

        @Override
        public void sendVideoData(byte[] data, int len, int timestamp) {
        }

        @Override
        public void onVideoDeviceEvent(long uid, int event, String desc) {
        }

        @Override
        public void onVideoFpsReported(long uid, int fps) {
        }

        @Override
        public void onSnapshot(long uid, boolean success, String path) {
        }

        @Override
        public void onVideoCapturerStarted(boolean success) {
        }

        @Override
        public void onVideoCapturerStopped() {
        }

        @Override
        public void onVideoSenderCodecChanged(int codec) {
        }

        @Override
        public boolean onVideoFrame(VideoFrame frame, boolean extend) {
            return true;
        }

        @Override
        public void applyVideoParams(int bitrate, int fps) {
        }
    }

    private final Events events = new Events();
    private VideoReceiverManager manager;

    @Before
    public void setUp() {
        // detect reads the shadow codec list, so it runs before any receiver picks a decoder.
        HwCodecSupport.detect();
        manager = new VideoReceiverManager(RuntimeEnvironment.getApplication(), events);
    }

    @After
    public void tearDown() {
        manager.dispose();
        // Restores the static hardware-decoder state and codec list that keyFrameWithNewCodec
        // changes.
        HwCodecState.decoderForceHardware.set(false);
        HwCodecState.setDecoderHardwareEnabled(true);
        ShadowMediaCodecList.reset();
        HwCodecSupport.detect();
    }

    /** A v1 packet: frame type, rotation/90, width, height, 2 reserved bytes, 4 payload bytes. */
    static byte[] v1(boolean key, int w, int h, int rotation) {
        // Width and height are big-endian: 320 gives bytes 1 and 64. Bytes 6 and 7 are zero, and
        // four payload bytes follow.
        return new byte[] {(byte) (key ? 1 : 0), (byte) (rotation / 90), (byte) (w >> 8), (byte) w,
                (byte) (h >> 8), (byte) h, 0, 0, 9, 9, 9, 9};
    }

    /** A v0 packet: 24-byte header (width, height, rotation) and a NAL unit of the given type. */
    static byte[] v0(int nalType, int w, int h) {
        // The 24-byte header holds width at bytes 0-1 and height at bytes 2-3, and the rotation
        // bytes are left zero. The NAL unit starts at byte 24.
        byte[] data = new byte[28];
        data[0] = (byte) (w >> 8);
        data[1] = (byte) w;
        data[2] = (byte) (h >> 8);
        data[3] = (byte) h;
        // The type sits in the low five bits of the H.264 NAL header: 0x60 | 5 = 0x65. Type 5 is
        // an IDR slice and type 1 a non-IDR slice.
        data[24] = (byte) (0x60 | nalType);
        return data;
    }

    /** A v2 packet with a 9-byte header (2 extension bytes). */
    static byte[] v2(boolean key, int w, int h) {
        // Byte 1 is the key flag and bytes 3-6 hold width and height big-endian. The packet ends
        // with 2 payload bytes, 11 bytes in all.
        return new byte[] {9, (byte) (key ? 1 : 0), 0, (byte) (w >> 8), (byte) w, (byte) (h >> 8),
                (byte) h, 0, 0, 5, 5};
    }

    /** A started receiver with its own renderer, as the engine's startVideoReceive sets it up. */
    private VideoReceiver start(long uid, int protocol, int renderMode, InternalRender render) {
        VideoReceiver receiver = manager.create(uid, protocol, renderMode);
        // A receiver drops frames until receiving is enabled (see receiverControl).
        manager.setReceiving(uid, true);
        manager.setRendering(uid, true);
        assertTrue(manager.setupRenderer(uid, render, false, 0));
        return receiver;
    }

    /** The live worker looper of the receiver whose thread is newest. */
    private static Looper worker() {
        Looper found = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Thread thread = looper.getThread();
            // Picks the newest thread by id, because a restarted receiver starts a new thread
            // while an old one may still be alive.
            if (thread.isAlive() && thread.getName().startsWith("nrtc_video_receiver_")
                    && (found == null || thread.getId() > found.getThread().getId())) {
                found = looper;
            }
        }
        return found;
    }

    private static void run(long ms) {
        // idleFor advances the shadow clock step by step and runs tasks as they come due, so
        // periodic tasks run repeatedly.
        shadowOf(worker()).idleFor(Duration.ofMillis(ms));
    }

    /** Moves the clock at once: the worker then runs each due task a single time. */
    private static void jump(Looper worker, long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        shadowOf(worker).idle();
    }

    @Test
    public void rendersEachProtocolVersionInOrder() {
        InternalRender[] renders = {new InternalRender(), new InternalRender(), new InternalRender()};
        byte[][][] streams = {
                {v0(5, 320, 240), v0(1, 320, 240), v0(1, 320, 240)},
                {v1(true, 320, 240, 0), v1(false, 320, 240, 0), v1(false, 320, 240, 0)},
                {v2(true, 320, 240), v2(false, 320, 240), v2(false, 320, 240)}};
        for (int version = 0; version < 3; version++) {
            // Uses uid version + 1, so each stream's events can be told apart in the shared log.
            VideoReceiver receiver = start(version + 1, version, 1, renders[version]);
            byte[][] packets = streams[version];
            // Sequence 2 arrives before 1: the buffer puts them back in order.
            receiver.onFrameReceived(0, packets[0], 1000);
            receiver.onFrameReceived(2, packets[2], 1066);
            receiver.onFrameReceived(1, packets[1], 1033);
            run(500);
            assertEquals(3, renders[version].getFrameCount());
            // The last frame rendered is 1066, which shows the sequences were put back in order.
            assertEquals(1066, renders[version].getLastFrame().timestamp);
            assertEquals(320, renders[version].getLastFrame().width);
            // The counts are frames received and frames decoded.
            assertArrayEquals(new int[] {3, 3}, receiver.getFrameCounts());
            // The dimensions are width, height and rotation.
            assertArrayEquals(new int[] {320, 240, 0}, receiver.getDimensions());
            long uid = version + 1;
            assertTrue(events.log.contains("available " + uid));
            assertTrue(events.log.contains("rendered " + uid));
            assertTrue(events.log.contains("resolution " + uid + " 320x240 0"));
        }
        // Each first-frame event fires once per stream (the idle streams also ask for key frames).
        int firstFrameEvents = 0;
        for (String event : new ArrayList<>(events.log)) {
            // Counts everything except key-frame requests: 3 streams × 3 events = 9.
            firstFrameEvents += event.startsWith("keyframe") ? 0 : 1;
        }
        assertEquals(9, firstFrameEvents);
    }

    @Test
    public void keyFrameWithNewCodecReRegistersAndHardwareFailureFallsBack() {
        InternalRender render = new InternalRender();
        VideoReceiver receiver = start(UID, 1, 1, render);
        receiver.onFrameReceived(0, v1(true, 320, 240, 0), 0);
        receiver.onFrameReceived(1, v1(false, 320, 240, 0), 33);
        run(200);
        // The first key frame registers the decoder once.
        assertEquals(1, receiver.nativeVideo.getRegistrations());
        manager.setCodecType(UID, 3);
        // A delta frame after the codec change does not re-register. The key frame after it does,
        // making 2.
        receiver.onFrameReceived(2, v1(false, 320, 240, 0), 66);
        run(100);
        assertEquals(1, receiver.nativeVideo.getRegistrations());
        receiver.onFrameReceived(3, v1(true, 320, 240, 0), 99);
        run(100);
        assertEquals(2, receiver.nativeVideo.getRegistrations());

        // A large stream decodes in hardware where the device has a hardware decoder.
        ShadowMediaCodecList.reset();
        // Adds a hardware AVC decoder with 1280x720 capability to the shadow list. detect then
        // reads the list again.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.hw.avc.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1280, 720))
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        HwCodecSupport.detect();
        receiver.onFrameReceived(4, v1(true, 1280, 720, 0), 132);
        manager.setCodecType(UID, 5);
        // A key frame under codec type 5 at 1280x720 selects the hardware decoder.
        receiver.onFrameReceived(5, v1(true, 1280, 720, 0), 165);
        run(100);
        assertTrue(manager.isUsingHwDecoder(UID));
        // The hardware decoder fails on a frame it can't decode: the next key frame goes to software.
        receiver.onFrameReceived(6, v1(false, 640, 360, 0), 198);
        // After the failure, the next key frame is decoded in software with codec 1.
        receiver.onFrameReceived(7, v1(true, 1280, 720, 0), 231);
        run(100);
        assertFalse(manager.isUsingHwDecoder(UID));
        assertEquals(1, receiver.nativeVideo.getCodec());
        assertEquals(7, render.getFrameCount());
    }

    @Test
    public void receiverControl() throws InterruptedException {
        InternalRender render = new InternalRender();
        // Created but not started: the frame is neither received nor decoded.
        VideoReceiver receiver = manager.create(UID, 1, 1);
        receiver.onFrameReceived(0, v1(true, 320, 240, 0), 0);
        assertArrayEquals(new int[] {0, 0}, receiver.getFrameCounts());

        // start runs create again for the same uid and enables receiving and rendering. The test
        // keeps feeding the first receiver.
        start(UID, 1, 1, render);
        // With rendering off, the frame is received and decoded but not rendered.
        manager.setRendering(UID, false);
        receiver.onFrameReceived(1, v1(true, 320, 240, 0), 33);
        run(100);
        assertArrayEquals(new int[] {1, 1}, receiver.getFrameCounts());
        assertEquals(0, render.getFrameCount());

        // Device at 90 degrees: auto-rotation turns the picture by 270.
        manager.setRendering(UID, true);
        manager.setDeviceOrientation(90);
        // Protocol version 2 lets the receiver parse the v2 packets below.
        manager.setProtocolVersion(UID, 2);
        receiver.onFrameReceived(2, v2(false, 320, 240), 66);
        run(100);
        assertEquals(270, render.getLastFrame().rotation);
        receiver.setAutoRotate(false);
        receiver.onFrameReceived(3, v2(false, 320, 240), 99);
        run(100);
        // With auto-rotation off, the packet's own rotation of 0 is used.
        assertEquals(0, render.getLastFrame().rotation);

        // A requested key frame: delta frames are dropped and the sender is asked for one.
        receiver.requestKeyFrame();
        // The delta frame is dropped and a key frame is requested from the sender.
        receiver.onFrameReceived(4, v2(false, 320, 240), 132);
        assertTrue(events.log.contains("keyframe " + UID));
        receiver.onFrameReceived(5, v2(true, 320, 240), 165);
        run(100);
        // Frames 2, 3 and 5 were rendered, and frame 4 was dropped.
        assertEquals(3, render.getFrameCount());
        assertEquals(165, render.getLastFrame().timestamp);

        // A new shared EGL context rebinds the running renderer.
        manager.updateSharedContext(EglBase.wrapEgl14(null));
        assertTrue(render.isAttachedToSession());

        // A reset stream is announced again and its decoder registered again.
        int registrations = receiver.nativeVideo.getRegistrations();
        // After a reset, the next key frame registers the decoder again and fires "available" a
        // second time.
        receiver.reset();
        receiver.onFrameReceived(6, v2(true, 320, 240), 198);
        run(100);
        assertEquals(registrations + 1, receiver.nativeVideo.getRegistrations());
        assertEquals(2, Collections.frequency(events.log, "available " + UID));
        // The rebound renderer counts from its new start.
        assertEquals(1, render.getFrameCount());

        // The worker is captured before deletion so its thread can be joined.
        Looper last = worker();
        manager.delete(UID);
        assertNull(manager.get(UID));
        // Waits up to 10 s for the thread to end.
        last.getThread().join(10000);
        assertFalse(last.getThread().isAlive());
        // Deleting the receiver detaches its renderer.
        assertFalse(render.isAttachedToSession());
    }

    @Test
    public void workerStopsAfter30sWithoutFramesAndRestarts() throws InterruptedException {
        InternalRender render = new InternalRender();
        VideoReceiver receiver = start(UID, 1, 1, render);
        receiver.onFrameReceived(0, v1(true, 320, 240, 0), 0);
        // The first frame starts a worker, and the test captures it here.
        Looper first = worker();
        // The watchdog looks every 30 s, so the worker stops within 60 s.
        jump(first, 29000);
        // At 29 s without frames the worker is still running.
        assertTrue(first.getThread().isAlive());
        // Its watchdog may quit the looper at once, so wait for the thread rather than idle the looper.
        ShadowSystemClock.advanceBy(Duration.ofMillis(32000));
        first.getThread().join(10000);
        assertFalse(first.getThread().isAlive());

        // A new frame after the stop starts a second worker.
        receiver.onFrameReceived(1, v1(true, 320, 240, 0), 31000);
        Looper second = worker();
        assertNotNull(second);
        run(100);
        // The second worker renders to the same renderer, so its count reaches 2.
        assertEquals(2, render.getFrameCount());
    }
}
