package com.netease.nrtc.engine.rawapi;

import java.util.List;

/**
 * What a call needs to join a channel: who we are, the channel, the servers and the encryption.
 */
public class RtcConfig {
    /** Must be positive. */
    public long userId;
    /** Must be nonzero. */
    public long channel;
    /** One of 0, 1, 2, 3, 101, 201. */
    public short userType;
    /**
     * Sits beside userType. This class sets no range for it.
     */
    public short peerUserType;
    public int appKeyChannel;
    /** Groups of TURN server addresses; at least one group. */
    public List<List<String>> turn;
    public List<String> proxy;
    /** Must not be null. */
    public String encryptToken;
    /** 0, 1 or 2. */
    public int encrypt_type;
    public boolean p2p;
    public boolean dTunnel;
    public boolean gpl;
    public boolean grayReleased;
    /** A proxy all traffic goes through, or null. */
    public NetworkProxy networkProxy;
    /** Sent as the token of room server commands. */
    public String roomServerToken;

    /**
     * A proxy server.
     */
    public static class NetworkProxy {
        /**
         * All fields are public and nothing here checks them, so a null host or a zero port stays
         * as set.
         */
        public String scheme;
        public String userName;
        public String userPassword;
        public String host;
        public int port;
    }
}
