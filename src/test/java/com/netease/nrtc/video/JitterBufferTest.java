/*
 * Checks JitterBuffer's rules: frames are ordered by sequence up to CAPACITY, and the oldest is
 * dropped when the buffer is full. clear returns queued and dropped frames, and the timed take
 * waits GAP_WAIT_MS for a missing sequence. Also checks how Smoother derives each render delay
 * from the sender's timestamps and the number of buffered frames.
 */
package com.netease.nrtc.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;

import com.netease.nrtc.video.receiver.smooth.FrameInfo;
import com.netease.nrtc.video.receiver.smooth.Smoother;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Ordering, dropping and timing rules of the jitter buffer and the smoother. */
@RunWith(RobolectricTestRunner.class)
public class JitterBufferTest {
    private final JitterBuffer buffer = new JitterBuffer(4, null);

    private static EncodedFrame frame(long seq, boolean key) {
        EncodedFrame frame = new EncodedFrame();
        frame.sequence = seq;
        frame.keyFrame = key;
        // The receive time comes from SystemClock, so advancing the shadow clock ages queued
        // frames.
        frame.receiveTime = SystemClock.elapsedRealtime();
        return frame;
    }

    @Test
    public void ordersBySequenceAndDropsOneOldestWhenFull() {
        // Puts in CAPACITY + 1 frames in descending order, so every frame after the first arrives
        // out of order.
        for (int seq = JitterBuffer.CAPACITY; seq >= 0; seq--) {
            buffer.put(frame(seq, false));
        }
        assertEquals(JitterBuffer.CAPACITY, buffer.size());
        // A head-to-tail span equal to the size means sequences 1..CAPACITY are contiguous.
        assertEquals(JitterBuffer.CAPACITY, buffer.tailSeq - buffer.headSeq + 1);
        // The oldest by sequence went when the 31st frame came in.
        assertEquals(0, buffer.takeDropped().sequence);
        assertFalse(buffer.hasDropped());
        for (int seq = 1; seq <= JitterBuffer.CAPACITY; seq++) {
            assertEquals(seq, buffer.takeFrame().sequence);
        }
        assertNull(buffer.takeFrame());
    }

    /** Clearing hands back the queued frames and those dropped while a key frame was awaited. */
    @Test
    public void clearHandsBackQueuedAndDroppedFrames() {
        // While a key frame is awaited, delta frame 1 goes to the dropped frames. Key frame 2 is
        // queued normally.
        buffer.keyFrameRequested = true;
        buffer.put(frame(1, false));
        buffer.keyFrameRequested = false;
        buffer.put(frame(2, true));
        assertEquals(2, buffer.clear().size());
        assertEquals(0, buffer.size());
        assertFalse(buffer.hasDropped());
    }

    @Test
    public void timedTakeWaitsForAMissingSequence() {
        buffer.put(frame(0, true));
        assertEquals(0, buffer.takeTimedFrame().sequence);
        buffer.put(frame(2, false));
        // Sequence 1 is missing, so frame 2 is held back until GAP_WAIT_MS has passed since it was
        // received.
        assertNull(buffer.takeTimedFrame());
        ShadowSystemClock.advanceBy(Duration.ofMillis(JitterBuffer.GAP_WAIT_MS));
        assertEquals(2, buffer.takeTimedFrame().sequence);
        buffer.put(frame(3, false));
        // Frame 3 directly follows frame 2, so it is taken without waiting.
        assertEquals(3, buffer.takeTimedFrame().sequence);
    }

    @Test
    public void smootherFollowsTheSenderSpacing() {
        Smoother smoother = new Smoother();
        // Before any frame info has arrived, the delay is 20.
        assertEquals(20, smoother.nextDelay(false));
        // Each row holds a sender timestamp, a buffered count and the expected delay. For example,
        // a 33 ms step gives 33, and a 200 ms step gives 70.
        long[][] steps = {{1000, 0, 20}, {1033, 0, 33}, {1233, 0, 70}, {1235, 0, 10}, {1285, 5, 25}};
        for (long[] step : steps) {
            FrameInfo info = new FrameInfo();
            info.timestamp = step[0];
            info.bufferedCount = step[1];
            // More than 3 buffered frames switches the smoother to draining, as in the last row
            // with 5.
            assertEquals(step[1] > 3 ? Smoother.STATE_DRAIN : Smoother.STATE_NORMAL, smoother.update(info));
            assertEquals(step[2], smoother.nextDelay(true));
        }
    }
}
