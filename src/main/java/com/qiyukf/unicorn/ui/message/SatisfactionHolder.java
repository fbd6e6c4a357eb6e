package com.qiyukf.unicorn.ui.message;

import android.widget.TextView;

import com.qiyukf.nimlib.sdk.NIMClient;
import com.qiyukf.nimlib.sdk.msg.MsgService;
import com.qiyukf.unicorn.SessionManager;
import com.qiyukf.unicorn.protocol.attach.receive.SatisfactionAttachment;

import java.util.List;

public class SatisfactionHolder extends ClickableListViewHolder {

    @Override
    protected final void setContentText(TextView contentView, Object item) {
        SatisfactionAttachment.Item listItem = (SatisfactionAttachment.Item) item;
        contentView.setText(listItem.text);
    }

    @Override
    protected final void onSelect(Object item) {
        SatisfactionAttachment.Item listItem = (SatisfactionAttachment.Item) item;

        SatisfactionAttachment attachment = (SatisfactionAttachment) turnOffVideoMode.getAttachment();
        // Taps are ignored once items are disabled. The attachment is marked submitted and the
        // stored message updated before the satisfaction is submitted.
        if (attachment.isItemEnabled()) {
            attachment.markSubmitted();
            NIMClient.getService(MsgService.class).updateIMMessageStatus(turnOffVideoMode, true);
            SessionManager.getSession().submitSatisfaction(turnOffVideoMode.getSessionId(), true, listItem);
        }
    }

    @Override
    protected final boolean isItemEnabled() {
        SatisfactionAttachment attachment = (SatisfactionAttachment) turnOffVideoMode.getAttachment();
        return attachment.isItemEnabled();
    }

    @Override
    protected final String getHeaderText() {
        SatisfactionAttachment attachment = (SatisfactionAttachment) turnOffVideoMode.getAttachment();
        return attachment.getHeaderText();
    }

    @Override
    protected final String getFooterText() {
        return null;
    }

    @Override
    protected final List<SatisfactionAttachment.Item> getItems() {
        SatisfactionAttachment attachment = (SatisfactionAttachment) turnOffVideoMode.getAttachment();
        return attachment.getItems();
    }
}
