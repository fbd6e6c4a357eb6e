package com.qiyukf.unicorn;

import com.qiyukf.unicorn.api.msg.SessionStatusEnum;
import com.qiyukf.unicorn.protocol.attachment.incoming.NoticeAttachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;

/**
 * Keeps what the screens show about sessions: each session's status, which chat screens are open,
 * and the notices the server broadcast.
 */
public class MessageCenter {

    private final Map<String, SessionStatusEnum> statuses = new HashMap<>();
    private final Set<String> openSessions = new HashSet<>();
    private final List<NoticeAttachment> notices = new ArrayList<>();

    public void handleNotice(NoticeAttachment notice) {
        // Notices are kept in arrival order, duplicates included, and nothing here removes them.
        notices.add(notice);
    }

    public List<NoticeAttachment> getNotices() {
        // Returns the live list, not a copy, so a caller's changes alter the stored notices.
        return notices;
    }

    public void updateSessionStatus(String sessionId, SessionStatusEnum status) {
        // A later status replaces the earlier one; a null status reads back as NONE.
        statuses.put(sessionId, status);
    }

    /**
     * NONE for a session never updated.
     */
    public SessionStatusEnum getSessionStatus(String sessionId) {
        SessionStatusEnum status = statuses.get(sessionId);
        return status == null ? SessionStatusEnum.NONE : status;
    }

    /**
     * Set by the chat screen while it shows the session.
     */
    public void setSessionOpen(String sessionId, boolean open) {
        if (open) {
            // No count is kept: opening a session twice and closing it once leaves it closed.
            openSessions.add(sessionId);
        } else {
            openSessions.remove(sessionId);
        }
    }

    public boolean isSessionOpen(String sessionId) {
        return openSessions.contains(sessionId);
    }
}
