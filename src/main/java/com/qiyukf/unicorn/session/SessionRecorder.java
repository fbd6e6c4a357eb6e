package com.qiyukf.unicorn.session;

import com.qiyukf.nimlib.sdk.msg.model.IMMessage;
import com.qiyukf.unicorn.protocol.attachment.incoming.SessionEndAttachment;
import com.qiyukf.unicorn.protocol.attachment.incoming.SessionResponseAttachment;

import java.util.HashMap;
import java.util.Map;

/**
 * Records per session its config, the message waiting for the session to start, how the last
 * session ended, and the latest message seen.
 */
public class SessionRecorder {

    /**
     * Static, so every recorder shares it, unlike the instance maps. Here it is only touched under
     * the class lock in refreshMessage.
     */
    private static final Map<String, IMMessage> latestMessages = new HashMap<>();

    /**
     * Unlike latestMessages, these maps have no lock.
     */
    private final Map<String, SessionResponseAttachment.Config> configs = new HashMap<>();
    private final Map<String, IMMessage> pendingMessages = new HashMap<>();
    private final Map<String, long[]> endings = new HashMap<>();

    /**
     * Keeps the message as its session's latest unless a newer one is known.
     */
    public static synchronized void refreshMessage(IMMessage message) {
        IMMessage latest = latestMessages.get(message.getSessionId());
        // With equal times the later call wins, so a new state of the same message replaces the
        // one kept.
        if (latest == null || latest.getTime() <= message.getTime()) {
            latestMessages.put(message.getSessionId(), message);
        }
    }

    public void onSessionEnd(long time, String sessionId, SessionEndAttachment attachment) {
        // Only the last end of each session is kept. A later end overwrites an earlier one.
        endings.put(sessionId, new long[]{time, attachment.getCloseType()});
    }

    /**
     * {time, close type} of the session's recorded end, or null.
     */
    public long[] getSessionEnd(String sessionId) {
        return endings.get(sessionId);
    }

    public void setConfig(String sessionId, SessionResponseAttachment.Config config) {
        configs.put(sessionId, config);
    }

    /**
     * A message to send once the session starts; null drops it.
     */
    public void setPendingMessage(String sessionId, IMMessage message) {
        pendingMessages.put(sessionId, message);
    }
}
