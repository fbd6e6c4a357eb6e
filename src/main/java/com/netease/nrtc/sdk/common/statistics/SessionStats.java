/*
 * Holds one snapshot of the call's figures in public fields; fork and toString are its only
 * behaviour. fork builds a fresh object and assigns all twenty fields one by one. toString prints
 * every field, grouping related ones for logs.
 */
package com.netease.nrtc.sdk.common.statistics;

/**
 * The call's figures given to the app every 2 s and at leave. Bitrates are in kbps, memory in MB,
 * CPU rates in percent.
 */
public class SessionStats {
    /** 0 while the call runs, 1 on leaving, 2 when the monitor stops. */
    public int sessionState;
    public long sessionDuration;
    public int audioFreeze;
    public int audioGapPacket;
    public int audioTotalPacket;
    public long rxBytes;
    public long txBytes;
    public int rxAudioPacketsPerSecond;
    public int txAudioPacketsPerSecond;
    public int rxVideoPacketsPerSecond;
    public int txVideoPacketsPerSecond;
    public long txAudioEncodedBitrate;
    public long txVideoEncodedBitrate;
    public long txAudioSentBitrate;
    public long txVideoSentBitrate;
    public int sysCpuRate;
    public int appCpuRate;
    public int appCpuFreq;
    public long sysMemoryAvailable;
    public long appMemoryUse;

    /** A copy that later changes of this object don't reach. */
    public SessionStats fork() {
        // Copying is explicit rather than through clone. A field added to the class is left at its
        // default in forks unless a matching line is added below.
        SessionStats s = new SessionStats();
        s.sessionState = sessionState;
        s.sessionDuration = sessionDuration;
        s.audioFreeze = audioFreeze;
        s.audioGapPacket = audioGapPacket;
        s.audioTotalPacket = audioTotalPacket;
        s.rxBytes = rxBytes;
        s.txBytes = txBytes;
        s.rxAudioPacketsPerSecond = rxAudioPacketsPerSecond;
        s.txAudioPacketsPerSecond = txAudioPacketsPerSecond;
        s.rxVideoPacketsPerSecond = rxVideoPacketsPerSecond;
        s.txVideoPacketsPerSecond = txVideoPacketsPerSecond;
        s.txAudioEncodedBitrate = txAudioEncodedBitrate;
        s.txVideoEncodedBitrate = txVideoEncodedBitrate;
        s.txAudioSentBitrate = txAudioSentBitrate;
        s.txVideoSentBitrate = txVideoSentBitrate;
        s.sysCpuRate = sysCpuRate;
        s.appCpuRate = appCpuRate;
        s.appCpuFreq = appCpuFreq;
        s.sysMemoryAvailable = sysMemoryAvailable;
        s.appMemoryUse = appMemoryUse;
        // All twenty fields are primitives, so these assignments leave the fork with nothing
        // shared with this object.
        return s;
    }

    @Override
    public String toString() {
        // Related figures are joined with slashes. For example, 3 gap packets out of 150 prints as
        // gap/total=3/150. Packet rates print in rx-audio, tx-audio, rx-video, tx-video order, and
        // a new field also needs adding here to appear in logs.
        return "SessionStats{state=" + sessionState + ", duration=" + sessionDuration + ", audioFreeze=" + audioFreeze
                + ", gap/total=" + audioGapPacket + "/" + audioTotalPacket + ", rxBytes=" + rxBytes + ", txBytes=" + txBytes
                + ", pps rxA/txA/rxV/txV=" + rxAudioPacketsPerSecond + "/" + txAudioPacketsPerSecond + "/"
                + rxVideoPacketsPerSecond + "/" + txVideoPacketsPerSecond
                + ", kbps encA/encV/sentA/sentV=" + txAudioEncodedBitrate + "/" + txVideoEncodedBitrate + "/"
                + txAudioSentBitrate + "/" + txVideoSentBitrate + ", cpu sys/app/freq=" + sysCpuRate + "/" + appCpuRate
                + "/" + appCpuFreq + ", mem avail/app=" + sysMemoryAvailable + "/" + appMemoryUse + "}";
    }
}
