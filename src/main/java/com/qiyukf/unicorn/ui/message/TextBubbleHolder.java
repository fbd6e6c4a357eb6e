package com.qiyukf.unicorn.ui.message;

import android.widget.TextView;

import com.qiyukf.nim.uikit.session.viewholder.TextMessageViewHolder;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.protocol.attach.receive.TextAttachment;
import com.qiyukf.unicorn.text.rich.RichTextHelper;

public class TextBubbleHolder extends TextMessageViewHolder {

    @Override
    protected final void fillBubble(TextView bodyTextView) {
        // The text is limited to the bubble's content max width, and the session id is passed
        // along to the rich-text helper.
        TextAttachment attachment = (TextAttachment) this.turnOffVideoMode.getAttachment();

        int textMaxWidth = (int) bodyTextView.getResources().getDimension(R.dimen.ysf_bubble_content_max_width);
        RichTextHelper.setRichText(bodyTextView, attachment.getText(), textMaxWidth, this.turnOffVideoMode.getSessionId());
    }
}
