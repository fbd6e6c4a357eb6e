package com.netease.nrtc.net;

/**
 * The call parameters agreed with the peer when the call is established.
 */
public class rtc_parameter {
    public int audio_parameter;
    public int video_parameter;
    /** The peer's highest decode resolution index. */
    public int video_resolution;
    public int my_protocal_version;
    public int other_protocal_version;
    public int other_screen_resolution;
    public int other_net_type;

    @Override
    public String toString() {
        // Prints every field, so the agreed parameters fit in one log line.
        return "rtc_parameter{audio:" + audio_parameter + ", video:" + video_parameter
                + ", resolution:" + video_resolution + ", my_ver:" + my_protocal_version
                + ", other_ver:" + other_protocal_version + ", other_screen:" + other_screen_resolution
                + ", other_net:" + other_net_type + "}";
    }
}
