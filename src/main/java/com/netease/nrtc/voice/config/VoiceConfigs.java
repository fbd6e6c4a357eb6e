package com.netease.nrtc.voice.config;

import com.netease.nrtc.voice.codec.VoiceCodecParams;

/**
 * Process-wide voice settings: which audio effects run and whether the SDK's own effect or the
 * platform's built-in one has priority, plus the send codec settings for a session.
 */
public final class VoiceConfigs {

    /** Voice profile for speech. */
    public static final int PROFILE_SPEECH = 0;
    /** Voice profile for music. */
    public static final int PROFILE_MUSIC = 1;
    /** Voice profile for high quality speech, music in multi-user sessions. */
    public static final int PROFILE_HIGH_QUALITY = 2;

    /**
     * Volatile so a change made on one thread is seen by other threads without locking. The flags
     * are set one at a time, so a reader may see one flag changed and its pair not yet.
     */
    private static volatile boolean aecEnabled = true;
    private static volatile boolean aecSdkPriority = true;
    private static volatile boolean nsEnabled = true;
    private static volatile boolean nsSdkPriority = true;
    private static volatile boolean agcEnabled = true;
    private static volatile boolean agcSdkPriority = true;
    private static volatile boolean howlingSuppress = false;

    private VoiceConfigs() {
    }

    public static boolean isAecEnabled() {
        return aecEnabled;
    }

    public static void setAecEnabled(boolean enabled) {
        aecEnabled = enabled;
    }

    public static boolean isAecSdkPriority() {
        return aecSdkPriority;
    }

    public static void setAecSdkPriority(boolean sdkPriority) {
        aecSdkPriority = sdkPriority;
    }

    public static boolean isNsEnabled() {
        return nsEnabled;
    }

    public static void setNsEnabled(boolean enabled) {
        nsEnabled = enabled;
    }

    public static boolean isNsSdkPriority() {
        return nsSdkPriority;
    }

    public static void setNsSdkPriority(boolean sdkPriority) {
        nsSdkPriority = sdkPriority;
    }

    public static boolean isAgcEnabled() {
        return agcEnabled;
    }

    public static void setAgcEnabled(boolean enabled) {
        agcEnabled = enabled;
    }

    public static boolean isAgcSdkPriority() {
        return agcSdkPriority;
    }

    public static void setAgcSdkPriority(boolean sdkPriority) {
        agcSdkPriority = sdkPriority;
    }

    public static boolean isHowlingSuppressEnabled() {
        return howlingSuppress;
    }

    public static void setHowlingSuppress(boolean enabled) {
        howlingSuppress = enabled;
    }

    /** The audio codec index this side proposes: 2 in multi-user sessions, else 1. */
    public static int defaultAudioParameter(boolean multiMode) {
        return multiMode ? 2 : 1;
    }

    /** The voice profile for a channel profile (see RtcChannelProfile). */
    public static int profileFor(int channelProfile) {
        // Any unknown channel profile, including 0, falls back to speech.
        switch (channelProfile) {
            case 1:
                return PROFILE_MUSIC;
            case 2:
                return PROFILE_HIGH_QUALITY;
            default:
                return PROFILE_SPEECH;
        }
    }

    /**
     * The send codec settings.
     *
     * @param rate     target bitrate in bps
     * @param fullBand 48 kHz instead of 16 kHz
     * @param music    music mode: no VBR, FEC or DTX, full complexity; stereo on the music profile
     *                 at full band
     * @param dtx      discontinuous transmission, speech only
     */
    public static VoiceCodecParams build(int profile, int rate, boolean fullBand, boolean music, boolean dtx) {
        VoiceCodecParams params = new VoiceCodecParams();
        params.payloadType = 120;
        params.sampleRate = fullBand ? 48000 : 16000;
        // Stereo only when music mode, full band and the music profile all hold; for example,
        // PROFILE_HIGH_QUALITY in music mode stays mono.
        params.channels = music && fullBand && profile == PROFILE_MUSIC ? 2 : 1;
        // 20 ms frames
        params.packetSize = params.sampleRate / 50;
        params.bitrate = rate;
        params.vbr = !music;
        params.complexity = music ? 10 : 5;
        params.fec = !music;
        // Music mode drops DTX even when the caller asks for it.
        params.dtx = dtx && !music;
        // Must come after fec is set: 10 percent expected loss with FEC (speech), 0 in music mode.
        params.packetLoss = params.fec ? 10 : 0;
        params.application = music ? VoiceCodecParams.APPLICATION_AUDIO : VoiceCodecParams.APPLICATION_VOIP;
        return params;
    }
}
