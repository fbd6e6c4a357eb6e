/*
 * A message row made of a single centred label with no avatar or bubble; on each bind, bindContent
 * sets the label to getDisplayText, which subclasses override.
 */
package com.qiyukf.nim.uikit.session.viewholder;

import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.qiyukf.unicorn.R;

/**
 * A centred one-line notice; subclasses give its text.
 */
public abstract class NotificationMessageViewHolder extends MessageViewHolder {

    protected TextView notificationLabel;

    @Override
    protected int getLayoutId() {
        return R.layout.ysf_message_item_notification;
    }

    @Override
    protected void findViews() {
        notificationLabel = (TextView) findView(R.id.message_item_notification_label);
    }

    @Override
    protected void bindContent() {
        notificationLabel.setText(getDisplayText());
        // Lets any links in the label's text be tapped.
        notificationLabel.setMovementMethod(LinkMovementMethod.getInstance());
    }

    protected String getDisplayText() {
        return "";
    }

    @Override
    protected boolean isMiddleItem() {
        // Makes bind centre the row, hide both avatars and clear the bubble background.
        return true;
    }
}
