package com.netease.nrtc.net;

/**
 * What the server tells about a user who joined.
 */
public class user_info {
    public int net_version;
    public int join_type;

    @Override
    public String toString() {
        // Prints both fields, so the log shows the joined user's version and join type.
        return "user_info{net_version:" + net_version + ", join_type:" + join_type + "}";
    }
}
