package com.qiyukf.unicorn.api.msg.attachment;

import android.content.Context;

import java.io.Serializable;

/**
 * Payload carried by a customer-service message or notification.
 */
public interface MsgAttachment extends Serializable {

    /**
     * Text shown for the message in the recent-session list.
     */
    String getSessionListContent(Context context);

    /**
     * Whether a received message with this payload counts toward the unread total.
     */
    boolean countToUnread();

    /**
     * Text shown in a status-bar notification for the message.
     */
    String getNotifyContent(Context context, String sessionId);

    /**
     * JSON form of the payload; {@code send} is true when it goes to the server.
     */
    String toJson(boolean send);
}
