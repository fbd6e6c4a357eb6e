package com.netease.nrtc.engine.impl;

/**
 * A user in the call (the local user included), with what decides how to talk to it.
 */
final class RemoteUser {
    /**
     * The local user has an entry of its own.
     */
    long uid;
    /** The user's net protocol version; the local entry holds the negotiated one. */
    int protocolVersion;
    int joinType;
}
