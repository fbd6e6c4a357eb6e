package com.netease.nrtc.video.packet.unpack;

import com.netease.nrtc.video.EncodedFrame;

/**
 * Unpacks one received video packet into a {@link EncodedFrame}, one method per protocol version.
 * Multi-byte fields are big-endian.
 * <ul>
 * <li>v0: a 24-byte header (width u16, height u16, rotation in degrees u16, 18 reserved bytes),
 * then the H.264 NAL unit; the receiver reads the frame type from the NAL header at byte 24.</li>
 * <li>v1: an 8-byte header (frame type u8, 1 = key; rotation/90 u8; width u16; height u16;
 * 2 reserved bytes), then the payload.</li>
 * <li>v2: header length u8 (at least 7, room for extensions), then the v1 fields from byte 1
 * (frame type, rotation/90, width, height); the payload follows the header.</li>
 * </ul>
 * Each returns the payload length, or -1 when the packet holds no payload.
 */
public final class FrameDecoder {
    static final int V0_HEADER = 24;
    static final int V1_HEADER = 8;
    static final int V2_MIN_HEADER = 7;

    public int unpackV0(byte[] data, int timestamp, EncodedFrame frame) {
        // The header alone is not enough: a packet needs at least one payload byte.
        if (data.length <= V0_HEADER) {
            return -1;
        }
        // Width at byte 0, height at 2, rotation at 4 already in degrees; frameType is left as it
        // is.
        fill(frame, data, 0, u16(data, 4), timestamp, V0_HEADER);
        return frame.dataLen;
    }

    public int unpackV1(byte[] data, int timestamp, EncodedFrame frame) {
        if (data.length <= V1_HEADER) {
            return -1;
        }
        frame.frameType = data[0];
        // Only the low two bits count: a value of 5 gives 1, 90 degrees.
        fill(frame, data, 2, (data[1] & 3) * 90, timestamp, V1_HEADER);
        return frame.dataLen;
    }

    public int unpackV2(byte[] data, int timestamp, EncodedFrame frame) {
        // An empty packet reads as header length 0 and fails the check below.
        int header = data.length > 0 ? data[0] & 0xff : 0;
        // At least 7 header bytes guarantee the fields at bytes 1..6 exist; the length check
        // requires a payload byte.
        if (header < V2_MIN_HEADER || data.length <= header) {
            return -1;
        }
        frame.frameType = data[1];
        fill(frame, data, 3, (data[2] & 3) * 90, timestamp, header);
        return frame.dataLen;
    }

    /** Reads width and height at sizeAt and copies the payload into the frame's own buffer. */
    private static void fill(EncodedFrame frame, byte[] data, int sizeAt, int rotation, int timestamp,
                             int header) {
        frame.width = u16(data, sizeAt);
        frame.height = u16(data, sizeAt + 2);
        frame.rotation = rotation;
        frame.timestamp = timestamp;
        frame.dataLen = data.length - header;
        // The buffer only grows; a larger pooled buffer is kept and dataLen marks the valid part.
        if (frame.data == null || frame.data.length < frame.dataLen) {
            frame.data = new byte[frame.dataLen];
        }
        System.arraycopy(data, header, frame.data, 0, frame.dataLen);
    }

    private static int u16(byte[] data, int at) {
        // Unsigned big-endian: bytes 0x02 0x80 give 640.
        return (data[at] & 0xff) << 8 | (data[at + 1] & 0xff);
    }
}
