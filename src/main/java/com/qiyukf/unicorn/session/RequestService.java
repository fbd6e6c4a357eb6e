package com.qiyukf.unicorn.session;

import android.text.TextUtils;

import com.qiyukf.nimlib.sdk.InvocationFuture;
import com.qiyukf.nimlib.sdk.NIMClient;
import com.qiyukf.nimlib.sdk.msg.MessageBuilder;
import com.qiyukf.nimlib.sdk.msg.MsgService;
import com.qiyukf.nimlib.sdk.msg.model.CustomNotification;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.nimlib.util.JsonUtil;
import com.qiyukf.unicorn.attachment.CustomAttachment;

/**
 * Sends commands to the customer-service server, as custom notifications of the session.
 */
public final class RequestService {

    private RequestService() {
    }

    /**
     * @param ack true for the receipt of a pushed message
     * @return the pending send; its callback gets the link's result code
     */
    public static InvocationFuture<Void> sendRequest(CustomAttachment attachment, String sessionId, boolean ack) {
        // The attachment's JSON is also set as the notification's content, so the content carries
        // the command.
        CustomNotification notification = MessageBuilder.createCustomNotification(attachment, sessionId);
        notification.setContent(attachment.toJson(true));
        return NIMClient.getService(MsgService.class).sendCustomNotification(notification);
    }

    /**
     * 2 for a message the server pushed with a msgSessionId (it waits for a receipt), else 1.
     */
    public static int getSourceType(IMMessage message) {
        // TextUtils.isEmpty treats a missing id and an empty id alike, so both give 1.
        return TextUtils.isEmpty(JsonUtil.getString(message.getExtension(), "msgSessionId")) ? 1 : 2;
    }
}
