/*
 * Checks StatisticsMonitor's tick loop. A MonitorTask on the main looper runs every 2 s, reads
 * per-peer stats through the StatisticsCallback, fills one slot of the SessionStatistic buffer and
 * passes a SessionStats report to the engine. After 30 ticks, a JSON report built from all modules
 * is published in the static StatsReportTask.lastReport. FakeEngine plays the engine side with
 * peers 7 and 8, whose jitter counters each test sets. setUp creates their entries and posts the
 * first tick, and ticks(n) advances the looper by n whole periods. Other tests cover a leaving
 * peer, the best-stats summary, stopping the monitor, and one run through the real engine.
 */
package com.netease.nrtc.stats2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LongSparseArray;

import com.netease.nrtc.base.stats.StatsObserver;
import com.netease.nrtc.engine.impl.RtcEngineImplTest;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.VideoRxStatistics;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;
import com.netease.nrtc.net.NetEngine;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.stats.NetworkStatsCollector;
import com.netease.nrtc.stats.SessionStatistic;
import com.netease.nrtc.voice.AudioJitterStats;
import com.netease.nrtc.voice.AudioReceiverStats;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StatisticsMonitorTest {

    /** The engine's side of the monitor: two remote peers whose jitter counters the test sets. */
    static final class FakeEngine implements StatisticsMonitor.StatisticsCallback {
        /**
         * Gets one SessionStats per tick, so its size counts the ticks that ran.
         */
        final List<SessionStats> reports = new ArrayList<>();
        /**
         * Per-uid counters returned by getAudioJitterStats. A uid that was never set gives null
         * from LongSparseArray.get.
         */
        final LongSparseArray<AudioJitterStats> jitter = new LongSparseArray<>();
        long[] peers = {7, 8};

        @Override
        public void setSlotWriter(SessionStatistic.SlotWriter sw) {
            // Peer 7's rd value 12 comes back as rx.net[0].rd[0][0] in the report test.
            sw.setNetRdValues(7, new int[]{12});
        }

        @Override
        public void setNetworkListener(NetworkStatsCollector.NetworkListener listener) {
            // The test later reads mode 1 from monitor.networkStats, so this collector is the
            // monitor's own.
            listener.collector.mode = 1;
        }

        @Override
        public void forEachRemoteUser(StatsObserver observer) {
            for (long uid : peers) {
                observer.onRemoteUser(uid);
            }
        }

        @Override
        public int getActiveUids(long[] array) {
            // The caller's array must have room for both peers. The return value tells how many
            // entries are valid.
            System.arraycopy(peers, 0, array, 0, peers.length);
            return peers.length;
        }

        @Override
        public AudioReceiverStats getAudioReceiverStats(long uid) {
            AudioReceiverStats s = new AudioReceiverStats();
            // The 6 appears as jbFramelistEffSize in peer 7's entry of the audio slot.
            s.jbFrameListEffSize = 6;
            return s;
        }

        @Override
        public AudioJitterStats getAudioJitterStats(long uid) {
            return jitter.get(uid);
        }

        @Override
        public int[] getJitterBuffer(long uid) {
            // The first element is the uid, so the report's v_jb "u" list has peer 8 at index 1.
            return new int[]{(int) uid, 40};
        }

        @Override
        public void onStatsReport(SessionStats stats) {
            reports.add(stats);
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        /**
         * Replaces uid's counters. The next tick reads them through getAudioJitterStats.
         */
        void setJitter(long uid, long gap, long normal, long freeze) {
            AudioJitterStats s = new AudioJitterStats();
            s.gapPacketCount = gap;
            s.normalPacketCount = normal;
            s.freezeSessionRate = freeze;
            jitter.put(uid, s);
        }
    }

    private FakeEngine engine;
    private StatisticsMonitor monitor;
    private long joinTime;

    /** Joins as the engine does: the peers' entries, the call's start, the first tick in 2 s. */
    @Before
    public void setUp() {
        // lastReport is static, so it is cleared here; otherwise an earlier test's report would
        // break assertNull checks.
        StatsReportTask.lastReport = null;
        engine = new FakeEngine();
        monitor = new StatisticsMonitor("app-key", engine);
        // A main-looper handler lets ShadowLooper.idleMainLooper run the ticks step by step.
        monitor.handler = new Handler(Looper.getMainLooper());
        // Peer entries and tx stats share this join time, so the first tick measures a duration of
        // exactly 2000 ms.
        joinTime = SystemClock.elapsedRealtime();
        for (long uid : engine.peers) {
            VoiceRxStatistics voice = new VoiceRxStatistics();
            voice.uid = uid;
            voice.joinedTimestamp = joinTime;
            monitor.voiceStats.put(uid, voice);
            monitor.videoStats.put(uid, new VideoRxStatistics());
            // Zero counters give every peer jitter stats from the first tick on.
            engine.setJitter(uid, 0, 0, 0);
        }
        monitor.voiceTxStats.joinedTimestamp = joinTime;
        monitor.monitorTask = new MonitorTask(monitor);
        monitor.handler.postDelayed(monitor.monitorTask, 2000L);
    }

    private void ticks(int n) {
        // Idles the main looper for n periods of 2000 ms. The tick reposts itself, so n ticks run.
        ShadowLooper.idleMainLooper(2000L * n, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void tickSamplesActivePeersAndReportsState0() {
        // For peer 7 in this tick: 5 gaps against 95 normal packets, which is 5 per 100.
        engine.setJitter(7, 5, 95, 5);
        // The 100 rx audio bytes show up in the report as rxBytes.
        monitor.buffer.rxAudioStats.add(100);
        ticks(1);

        assertEquals(1, engine.reports.size());
        SessionStats s = engine.reports.get(0);
        assertEquals(0, s.sessionState);
        assertEquals(2000L, s.sessionDuration);
        // 5 gaps of 100 packets this tick, folded from the peer's jitter counters
        assertEquals(5, s.audioFreeze);
        assertEquals(100L, s.rxBytes);
        // Slot 0 holds both peers because getActiveUids returns 7 and 8.
        LongSparseArray<?> slot = (LongSparseArray<?>) monitor.buffer.rxAudioSlots[0];
        assertEquals(2, slot.size());
        assertEquals(6, ((VoiceRxStatistics) slot.get(7)).jbFramelistEffSize);
        assertNotNull(monitor.buffer.rxVideoSlots[0]);
        // One tick advanced the sample count to 1.
        assertEquals(1, monitor.buffer.sampleCount);
        assertEquals(1, monitor.networkStats.mode);
    }

    @Test
    public void reportEvery30TicksFromAllModules() throws Exception {
        ticks(29);
        // Runs tasks that are already due without moving the clock. After 29 ticks no report
        // exists yet.
        ShadowLooper.idleMainLooper();
        assertNull(StatsReportTask.lastReport);

        // The 30th tick fills the window, which produces the JSON report.
        ticks(1);
        ShadowLooper.idleMainLooper();
        assertNotNull(StatsReportTask.lastReport);
        JSONObject report = new JSONObject(StatsReportTask.lastReport);
        assertEquals(30, report.getJSONObject("rx").getJSONArray("audio").length());
        assertEquals("app-key", report.getString("app_key"));
        assertEquals(8, report.getJSONObject("v_jb").getJSONArray("u").getLong(1));
        // The per-tick reports keep coming while the window report is built.
        assertEquals(30, engine.reports.size());
    }

    @Test
    public void reportTaskReportsAtOnceBeforeTheRingIsFull() throws Exception {
        ticks(1);
        // Running ReportTask directly reports the partial window of one tick.
        new ReportTask(monitor).run();
        ShadowLooper.idleMainLooper();

        JSONObject report = new JSONObject(StatsReportTask.lastReport);
        JSONObject rx = report.getJSONObject("rx");
        assertEquals(2, rx.getJSONArray("audio").getJSONObject(0).getJSONArray("u").length());
        assertEquals(12, rx.getJSONArray("net").getJSONObject(0).getJSONArray("rd").getJSONArray(0).getInt(0));
        // the window goes on: no reset of the sample count
        assertEquals(1, monitor.buffer.sampleCount);
    }

    /** Through the engine: each user's freeze rate comes from the gaps in its audio. */
    @Test
    public void aLeavingUsersFreezeRateFollowsItsAudioGaps() {
        // Runs through the real engine and network layer: two peers join, send audio, and leave.
        // onUserLeave records each peer's freeze rate.
        Application app = RuntimeEnvironment.getApplication();
        final Map<Long, Integer> freeze = new HashMap<>();
        IRtcEngine rtc = IRtcEngine.create(app, "app-key", new IRtcEventHandler() {
            @Override
            public void onUserLeave(long uid, RtcStats stats, int reason) {
                freeze.put(uid, stats.freezeSessionRate);
            }
        }, app.getFilesDir().getPath());
        NetEngine net = RtcEngineImplTest.netOf(rtc);
        rtc.joinChannel(RtcEngineImplTest.config(), SystemClock.elapsedRealtime());
        net.addUser(2, RtcEngineImplTest.peerInfo());
        net.addUser(3, RtcEngineImplTest.peerInfo());
        RtcEngineImplTest.settle(net);
        // User 2's timestamps run 0, 20, 40 and so on. User 3's timestamps jump after each group
        // of four: i = 4 gives (4 + 2*1)*20 = 120, so 80 and 100 never arrive.
        for (int i = 0; i < 150; i++) {
            net.receiveAudio(2, new byte[20], i * 20, 0);
            // user 3 loses two packets after every four
            net.receiveAudio(3, new byte[20], (i + 2 * (i / 4)) * 20, 0);
        }
        RtcEngineImplTest.settle(net);
        // Idles the engine's monitor thread for one 2000 ms tick, so the audio is sampled before
        // the users leave.
        RtcEngineImplTest.idleThreads("nrtc_monitor", 2000);
        // Each removal fires onUserLeave for that uid.
        net.removeUser(3, 0);
        net.removeUser(2, 0);
        RtcEngineImplTest.settle(net);
        rtc.leaveChannel();
        RtcEngineImplTest.settle(net);
        rtc.dispose();

        assertEquals(0, (int) freeze.get(2L));
        assertTrue(freeze.toString(), freeze.get(3L) > 0);
        // After both users leave, the engine's voice_rx_stats setting holds three zeros.
        assertEquals(Arrays.asList(0, 0, 0), net.settings.get("voice_rx_stats"));
    }

    @Test
    public void leavingPeerFoldsIntoBestAndWorst() {
        // Freeze 4 for peer 7 and 9 for peer 8, so peer 7 is the better one.
        engine.setJitter(7, 4, 96, 4);
        engine.setJitter(8, 9, 91, 9);
        ticks(1);

        // collectSessionStats builds the leaving peer's RtcStats and removes its voiceStats entry.
        RtcStats left = monitor.collectSessionStats(7);
        assertEquals(7, left.uid);
        assertEquals(4, left.freezeSessionRate);
        assertEquals(2000L, left.duration);
        assertNull(monitor.voiceStats.get(7));

        VoiceRxStatistics best = monitor.getBestStats();
        assertEquals(7, best.uid);
        // the departed peer's packets still count: 13 gaps of 200
        assertEquals(6, monitor.sessionStats.audioFreeze);
        // (4 + 96) + (9 + 91) = 200 packets, so peer 7's packets count after it leaves.
        assertEquals(200, monitor.sessionStats.audioTotalPacket);
    }

    @Test
    public void nextSessionForgetsTheLastOnesLeaveFigures() {
        engine.setJitter(7, 4, 96, 4);
        ticks(1);
        monitor.collectSessionStats(7);
        monitor.collectSessionStats(8);

        // Constructing a MonitorTask resets the leave figures of the previous session.
        new MonitorTask(monitor);
        // With no leave figures left, the best uid and the total packets are both zero.
        assertEquals(0, monitor.getBestStats().uid);
        assertEquals(0, monitor.sessionStats.audioTotalPacket);
    }

    @Test
    public void bestStatsWithoutEstablishedCallHasNoDuration() {
        // A join time of 0 means no established call, and getBestStats then leaves the duration at
        // 0.
        monitor.voiceTxStats.joinedTimestamp = 0;
        monitor.getBestStats();
        assertEquals(0L, monitor.sessionStats.sessionDuration);
    }

    @Test
    public void stopMonitorSendsState2AndStopsThread() {
        // Moves the monitor from the main looper to a real "nrtc_monitor" thread, so stopMonitor
        // has a thread to quit.
        monitor.handler.removeCallbacks(monitor.monitorTask);
        HandlerThread thread = new HandlerThread("nrtc_monitor");
        thread.start();
        monitor.handler = new Handler(thread.getLooper());
        // A nonzero count shows that stopMonitor resets it.
        monitor.buffer.sampleCount = 5;

        monitor.stopMonitor();

        // The final report sent by stopMonitor has session state 2.
        assertEquals(2, engine.reports.get(engine.reports.size() - 1).sessionState);
        assertNull(monitor.monitorTask);
        // post returns false because the looper has quit.
        assertFalse(monitor.handler.post(new Runnable() {
            @Override
            public void run() {
            }
        }));
        assertEquals(0, monitor.buffer.sampleCount);
    }

    /** Each series lands in the SessionStats field of its own direction and media. */
    @Test
    public void seriesMapToTheirSessionStatsFields() {
        // A first tick runs before any values are added, so report 1 covers only the values added
        // below.
        ticks(1);
        SessionStatistic buffer = monitor.buffer;
        for (int i = 0; i < 2; i++) {
            buffer.rxAudioStats.add(10);
        }
        for (int i = 0; i < 4; i++) {
            buffer.rxVideoStats.add(10);
        }
        for (int i = 0; i < 6; i++) {
            buffer.txAudioStats.add(10);
        }
        for (int i = 0; i < 8; i++) {
            buffer.txVideoStats.add(250);
        }
        // The sent bitrates pass through unchanged, as 24 and 500.
        SessionStatistic.setAudioSentBitrate(buffer, 24);
        SessionStatistic.setVideoSentBitrate(buffer, 500);
        ticks(1);

        SessionStats s = engine.reports.get(1);
        // Each count is per 2 s tick and reported per second: 2, 4, 6 and 8 packets become 1, 2, 3
        // and 4.
        assertEquals(1, s.rxAudioPacketsPerSecond);
        assertEquals(2, s.rxVideoPacketsPerSecond);
        assertEquals(3, s.txAudioPacketsPerSecond);
        assertEquals(4, s.txVideoPacketsPerSecond);
        // 8 × 250 = 2000 bytes in 2 s is 8000 bit/s, asserted here as 8.
        assertEquals(8L, s.txVideoEncodedBitrate);
        assertEquals(24L, s.txAudioSentBitrate);
        assertEquals(500L, s.txVideoSentBitrate);
        // rx is 2×10 + 4×10 = 60 bytes, and tx is 6×10 + 8×250 = 2060 bytes.
        assertEquals(60L, s.rxBytes);
        assertEquals(2060L, s.txBytes);
        assertEquals(4, buffer.videoFps[1]);
    }
}
