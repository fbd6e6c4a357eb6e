/*
 * Checks how SessionStatistic turns a full 30-slot sample window into a JSON report with toJson,
 * and how that call empties the window. fullWindow writes each slot as a monitor tick would: one
 * remote peer (uid 7) with audio and video rx entries, a per-peer bandwidth series, tx samples,
 * the slot writer's ld values and a volume series, plus the session's noise-suppression level and
 * push URL. The tests then read the JSON keys back, check that empty or inapplicable parts are
 * left out, and check that a second toJson on the same object sees an empty window.
 */
package com.netease.nrtc.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.LongSparseArray;

import com.netease.nrtc.engine.rawapi.VideoRxStatistics;
import com.netease.nrtc.engine.rawapi.VoiceRxStatistics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionStatisticTest {

    /** Fills all 30 slots as 30 monitor ticks with the engine's slot writes would. */
    private static SessionStatistic fullWindow() {
        SessionStatistic s = new SessionStatistic();
        for (int i = 0; i < 30; i++) {
            // sampleCount is set to the slot index before each write because the slot writer
            // targets the current sample, so slot i's ld value is i; the test later expects ld[29]
            // to hold 29.
            s.sampleCount = i;
            VoiceRxStatistics voice = new VoiceRxStatistics();
            voice.jbNormal = 11;
            voice.jbEffLevel = 22;
            // Gap and normal counts of 1 and 9 come back as the audio "c" value 10, their sum.
            voice.gapPacketCountPeriod = 1;
            voice.normalPacketCountPeriod = 9;
            LongSparseArray<VoiceRxStatistics> audio = new LongSparseArray<>();
            audio.put(7, voice);
            s.rxAudioSlots[i] = audio;
            LongSparseArray<VideoRxStatistics> video = new LongSparseArray<>();
            video.put(7, new VideoRxStatistics());
            s.rxVideoSlots[i] = video;
            SessionStatistic.getOrCreatePeerStats(s, 7).audioBn[i] = 32;
            s.slotWriter.setTxLdValues(new int[]{i});
            SessionStatistic.getTxSamples(s)[i].setKbps = 300;
            SessionStatistic.getAudioVolumes(s)[i] = 50;
        }
        // A count of 30 marks the window full, and toJson reports it as "samples".
        s.sampleCount = 30;
        SessionStatistic.setApmNsLevel(s, 2);
        SessionStatistic.setPushUrl(s, "rtmp://push");
        return s;
    }

    @Test
    public void toJsonWritesFullWindowAndClearsIt() throws Exception {
        SessionStatistic s = fullWindow();
        JSONObject out = new JSONObject();
        // toJson both writes the report and clears the window, so the assertions after the key
        // checks read the emptied buffer.
        s.toJson(out);

        assertEquals(30, out.getInt("samples"));
        assertEquals(60, out.getInt("interval"));
        assertEquals(2, out.getInt("apm_ns_level"));
        assertEquals(30, out.getJSONArray("a_p_volume").length());
        JSONObject audio = out.getJSONObject("rx").getJSONArray("audio").getJSONObject(29);
        assertEquals(7, audio.getJSONArray("u").getLong(0));
        assertEquals(10, audio.getJSONArray("c").getInt(0));
        assertEquals(32, audio.getJSONArray("bn").getLong(0));
        assertEquals(30, out.getJSONObject("rx").getJSONArray("video").length());
        JSONObject tx = out.getJSONObject("tx");
        assertEquals(300, tx.getJSONArray("set_v_kbps").getLong(29));
        // The ld series is an array per slot, so slot 29 holds the one-element array written while
        // sampleCount was 29.
        assertEquals(29, tx.getJSONArray("ld").getJSONArray(29).getInt(0));
        // empty or not applicable: left out
        assertFalse(out.has("proxy_ip"));
        // push_url is set, but only a live meeting writes it (see keysCarryTheirOwnFields).
        assertFalse(out.has("push_url"));

        // Slots are nulled and the series are zeroed; reading peer 7 again gives a zeroed
        // bandwidth series.
        assertNull(s.rxAudioSlots[0]);
        assertEquals(0, s.audioVolumes[5]);
        assertEquals(0, SessionStatistic.getTxSamples(s)[5].setKbps);
        assertEquals(0, SessionStatistic.getOrCreatePeerStats(s, 7).audioBn[5]);
    }

    /** A window with no rx data, e.g. right after a report or on a new session, has no rx part. */
    @Test
    public void emptyWindowWritesNoRx() throws Exception {
        SessionStatistic s = fullWindow();
        // The first report empties the window, so the second report has tx but no rx.
        s.toJson(new JSONObject());
        JSONObject again = new JSONObject();
        s.toJson(again);
        assertFalse(again.has("rx"));
        assertTrue(again.has("tx"));

        JSONObject fresh = new JSONObject();
        // A SessionStatistic that was never filled also has no rx part.
        new SessionStatistic().toJson(fresh);
        assertFalse(fresh.has("rx"));
    }

    /** Each jitter-buffer key carries its own field, and push_url shows for a live meeting only. */
    @Test
    public void keysCarryTheirOwnFields() throws Exception {
        SessionStatistic s = fullWindow();
        // Live and meeting are both set, which makes push_url appear; proxy_ip appears once it is
        // non-empty.
        SessionStatistic.setLive(s, true);
        SessionStatistic.setMeeting(s, true);
        SessionStatistic.setProxyIp(s, "10.0.0.2");
        JSONObject out = new JSONObject();
        s.toJson(out);
        JSONObject audio = out.getJSONObject("rx").getJSONArray("audio").getJSONObject(0);
        // jbNormal 11 maps to "jbN" and jbEffLevel 22 maps to "jbEL". Each key reads its own
        // field.
        assertEquals(11, audio.getJSONArray("jbN").getInt(0));
        assertEquals(22, audio.getJSONArray("jbEL").getInt(0));
        assertEquals("rtmp://push", out.getString("push_url"));
        assertEquals("10.0.0.2", out.getString("proxy_ip"));
    }
}
