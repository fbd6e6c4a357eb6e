/*
 * Checks the static key registry of RtcParameters: the privilege check per key, which keys are
 * read-only or write-only, which may change during a call, and how getReadableKeys filters either
 * the whole registry or a requested set.
 */
package com.netease.nrtc.engine.rawapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.nrtc.base.annotation.Privilege;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class RtcParametersTest {

    @Test
    public void registryChecksKeysByAccessModeAndCallState() {
        // unknown keys fail the privilege check, which setParameters runs first
        assertFalse(RtcParameters.checkPrivilege("key_no_such_key", Privilege.PROTECTED));
        assertTrue(RtcParameters.checkPrivilege("key_video_quality", Privilege.PUBLIC));
        // read-only and write-only keys
        assertFalse(RtcParameters.writeSupported("key_video_supported_hw_encoder"));
        assertTrue(RtcParameters.writeSupported("key_sdk_feature_statistics"));
        // settings sent when joining can't change during a call; the others can
        assertFalse(RtcParameters.runtimeSupported("key_session_multi_mode"));
        assertTrue(RtcParameters.runtimeSupported("key_video_max_bitrate"));
    }

    @Test
    public void readableKeysLeaveOutWriteOnlyAndUnknownKeys() {
        Collection<String> all = RtcParameters.getReadableKeys(Privilege.PUBLIC);
        // The public readable set holds 42 keys, so adding or removing a readable key changes this
        // count.
        assertEquals(42, all.size());
        assertTrue(all.contains("key_video_supported_hw_decoder"));
        assertFalse(all.contains("key_compatibility_config_local"));

        RtcParameters request = new RtcParameters();
        request.setObject("key_video_quality", null);
        request.setObject("key_audio_adjust_playback_signal_volume", null);
        request.setObject("key_no_such_key", null);
        // From the request, key_audio_adjust_playback_signal_volume and the unknown key are
        // dropped, leaving only key_video_quality.
        assertEquals(Arrays.asList("key_video_quality"),
                RtcParameters.getReadableKeys(new HashSet<>(request.keys()), Privilege.PUBLIC));
    }
}
