// Stand-in for the customer-service IM client's message service: keeps messages in the local
// store, hands what it sends to the server stand-in and tells the observers.
package com.qiyukf.nimlib.sdk.msg;

import com.qiyukf.nimlib.message.MessageDao;
import com.qiyukf.nimlib.sdk.InvocationFuture;
import com.qiyukf.nimlib.sdk.NIMClient;
import com.qiyukf.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.qiyukf.nimlib.sdk.msg.model.CustomNotification;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.nimlib.server.YsfServer;
import com.qiyukf.unicorn.api.msg.MsgStatusEnum;

import java.util.Collections;

public class MsgService {

    private MsgAttachmentParser parser;

    public void registerCustomAttachmentParser(MsgAttachmentParser parser) {
        this.parser = parser;
    }

    public MsgAttachmentParser getCustomAttachmentParser() {
        return parser;
    }

    /**
     * Stores the message; with {@code notify} the receive observers get it as a new message.
     */
    public void saveMessageToLocal(IMMessage message, boolean notify) {
        MessageDao.save(message);
        if (notify) {
            observe().notifyReceiveMessage(Collections.singletonList(message));
        }
    }

    /**
     * Stores the changed message; with {@code notify} the status observers get it.
     */
    public void updateIMMessageStatus(IMMessage message, boolean notify) {
        MessageDao.save(message);
        if (notify) {
            observe().notifyMsgStatus(message);
        }
    }

    public void updateMessage(IMMessage message, boolean notify) {
        updateIMMessageStatus(message, notify);
    }

    /**
     * Stores the message, delivers it to the server and reports it sent (or failed) to the status
     * observers.
     */
    public InvocationFuture<Void> sendMessage(IMMessage message, boolean resend) {
        // Unlike the IM client, sending finishes before this returns: the status is set and the
        // status observers are told on the caller's thread.
        MessageDao.save(message);
        int code = YsfServer.deliver(message);
        message.setStatus(code == 200 ? MsgStatusEnum.success : MsgStatusEnum.fail);
        observe().notifyMsgStatus(message);
        return YsfServer.answered(code);
    }

    /**
     * Delivers a command to the server.
     */
    public InvocationFuture<Void> sendCustomNotification(CustomNotification notification) {
        return YsfServer.answered(YsfServer.deliver(notification));
    }

    private static MsgServiceObserve observe() {
        return NIMClient.getService(MsgServiceObserve.class);
    }
}
