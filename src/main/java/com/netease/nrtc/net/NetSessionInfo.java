package com.netease.nrtc.net;

/**
 * The servers the current session goes through.
 */
public class NetSessionInfo {
    /**
     * Plain strings as handed in. This class does not parse them.
     */
    public String turnIp;
    public String proxyIp;
}
