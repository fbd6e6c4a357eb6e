/*
 * Loads a JSON codec file into CodecConfig and checks which entry wins for each key. With
 * init(false, 0) only the top-level entries count; with init(true, 1) the entries inside "gray"
 * and "profile_1" override them. A key absent from the file reports not contained and yields the
 * caller's default. Loading a file that cannot be parsed leaves the values already loaded in
 * place.
 */
package com.netease.nrtc.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class CodecConfigTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // CodecConfig keeps its values in static state, so clearing after each test stops one
        // test's file from being seen by the next.
        CodecConfig.clear();
    }

    @Test
    public void sessionTakesGrayAndProfileEntriesOverThePlainOnes() throws Exception {
        File file = folder.newFile("codec.json");
        try (FileWriter writer = new FileWriter(file)) {
            // audio_mode is written as the quoted string "2" yet getInt reads it back as 2, so
            // string numbers are accepted.
            writer.write("{\"jitter_audio_type\":1, \"audio_mode\":\"2\", \"hw_acceleration\":true,"
                    + " \"gray\":{\"jitter_audio_type\":3}, \"profile_1\":{\"audio_mode\":0}}");
        }
        CodecConfig.loadLocalConfig(file.getPath());

        CodecConfig.init(false, 0);
        assertEquals(1, CodecConfig.getInt(CodecConfigKey.JITTER_AUDIO_TYPE, 9));
        assertEquals(2, CodecConfig.getInt(CodecConfigKey.AUDIO_MODE, 9));
        assertTrue(CodecConfig.isEnabled(CodecConfigKey.HW_ACCELERATION));
        assertFalse(CodecConfig.contains(CodecConfigKey.TURN_ADDRESS));
        assertEquals(9, CodecConfig.getInt(CodecConfigKey.TURN_ADDRESS, 9));

        CodecConfig.init(true, 1);
        // Here jitter_audio_type comes from "gray" (3, not 1) and audio_mode from "profile_1" (0,
        // not 2).
        assertEquals(3, CodecConfig.getInt(CodecConfigKey.JITTER_AUDIO_TYPE, 9));
        assertEquals(0, CodecConfig.getInt(CodecConfigKey.AUDIO_MODE, 9));

        // a broken file keeps what was loaded
        File broken = folder.newFile("broken.json");
        try (FileWriter writer = new FileWriter(broken)) {
            writer.write("{not json");
        }
        CodecConfig.loadLocalConfig(broken.getPath());
        assertEquals(3, CodecConfig.getInt(CodecConfigKey.JITTER_AUDIO_TYPE, 9));
    }
}
