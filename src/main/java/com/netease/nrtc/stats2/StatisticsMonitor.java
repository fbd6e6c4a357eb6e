/*
 * Holds the statistics state of one call session: the voice and video receive entries per uid, the
 * SessionStatistic buffer with its ring arrays, the running SessionStats, and the CPU, memory and
 * traffic monitors. MonitorTask reads and writes most of this under lock on every tick.
 * collectVoiceStats turns the engine's cumulative audio counters into per-tick deltas,
 * collectSessionStats folds a departing uid into best, worst and ended totals, and getBestStats
 * combines live and departed uids into a session summary. reportStats serialises the modules list
 * to JSON for the main thread, and stopMonitor ends a session by cancelling the task and resetting
 * the buffer.
 */
package com.netease.nrtc.stats2;

import android.os.Handler;
import android.os.SystemClock;
import android.util.LongSparseArray;

import com.netease.nrtc.base.Preconditions;
import com.netease.nrtc.base.SdkVersion;
import com.netease.nrtc.base.StringUtil;
import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.stats.StatsObserver;
import com.netease.nrtc.base.thread.MainThreadPoster;
import com.netease.nrtc.engine.impl.AppContext;
import com.netease.nrtc.engine.rawapi.VideoRxStatistics;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.engine.rawapi.VoiceTxStatistics;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.stats.JitterCollector;
import com.netease.nrtc.stats.JsonWritable;
import com.netease.nrtc.stats.NetworkStatsCollector;
import com.netease.nrtc.stats.SessionInfoModule;
import com.netease.nrtc.stats.SessionStatistic;
import com.netease.nrtc.stats.counter.JoinTimer;
import com.netease.nrtc.voice.AudioJitterStats;
import com.netease.nrtc.voice.AudioReceiverStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public final class StatisticsMonitor {
    public Handler handler;
    public final StatisticsCallback callback;
    /**
     * lock guards the uid maps, the buffer and sessionStats; reportSessionState synchronises on
     * this object instead.
     */
    public final Object lock = new Object();

    public final JitterCollector jitterStats = new JitterCollector();
    public final NetworkStatsCollector networkStats = new NetworkStatsCollector();
    /**
     * reportStats serialises these modules in list order: the buffer, the session info, then
     * jitterStats.
     */
    public final List<JsonWritable> modules = new ArrayList<>();
    public Runnable monitorTask;
    /** Times of the current join, which the engine stamps. */
    public final JoinTimer joinTimer = new JoinTimer();

    LongSparseArray<VoiceRxStatistics> activeVoiceStats;
    /**
     * Voice receive entries per uid. collectVoiceStats only updates uids already present here, and
     * collectSessionStats removes a uid when it leaves.
     */
    public LongSparseArray<VoiceRxStatistics> voiceStats;
    LongSparseArray<VideoRxStatistics> activeVideoStats;
    public LongSparseArray<VideoRxStatistics> videoStats;

    public final SessionStatistic buffer;
    SessionStats sessionStats;
    /**
     * endedStats, bestStats and worstStats gather the uids that left during the session;
     * resetSession clears them.
     */
    private SessionStats endedStats;
    public VoiceTxStatistics voiceTxStats;
    private VoiceRxStatistics bestStats;
    private VoiceRxStatistics worstStats;
    CpuMonitor cpuMonitor;
    MemoryMonitor memoryMonitor;
    TrafficMonitor trafficMonitor;


    public StatisticsMonitor(String sessionId, StatisticsCallback callback) {
        Preconditions.checkNotNull(callback);
        this.callback = callback;

        this.buffer = new SessionStatistic();
        this.modules.add(this.buffer);
        this.modules.add(new SessionInfoModule(sessionId));
        this.modules.add(this.jitterStats);

        this.activeVoiceStats = new LongSparseArray<>();
        this.voiceStats = new LongSparseArray<>();
        this.voiceTxStats = new VoiceTxStatistics();

        this.sessionStats = new SessionStats();
        this.videoStats = new LongSparseArray<>();
        this.activeVideoStats = new LongSparseArray<>();

        cpuMonitor = new CpuMonitor();
        memoryMonitor = new MemoryMonitor();
        trafficMonitor = new TrafficMonitor();
    }

    /**
     * This acts only while a task is scheduled. It cancels the periodic task, sends a final
     * state-2 report, clears the sampling window and quits the handler's looper. quitSafely (API 18+) still runs messages
     * already due, while quit drops everything pending.
     */
    public final void stopMonitor() {
        synchronized (lock) {
            if (monitorTask != null) {
                handler.removeCallbacks(monitorTask);
                reportSessionState(2);
                monitorTask = null;
                // The next session starts with an empty window and a new traffic baseline.
                resetState();
                if (handler != null) {
                    if (SdkVersion.isAtLeast(18)) {
                        handler.getLooper().quitSafely();
                    } else {
                        handler.getLooper().quit();
                    }
                }
                Trace.info("StatisticsMonitor", "Statistic monitor stopped");
            }
        }
    }

    /**
     * Duration counts from voiceTxStats.joinedTimestamp and stays 0 until that stamp is set. A
     * fork of sessionStats is sent rather than the live object that the next tick writes.
     */
    public final synchronized void reportSessionState(int state) {
        long joinedTime = voiceTxStats.joinedTimestamp;
        sessionStats.sessionState = state;
        sessionStats.sessionDuration = joinedTime != 0 ? (SystemClock.elapsedRealtime() - joinedTime) : 0;
        SessionStats stats = sessionStats.fork();
        callback.onStatsReport(stats);
    }

    /**
     * Removes a departing uid's voice and video entries. If the uid had voice stats, returns its
     * freeze rate and duration and folds it into the departed best, worst and packet totals;
     * otherwise the RtcStats holds only the uid.
     */
    public final RtcStats collectSessionStats(long uid) {
        RtcStats sessionStats = new RtcStats();
        sessionStats.uid = uid;

        synchronized (lock) {
            VoiceRxStatistics voiceRxStats = voiceStats.get(uid);
            voiceStats.delete(uid);

            if (voiceRxStats != null) {
                voiceRxStats.sessionDuration = SystemClock.elapsedRealtime() - voiceRxStats.joinedTimestamp;
                sessionStats.freezeSessionRate = voiceRxStats.freezeSessionRate;
                sessionStats.duration = voiceRxStats.sessionDuration;

                // The strict comparisons mean that on ties the uid that left first stays best or
                // worst.
                if (worstStats == null || worstStats.freezeSessionRate < voiceRxStats.freezeSessionRate) {
                    worstStats = voiceRxStats;
                }

                if (bestStats == null || bestStats.freezeSessionRate > voiceRxStats.freezeSessionRate) {
                    bestStats = voiceRxStats;
                }

                if (endedStats == null) {
                    endedStats = new SessionStats();
                }

                // Cumulative counts are added so that getBestStats can include departed uids in
                // the session freeze rate.
                int amount = voiceRxStats.gapPacketCount + voiceRxStats.normalPacketCount + voiceRxStats.plcPacketCount;
                endedStats.audioGapPacket += voiceRxStats.gapPacketCount;
                endedStats.audioTotalPacket += amount;
            }

            videoStats.delete(uid);
            return sessionStats;
        }
    }

    /**
     * Picks the live entries with the lowest and highest freeze rate, where later ties win because
     * of <= and >=, then lets the departed best and worst win ties against them. It also writes
     * session totals into sessionStats and logs them. With no live or departed entries, the result
     * is a fresh VoiceRxStatistics.
     */
    public final VoiceRxStatistics getBestStats() {
        VoiceRxStatistics statistics = new VoiceRxStatistics();
        int bestFreeze = Integer.MAX_VALUE;
        VoiceRxStatistics worstStat = new VoiceRxStatistics();

        synchronized (lock) {
            int worstFreeze = 0;
            int s = voiceStats.size();
            int gapPacketCount = 0;
            int normalPacketCount = 0;
            int plcPacketCount = 0;
            for (int i =0 ; i < s; i++) {
                VoiceRxStatistics stats = voiceStats.valueAt(i);
                if (stats.freezeSessionRate <= bestFreeze) {
                    statistics = stats;
                    bestFreeze = stats.freezeSessionRate;
                }
                if (stats.freezeSessionRate >= worstFreeze) {
                    worstStat = stats;
                    worstFreeze = stats.freezeSessionRate;
                }

                gapPacketCount += stats.gapPacketCount;
                normalPacketCount += stats.normalPacketCount;
                plcPacketCount += stats.plcPacketCount;
            }

            int totalPacket = gapPacketCount + normalPacketCount + plcPacketCount;
            if (endedStats != null) {
                gapPacketCount += endedStats.audioGapPacket;
                totalPacket += endedStats.audioTotalPacket;
            }

            if (bestStats != null) {
                if (bestStats.freezeSessionRate <= bestFreeze) {
                    statistics = bestStats;
                }
            }

            if (worstStats != null) {
                if (worstStats.freezeSessionRate >= worstFreeze) {
                    worstStat = worstStats;
                }
            }

            // For example, 5 gap packets out of 100 live plus 15 out of 300 departed give 20 * 100
            // / 400 = 5.
            sessionStats.audioFreeze = totalPacket == 0 ? 0 : (gapPacketCount * 100) / totalPacket;
            sessionStats.rxBytes = buffer.rxBytes;
            sessionStats.txBytes = buffer.txBytes;
            sessionStats.audioGapPacket = gapPacketCount;
            sessionStats.audioTotalPacket = totalPacket;
            sessionStats.sessionDuration = voiceTxStats.joinedTimestamp != 0 ? SystemClock.elapsedRealtime() - voiceTxStats.joinedTimestamp : 0;

            Trace.info("StatisticsMonitor", "best " + statistics.toString());
            Trace.info("StatisticsMonitor", "worst " + worstStat.toString());
            Trace.info("StatisticsMonitor", sessionStats.toString());
            return statistics;
        }
    }

    /**
     * Turns the engine's cumulative audio counters for uid into per-tick deltas. If either engine
     * stat is null, nothing changes; if the uid has no entry, an error is logged and no entry is
     * added.
     */
    public final void collectVoiceStats(long uid) {
        AudioJitterStats stats = this.callback.getAudioJitterStats(uid);
        AudioReceiverStats receiverStats = this.callback.getAudioReceiverStats(uid);
        if (stats == null || receiverStats == null) {
            return;
        }
        int gapPacketCount = (int) stats.gapPacketCount;
        int outOfDatePacketCount = (int) stats.outdatePacketCount;
        int normalPacketCount = (int) stats.normalPacketCount;
        int plcPacketCount = (int) stats.plcPacketCount;
        int packetFreeze = (int) stats.freezeSessionRate;

        synchronized (lock) {
            VoiceRxStatistics current = this.voiceStats.get(uid);
            // The entry is replaced by an updated clone rather than changed in place, so the
            // objects already held by earlier rxAudioSlots snapshots keep their values.
            VoiceRxStatistics statistics = current != null ? (VoiceRxStatistics) current.clone() : null;
            if (statistics == null) {
                this.voiceStats.remove(uid);
                Trace.error("StatisticsMonitor", "collect voice raw stats error, stat is null");
                return;
            }
            // Deltas are floored at 0, so a counter that restarts lower gives 0, not a negative
            // count. For example, gap 10 to 14 and normal 80 to 116 give 4 and 36, so freezePeriod
            // = 4 * 100 / 40 = 10.
            int gapPeriod = Math.max(gapPacketCount - statistics.gapPacketCount, 0);
            int outDatePeriod = Math.max(outOfDatePacketCount - statistics.outOfDatePacketCount, 0);
            int normalPeriod = Math.max(normalPacketCount - statistics.normalPacketCount, 0);
            int plcPeriod = Math.max(plcPacketCount - statistics.plcPacketCount, 0);

            int total = gapPeriod + normalPeriod + plcPeriod;
            int freezePeriod = total <= 0 ? 0 : gapPeriod * 100 / total;
            statistics.gapPacketCount = gapPacketCount;
            statistics.normalPacketCount = normalPacketCount;
            statistics.plcPacketCount = plcPacketCount;
            statistics.outOfDatePacketCount = outOfDatePacketCount;
            statistics.freezeSessionRate = packetFreeze;
            statistics.gapPacketCountPeriod = gapPeriod;
            statistics.normalPacketCountPeriod = normalPeriod;
            statistics.plcPacketCountPeriod = plcPeriod;
            statistics.outOfDatePacketCountPeriod = outDatePeriod;
            statistics.freezeSessionRatePeriod = freezePeriod;
            statistics.sessionDuration = SystemClock.elapsedRealtime() - statistics.joinedTimestamp;
            statistics.jbFramelistSize = (int) receiverStats.jbFrameListSize;
            statistics.jbFramelistEffSize = (int) receiverStats.jbFrameListEffSize;
            statistics.jbEffLevel = (int) receiverStats.jbEffLevel;
            statistics.jbNormal = (int) receiverStats.jbNormal;
            statistics.jbPlc = (int) receiverStats.jbPlc;
            statistics.jbCng = (int) receiverStats.jbCng;
            statistics.jbBlank = (int) receiverStats.jbBlank;
            statistics.jbFec = (int) receiverStats.jbFec;
            statistics.jbMiss = (int) receiverStats.jbMiss;
            statistics.jbDelay = (int) receiverStats.jbBufferDelay;
            this.voiceStats.put(uid, statistics);
        }
    }

    /**
     * Empties the sampling window: the series are reset, the per-uid maps and peers cleared, the
     * rings zeroed or nulled, and the connection and audio-processing fields set back to fixed
     * defaults. Runs on stop and when a report fails.
     */
    private void resetState() {
        SessionStatistic buffer = this.buffer;
        buffer.txVideoStats.reset();

        buffer.txAudioStats.reset();

        buffer.rxVideoStats.reset();

        buffer.rxAudioStats.reset();

        buffer.videoRxByUid.clear();
        buffer.audioRxByUid.clear();
        buffer.peerStats.clear();
        Arrays.fill(buffer.rtts, 0);
        Arrays.fill(buffer.rttMdevs, 0);
        Arrays.fill(buffer.audioLost, 0);
        Arrays.fill(buffer.videoLost, 0);
        Arrays.fill(buffer.videoFps, 0);
        Arrays.fill(buffer.codecDelays, 0);
        Arrays.fill(buffer.rxAudioSlots, null);
        Arrays.fill(buffer.rxVideoSlots, null);
        Arrays.fill(buffer.audioVolumes, 0);
        if (buffer.txSamples != null) {
            for (SessionStatistic.TxSample sample : buffer.txSamples) {
                sample.reset();
            }
        }
        buffer.p2p = false;
        buffer.turnIp = "0.0.0.0";
        buffer.proxyIp = "";
        buffer.pushUrl = "";
        buffer.connectState = 200;
        buffer.live = false;
        buffer.meeting = false;
        buffer.uid = 0;
        buffer.cid = 0;
        buffer.sampleCount = 0;
        buffer.audioJbStrategy = 0;
        buffer.qosGrayscaleType1 = 1;
        buffer.qosGrayscaleType2 = 2;
        buffer.qosGrayscaleType3 = 3;
        buffer.qosGrayscaleType4 = 3;

        buffer.apmAecDelay = 0;
        buffer.aecNonlinear = 0.0f;
        buffer.apmAecType = 0;
        buffer.apmAecCompressLevel = -1;
        buffer.apmNsType = -1;
        buffer.apmNsLevel = -1;
        buffer.apmAgcType = -1;

        // Setting initialized to false makes the next tick take new baselines instead of adding a
        // difference to the zeroed totals.
        TrafficMonitor monitor = this.trafficMonitor;
        monitor.initialized = false;
        monitor.txTotal = 0;
        monitor.rxTotal = 0;
        monitor.lastRxBytes = 0;
        monitor.currentRxBytes = 0;
        monitor.lastTxBytes = 0;
        monitor.currentTxBytes = 0;
    }

    /**
     * Forgets the last session's departed uids, best and worst entries and session figures, which
     * its leave read after the monitor stopped.
     */
    final void resetSession() {
        synchronized (lock) {
            endedStats = null;
            bestStats = null;
            worstStats = null;
            sessionStats = new SessionStats();
        }
    }

    /**
     * Each module writes its keys into one JSONObject, so a key written by two modules keeps the
     * later value. Non-empty output reaches the main thread through StatsReportTask, and any
     * exception thrown while building it discards the window through resetState.
     */
    final void reportStats() {
        try {
            JSONObject stats = new JSONObject();
            for (JsonWritable m : modules) {
                m.toJson(stats);
            }
            String json = stats.toString();
            if (StringUtil.isNotEmpty(json)) {
                StatsReportTask task = new StatsReportTask(this, json);
                MainThreadPoster.post(AppContext.context, task);
            }
        } catch (Exception e) {
            e.printStackTrace();
            resetState();
        }
    }

    /**
     * The monitor's only link to the engine: it supplies the active uids, the per-uid audio and
     * jitter figures and the enabled flag, and it receives the SessionStats reports.
     */
    public interface StatisticsCallback {

        void setSlotWriter(SessionStatistic.SlotWriter sw);

        void setNetworkListener(NetworkStatsCollector.NetworkListener listener);

        void forEachRemoteUser(StatsObserver observer);

        int getActiveUids(long[] array);

        AudioReceiverStats getAudioReceiverStats(long uid);

        AudioJitterStats getAudioJitterStats(long uid);

        int[] getJitterBuffer(long uid);

        void onStatsReport(SessionStats stats);

        boolean isEnabled();

    }
}
