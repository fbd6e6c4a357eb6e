// Stand-in for the call engine's network engine and its media server. There is no server: a
// connect is accepted and answered on the engine's own thread, sends are kept by Netlib, and the
// remote users, packets and commands a caller hands in are delivered to the listener as if the
// server had forwarded them.
package com.netease.nrtc.net;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NetEngine {

    /** Events of the network engine, called on its own thread. */
    public interface NetEventListener {
        void onConnectedServer(auth_result result);

        void onCallEstablished(rtc_parameter parameter);

        void onP2PState(int state);

        void onUserJoin(long uid, user_info info);

        void onUserLeave(long uid, int reason);

        void onReceiveVideo(byte[] data, long uid, int payloadType, int length);

        void onVideoReset(long uid);

        void onVideoRefresh();

        void onReceiveAudio(byte[] data, long uid, int timestamp, int length, int payloadType);

        void onDisconnectServer(int code);

        void onSelfLeave();

        void onPeerDisconnected();

        void onNetQualityChange(long uid, int quality, NetStatInfo stats);

        void onRequestChangeVoiceBitrate(int kbps);

        void onPeerNetTypeChange(int netType);

        void onProtocolIncompatible(int status);

        void onRequestChangeSendFrequency(int frequency);

        void onRequestChangeVideoBitrate(int kbps, int fps, float scale);

        void onCommandReceived(byte[] data, long uid);

        void onLiveEvent(int event);
    }

    private final NetEventListener listener;
    public final AtomicBoolean loggedIn = new AtomicBoolean(false);
    public final Netlib netlib = new Netlib();
    /** The engine's own thread; null before init. */
    public Handler handler;
    private HandlerThread thread;
    private net_config config;
    /** The remote users the server knows of, announced after each connect. */
    private final Map<Long, user_info> users = new LinkedHashMap<>();
    /** Bytes received per user: audio, video. */
    private final Map<Long, long[]> received = new HashMap<>();
    /** The settings handed to the server, by name. */
    public final Map<String, Object> settings = new HashMap<>();

    public NetEngine(NetEventListener listener) {
        this.listener = listener;
    }

    public synchronized boolean init() {
        if (thread == null) {
            thread = new HandlerThread("nrtc_net");
            thread.start();
            handler = new Handler(thread.getLooper());
            netlib.nativeHandle = 1;
        }
        return true;
    }

    public synchronized void dispose() {
        loggedIn.set(false);
        netlib.nativeHandle = 0;
        if (thread != null) {
            thread.quitSafely();
            thread = null;
        }
    }

    /**
     * Logs in: answers with onConnectedServer, outside multi mode with onCallEstablished, and then
     * announces the known remote users.
     */
    public synchronized boolean connect(final net_config config) {
        if (thread == null) {
            return false;
        }
        this.config = config;
        loggedIn.set(true);
        deliver(new Runnable() {
            @Override
            public void run() {
                if (!loggedIn.get()) {
                    return;
                }
                listener.onConnectedServer(authResult(config));
                if (!config.multi_user) {
                    rtc_parameter parameter = new rtc_parameter();
                    parameter.audio_parameter = config.audio_parameter;
                    parameter.video_parameter = config.video_parameter;
                    parameter.video_resolution = config.video_resolution;
                    parameter.my_protocal_version = Netlib.version();
                    parameter.other_protocal_version = Netlib.version();
                    parameter.other_screen_resolution = config.screen_resolution;
                    parameter.other_net_type = config.net_type;
                    listener.onCallEstablished(parameter);
                }
                Map<Long, user_info> known;
                synchronized (NetEngine.this) {
                    known = new LinkedHashMap<>(users);
                }
                for (Map.Entry<Long, user_info> user : known.entrySet()) {
                    listener.onUserJoin(user.getKey(), user.getValue());
                }
            }
        });
        return true;
    }

    /** Logs in again with the last configuration; answers with onConnectedServer. */
    public synchronized boolean startSession() {
        if (thread == null || config == null) {
            return false;
        }
        loggedIn.set(true);
        final auth_result result = authResult(config);
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onConnectedServer(result);
            }
        });
        return true;
    }

    private static auth_result authResult(net_config config) {
        auth_result result = new auth_result();
        result.code = 200;
        result.audioQualityLegal = config.audio_high_quality;
        return result;
    }

    /** Leaves: the receive statistics are the last report, and onSelfLeave answers it. */
    public synchronized void reportVoiceRxStats(int freezeSessionRate, int gapPacketCount, int outOfDatePacketCount) {
        settings.put("voice_rx_stats", Arrays.asList(freezeSessionRate, gapPacketCount, outOfDatePacketCount));
        loggedIn.set(false);
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onSelfLeave();
            }
        });
    }

    /** A remote user joins; announced now when logged in, else after the next connect. */
    public synchronized void addUser(final long uid, final user_info info) {
        users.put(uid, info);
        if (loggedIn.get()) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    listener.onUserJoin(uid, info);
                }
            });
        }
    }

    /** A remote user leaves. */
    public synchronized void removeUser(final long uid, final int reason) {
        if (users.remove(uid) != null && loggedIn.get()) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    listener.onUserLeave(uid, reason);
                }
            });
        }
    }

    /** Delivers an audio packet of a remote user while logged in. */
    public void receiveAudio(final long uid, final byte[] data, final int timestamp, final int payloadType) {
        if (!loggedIn.get()) {
            return;
        }
        count(uid, 0, data.length);
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onReceiveAudio(data, uid, timestamp, data.length, payloadType);
            }
        });
    }

    /** Delivers a video packet of a remote user while logged in. */
    public void receiveVideo(final long uid, final byte[] data, final int payloadType) {
        if (!loggedIn.get()) {
            return;
        }
        count(uid, 1, data.length);
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onReceiveVideo(data, uid, payloadType, data.length);
            }
        });
    }

    /** Delivers a command a remote user sent, while logged in. */
    public void receiveCommand(final long uid, final byte[] data) {
        if (!loggedIn.get()) {
            return;
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onCommandReceived(data, uid);
            }
        });
    }

    private synchronized void count(long uid, int kind, int bytes) {
        long[] counts = received.get(uid);
        if (counts == null) {
            counts = new long[2];
            received.put(uid, counts);
        }
        counts[kind] += bytes;
    }

    /**
     * Runs a server event on the engine's thread once the listener is free: like the answers of a
     * real server, it never comes while the caller still holds the listener. The lock is not kept
     * while the event runs, as the listener calls this engine back from there.
     */
    private synchronized void deliver(final Runnable event) {
        if (thread != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (listener) {
                        // waits for the caller's current call on the listener to return
                    }
                    event.run();
                }
            });
        }
    }

    public int jitterSize() {
        return 1;
    }

    public synchronized void setTimeout(int seconds) {
        settings.put("timeout", seconds);
    }

    public synchronized void setQosParams(int videoQualityStrategy, int playMode, int netType, int channelProfile,
                                          boolean audioHighQuality, int videoInitBitrateMode, int turnOffVideo,
                                          int minKeepAudioMode, boolean musicQosRollback) {
        settings.put("qos", Arrays.<Object>asList(videoQualityStrategy, playMode, netType, channelProfile,
                audioHighQuality, videoInitBitrateMode, turnOffVideo, minKeepAudioMode, musicQosRollback));
    }

    public synchronized void updateVideoEncodedBitrate(int kbps) {
        settings.put("video_encoded_kbps", kbps);
    }

    public synchronized void updateAudioBitrate(int rxKbps, int txKbps, int codec, int sampleRate) {
        settings.put("audio_bitrate", Arrays.asList(rxKbps, txKbps, codec, sampleRate));
    }

    public synchronized void setVideoMaxBitrate(int kbps) {
        settings.put("video_max_kbps", kbps);
    }

    /** A plain estimate: 0.07 bit per pixel, halved on 2G/3G-like types (1, 2). */
    public int computeVideoBitrate(int width, int height, int fps, int netType) {
        long kbps = (long) width * height * fps * 7 / 100 / 1000;
        if (netType == 1 || netType == 2) {
            kbps /= 2;
        }
        return (int) Math.max(kbps, 1);
    }

    public synchronized void setVideoProfile(int profile) {
        settings.put("video_profile", profile);
    }

    public synchronized void setNetType(int netType) {
        settings.put("net_type", netType);
    }

    public synchronized void setLiveUrl(String url) {
        settings.put("live_url", url);
    }

    public synchronized void setAudience(boolean audience) {
        settings.put("audience", audience);
    }

    public synchronized void setMode(int mode) {
        settings.put("mode", mode);
    }

    /** The first TURN server of the configuration and the proxy list. */
    public synchronized NetSessionInfo getSessionInfo() {
        NetSessionInfo info = new NetSessionInfo();
        if (config != null) {
            String turn = config.turnip == null ? "" : config.turnip;
            info.turnIp = turn.split("[,#]")[0];
            info.proxyIp = config.proxyip;
        }
        return info;
    }

    public NetStatInfo getStatInfo() {
        return new NetStatInfo();
    }

    /** What was received from one user. */
    public synchronized NetRemoteStatInfo getRemoteStatInfo(long uid) {
        NetRemoteStatInfo info = new NetRemoteStatInfo();
        long[] counts = received.get(uid);
        if (counts != null) {
            info.audioRcvBytes = counts[0];
            info.videoRcvBytes = counts[1];
        }
        return info;
    }

    /** The number of packets and commands sent. */
    public long getLastSeq() {
        return netlib.sent.size();
    }

    /** When the last packet was sent (elapsed realtime), 0 before. */
    public long getLastTime() {
        return netlib.lastSendTime;
    }
}
