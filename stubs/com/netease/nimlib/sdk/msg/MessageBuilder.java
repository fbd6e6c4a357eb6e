// Stand-in for the IM SDK's message builder.
package com.netease.nimlib.sdk.msg;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.MessageImpl;

public class MessageBuilder {

    public static IMMessage createEmptyMessage(String sessionId, SessionTypeEnum sessionType, long time) {
        return new MessageImpl(sessionId, sessionType, time, null);
    }

    /**
     * No sender or send status is set here, unlike messages the SDK builds.
     */
    public static IMMessage createTextMessage(String sessionId, SessionTypeEnum sessionType, String text) {
        return new MessageImpl(sessionId, sessionType, System.currentTimeMillis(), text);
    }
}
