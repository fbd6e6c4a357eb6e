/*
 * A plain holder of public fields with no checks or computation; whoever fills it decides the
 * values and units. Its only behaviour is a field-by-field clone and a short string for logs.
 */
package com.netease.nrtc.engine.rawapi;

/**
 * Receive-side audio figures of one remote uid: the jitter buffer's cumulative packet counts, the
 * deltas since the previous sample (the *Period fields) and the buffer's state.
 */
public class VoiceRxStatistics implements Cloneable {
    public long uid;
    public long joinedTimestamp;
    public long sessionDuration;

    public int freezeSessionRate;
    public int gapPacketCount;
    public int normalPacketCount;
    public int plcPacketCount;
    public int outOfDatePacketCount;

    public int freezeSessionRatePeriod;
    public int gapPacketCountPeriod;
    public int normalPacketCountPeriod;
    public int plcPacketCountPeriod;
    public int outOfDatePacketCountPeriod;

    public int jbFramelistSize;
    public int jbFramelistEffSize;
    public int jbEffLevel;
    public int jbNormal;
    public int jbPlc;
    public int jbCng;
    public int jbBlank;
    public int jbFec;
    public int jbMiss;
    public int jbDelay;

    /**
     * super.clone copies each field. Every field here is a primitive, so the clone shares nothing
     * with the original, and later changes to either one never reach the other.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot be reached while the class implements Cloneable, so an AssertionError marks a
            // broken invariant.
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        // Only the cumulative counts are printed. The *Period deltas and the jb* buffer fields are
        // left out, so logs built from this never show them.
        return "VoiceRxStatistics{uid=" + uid + ", duration=" + sessionDuration + ", freeze=" + freezeSessionRate
                + ", gap=" + gapPacketCount + ", normal=" + normalPacketCount + ", plc=" + plcPacketCount
                + ", outOfDate=" + outOfDatePacketCount + "}";
    }
}
