package com.netease.nrtc.voice;

/**
 * The peak audio energies the native voice engine reports for one interval; -1 when not
 * reported.
 */
public class AudioHandlerStats {
    /**
     * Starts at -1, so an unreported energy differs from a silent 0.
     */
    public int maxSentEnergy = -1;
    public int maxCapturedEnergy = -1;
    public int maxPlayoutEnergy = -1;
}
