package com.netease.nrtc.video;

/**
 * One received, unpacked video frame as it travels from the receiver through the jitter buffer
 * to the decoder. Instances come from a pool and are reused.
 */
public final class EncodedFrame {
    /** Sender timestamp in ms. */
    public long timestamp;
    /** elapsedRealtime when the packet arrived. */
    public long receiveTime;
    /**
     * Order key of the jitter buffer; frames with equal sequences keep arrival order.
     */
    public long sequence;
    /** Sender rotation in degrees. */
    public int rotation;
    public int width;
    public int height;
    /** Bytes of {@link #data} that hold the encoded frame. */
    public int dataLen;
    public boolean keyFrame;
    /** 1 for a key frame, 0 otherwise. */
    public byte frameType;
    public byte[] data;

    /** Clears everything but the buffer, so a pooled frame starts empty. */
    public void reset() {
        // data is kept so the pool reuses its buffer; dataLen 0 marks it as holding no payload.
        timestamp = receiveTime = sequence = 0;
        rotation = width = height = dataLen = 0;
        keyFrame = false;
        frameType = 0;
    }
}
