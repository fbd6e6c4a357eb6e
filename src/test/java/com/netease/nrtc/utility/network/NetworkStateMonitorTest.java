/*
 * Checks that NetworkStateMonitor sets the audio send bitrate from the peer's network type and the
 * receive bitrate from the local connection, kept within the audio model's minimum and maximum.
 * Each change reaches the listener as rx/tx/video flags.
 */
package com.netease.nrtc.utility.network;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateMonitorTest {

    @After
    public void tearDown() {
        // The singleton is cleared so each test gets a fresh instance and listener.
        NetworkStateMonitor.instance = null;
    }

    @Test
    public void sendRateFollowsThePeerAndReceiveRateOurOwnNetwork() {
        final List<String> changes = new ArrayList<>();
        NetworkStateMonitor monitor = NetworkStateMonitor.getInstance();
        monitor.setListener(new NetworkStateMonitor.Listener() {
            @Override
            public void onBitrateChange(boolean rx, boolean tx, boolean video) {
                changes.add(rx + "/" + tx + "/" + video);
            }
        }, true);
        // The bitrate range is 32000 to 48000.
        monitor.audioModel.maxBitrate = 48000;
        monitor.audioModel.minBitrate = 32000;

        // peer on 3G (net type 1): 75% of 48000; on 2G (12) 50% would be 24000, kept at the minimum
        monitor.setPeerNetType(1);
        assertEquals(36000, monitor.getAudioBitrate().sendBitrate);
        monitor.setPeerNetType(12);
        assertEquals(32000, monitor.getCodecRate().currentRate);

        // our own network: Wi-Fi receives the whole maximum
        monitor.onConnectionTypeChanged(NetworkUtil.TYPE_WIFI);
        // Wi-Fi also sets the audio sample rate to 48000.
        assertEquals(48000, monitor.getAudioBitrate().receiveBitrate);
        assertEquals(48000, monitor.audioParams.sampleRate);
        // Both peer changes are flagged tx only. The local change is flagged rx and video.
        assertEquals(List.of("false/true/false", "false/true/false", "true/false/true"), changes);
    }
}
