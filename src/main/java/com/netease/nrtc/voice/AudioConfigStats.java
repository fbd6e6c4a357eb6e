package com.netease.nrtc.voice;

/**
 * The audio processing settings the native voice engine reports; -1 when not reported.
 */
public class AudioConfigStats {
    /**
     * Every field starts at -1, so a reader can tell an unreported setting from a reported 0.
     */
    public int apmAecDelay = -1;
    public float apmAecNonlinear = -1;
    public int apmAecType = -1;
    public int jitterType = -1;
    public int apmAecCompressLevel = -1;
    public int apmNsType = -1;
    public int apmNsLevel = -1;
    public int apmAgcType = -1;
}
