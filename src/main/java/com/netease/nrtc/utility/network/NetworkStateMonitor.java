package com.netease.nrtc.utility.network;

import android.os.SystemClock;

import com.netease.nrtc.base.Size;
import com.netease.nrtc.base.Trace;

import java.util.ArrayList;
import java.util.List;

/**
 * The call's network state and the bitrates that follow from it. The audio we send follows the
 * peer's network level, the audio we receive follows our own network type; a change of either
 * recomputes the rates and tells the listener which of them changed.
 */
public final class NetworkStateMonitor implements ConnectivityListener {

    private static final String TAG = "NetworkStateMonitor";

    /**
     * Hears which bitrates changed.
     */
    public interface Listener {
        /**
         * Called outside the monitor's lock, on the thread that called updateRates.
         */
        void onBitrateChange(boolean rxAudioChanged, boolean txAudioChanged, boolean videoChanged);
    }

    /**
     * The thresholds the net engine adapts at.
     */
    public static class NetThreshold {
        /** kbps. */
        public int bandwidth = 50;
        /** Percent. */
        public int packetLoss = 10;
        /** ms. */
        public int rttMax = 400;
        /** ms. */
        public int rttMin = 100;
    }

    /**
     * The audio codec rate range and the current rate, in bps.
     */
    public static class CodecRate {
        public int maxRate;
        public int minRate;
        public int currentRate;
    }

    /**
     * The audio codec the rates are for.
     */
    public static class AudioParams {
        public int codec = 120;
        /** Hz. */
        public int sampleRate = 16000;
    }

    /**
     * The video format the default video bitrate is for.
     */
    public static class VideoParams {
        public int width = 640;
        public int height = 480;
        public int frameRate = 15;
        /** bps. */
        public int defaultBitrate;

        public Size getResolution() {
            return new Size(width, height);
        }
    }

    /**
     * Follows one direction of the link; it starts from the network type.
     */
    public static class Estimator {
        /**
         * TYPE_NONE until the first type change is heard.
         */
        private int networkType = NetworkUtil.TYPE_NONE;

        public void setNetworkType(int networkType) {
            this.networkType = networkType;
        }
    }

    public static volatile NetworkStateMonitor instance;

    public final NetThreshold netThreshold = new NetThreshold();
    public final AudioAdaptiveModel audioModel = new AudioAdaptiveModel();
    public final AudioParams audioParams = new AudioParams();
    public final VideoParams videoParams = new VideoParams();
    public final Estimator upstreamEstimator = new Estimator();
    public final Estimator downstreamEstimator = new Estimator();
    /** The network type changes of this call: {elapsedRealtime, type}; guarded by sampleLock. */
    public final List<long[]> samples = new ArrayList<>();
    public final Object sampleLock = new Object();
    /** Our network type, as {@link NetworkUtil#getNetworkType} gives it. */
    public volatile int networkType = NetworkUtil.TYPE_NONE;

    private final CodecRate codecRate = new CodecRate();
    private final AudioBitrate audioBitrate = new AudioBitrate();
    private Listener listener;

    private NetworkStateMonitor() {
        // Fills the rates from the model's defaults. With no flag set, nothing is reported.
        updateRates(false, false, false);
    }

    public static NetworkStateMonitor getInstance() {
        NetworkStateMonitor monitor = instance;
        if (monitor == null) {
            synchronized (NetworkStateMonitor.class) {
                // Double-checked on the volatile instance, so a caller never sees a half-built
                // monitor.
                if (instance == null) {
                    instance = new NetworkStateMonitor();
                }
                monitor = instance;
            }
        }
        return monitor;
    }

    /** Sets ({@code enable}) or clears the listener. */
    public synchronized void setListener(Listener listener, boolean enable) {
        if (enable) {
            this.listener = listener;
        } else if (this.listener == listener) {
            this.listener = null;
        }
    }

    /**
     * Returns the live object, not a copy. Its fields change on each updateRates.
     */
    public synchronized CodecRate getCodecRate() {
        return codecRate;
    }

    /**
     * Returns the live object, not a copy. Its fields change on each updateRates.
     */
    public synchronized AudioBitrate getAudioBitrate() {
        return audioBitrate;
    }

    /**
     * The network level of a net type as the net engine counts them: 4G 50, 3G 40, 2G 30, Wi-Fi
     * and Ethernet 20, unknown 0.
     */
    public static int levelOf(int netType) {
        // The inputs are the net engine's types, not NetworkUtil's. Every NetworkUtil type falls
        // to 0 here.
        switch (netType) {
            case 11:
                return 50;
            case 1:
                return 40;
            case 12:
                return 30;
            case 2:
                return 20;
            default:
                return 0;
        }
    }

    /** The level of our own network type. */
    private static int localLevel(int networkType) {
        // Maps NetworkUtil types to the same levels levelOf gives. TYPE_NONE and any other type
        // give 0, the default share.
        switch (networkType) {
            case NetworkUtil.TYPE_WIFI:
            case NetworkUtil.TYPE_ETHERNET:
                return 20;
            case NetworkUtil.TYPE_2G:
                return 30;
            case NetworkUtil.TYPE_3G:
                return 40;
            case NetworkUtil.TYPE_4G:
                return 50;
            default:
                return 0;
        }
    }

    /** The peer's network level; the audio we send aims at its share. */
    public synchronized void setRemoteNetLevel(int level) {
        // Only sets the target. The rates change once updateRates runs.
        audioModel.level = level;
        audioModel.targetBitrate = audioModel.rateFor(level);
    }

    /** The peer's network changed during the call: the send rate follows. */
    public void setPeerNetType(int netType) {
        setRemoteNetLevel(levelOf(netType));
        // Only the send side changed, so only txAudioChanged is reported.
        updateRates(false, true, false);
    }

    /**
     * Takes the rates from the audio model and tells the listener which changed. The send rate
     * is the model's target within its range, the receive rate our own network's share.
     */
    public void updateRates(boolean rxAudioChanged, boolean txAudioChanged, boolean videoChanged) {
        Listener current;
        synchronized (this) {
            codecRate.maxRate = audioModel.maxBitrate;
            codecRate.minRate = audioModel.minBitrate;
            // Clamped into [min, max]: with the defaults, a target of 25000 becomes 20000 and one
            // of 10000 becomes 12000.
            codecRate.currentRate = Math.max(audioModel.minBitrate,
                    Math.min(audioModel.targetBitrate, audioModel.maxBitrate));
            audioBitrate.sendBitrate = codecRate.currentRate;
            // Example: on 2G 0.5 * 20000 = 10000 is raised to 12000. On Wi-Fi the full 20000.
            audioBitrate.receiveBitrate = audioModel.rateFor(localLevel(networkType));
            // A maximum of 32000 bps or more picks 48 kHz, anything below 16 kHz.
            audioParams.sampleRate = audioModel.maxBitrate >= 32000 ? 48000 : 16000;
            // Read under the lock but called after it, so the listener can call back without
            // deadlock.
            current = listener;
        }
        // Nothing is reported when no flag is set.
        if (current != null && (rxAudioChanged || txAudioChanged || videoChanged)) {
            current.onBitrateChange(rxAudioChanged, txAudioChanged, videoChanged);
        }
    }

    /** Our network changed: the receive rate and the video default follow. */
    @Override
    public void onConnectionTypeChanged(int netType) {
        Trace.info(TAG, "network type -> " + netType);
        // Stored before updateRates so the receive rate uses the new type.
        networkType = netType;
        upstreamEstimator.setNetworkType(netType);
        downstreamEstimator.setNetworkType(netType);
        synchronized (sampleLock) {
            // Each change is kept with its time. The list is never trimmed here.
            samples.add(new long[]{SystemClock.elapsedRealtime(), netType});
        }
        // Reports receive audio and video as changed. The send audio follows the peer, not this
        // change.
        updateRates(true, false, true);
    }
}
