// Stand-in for the call engine's native network library. It sends nothing: it keeps every packet
// and command handed to it, so a caller can see what would have gone out.
package com.netease.nrtc.net;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Netlib {

    public static final int AUDIO = 1;
    public static final int VIDEO = 2;
    public static final int NOTIFY = 3;

    /** One packet or command handed to the network. */
    public static final class Sent {
        public final int kind;
        public final byte[] data;
        /** The addressed user (commands only). */
        public final long uid;
        public final int timestamp;

        Sent(int kind, byte[] data, int len, long uid, int timestamp) {
            this.kind = kind;
            this.data = new byte[len];
            System.arraycopy(data, 0, this.data, 0, len);
            this.uid = uid;
            this.timestamp = timestamp;
        }
    }

    /** 0 until the net engine is initialised, and again after it is disposed. */
    public volatile long nativeHandle;
    public final List<Sent> sent = Collections.synchronizedList(new ArrayList<Sent>());
    volatile long lastSendTime;

    /** The network protocol version of this library. */
    public static int version() {
        return 36;
    }

    public int sendAudio(long handle, byte[] data, int len, int timestamp) {
        return keep(handle, new Sent(AUDIO, data, len, 0, timestamp));
    }

    public int sendVideo(long handle, byte[] data, int len, int timestamp) {
        return keep(handle, new Sent(VIDEO, data, len, 0, timestamp));
    }

    /** Sends a command to one user; 0 on success. */
    public int sendNotify(long handle, byte[] data, int len, long uid) {
        return keep(handle, new Sent(NOTIFY, data, len, uid, 0));
    }

    private int keep(long handle, Sent packet) {
        if (handle == 0 || handle != nativeHandle) {
            return -1;
        }
        sent.add(packet);
        lastSendTime = SystemClock.elapsedRealtime();
        return 0;
    }
}
