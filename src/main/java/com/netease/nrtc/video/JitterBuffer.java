package com.netease.nrtc.video;

import android.os.SystemClock;

import com.netease.nrtc.video.receiver.smooth.Smoother;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Frames of one remote stream, ordered by sequence. The network thread puts, the render worker
 * takes; the timing and ratio fields are owned by the render loop.
 */
public final class JitterBuffer {

    /** Asks the sender for a key frame. */
    public interface Listener {
        void onRequestKeyFrame(long sessionId);
    }

    /** Queue limit; a put beyond it drops the oldest frame. */
    static final int CAPACITY = 30;
    /** How long a timed take waits for a missing sequence before skipping it. */
    static final long GAP_WAIT_MS = 100;

    /** 1 takes frames as they come; any other mode uses the timed take. */
    public int mode;
    public long lastRequestTime;
    public long statStartTime;
    public long lastRenderTime;
    public long sessionId;
    public long headSeq;
    /**
     * Starts at -1 so an empty buffer gets headSeq 0 and a span of 0.
     */
    public long tailSeq = -1;
    public boolean requestDisabled;
    public boolean smoothEnabled;
    /** While set, non-key frames are dropped and each drop asks the sender for a key frame. */
    public volatile boolean keyFrameRequested;
    public Listener listener;
    public final Smoother smoother = new Smoother();
    public int smoothState;
    public int normalIntervalSum;
    public int lowLevelIntervalSum;
    public int lowLevelRatio;
    public int highLevelRatio;

    private final LinkedList<EncodedFrame> frames = new LinkedList<>();
    /**
     * Dropped frames wait here until takeDropped or clear hands them back for release.
     */
    private final LinkedList<EncodedFrame> dropped = new LinkedList<>();
    /**
     * -1 means nothing taken since the start, a clear or a key-frame wait, so no gap is awaited.
     */
    private long lastTakenSeq = -1;

    public JitterBuffer(long sessionId, Listener listener) {
        this.sessionId = sessionId;
        this.listener = listener;
    }

    /**
     * Inserts in sequence order (after equal sequences). Drops at most one frame: the new one
     * while a key frame is awaited and it isn't one, else the oldest when over capacity.
     */
    public void put(EncodedFrame frame) {
        boolean askKey = false;
        synchronized (this) {
            if (keyFrameRequested && !frame.keyFrame) {
                dropped.add(frame);
                // The skipped sequences won't come: no gap wait before the key frame.
                lastTakenSeq = -1;
                askKey = !requestDisabled;
            } else {
                // Scans from the tail because frames mostly arrive in order, so the insertion
                // point is usually found at once. If no queued sequence is lower, the iterator
                // ends at the front and the frame becomes the head.
                ListIterator<EncodedFrame> it = frames.listIterator(frames.size());
                while (it.hasPrevious()) {
                    if (it.previous().sequence <= frame.sequence) {
                        // Steps back past the lower or equal frame so the new one goes after it.
                        it.next();
                        break;
                    }
                }
                it.add(frame);
                // The oldest goes even if it is the frame just inserted, when that one had the
                // lowest sequence.
                if (frames.size() > CAPACITY) {
                    dropped.add(frames.removeFirst());
                }
                updateBounds();
            }
        }
        // Runs after the lock is released, so the listener never runs while this buffer's lock is
        // held.
        if (askKey && listener != null) {
            listener.onRequestKeyFrame(sessionId);
        }
    }

    /** The head frame, or null when empty. */
    public synchronized EncodedFrame takeFrame() {
        EncodedFrame frame = frames.pollFirst();
        if (frame != null) {
            lastTakenSeq = frame.sequence;
            updateBounds();
        }
        return frame;
    }

    /**
     * Like {@link #takeFrame()}, but while the head leaves a gap after the last taken sequence
     * it waits up to {@link #GAP_WAIT_MS} from the head's arrival for the missing frames.
     */
    public synchronized EncodedFrame takeTimedFrame() {
        EncodedFrame head = frames.peekFirst();
        if (head == null) {
            return null;
        }
        // Example: last taken 10, head 12 arrived 40 ms ago: returns null. Once 100 ms have passed
        // since that arrival, 12 is taken and 11 is skipped.
        if (lastTakenSeq >= 0 && head.sequence > lastTakenSeq + 1
                && SystemClock.elapsedRealtime() - head.receiveTime < GAP_WAIT_MS) {
            return null;
        }
        return takeFrame();
    }

    public synchronized int size() {
        return frames.size();
    }

    public synchronized boolean hasDropped() {
        return !dropped.isEmpty();
    }

    /** The oldest frame dropped and not yet handed back, or null. */
    public synchronized EncodedFrame takeDropped() {
        return dropped.pollFirst();
    }

    /** Empties the buffer and returns every queued and dropped frame, for release. */
    public synchronized List<EncodedFrame> clear() {
        // Queued frames come first, then dropped ones; the caller owns every frame returned.
        List<EncodedFrame> all = new ArrayList<>(frames);
        all.addAll(dropped);
        frames.clear();
        dropped.clear();
        lastTakenSeq = -1;
        updateBounds();
        return all;
    }

    /** Keeps tailSeq - headSeq + 1 equal to the queued span (0 when empty). */
    private void updateBounds() {
        if (frames.isEmpty()) {
            // tailSeq keeps the last sequence seen, so tail 41 gives head 42 and a span of 0.
            headSeq = tailSeq + 1;
        } else {
            headSeq = frames.getFirst().sequence;
            tailSeq = frames.getLast().sequence;
        }
    }
}
