// Stand-in for the customer-service IM client's message builder.
package com.qiyukf.nimlib.sdk.msg;

import com.qiyukf.nimlib.message.MessageImpl;
import com.qiyukf.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.qiyukf.nimlib.sdk.msg.model.CustomNotification;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.unicorn.api.msg.MsgTypeEnum;
import com.qiyukf.unicorn.api.msg.attachment.MsgAttachment;

public final class MessageBuilder {

    private MessageBuilder() {
    }

    public static IMMessage createEmptyMessage(String sessionId, SessionTypeEnum sessionType, long time) {
        return new MessageImpl(sessionId, sessionType, time);
    }

    public static IMMessage createTextMessage(String sessionId, SessionTypeEnum sessionType, String text) {
        MessageImpl message = new MessageImpl(sessionId, sessionType, System.currentTimeMillis());
        message.setMsgType(MsgTypeEnum.text.getValue());
        message.setContent(text);
        return message;
    }

    public static IMMessage createCustomMessage(String sessionId, SessionTypeEnum sessionType,
                                                MsgAttachment attachment) {
        MessageImpl message = new MessageImpl(sessionId, sessionType, System.currentTimeMillis());
        message.setMsgType(MsgTypeEnum.custom.getValue());
        message.setAttachment(attachment);
        return message;
    }

    /**
     * A customer-service notification for the session, stamped with the current time.
     */
    public static CustomNotification createCustomNotification(MsgAttachment attachment, String sessionId) {
        CustomNotification notification = new CustomNotification();
        notification.setSessionId(sessionId);
        notification.setSessionType(SessionTypeEnum.Ysf);
        notification.setTime(System.currentTimeMillis());
        notification.setAttachment(attachment);
        return notification;
    }
}
