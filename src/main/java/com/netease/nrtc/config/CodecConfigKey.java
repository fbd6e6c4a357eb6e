package com.netease.nrtc.config;

/**
 * Keys of the device compatibility config. Each key carries the name it has in a config file.
 */
public enum CodecConfigKey {
    /**
     * CodecConfig looks keys up by these strings: constants may be renamed, but changing a string
     * stops config files matching that key.
     */
    QOS_VIDEO_INIT_BITRATE_MODE("qos_video_init_bitrate_mode"),
    QOS_MUSIC_QOS_ROLLBACK("qos_music_qos_rollback"),
    QOS_TURN_OFF_VIDEO("qos_turn_off_video"),
    QOS_MIN_KEEP_AUDIO_MODE("qos_min_keep_audio_mode"),
    JITTER_AUDIO_TYPE("jitter_audio_type"),
    JITTER_VIDEO_TYPE("jitter_video_type"),
    TURN_ADDRESS("turn_address"),
    AUDIO_MODE("audio_mode"),
    HW_ACCELERATION("hw_acceleration"),
    DECODER_NAME("decoder_name"),
    FORCE_HW_DECODER("force_hw_decoder");

    /** The key's name in a config file. */
    public final String fileKey;

    CodecConfigKey(String fileKey) {
        this.fileKey = fileKey;
    }
}
