package com.netease.nrtc.engine.rawapi;

/**
 * Receives the result of a room server command.
 */
public interface IRtcRoomServerHandler {
    /**
     * @param code the server's answer code, or 300 (not in live mode), 301 (not the anchor), 400
     *             (the request could not be sent)
     */
    void onResult(int code, String message);
}
