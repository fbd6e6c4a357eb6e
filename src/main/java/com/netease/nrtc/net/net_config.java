/*
 * A mutable set of public fields with no logic. Apart from screen_resolution, every field starts
 * at Java's default of 0, false or null, so any value the login relies on must be assigned before
 * use.
 */
package com.netease.nrtc.net;

/**
 * Everything the net engine needs to log in and open a session, filled by the engine before
 * connecting.
 */
public class net_config {
    public int checkproxy;
    public int checkp2p;
    public int checkpull;
    public int client_type;
    public int peer_client_type;
    public int app_key_source;
    /**
     * proxyip and turnip are single strings here, while RtcConfig holds proxy addresses as a list
     * and TURN addresses as a list of groups.
     */
    public String proxyip;
    public String turnip;
    /**
     * Both are strings, whereas RtcConfig keeps userId and channel as long numbers.
     */
    public String id;
    public String channel;
    public boolean double_tunnel;
    public boolean use_net_proxy;
    public String net_proxy_scheme;
    public String net_proxy_username;
    public String net_proxy_password;
    /** "host:port". */
    public String net_proxy_address;
    public String log_path;
    public String client_name;
    public int log_level;
    public int video_parameter;
    public int video_resolution;
    public int audio_parameter;
    /** 1 audio only, 2 video. */
    public int voip_mode;
    public boolean is_audience;
    public String encrypt_token;
    public int encrypt_type;
    public int net_type;
    public int bandwidth_threshold;
    public int packetloss_threshold;
    /** kbps. */
    public int codec_rate_max_threshold;
    /** kbps. */
    public int codec_rate_min_threshold;
    public float rate_down_weight;
    public float rate_up_weight;
    public int rtt_max_threshold;
    public int rtt_min_threshold;
    /** Mobile network code of a mainland China operator, 255 when unknown. */
    public int isp_type;
    public int os_type;
    /**
     * The only field with an explicit start value. Starting at -1 rather than Java's 0 lets an
     * unfilled resolution be told apart from one set to zero.
     */
    public int screen_resolution = -1;
    public boolean support_audio_record;
    public boolean support_video_record;
    public boolean support_single_record_in_meeting;
    public boolean multi_user;
    public boolean bypass_is_host;
    public boolean support_bypass_rtmp;
    public String bypass_rtmp_url;
    public int participant_mode;
    public String layout_string;
    public boolean support_live_record;
    public boolean audio_high_quality;
}
