/*
 * Draws a centered tip line with no avatar between chat messages.
 */
package com.qiyukf.unicorn.ui.message;

import android.widget.TextView;

import com.qiyukf.nim.uikit.session.viewholder.MessageViewHolder;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.protocol.attach.event.SessionQuitAttachment;

public class SeparatorHolder extends MessageViewHolder {

    private TextView tipView;

    @Override
    protected final int getLayoutId() {
        return R.layout.ysf_message_item_separator;
    }

    @Override
    protected final void findViews() {
        this.tipView = (TextView) findView(R.id.ysf_message_item_separator_text);
    }

    @Override
    protected final void bindContent() {
        // Only a SessionQuitAttachment sets the quit-session tip. Any other attachment leaves the
        // text view as it already is.
        if (message.getAttachment() instanceof SessionQuitAttachment) {
            tipView.setText(R.string.ysf_msg_quit_session_tips);
        }
    }

    @Override
    protected final boolean isMiddleItem() {
        return true;
    }

    @Override
    protected final boolean isAvatarVisible() {
        return false;
    }
}
