/*
 * Shows a satisfaction attachment as a clickable list of items with a header and no footer.
 * isItemEnabled on the attachment decides whether items accept clicks. A click on an enabled list
 * marks the attachment submitted, saves the message status, and asks the session to request a
 * session with the chosen item.
 */
package com.qiyukf.unicorn.ui.message;

import android.widget.TextView;

import com.qiyukf.nimlib.sdk.NIMClient;
import com.qiyukf.nimlib.sdk.msg.MsgService;
import com.qiyukf.unicorn.UnicornCore;
import com.qiyukf.unicorn.protocol.attachment.incoming.SatisfactionAttachment;

import java.util.List;

public class SatisfactionHolder extends ClickableListViewHolder {

    @Override
    protected final void bindItemText(TextView contentView, Object item) {
        SatisfactionAttachment.Item listItem = (SatisfactionAttachment.Item) item;
        contentView.setText(listItem.text);
    }

    @Override
    protected final void onItemClicked(Object item) {
        SatisfactionAttachment.Item listItem = (SatisfactionAttachment.Item) item;

        SatisfactionAttachment attachment = (SatisfactionAttachment) message.getAttachment();
        // The enabled check comes first. The attachment is then marked submitted and saved before
        // the session request is made, so the stored message records the submission whatever the
        // request does.
        if (attachment.isItemEnabled()) {
            attachment.markSubmitted();
            NIMClient.getService(MsgService.class).updateIMMessageStatus(message, true);
            UnicornCore.getSession().requestSession(message.getSessionId(), true, listItem);
        }
    }

    @Override
    protected final boolean isItemEnabled() {
        SatisfactionAttachment attachment = (SatisfactionAttachment) message.getAttachment();
        return attachment.isItemEnabled();
    }

    @Override
    protected final String getHeaderText() {
        SatisfactionAttachment attachment = (SatisfactionAttachment) message.getAttachment();
        return attachment.getHeaderText();
    }

    @Override
    protected final String getFooterText() {
        // No footer is ever shown for this message type.
        return null;
    }

    @Override
    protected final List<SatisfactionAttachment.Item> getItems() {
        SatisfactionAttachment attachment = (SatisfactionAttachment) message.getAttachment();
        return attachment.getItems();
    }
}
