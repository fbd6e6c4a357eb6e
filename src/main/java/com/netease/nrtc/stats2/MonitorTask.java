/*
 * Samples the engine's statistics every two seconds: each run copies the current receive, send,
 * CPU, memory and traffic figures into the monitor's shared SessionStatistic buffer and
 * SessionStats while holding the monitor's lock, then posts itself on the monitor's handler again.
 * Per-tick values go into 30-slot rings indexed by sampleCount, and every 30th sample makes
 * StatisticsMonitor.reportStats serialise all modules as JSON. Once the lock is released, a
 * state-0 session report goes out through the callback. When the callback reports itself disabled,
 * nothing is sampled, but the task still reschedules.
 */
package com.netease.nrtc.stats2;

import android.content.Context;
import android.net.TrafficStats;

import com.netease.nrtc.base.Trace;
import com.netease.nrtc.base.stats.StatsObserver;
import com.netease.nrtc.engine.impl.AppContext;
import com.netease.nrtc.engine.rawapi.VideoRxStatistics;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.stats.SessionStatistic;
import com.netease.nrtc.stats.StatsSeries;

import java.util.Locale;

public final class MonitorTask implements Runnable {
    final StatisticsMonitor monitor;

    public MonitorTask(StatisticsMonitor monitor) {
        this.monitor = monitor;
        // A new task starts a new session, which carries no leave figures of the last one.
        monitor.resetSession();
    }

    @Override
    public final void run() {
        // The enabled check sits outside the lock, so a disabled tick takes no lock and sends no
        // state report, yet still reschedules below.
        if (monitor.callback.isEnabled()) {
            final StatisticsMonitor _this = this.monitor;
            synchronized (_this.lock) {

                StatisticsMonitor.StatisticsCallback callback = _this.callback;
                SessionStatistic buffer = _this.buffer;
                // The slot writer, and a fresh NetworkChangeListener bound to this monitor, are
                // handed to the callback again on every tick.
                callback.setSlotWriter(buffer.slotWriter);

                callback = _this.callback;
                NetworkChangeListener listener = new NetworkChangeListener(_this);
                callback.setNetworkListener(listener);

                // 获取Audio Stats
                long[] uids = new long[10];
                // Only the first activeUids entries of uids are read, so the returned count is
                // taken as how many uids the callback filled in.
                int activeUids = _this.callback.getActiveUids(uids);

                int periodGapPacketCount = 0;
                int periodTotalPacketCount = 0;
                // activeVoiceStats is reused on every tick, so it is cleared before it is filled
                // with the entries of the uids active now.
                _this.activeVoiceStats.clear();
                if (activeUids > 0) {
                    for (int i = 0; i < activeUids; i++) {
                        // collectVoiceStats refreshes this uid's per-period deltas first, so the
                        // entry read next holds this tick's counts.
                        _this.collectVoiceStats(uids[i]);
                        VoiceRxStatistics statistics = _this.voiceStats.get(uids[i]);
                        if (statistics != null) {
                            _this.activeVoiceStats.put(uids[i], statistics);
                            periodGapPacketCount += statistics.gapPacketCountPeriod;
                            int total = statistics.gapPacketCountPeriod +
                                    statistics.normalPacketCountPeriod +
                                    statistics.plcPacketCountPeriod;
                            periodTotalPacketCount += total;
                        }
                    }
                }
                buffer.rxBytes = buffer.rxAudioStats.getTotalBytes() + buffer.rxVideoStats.getTotalBytes();
                buffer.txBytes = buffer.txAudioStats.getTotalBytes() + buffer.txVideoStats.getTotalBytes();
                _this.sessionStats.rxBytes = buffer.rxBytes;
                _this.sessionStats.txBytes = buffer.txBytes;
                // Share of this tick's packets that were gaps, in whole percent: 3 gap, 90 normal
                // and 7 plc packets give 300 / 100 = 3. With no packets it is 0, which avoids a
                // division by zero.
                _this.sessionStats.audioFreeze = periodTotalPacketCount == 0 ? 0 : (periodGapPacketCount * 100) / periodTotalPacketCount;

                // Snapshots the active entries into one of 30 ring slots; at sampleCount 31 the
                // write goes to slot 1 and replaces the snapshot taken 30 ticks earlier.
                buffer.rxAudioSlots[buffer.sampleCount % 30] = _this.activeVoiceStats.clone();

                _this.activeVideoStats.clear();
                if (activeUids > 0) {
                    for (int i = 0; i < activeUids; i++) {
                        VideoRxStatistics statistics = _this.videoStats.get(uids[i]);
                        if (statistics != null) {
                            _this.activeVideoStats.put(uids[i], statistics);
                        }
                    }
                }

                buffer.rxVideoSlots[buffer.sampleCount % 30] = _this.activeVideoStats.clone();

                // The video channel's receive statistics of every remote user, for the jitter module.
                callback.forEachRemoteUser(new StatsObserver() {
                    @Override
                    public void onRemoteUser(long uid) {
                        // The arrays are stored in jitterStats, which is one of the monitor's
                        // modules and so ends up in the JSON report.
                        _this.jitterStats.put(uid, _this.callback.getJitterBuffer(uid));
                    }
                });
                // tickCount is static on StatsTicker and resetState never clears it, so the
                // every-30-ticks logs below follow it rather than sampleCount.
                StatsTicker.tickCount++;

                _this.cpuMonitor.sample();

                MemoryMonitor memoryMonitor = _this.memoryMonitor;
                Context context = AppContext.context;
                // Both memory tasks are posted to a handler, not run here, so the figures logged
                // and copied into sessionStats on this tick come from earlier refreshes.
                memoryMonitor.handler.post(new MemoryRefreshTask(memoryMonitor, context));

                memoryMonitor = _this.memoryMonitor;
                context = AppContext.context;
                memoryMonitor.handler.post(new MemoryReportTask(memoryMonitor, context));

                if (StatsTicker.tickCount % 30L == 0) {
                    Trace.info(
                            "MemoryMonitor",
                            String.format(
                                    Locale.US,
                                    "memory monitor stats [app memory use: %s mb, total memory available: %s mb]",
                                    memoryMonitor.appMemoryUse,
                                    memoryMonitor.sysMemoryAvailable
                            )
                    );
                }

                TrafficMonitor trafficMonitor = _this.trafficMonitor;
                // The first tick after a reset only records baselines; later ticks add the growth
                // since the last reading. For example, a last reading of 5000 and a current one of
                // 8000 bytes adds 3000 to rxTotal.
                if (trafficMonitor.initialized) {
                    trafficMonitor.currentRxBytes = TrafficStats.getUidRxBytes(trafficMonitor.uid);
                    trafficMonitor.currentTxBytes = TrafficStats.getUidTxBytes(trafficMonitor.uid);
                    // TrafficStats returns -1 (UNSUPPORTED) when per-uid counts are unavailable; a
                    // -1 baseline sets the total to -1 instead of adding a meaningless difference.
                    if (trafficMonitor.lastRxBytes == -1) {
                        trafficMonitor.rxTotal = -1L;
                    } else {
                        trafficMonitor.rxTotal =
                                trafficMonitor.rxTotal +
                                        (trafficMonitor.currentRxBytes - trafficMonitor.lastRxBytes);
                    }
                    if (trafficMonitor.lastTxBytes == -1) {
                        trafficMonitor.txTotal = -1L;
                    } else {
                        trafficMonitor.txTotal =
                                trafficMonitor.txTotal +
                                        (trafficMonitor.currentTxBytes - trafficMonitor.lastTxBytes);
                    }
                    trafficMonitor.lastRxBytes = trafficMonitor.currentRxBytes;
                    trafficMonitor.lastTxBytes = trafficMonitor.currentTxBytes;
                } else {
                    trafficMonitor.lastRxBytes = TrafficStats.getUidRxBytes(trafficMonitor.uid);
                    trafficMonitor.lastTxBytes = TrafficStats.getUidTxBytes(trafficMonitor.uid);
                    trafficMonitor.initialized = true;
                }

                if (StatsTicker.tickCount % 30L == 0) {
                    // Totals are logged in KB by integer division, so a -1 total prints as 0.
                    Trace.info("Monitor", String.format(
                            Locale.US,
                            "traffic monitor stats [rx traffic: %s kb, tx traffic: %s kb]",
                            trafficMonitor.rxTotal / 1024,
                            trafficMonitor.txTotal / 1024
                    ));
                }

                // The four series are updated before any per-second or bitrate value is read from
                // them, here or in the sessionStats copies below.
                buffer.txVideoStats.update();
                buffer.txAudioStats.update();
                buffer.rxVideoStats.update();
                buffer.rxAudioStats.update();

                // Uses the same ring index as the snapshots above, because sampleCount only
                // advances further down.
                int index = buffer.sampleCount % 30;
                buffer.codecDelays[index] = buffer.txAudioStats.getPerSecond();
                buffer.videoFps[index] = buffer.txVideoStats.getPerSecond();

                // 音视频接收缓存
                int N = buffer.peerStats.size();
                // Each peer gets this tick's audio and video bitrate in its own 30-entry rings. A
                // peer with no series gets 0, so its slot does not keep the value from 30 ticks
                // earlier.
                int savePos = buffer.sampleCount % 30;
                for (int i = 0; i < N; i++) {
                    long uid = buffer.peerStats.keyAt(i);
                    SessionStatistic.PeerRxStats pStats = buffer.peerStats.valueAt(i);
                    StatsSeries audioRx = buffer.audioRxByUid.get(uid);
                    if (audioRx != null) {
                        audioRx.update();
                        pStats.audioBc[savePos] = audioRx.getBitrate();
                    } else {
                        pStats.audioBc[savePos] = 0;
                    }
                    StatsSeries videoRx = buffer.videoRxByUid.get(uid);
                    if (videoRx != null) {
                        videoRx.update();
                        pStats.videoBc[savePos] = videoRx.getBitrate();
                    } else {
                        pStats.videoBc[savePos] = 0;
                    }
                }

                // sampleCount advances only after all of this tick's ring writes. Whenever it
                // reaches a multiple of 30, which is about once a minute at the two-second period,
                // the full JSON report is sent.
                buffer.sampleCount++;
                if ((buffer.sampleCount % 30 == 0) ? true : false) {
                    _this.reportStats();
                }

                // These copies come after the report, and reportSessionState reads them once the
                // lock is released.
                _this.sessionStats.rxAudioPacketsPerSecond = buffer.rxAudioStats.getPerSecond();
                _this.sessionStats.txAudioPacketsPerSecond = buffer.txAudioStats.getPerSecond();
                _this.sessionStats.txAudioEncodedBitrate = buffer.txAudioStats.getBitrate();
                _this.sessionStats.txAudioSentBitrate = buffer.audioSentBitrate;
                _this.sessionStats.rxVideoPacketsPerSecond = buffer.rxVideoStats.getPerSecond();
                _this.sessionStats.txVideoPacketsPerSecond = buffer.txVideoStats.getPerSecond();
                _this.sessionStats.txVideoEncodedBitrate = buffer.txVideoStats.getBitrate();
                _this.sessionStats.txVideoSentBitrate = buffer.videoSentBitrate;
                _this.sessionStats.sysCpuRate = _this.cpuMonitor.getSysCpuRate();
                _this.sessionStats.appCpuRate = _this.cpuMonitor.getAppCpuRate();
                _this.sessionStats.appCpuFreq = _this.cpuMonitor.getAppCpuFreq();
                _this.sessionStats.sysMemoryAvailable = _this.memoryMonitor.sysMemoryAvailable;
                _this.sessionStats.appMemoryUse = _this.memoryMonitor.appMemoryUse;
            }
            // Sent outside the lock; state 0 marks a periodic report, unlike the state 2 that
            // stopMonitor sends.
            this.monitor.reportSessionState(0);
        }
        // Rescheduling happens whether or not sampling was enabled, so the task keeps polling
        // isEnabled until stopMonitor removes it.
        this.monitor.handler.postDelayed(this, 2000L);
    }
}
