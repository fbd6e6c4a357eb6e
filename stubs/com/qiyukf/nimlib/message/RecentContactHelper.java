// Stand-in for the customer-service IM client's recent-session builder.
package com.qiyukf.nimlib.message;

import com.qiyukf.nimlib.sdk.msg.model.RecentContact;

public final class RecentContactHelper {

    private RecentContactHelper() {
    }

    /**
     * The recent-session entry a message leaves: its session, text and time.
     */
    public static RecentContact fromMessage(MessageImpl message) {
        return new RecentContact(message.getSessionId(), message.getSessionType(), message.getContent(),
                message.getTime());
    }
}
