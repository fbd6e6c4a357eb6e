package com.netease.nrtc.video;

/** Events the native receive side reports about a remote stream. */
public final class ReceiverControl {
    /**
     * Not instantiated; the class only holds the listener interface.
     */
    private ReceiverControl() {
    }

    public interface ReceiverControlListener {
        /** A native event for session id; recv tells the receive side from the send side. */
        void onNativeEvent(long id, boolean recv, String msg);
    }
}
