package com.netease.nrtc.engine.impl;

import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import com.netease.nrtc.base.StringUtils;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.stats.StatsObserver;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.net.NetRemoteStatInfo;
import com.netease.nrtc.net.NetSessionInfo;
import com.netease.nrtc.net.NetStatInfo;
import com.netease.nrtc.rec.RecordEngine;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.stats2.StatisticsMonitor;
import com.netease.nrtc.stats.NetworkStatsCollector;
import com.netease.nrtc.stats.SessionStatistic;
import com.netease.nrtc.utility.monitor.MonitorListener;
import com.netease.nrtc.utility.network.NetworkStateMonitor;
import com.netease.nrtc.video.engine.VideoEngine;
import com.netease.nrtc.video.engine.VideoEventListener;
import com.netease.nrtc.video.engine.VideoResolution;
import com.netease.nrtc.voice.AudioConfigStats;
import com.netease.nrtc.voice.AudioHandlerStats;
import com.netease.nrtc.voice.AudioJitterStats;
import com.netease.nrtc.voice.AudioReceiverStats;
import com.netease.nrtc.voice.VoiceEngine;
import com.netease.nrtc.voice.VoiceEngineListener;
import com.netease.nrtc.voice.VoiceEngineNative;
import com.netease.nrtc.voice.device.engine.DeviceEngine;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RtcEngineImpl extends IRtcEngine implements MediaSession.Callback, SessionListener, NetEngine.NetEventListener, RecordEngine.RecordListener, RecordEngine.RecordWriter, NetworkStateMonitor.Listener,
        MonitorListener, VideoEventListener, VoiceEngineListener, DeviceEngine.Listener {

    /**
     * Static, so the value is shared by every engine instance in the process.
     */
    private static volatile int protocolVersion;
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock wakeLock;
    private Handler handler;


    private IRtcEventHandler eventHandler;
    private RtcConfig config;

    /** Runs a callback against the event handler, skipping it when no handler is set. */
    abstract static class EventTask implements Runnable {
        private IRtcEventHandler eventHandler;

        /**
         * The handler is captured when the task is built. A handler set or cleared afterwards does
         * not affect tasks already posted.
         */
        public EventTask(IRtcEventHandler eventHandler) {
            this.eventHandler = eventHandler;
        }

        @Override
        public void run() {
            if (eventHandler != null) {
                dispatch(eventHandler);
            }
        }

        abstract void dispatch(IRtcEventHandler handler);
    }

    /**
     * Receives periodic session reports and forwards them to the event handler on the handler
     * thread. It also answers the monitor's queries for audio, video and network figures.
     */
    private final StatisticsMonitor.StatisticsCallback statsListener = new StatisticsMonitor.StatisticsCallback() {
        @Override
        public final void onStatsReport(final SessionStats stats) {
            // The state is captured once, so the posted task dispatches on the value from this
            // report. In state 0 the encoded video bitrate is pushed to the net engine first. When
            // dispatched, states 0 and 2 go to onSessionStats, state 1 goes to onLeaveChannel, and
            // any other state is dropped.
            final int state = stats.sessionState;
            if (state == 0) {
                RtcEngineImpl.this.netEngine.updateVideoEncodedBitrate((int) stats.txVideoEncodedBitrate);
            }
            RtcEngineImpl.postEvent(RtcEngineImpl.this.handler, new RtcEngineImpl.EventTask(RtcEngineImpl.this.eventHandler) {
                @Override
                final void dispatch(IRtcEventHandler handler) {
                    switch (state) {
                        case 0:
                        case 2:
                            handler.onSessionStats(stats);
                            break;
                        case 1:
                            handler.onLeaveChannel(stats);
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        @Override
        public final boolean isEnabled() {
            // The monitor treats the callback as enabled only while started is true.
            return started.get();
        }

        @Override
        public final void setNetworkListener(NetworkStatsCollector.NetworkListener listener) {
            // Copies the current audioMode4 value into the listener's collector mode on each
            // registration.
            final int mode = audioMode4;
            NetworkStatsCollector.NetworkListener collector = listener;
            collector.collector.mode = mode;
        }

        @Override
        public final int getAudioVolumesFor(long[] uids) {
            // Returns 0 when there is no voice engine and -1 when the native engine cannot be
            // acquired. Otherwise it returns the native mixed-channel result for the given uids.
            int mixedChannels;
            if (voiceEngine != null) {
                VoiceEngine voice = voiceEngine;
                mixedChannels = -1;
                if (voice.nativeEngine.acquire(false)) {
                    VoiceEngineNative nativeEngine = voice.nativeEngine;
                    mixedChannels = nativeEngine.getMixedChannels(nativeEngine.engineCore, uids);
                }
                voice.nativeEngine.release();
            } else {
                mixedChannels = 0;
            }
            return mixedChannels;
        }

        @Override
        public final AudioReceiverStats getAudioReceiverStats(long peerId) {
            // The returned object is the shared receiverStats field, reused on every call. It is
            // zeroed first so a partial native fill cannot carry values from an earlier peer.
            // Callers must copy it before the next call. Returns null when there is no voice
            // engine or the native call fails.
            boolean ok = false;
            AudioReceiverStats receiverStat = receiverStats;
            receiverStat.jbFrameListSize = 0L;
            receiverStat.jbFrameListEffSize = 0L;
            receiverStat.jbPrefetch = 0L;
            receiverStat.jbEffLevel = 0L;
            receiverStat.jbNormal = 0L;
            receiverStat.jbPlc = 0L;
            receiverStat.jbCng = 0L;
            receiverStat.jbBlank = 0L;
            receiverStat.jbFec = 0L;
            receiverStat.jbMiss = 0L;
            receiverStat.jbBuffering = 0L;
            receiverStat.jbBufferEmpty = 0L;
            receiverStat.jbBufferDelay = 0L;
            if (RtcEngineImpl.this.voiceEngine != null) {
                VoiceEngine voice = RtcEngineImpl.this.voiceEngine;
                AudioReceiverStats audioReceiverStats = receiverStats;
                if (voice.nativeEngine.acquire(false))
                    ok = voice.nativeEngine.getAudioReceiverStats(voice.nativeEngine.engineCore, peerId, audioReceiverStats);
                voice.nativeEngine.release();
                if (ok) {
                    return receiverStats;
                }
            }
            return null;
        }

        @Override
        public final AudioJitterStats getAudioJitterStats(long peerId) {
            // Same pattern as getAudioReceiverStats. The shared jitterStats instance is zeroed,
            // filled natively and returned, or null is returned when there is no voice engine or
            // the native read fails.
            boolean flag = false;
            AudioJitterStats audioJitterStats = jitterStats;
            audioJitterStats.gapPacketCount = 0L;
            audioJitterStats.normalPacketCount = 0L;
            audioJitterStats.plcPacketCount = 0L;
            audioJitterStats.outdatePacketCount = 0L;
            audioJitterStats.freezeSessionRate = 0L;
            if (RtcEngineImpl.this.voiceEngine != null) {
                VoiceEngine voice = RtcEngineImpl.this.voiceEngine;
                AudioJitterStats audioJitterStats1 = jitterStats;
                if (voice.nativeEngine.acquire(false))
                    flag = voice.nativeEngine.getJitterStatistics(voice.nativeEngine.engineCore, peerId, audioJitterStats1);
                voice.nativeEngine.release();
                if (flag) {
                    return jitterStats;
                }
            }
            return null;
        }

        @Override
        public final int[] getJitterBuffer(long peerId) {
            // Returns null when there is no video engine or it is not ready.
            if (videoEngine != null) {
                VideoEngine video = videoEngine;
                Trace.info("VideoEngine", "get receive channel statistics:" + peerId);
                if (video.isReady()) {
                    // The per-peer receive statistics come straight from the video channel.
                    return video.channel.getReceiveStats(peerId);
                }
            }
            return null;
        }


        @Override
        public final void writeStats(SessionStatistic.SlotWriter slotWriter) {
            NetSessionInfo netSessionInfo = netEngine.getSessionInfo();
            NetStatInfo netinfo = netEngine.getStatInfo();
            if (voiceEngine != null) {
                // These fields are set to -1 before each native read. If the engine cannot be
                // acquired, or the native side leaves a field untouched, the slot then records -1
                // instead of a value from the previous report.
                configStats.apmAecDelay = -1;
                configStats.apmAecNonlinear = -1.0F;
                configStats.apmAecType = -1;
                configStats.jitterType = -1;
                configStats.apmAecCompressLevel = -1;
                configStats.apmNsType = -1;
                configStats.apmNsLevel = -1;
                configStats.apmAgcType = -1;
                handlerStats.maxSentEnergy = -1;
                handlerStats.maxCapturedEnergy = -1;
                handlerStats.maxPlayoutEnergy = -1;
                VoiceEngine voiceEngine = RtcEngineImpl.this.voiceEngine;
                AudioConfigStats audioConfigStats = configStats;
                if (voiceEngine.nativeEngine.acquire(false))
                    voiceEngine.nativeEngine.getAudioConfigStats(voiceEngine.nativeEngine.engineCore, audioConfigStats);
                voiceEngine.nativeEngine.release();
                VoiceEngine voiceEngine1 = RtcEngineImpl.this.voiceEngine;
                AudioHandlerStats audioHandlerStats = handlerStats;
                if (voiceEngine1.nativeEngine.acquire(false))
                    voiceEngine1.nativeEngine.getAudioHandlerStats(voiceEngine1.nativeEngine.engineCore, audioHandlerStats);
                voiceEngine1.nativeEngine.release();
            }
            retryTimes = netinfo.rtt;
            VideoResolution videoResolution = videoEngine.getCaptureResolution();
            VideoEngine videoEngine = RtcEngineImpl.this.videoEngine;
            Trace.info("VideoEngine", "camera capability");
            VideoResolution cameraResolution;
            if (!videoEngine.isReady()) {
                // When the video engine is not ready, a fixed 352x288 at 15 fps is reported as the
                // camera resolution.
                cameraResolution = new VideoResolution(352, 288, 15);
            } else {
                cameraResolution = videoEngine.capturer.getResolution();
            }

            String turnIp = netSessionInfo.turnIp;
            // The turn IP is written only when it is non-empty. The proxy IP below is written as
            // is, even when empty or null.
            if (StringUtils.isNotEmpty(turnIp)) {
                SessionStatistic.setTurnIp(slotWriter.session, turnIp);
            }
            String proxyIp = netSessionInfo.proxyIp;
            SessionStatistic.setProxyIp(slotWriter.session, proxyIp);
            // Live is reported only when both liveMode and multiMode are set, so a live flag
            // outside multi mode records false.
            boolean live = liveMode && multiMode;
            SessionStatistic.setLive(slotWriter.session, live);
            boolean isMulti = multiMode;
            SessionStatistic.setMeeting(slotWriter.session, isMulti);
            long channel = config.channel;
            SessionStatistic.setCid(slotWriter.session, channel);
            int jitterType = configStats.jitterType;
            SessionStatistic.setAudioJbStrategy(slotWriter.session, jitterType);
            int jitterMode = RtcEngineImpl.this.jitterMode;
            SessionStatistic.setQosGrayscaleType1(slotWriter.session, jitterMode);
            int jitterVideoType = sessionState;
            SessionStatistic.setQosGrayscaleType2(slotWriter.session, jitterVideoType);
            int grayscaleType3 = minBitrate;
            SessionStatistic.setQosGrayscaleType3(slotWriter.session, grayscaleType3);
            int grayscaleType4 = audioCodec;
            SessionStatistic.setQosGrayscaleType4(slotWriter.session, grayscaleType4);
            int apmAecDelay = configStats.apmAecDelay;
            SessionStatistic.setApmAecDelay(slotWriter.session, apmAecDelay);
            float aecNonlinear = configStats.apmAecNonlinear;
            SessionStatistic.setAecNonlinear(slotWriter.session, aecNonlinear);
            int aecType = configStats.apmAecType;
            SessionStatistic.setApmAecType(slotWriter.session, aecType);
            int apmAecCompressLevel = configStats.apmAecCompressLevel;
            SessionStatistic.setApmAecCompressLevel(slotWriter.session, apmAecCompressLevel);
            int apmNsType = configStats.apmNsType;
            SessionStatistic.setApmNsType(slotWriter.session, apmNsType);
            int nsType = SessionStatistic.getApmNsType(slotWriter.session);
            SessionStatistic.setApmNsType(slotWriter.session, nsType);
            int apmAgcType = configStats.apmAgcType;
            SessionStatistic.setApmAgcType(slotWriter.session, apmAgcType);
            long userId = config.userId;
            SessionStatistic.setUid(slotWriter.session, userId);
            int connectState = RtcEngineImpl.this.audioMode2;
            SessionStatistic.setConnectState(slotWriter.session, connectState);
            String audioCodec2 = RtcEngineImpl.this.liveUrl;
            SessionStatistic.setPushUrl(slotWriter.session, audioCodec2);
            boolean isP2p = p2p;
            SessionStatistic.setP2p(slotWriter.session, isP2p);
            int rtt = netinfo.rtt;
            SessionStatistic.getRtts(slotWriter.session)[SessionStatistic.getSampleIndex(slotWriter.session)] = rtt;
            int jitter = netinfo.jitter;
            SessionStatistic.getRttMdevs(slotWriter.session)[SessionStatistic.getSampleIndex(slotWriter.session)] = jitter;
            int audioLostRate = netinfo.audioLostRate;
            SessionStatistic.getAudioLost(slotWriter.session)[SessionStatistic.getSampleIndex(slotWriter.session)] = audioLostRate;
            int videoLostRate = netinfo.videoLostRate;
            SessionStatistic.getVideoLost(slotWriter.session)[SessionStatistic.getSampleIndex(slotWriter.session)] = videoLostRate;
            long audioSendBitrateKbps = netinfo.audioSendBitrateKbps;
            SessionStatistic.setStartTime(slotWriter.session, audioSendBitrateKbps);
            long videoSendBitrateKbps = netinfo.videoSendBitrateKbps;
            SessionStatistic.setReportTime(slotWriter.session, videoSendBitrateKbps);

            long realAKbps = netinfo.audioSendBitrateKbps;
            long realVKbps = netinfo.videoSendBitrateKbps;
            int txBwKbps = netinfo.uplinkBandwidthKbps;
            int vdKbps = (int) netinfo.videoDelayNewBitrate;
            int vrlKbps = (int) netinfo.videoRttAndLostNewBitrate;
            int padKbps = (int) netinfo.paddingSendBitrateKbps;
            int vrr = netinfo.videoRedundancyRate;
            int vfkm = netinfo.videoFrameKMin;
            int vdfn = netinfo.videoDropFrameNum;
            int vin = netinfo.videoIFrameNum;
            SessionStatistic.initTxSamples(slotWriter.session);
            int c3 = SessionStatistic.getSampleIndex(slotWriter.session);
            SessionStatistic.getTxSamples(slotWriter.session)[c3].realAKbpsN = realAKbps;
            SessionStatistic.getTxSamples(slotWriter.session)[c3].realAKbps = SessionStatistic.getAudioKbpsMeter(slotWriter.session).getKbps();
            SessionStatistic.getTxSamples(slotWriter.session)[c3].realVKbpsN = realVKbps;
            SessionStatistic.getTxSamples(slotWriter.session)[c3].realVKbps = SessionStatistic.getRttStats(slotWriter.session).getKbps();
            SessionStatistic.getTxSamples(slotWriter.session)[c3].txBwKbps = txBwKbps;
            SessionStatistic.getTxSamples(slotWriter.session)[c3].vdKbps = vdKbps;
            SessionStatistic.getTxSamples(slotWriter.session)[c3].vrlKbps = vrlKbps;
            SessionStatistic.getTxSamples(slotWriter.session)[c3].padKbps = padKbps;
            SessionStatistic.getTxSamples(slotWriter.session)[c3].vrr = vrr;
            SessionStatistic.getTxSamples(slotWriter.session)[c3].vfkm = vfkm;
            SessionStatistic.getTxSamples(slotWriter.session)[c3].vdfn = vdfn;
            SessionStatistic.getTxSamples(slotWriter.session)[c3].vin = vin;



            int audioJbStrategy = RtcEngineImpl.this.frameRate;
            int qosType1 = RtcEngineImpl.this.videoBitrate;
            SessionStatistic.initTxSamples(slotWriter.session);
            int c4 = SessionStatistic.getSampleIndex(slotWriter.session);
            SessionStatistic.getTxSamples(slotWriter.session)[c4].setVFps = audioJbStrategy;
            SessionStatistic.getTxSamples(slotWriter.session)[c4].qosVFps = qosType1;
            long qosType2 = RtcEngineImpl.this.maxBitrate;
            long qosType3 = RtcEngineImpl.this.lastStatsTime;
            SessionStatistic.initTxSamples(slotWriter.session);
            int c5 = SessionStatistic.getSampleIndex(slotWriter.session);
            SessionStatistic.getTxSamples(slotWriter.session)[c5].setKbps = qosType2;
            SessionStatistic.getTxSamples(slotWriter.session)[c5].qosVKbps = qosType3;
            int videoQuality = RtcEngineImpl.this.videoQuality;
            int width = videoResolution.width;
            int height = videoResolution.height;
            int fps = videoResolution.fps;
            float volumeGain = RtcEngineImpl.this.gainLevel;
            SessionStatistic.initTxSamples(slotWriter.session);
            int c7 = SessionStatistic.getSampleIndex(slotWriter.session);
            SessionStatistic.getTxSamples(slotWriter.session)[c7].setVQuality = SessionStatistic.mapCodecType(videoQuality);
            SessionStatistic.getTxSamples(slotWriter.session)[c7].realVRes = width + "x" + height;
            SessionStatistic.getTxSamples(slotWriter.session)[c7].vCapFps = fps;
            SessionStatistic.getTxSamples(slotWriter.session)[c7].volumeGain = volumeGain;
            int txLossLevel = cameraResolution.width;
            int txnackCount = cameraResolution.height;
            int camCapFps = cameraResolution.fps;
            SessionStatistic.initTxSamples(slotWriter.session);
            int c9 = SessionStatistic.getSampleIndex(slotWriter.session);
            SessionStatistic.getTxSamples(slotWriter.session)[c9].txLossLevel = txLossLevel;
            SessionStatistic.getTxSamples(slotWriter.session)[c9].txNackCount = txnackCount;
            SessionStatistic.getTxSamples(slotWriter.session)[c9].camCapFps = camCapFps;
            int maxSentEnergy = RtcEngineImpl.this.handlerStats.maxSentEnergy;
            int arr = netinfo.aRedRate;
            int maxCapturedEnergy = RtcEngineImpl.this.handlerStats.maxCapturedEnergy;
            SessionStatistic.initTxSamples(slotWriter.session);
            int c10 = SessionStatistic.getSampleIndex(slotWriter.session);
            SessionStatistic.getTxSamples(slotWriter.session)[c10].aVolume = maxSentEnergy;
            SessionStatistic.getTxSamples(slotWriter.session)[c10].arr = arr;
            SessionStatistic.getTxSamples(slotWriter.session)[c10].aCapVolume = maxCapturedEnergy;
            int maxPlayoutEnergy = RtcEngineImpl.this.handlerStats.maxPlayoutEnergy;
            int c11 = SessionStatistic.getSampleIndex(slotWriter.session);
            int[] audioVolumes1 = SessionStatistic.getAudioVolumes(slotWriter.session);
            audioVolumes1[c11] = maxPlayoutEnergy;
            int videoLongJumpFlag = netinfo.videoLongJumpFlag;
            int otherVersion = netinfo.otherVersion;
            SessionStatistic.initTxSamples(slotWriter.session);
            int c12 = SessionStatistic.getSampleIndex(slotWriter.session);
            SessionStatistic.getTxSamples(slotWriter.session)[c12].vljf = videoLongJumpFlag;
            SessionStatistic.getTxSamples(slotWriter.session)[c12].ov = otherVersion;
            int bweNetDelayMax = netinfo.bweNetDelayMax;
            int bweNetDelayMin = netinfo.bweNetDelayMin;
            int bweThresholdAdjustMax = netinfo.bweThresholdAdjustMax;
            int bweThresholdAdjustMin = netinfo.bweThresholdAdjustMin;
            SessionStatistic.initTxSamples(slotWriter.session);
            SessionStatistic.getTxSamples(slotWriter.session)[SessionStatistic.getSampleIndex(slotWriter.session)].bndMax = bweNetDelayMax;
            SessionStatistic.getTxSamples(slotWriter.session)[SessionStatistic.getSampleIndex(slotWriter.session)].bndMin = bweNetDelayMin;
            SessionStatistic.getTxSamples(slotWriter.session)[SessionStatistic.getSampleIndex(slotWriter.session)].btaMax = bweThresholdAdjustMax;
            SessionStatistic.getTxSamples(slotWriter.session)[SessionStatistic.getSampleIndex(slotWriter.session)].btaMin = bweThresholdAdjustMin;
            long videoIFrameK = netinfo.videoIFrameK;
            long videoIFrameN = netinfo.videoIFrameN;
            long videoPFrameK = netinfo.videoPFrameK;
            long videoPFrameN = netinfo.videoPFrameN;

            SessionStatistic.initTxSamples(slotWriter.session);
            int c13 = SessionStatistic.getSampleIndex(slotWriter.session);
            SessionStatistic.getTxSamples(slotWriter.session)[c13].vIKbps = videoIFrameK;
            SessionStatistic.getTxSamples(slotWriter.session)[c13].vINum = videoIFrameN;
            SessionStatistic.getTxSamples(slotWriter.session)[c13].vPKbps = videoPFrameK;
            SessionStatistic.getTxSamples(slotWriter.session)[c13].vPNum = videoPFrameN;

            long audioK = netinfo.audioK;
            long audioN = netinfo.audioN;
            SessionStatistic.initTxSamples(slotWriter.session);
            int c14 = SessionStatistic.getSampleIndex(slotWriter.session);
            SessionStatistic.getTxSamples(slotWriter.session)[c14].aKbps = audioK;
            SessionStatistic.getTxSamples(slotWriter.session)[c14].aNum = audioN;
            // setTxLdValues returns a SlotWriter, and the last sequence and time are written
            // through its session.
            SessionStatistic.SlotWriter txldVal = slotWriter.setTxLdValues(netinfo.lostDistribution);
            long lastSeq = netEngine.getLastSeq();
            SessionStatistic.setLastSeq(txldVal.session, lastSeq);
            long lastTime = netEngine.getLastTime();
            SessionStatistic.setLastTime(txldVal.session, lastTime);

            // Equivalent to a while (hasNext) loop over the remote user ids.
            Iterator iterator = remoteUsers.keySet().iterator();
            do {
                if (!iterator.hasNext()) {
                    break;
                }

                Long long1 = (Long) iterator.next();
                long peerId = long1.longValue();
                // remoteUsers can contain the local user id, and no receive stats are written for
                // it.
                if (peerId != config.userId) {
                    NetRemoteStatInfo remoteStatInfo = netEngine.getRemoteStatInfo(peerId);
                    long audioRcvBytesKbps = remoteStatInfo.audioRcvBytes;
                    long videoRcvBytes = remoteStatInfo.videoRcvBytes;
                    SessionStatistic.PeerRxStats peerRxStats = SessionStatistic.getOrCreatePeerStats(slotWriter.session, peerId);
                    long curTime = SystemClock.elapsedRealtime();
                    if (peerRxStats.lastNetTime != 0L) {
                        // The first call for a peer only records a baseline, and rates are written
                        // from the second call on. For example, 5000 more bytes over 1000 ms gives
                        // (5000 << 3) / 1000 = 40 bits per millisecond, which is 40 kbit/s.
                        long timeInterval = curTime - peerRxStats.lastNetTime;

                        // bytes received since the previous sample, as bits per millisecond
                        peerRxStats.audioBn[SessionStatistic.getSampleIndex(slotWriter.session)] = ((audioRcvBytesKbps - peerRxStats.lastAudioTime) << 3) / timeInterval;
                        peerRxStats.videoBn[SessionStatistic.getSampleIndex(slotWriter.session)] = ((videoRcvBytes - peerRxStats.lastVideoTime) << 3) / timeInterval;
                    }
                    // lastAudioTime and lastVideoTime hold cumulative received byte counts, not
                    // times. Together with lastNetTime they are the baseline for the next call's
                    // rate.
                    peerRxStats.lastAudioTime = audioRcvBytesKbps;
                    peerRxStats.lastVideoTime = videoRcvBytes;
                    peerRxStats.lastNetTime = curTime;
                    VideoEngine videoEngine1 = RtcEngineImpl.this.videoEngine;
                    // The per-peer frame rate is 0 whenever the video engine is not ready.
                    int frameRate = !videoEngine1.isReady() ? 0 : videoEngine1.channel.getFrameRate(peerId);
                    int[] videoIndex = SessionStatistic.getOrCreatePeerStats(slotWriter.session, peerId).videoIndex;
                    videoIndex[SessionStatistic.getSampleIndex(slotWriter.session)] = frameRate;
                    int audioSourcePktDecodeRate = remoteStatInfo.audioSourcePktDecodeRate;
                    int audioFecPktDecodeRate = remoteStatInfo.audioFecPktDecodeRate;
                    SessionStatistic.PeerRxStats peerRxStats1 = SessionStatistic.getOrCreatePeerStats(slotWriter.session, peerId);
                    int c18 = SessionStatistic.getSampleIndex(slotWriter.session);
                    peerRxStats1.audioSendCount[c18] = audioSourcePktDecodeRate;
                    peerRxStats1.audioFailCount[c18] = audioFecPktDecodeRate;

                    int videoISourcePktDecodeRate = remoteStatInfo.videoISourcePktDecodeRate;
                    int videoIFecPktDecodeRate = remoteStatInfo.videoIFecPktDecodeRate;

                    int videoPSourcePktDecodeRate = remoteStatInfo.videoPSourcePktDecodeRate;
                    int videoPFecPktDecodeRate = remoteStatInfo.videoPFecPktDecodeRate;
                    SessionStatistic.PeerRxStats peerRxStats2 = SessionStatistic.getOrCreatePeerStats(slotWriter.session, peerId);
                    int c20 = SessionStatistic.getSampleIndex(slotWriter.session);
                    peerRxStats2.audioInterruptCount[c20] = videoISourcePktDecodeRate;
                    peerRxStats2.audioInterruptFailCount[c20] = videoIFecPktDecodeRate;
                    peerRxStats2.audioPlcSum[c20] = videoPSourcePktDecodeRate;
                    peerRxStats2.audioPlcFail[c20] = videoPFecPktDecodeRate;

                    // Later per-peer fields are written through the session of the SlotWriter
                    // returned here, not through slotWriter directly.
                    SessionStatistic.SlotWriter rdVal = slotWriter.setNetRdValues(peerId, remoteStatInfo.networkReorderDistribution);
                    VideoEngine videoEngine2 = RtcEngineImpl.this.videoEngine;
                    // getDecodeRes returns an array laid out as width, height, frames. When it is
                    // null, or the engine is not ready, all three become 0, so the resolution is
                    // recorded as "0x0".
                    int[] decodeRes = !videoEngine2.isReady() ? null : videoEngine2.channel.getDecodeRes(peerId);
                    int decodeWidth = decodeRes != null ? decodeRes[0] : 0;
                    int decodeHeight = decodeRes != null ? decodeRes[1] : 0;
                    int decodeFrames = decodeRes != null ? decodeRes[2] : 0;
                    int c21 = SessionStatistic.getSampleIndex(rdVal.session);
                    SessionStatistic.PeerRxStats peerRxStats3 = SessionStatistic.getOrCreatePeerStats(rdVal.session, peerId);
                    peerRxStats3.videoRes[c21] = decodeWidth + "x" + decodeHeight;
                    peerRxStats3.videoFrames[c21] = decodeFrames;

                    VideoEngine videoEngine3 = RtcEngineImpl.this.videoEngine;
                    // The render resolution falls back to 0 by 0 when the engine is not ready or
                    // no array is returned.
                    int[] renderRes = !videoEngine3.isReady() ? null : videoEngine3.channel.getRenderRes(peerId);
                    SessionStatistic.PeerRxStats peerRxStats4 = SessionStatistic.getOrCreatePeerStats(rdVal.session, peerId);
                    int c24 = SessionStatistic.getSampleIndex(rdVal.session);
                    int w = renderRes != null ? renderRes[0] : 0;
                    int h = renderRes != null ? renderRes[1] : 0;


                    peerRxStats4.videoRdOlr[c24] = h;
                    peerRxStats4.videoRdOhr[c24] = w;


                    int videoFrameNetDelayMax = remoteStatInfo.videoFrameNetDelayMax;
                    int videoFrameNetDelayMin = remoteStatInfo.videoFrameNetDelayMin;
                    int videoFrameRecoverRatio = remoteStatInfo.videoFrameRecoverRatio;
                    int videoRedundancyRate = (int) remoteStatInfo.videoRedundancyRate;
                    int videoFrameKMin = remoteStatInfo.videoFrameKMin;
                    int videoNotRecoverGapMax = remoteStatInfo.videoNotRecoverGapMax;
                    int videoIFrameBeforRecoverSuccessMax = remoteStatInfo.videoIFrameBeforRecoverSuccessMax;
                    SessionStatistic.PeerRxStats peerRxStats5 = SessionStatistic.getOrCreatePeerStats(rdVal.session, peerId);
                    int c26 = SessionStatistic.getSampleIndex(rdVal.session);
                    // The video jitter buffer bounds have no source here and are always recorded
                    // as -1.
                    peerRxStats5.videoJbBdMax[c26] = -1;
                    peerRxStats5.videoJbBdMin[c26] = -1;
                    peerRxStats5.videoFndMax[c26] = videoFrameNetDelayMax;
                    peerRxStats5.videoFndMin[c26] = videoFrameNetDelayMin;
                    peerRxStats5.videoFrameRateRr[c26] = videoFrameRecoverRatio;
                    peerRxStats5.videoRr[c26] = videoRedundancyRate;
                    peerRxStats5.videoFkm[c26] = videoFrameKMin;
                    peerRxStats5.videoNrgm[c26] = videoNotRecoverGapMax;
                    peerRxStats5.videoIbrsm[c26] = videoIFrameBeforRecoverSuccessMax;


                    int videoLossRateR = remoteStatInfo.videoLossRate;
                    int audioLossRateR = remoteStatInfo.audioLossRate;
                    SessionStatistic.PeerRxStats peerRxStats6 = SessionStatistic.getOrCreatePeerStats(rdVal.session, peerId);
                    int c28 = SessionStatistic.getSampleIndex(rdVal.session);
                    peerRxStats6.videoLr[c28] = videoLossRateR;
                    peerRxStats6.audioLr[c28] = audioLossRateR;
                }
            } while (true);
        }

        @Override
        public final void forEachRemoteUser(StatsObserver observer) {
            // Reports each remote user id to the observer, leaving out the local user.
            for (Iterator iterator = remoteUsers.keySet().iterator(); iterator.hasNext();) {
                Long peer = (Long) iterator.next();
                long peerId = peer;
                if (peerId != config.userId) {
                    observer.onRemoteUser(peerId);
                }
            }
        }
    };

    /**
     * Copied into the network collector's mode whenever a network listener is set.
     */
    int audioMode4 = 2;
    boolean audioHighQuality = false;
    int audioCodec = 3;
    private boolean p2p = false;
    int jitterMode = 1;
    boolean started2;
    private int retryTimes = 0;
    int minBitrate = 3;
    /**
     * Starts at 2 and is written into the sample as the second grayscale type.
     */
    private int sessionState = 2;
    /**
     * These four stats objects are allocated once and reused for every query and report.
     */
    private AudioJitterStats jitterStats = new AudioJitterStats();
    private AudioReceiverStats receiverStats = new AudioReceiverStats();
    private AudioConfigStats configStats = new AudioConfigStats();
    private AudioHandlerStats handlerStats = new AudioHandlerStats();
    private MediaSession mediaSession = null;
    NetEngine netEngine;
    private VoiceEngine voiceEngine;
    private VideoEngine videoEngine;
    private RecordEngine recorder;
    private DeviceEngine audioDevice;
    /**
     * Read from the stats callback to decide whether reporting is active.
     */
    private AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Atomic flags, so they can be tested and set from different threads without the lock.
     */
    private AtomicBoolean connectPending = new AtomicBoolean(false);
    private AtomicBoolean disconnectNotified = new AtomicBoolean(false);
    private int audioParameter;
    private int audioCodecIndex;
    private boolean audioEnabled;
    private boolean liveMode;
    private boolean multiMode;
    private int videoQuality;
    /**
     * Volatile, so writeStats sees the latest value written from any thread.
     */
    private volatile int videoBitrate;
    private int frameRate;
    private int maxBitrate;
    /**
     * Volatile for the same reason as videoBitrate. writeStats records it as the QoS video kbps.
     */
    private volatile long lastStatsTime;
    private int decodeResolution2;
    /**
     * Volatile, so the gain recorded in each sample is the most recently written value.
     */
    private volatile float gainLevel;
    private int[] cpuLevels;
    private int callState;
    private String liveUrl;
    private int decodeResolution;
    private String appKey;
    private int audioMode;
    private int audioMode2;
    private int sessionStateB;
    /**
     * Keys are peer user ids. writeStats and forEachRemoteUser iterate these keys.
     */
    private Map<Long, RemoteUser> remoteUsers;

    /**
     * Final, so every thread that synchronizes on it uses the same monitor.
     */
    final Object lock = new Object();
    private final String appKey2;
}
