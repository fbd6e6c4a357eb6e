// Stand-in for the customer-service server behind the IM link (it can't be had here): keeps every
// message and command the client sends, and pushes what a caller hands it the way the server
// would, as JSON decoded by the client's registered parser.
package com.qiyukf.nimlib.server;

import com.qiyukf.nimlib.message.MessageDao;
import com.qiyukf.nimlib.message.MessageImpl;
import com.qiyukf.nimlib.notify.NotifyDispatcher;
import com.qiyukf.nimlib.sdk.InvocationFuture;
import com.qiyukf.nimlib.sdk.NIMClient;
import com.qiyukf.nimlib.sdk.RequestCallbackWrapper;
import com.qiyukf.nimlib.sdk.msg.MessageBuilder;
import com.qiyukf.nimlib.sdk.msg.MsgService;
import com.qiyukf.nimlib.sdk.msg.MsgServiceObserve;
import com.qiyukf.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.qiyukf.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.qiyukf.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.qiyukf.nimlib.sdk.msg.model.CustomNotification;
import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.unicorn.api.msg.MsgStatusEnum;
import com.qiyukf.unicorn.api.msg.attachment.MsgAttachment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class YsfServer {

    private static final List<CustomNotification> requests = new ArrayList<>();
    private static final List<IMMessage> messages = new ArrayList<>();
    private static int nextCode = 200;

    private YsfServer() {
    }

    public static synchronized void reset() {
        requests.clear();
        messages.clear();
        nextCode = 200;
    }

    /**
     * The next delivery answers this code instead of 200 (e.g. 408 for a lost link).
     */
    public static synchronized void answerNext(int code) {
        nextCode = code;
    }

    /**
     * Keeps a message or command the client sent; the link reports it delivered (code 200) unless
     * {@link #answerNext} asked otherwise.
     *
     * @return the code the link answers
     */
    public static synchronized int deliver(Object sent) {
        if (sent instanceof CustomNotification) {
            requests.add((CustomNotification) sent);
        } else {
            messages.add((IMMessage) sent);
        }
        int code = nextCode;
        nextCode = 200;
        return code;
    }

    /**
     * A pending send whose callback gets {@code code}.
     */
    public static InvocationFuture<Void> answered(final int code) {
        return new InvocationFuture<Void>() {
            @Override
            public void setCallback(RequestCallbackWrapper<Void> callback) {
                // The callback runs at once on the caller's thread, before setCallback returns;
                // the IM client calls it later, after the server answers.
                if (callback != null) {
                    callback.onResult(code, null, null);
                }
            }
        };
    }

    /**
     * The commands the client sent, oldest first.
     */
    public static synchronized List<CustomNotification> getRequests() {
        return new ArrayList<>(requests);
    }

    /**
     * The chat messages the client sent, oldest first.
     */
    public static synchronized List<IMMessage> getMessages() {
        return new ArrayList<>(messages);
    }

    /**
     * Pushes a command for the session: the JSON is decoded by the registered parser and the
     * notification goes to the custom-notification observers.
     */
    public static CustomNotification pushNotification(String sessionId, String json) {
        CustomNotification notification = MessageBuilder.createCustomNotification(parse(json), sessionId);
        notification.setContent(json);
        NotifyDispatcher.sendCustomNotification(notification);
        return notification;
    }

    /**
     * Pushes a chat message from staff: content the parser knows becomes a custom message, other
     * content a text message. {@code extension} is the server's JSON extension (may be null). The
     * message is stored, then handed to the receive observers.
     */
    public static IMMessage pushMessage(String sessionId, String content, String extension) {
        MsgAttachment attachment = parse(content);
        MessageImpl message = (MessageImpl) (attachment == null
                ? MessageBuilder.createTextMessage(sessionId, SessionTypeEnum.Ysf, content)
                : MessageBuilder.createCustomMessage(sessionId, SessionTypeEnum.Ysf, attachment));
        message.setDirect(MsgDirectionEnum.In);
        message.setStatus(MsgStatusEnum.success);
        message.setExtension(extension);
        MessageDao.save(message);
        NIMClient.getService(MsgServiceObserve.class).notifyReceiveMessage(
                Collections.<IMMessage>singletonList(message));
        return message;
    }

    private static MsgAttachment parse(String json) {
        MsgAttachmentParser parser = NIMClient.getService(MsgService.class).getCustomAttachmentParser();
        return parser == null ? null : parser.parse(json);
    }
}
