// Stand-in for the customer-service IM client's local message database: messages kept in memory.
package com.qiyukf.nimlib.message;

import com.qiyukf.nimlib.sdk.msg.model.IMMessage;

import java.util.ArrayList;
import java.util.List;

public final class MessageDao {

    private static final List<IMMessage> messages = new ArrayList<>();

    private MessageDao() {
    }

    /**
     * Stores the message once; saving it again keeps the one record.
     */
    public static synchronized void save(IMMessage message) {
        if (!messages.contains(message)) {
            messages.add(message);
        }
    }

    /**
     * The session's messages, oldest first.
     */
    public static synchronized List<IMMessage> queryMessageList(String sessionId, int sessionType) {
        List<IMMessage> list = new ArrayList<>();
        for (IMMessage message : messages) {
            if (message.getSessionId().equals(sessionId) && message.getSessionType().getValue() == sessionType) {
                list.add(message);
            }
        }
        return list;
    }

    /**
     * The latest message of the session, or null.
     */
    public static IMMessage queryLastMessage(String sessionId, int sessionType) {
        IMMessage last = null;
        for (IMMessage message : queryMessageList(sessionId, sessionType)) {
            if (last == null || message.getTime() >= last.getTime()) {
                last = message;
            }
        }
        return last;
    }

    public static synchronized void clear() {
        messages.clear();
    }
}
