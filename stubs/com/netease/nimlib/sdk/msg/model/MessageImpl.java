// Stand-in for the IM SDK's message: a plain value.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

/**
 * Holds only the values given to it; there is no message id, sender or status in this stub, unlike
 * the SDK's messages.
 */
public class MessageImpl implements IMMessage {

    private final String sessionId;
    private final SessionTypeEnum sessionType;
    private final long time;
    private String content;
    private boolean clientAntiSpam;

    public MessageImpl(String sessionId, SessionTypeEnum sessionType, long time, String content) {
        this.sessionId = sessionId;
        this.sessionType = sessionType;
        this.time = time;
        this.content = content;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public SessionTypeEnum getSessionType() {
        return sessionType;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public boolean isClientAntiSpam() {
        return clientAntiSpam;
    }

    @Override
    public void setClientAntiSpam(boolean clientAntiSpam) {
        this.clientAntiSpam = clientAntiSpam;
    }
}
