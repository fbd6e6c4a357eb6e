// Stand-in for the call engine's native voice engine (capture, codecs, jitter buffers, playout,
// mixing). It decodes and plays nothing: it keeps the mute, playout, mixing and recording state
// and fills the statistics from the packets it received.
package com.netease.nrtc.voice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VoiceEngineNative {

    /** One remote user's receive channel. */
    static final class Channel {
        final int jitterType;
        volatile boolean receiving;
        volatile boolean playing;
        long recording;
        long normal;
        long outdated;
        long gaps;
        long lastTimestamp = -1;
        long step;

        Channel(int jitterType) {
            this.jitterType = jitterType;
        }

        /** Counts a packet as in order, late or after a gap (a step over twice the smallest). */
        synchronized void count(long timestamp) {
            if (lastTimestamp >= 0 && timestamp <= lastTimestamp) {
                outdated++;
                return;
            }
            if (lastTimestamp >= 0) {
                long delta = timestamp - lastTimestamp;
                if (step == 0 || delta < step) {
                    step = delta;
                }
                if (delta > 2 * step) {
                    gaps++;
                }
            }
            lastTimestamp = timestamp;
            normal++;
        }
    }

    /** 0 until created. */
    public volatile long nativeHandle;
    final Map<Long, Channel> channels = new ConcurrentHashMap<>();
    volatile boolean mute;
    volatile boolean playout;
    volatile boolean dtx;
    volatile boolean reportSpeaker;
    volatile float mixingStreamVolume;
    volatile int osCategory;
    volatile int audioRoute;
    volatile boolean playCaptured;
    volatile String mixingFile;
    /** How many optional parts (mixing, playing the capture back) run. */
    volatile int startedParts;
    volatile int maxCapturedEnergy = -1;
    volatile int maxSentEnergy = -1;

    /**
     * Takes the engine for a call.
     *
     * @param create creates the engine when it does not exist yet
     * @return whether the engine exists
     */
    public synchronized boolean acquire(boolean create) {
        if (nativeHandle == 0 && create) {
            nativeHandle = 1;
        }
        return nativeHandle != 0;
    }

    /** Gives the engine back after {@link #acquire}; there is nothing to free. */
    public void release() {
    }

    /** Destroys the engine. */
    synchronized void destroy() {
        nativeHandle = 0;
        channels.clear();
        playout = false;
        mixingFile = null;
        playCaptured = false;
    }

    public void markStarted(int part) {
        startedParts++;
    }

    public void markStopped(int part) {
        startedParts = Math.max(0, startedParts - 1);
    }

    /** Fills {@code uids} with the users being played and returns how many. */
    public int getMixedChannels(long handle, long[] uids) {
        int count = 0;
        for (Map.Entry<Long, Channel> channel : channels.entrySet()) {
            if (count < uids.length && playout && channel.getValue().playing) {
                uids[count++] = channel.getKey();
            }
        }
        return count;
    }

    public boolean getAudioReceiverStats(long handle, long uid, AudioReceiverStats stats) {
        Channel channel = channels.get(uid);
        if (handle != nativeHandle || channel == null) {
            return false;
        }
        synchronized (channel) {
            stats.jbFrameListSize = channel.normal + channel.outdated;
            stats.jbNormal = channel.normal;
            stats.jbPlc = channel.gaps;
            stats.jbMiss = channel.gaps;
        }
        return true;
    }

    public boolean getJitterStatistics(long handle, long uid, AudioJitterStats stats) {
        Channel channel = channels.get(uid);
        if (handle != nativeHandle || channel == null) {
            return false;
        }
        synchronized (channel) {
            stats.normalPacketCount = channel.normal;
            stats.gapPacketCount = channel.gaps;
            stats.plcPacketCount = channel.gaps;
            stats.outdatePacketCount = channel.outdated;
            // As the session's audio freeze: gaps in 100 of the gap, normal and PLC packets.
            long total = stats.gapPacketCount + stats.normalPacketCount + stats.plcPacketCount;
            stats.freezeSessionRate = total == 0 ? 0 : stats.gapPacketCount * 100 / total;
        }
        return true;
    }

    public boolean getAudioConfigStats(long handle, AudioConfigStats stats) {
        if (handle != nativeHandle) {
            return false;
        }
        for (Channel channel : channels.values()) {
            stats.jitterType = channel.jitterType;
        }
        return true;
    }

    /** The loudest captured and sent samples since the last call. */
    public boolean getAudioHandlerStats(long handle, AudioHandlerStats stats) {
        if (handle != nativeHandle) {
            return false;
        }
        stats.maxCapturedEnergy = maxCapturedEnergy;
        stats.maxSentEnergy = maxSentEnergy;
        maxCapturedEnergy = -1;
        maxSentEnergy = -1;
        return true;
    }

    public boolean isReportSpeakerEnabled(long handle) {
        return reportSpeaker;
    }

    public void setReportSpeaker(long handle, boolean enabled) {
        reportSpeaker = enabled;
    }

    public void setDtx(long handle, boolean enabled) {
        dtx = enabled;
    }

    public void setMixingStreamVolume(long handle, float volume) {
        mixingStreamVolume = volume;
    }

    public void setOsCategory(long handle, int category) {
        osCategory = category;
    }

    public void adjustPlaybackSignalVolume(long handle, int volume) {
    }

    public void setSendCodec(long handle, int payloadType, int sampleRate, int channels, int packetSize,
                             int bitrate, boolean vbr, int complexity, boolean fec, boolean dtx,
                             int packetLoss, int application) {
        this.dtx = dtx;
    }

    public boolean isDeviceHighQualityAudioSupported(long handle) {
        return true;
    }

    public void setPacketLossRate(long handle, float rate) {
    }

    public void setSendCodecRate(long handle, long bitrate) {
    }

    public void notifyAudioRouter(long handle, int route) {
        audioRoute = route;
    }

    public void startPlayout(long handle) {
        playout = true;
        for (Channel channel : channels.values()) {
            channel.playing = true;
        }
    }

    public void stopPlayout(long handle) {
        playout = false;
        for (Channel channel : channels.values()) {
            channel.playing = false;
        }
    }

    /** Plays one user, starting the playout. */
    public void startChannelPlayout(long uid) {
        Channel channel = channels.get(uid);
        if (channel != null) {
            channel.playing = true;
            playout = true;
        }
    }

    public boolean playing(long handle, long uid) {
        Channel channel = channels.get(uid);
        return playout && channel != null && channel.playing;
    }

    public boolean isMute(long handle) {
        return mute;
    }

    /** Hooks the audio recording up (0 unhooks it) on an existing engine. */
    public boolean registerAudioRecording(long handle, long recording, boolean audience) {
        return handle == nativeHandle;
    }

    public int startPlayCapturedAudio(long handle) {
        playCaptured = true;
        return 0;
    }

    public int stopPlayCapturedAudio(long handle) {
        if (!playCaptured) {
            return -1;
        }
        playCaptured = false;
        return 0;
    }

    public int setPlayCapturedAudioVolume(long handle, float volume) {
        return 0;
    }

    public int startAudioMixing(long handle, String file, boolean loop, boolean replace, int cycle, float volume) {
        mixingFile = file;
        mixingStreamVolume = volume;
        return 0;
    }

    public int stopAudioMixing(long handle) {
        if (mixingFile == null) {
            return -1;
        }
        mixingFile = null;
        return 0;
    }

    public int pauseAudioMixing(long handle) {
        return 0;
    }

    public int resumeAudioMixing(long handle) {
        return 0;
    }

    /** Takes a packet of a receiving user into its channel; -1 when nobody receives it. */
    public int receivePacket(long handle, long uid, byte[] data, int offset, int length, long timestamp, int payloadType) {
        Channel channel = channels.get(uid);
        if (handle != nativeHandle || channel == null || !channel.receiving) {
            return -1;
        }
        channel.count(timestamp);
        return 0;
    }
}
