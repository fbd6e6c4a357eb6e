package com.netease.nrtc.net;

/**
 * The server's answer to a login; code 200 is success.
 */
public class auth_result {
    public int code;
    public boolean audioQualityLegal;
    public String audioFileName;
    public String videoFileName;

    @Override
    public String toString() {
        // Prints every field, so one log line shows the whole login answer.
        return "auth_result{code:" + code + ", audioQualityLegal:" + audioQualityLegal
                + ", audioFile:" + audioFileName + ", videoFile:" + videoFileName + "}";
    }
}
