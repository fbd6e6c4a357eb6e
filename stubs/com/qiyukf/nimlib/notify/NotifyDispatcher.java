// Stand-in for the customer-service IM client's event dispatcher.
package com.qiyukf.nimlib.notify;

import com.qiyukf.nimlib.sdk.NIMClient;
import com.qiyukf.nimlib.sdk.msg.MsgServiceObserve;
import com.qiyukf.nimlib.sdk.msg.model.CustomNotification;
import com.qiyukf.nimlib.sdk.msg.model.RecentContact;

import java.util.HashMap;
import java.util.Map;

public final class NotifyDispatcher {

    private static final Map<String, RecentContact> recentContacts = new HashMap<>();

    private NotifyDispatcher() {
    }

    /**
     * Hands a notification to every custom-notification observer.
     */
    public static void sendCustomNotification(CustomNotification notification) {
        NIMClient.getService(MsgServiceObserve.class).notifyCustomNotification(notification);
    }

    /**
     * Keeps the entry as its session's latest in the recent-session list.
     */
    public static synchronized void notifyRecentContact(RecentContact contact) {
        recentContacts.put(contact.getContactId(), contact);
    }
}
