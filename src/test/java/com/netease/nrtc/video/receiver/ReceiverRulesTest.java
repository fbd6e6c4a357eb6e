package com.netease.nrtc.video.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.netease.nrtc.base.pool.ObjectPool;
import com.netease.nrtc.video.EncodedFrame;
import com.netease.nrtc.video.render.InternalRender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** The receiver's rules for bad packets and the render delay adaptation. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverRulesTest {
    /** A frame pool that counts the frames it had to make: a frame not given back costs a new one. */
    static final class CountingPool extends ObjectPool<EncodedFrame> {
        int created;

        CountingPool() {
            super(8);
        }

        @Override
        protected EncodedFrame create(Object hint) {
            // Each call means no returned frame was there to reuse.
            created++;
            return new EncodedFrame();
        }

        @Override
        protected void reset(EncodedFrame frame, Object hint) {
            frame.reset();
        }
    }

    private final CountingPool pool = new CountingPool();
    private final InternalRender render = new InternalRender();
    private VideoReceiver receiver;

    private VideoReceiver start(int protocol) {
        receiver = new VideoReceiver(RuntimeEnvironment.getApplication(), null, pool,
                new VideoReceiverTest.Events(), 9, protocol, 1);
        receiver.enableReceiving(true);
        receiver.enableRendering(true);
        receiver.setupRenderer(render, false, 0);
        return receiver;
    }

    @After
    public void tearDown() {
        receiver.dispose();
    }

    private static void run(long ms) {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only live receiver worker threads are advanced.
            if (looper.getThread().isAlive() && looper.getThread().getName().startsWith("nrtc_video_receiver_")) {
                shadowOf(looper).idleFor(Duration.ofMillis(ms));
            }
        }
    }

    @Test
    public void badAndShortPacketsAreDroppedAndFramesGoBackToThePool() {
        start(0);
        // A v0 packet made of only its 24-byte header has no payload.
        receiver.onFrameReceived(0, new byte[24], 0);
        receiver.onFrameReceived(1, null, 0);
        receiver.setProtocolVersion(2);
        // A header size of 3, or of 20 in an 8-byte packet, gets the packet dropped.
        receiver.onFrameReceived(2, new byte[] {3, 1, 0, 0, 1, 0, 1, 7}, 0);
        receiver.onFrameReceived(3, new byte[] {20, 1, 0, 0, 1, 0, 1, 7}, 0);
        receiver.setProtocolVersion(3);
        // Protocol version 3 is not accepted.
        receiver.onFrameReceived(4, VideoReceiverTest.v1(true, 320, 240, 0), 0);
        assertArrayEquals(new int[] {0, 0}, receiver.getFrameCounts());
        // A single pool frame served every dropped packet, so each one went back.
        assertEquals(1, pool.created);

        // A frame without a size is received but never decoded.
        receiver.setProtocolVersion(1);
        receiver.onFrameReceived(5, VideoReceiverTest.v1(true, 0, 0, 0), 0);
        receiver.onFrameReceived(6, VideoReceiverTest.v1(true, 320, 240, 0), 33);
        run(100);
        // Counts are received, then decoded.
        assertArrayEquals(new int[] {2, 1}, receiver.getFrameCounts());
        assertEquals(1, render.getFrameCount());
        // Both frames went back: the next two reuse them.
        receiver.onFrameReceived(7, VideoReceiverTest.v1(false, 320, 240, 0), 66);
        receiver.onFrameReceived(8, VideoReceiverTest.v1(false, 320, 240, 0), 99);
        assertEquals(2, pool.created);
    }

    @Test
    public void idleRaisesRenderDelayAndPacesLateFrames() {
        start(1);
        long t0 = SystemClock.elapsedRealtime();
        receiver.onFrameReceived(0, VideoReceiverTest.v1(true, 320, 240, 0), 1000);
        // 50 empty passes: the delay grows by 60 ms per 8 of them, up to 300 ms.
        run(1000);
        assertEquals(1, render.getFrameCount());

        // Frames on time by the sender's clock are now held back: one render per 70 ms at most,
        // where no idle delay would render all three within 30 ms.
        int ts = 1000 + (int) (SystemClock.elapsedRealtime() - t0);
        // These frames are 10 ms apart by the sender's clock.
        for (int i = 1; i <= 3; i++) {
            receiver.onFrameReceived(i, VideoReceiverTest.v1(false, 320, 240, 0), ts + 10 * (i - 1));
        }
        run(60);
        // Within 60 ms only one of the three has rendered.
        assertEquals(2, render.getFrameCount());
        run(150);
        // By 210 ms all three have rendered.
        assertEquals(4, render.getFrameCount());
    }
}
