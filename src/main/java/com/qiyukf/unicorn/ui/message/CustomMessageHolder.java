package com.qiyukf.unicorn.ui.message;

import com.qiyukf.nim.uikit.session.viewholder.NotificationMessageViewHolder;

/**
 * A custom message, shown as a centred notice with the text its attachment gives for lists.
 */
public class CustomMessageHolder extends NotificationMessageViewHolder {

    @Override
    protected final String getDisplayText() {
        // The attachment's list-preview text is used, so each custom kind sets its own notice
        // through getSessionListContent.
        return message.getAttachment().getSessionListContent(context);
    }
}
