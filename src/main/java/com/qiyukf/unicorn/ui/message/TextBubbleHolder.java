/*
 * Fills a text bubble by passing the TextAttachment's text, a maximum width from the bubble
 * dimension resource, and the session id to RichTextHelper for rendering.
 */
package com.qiyukf.unicorn.ui.message;

import android.widget.TextView;

import com.qiyukf.nim.uikit.session.viewholder.BaseTextViewHolder;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.protocol.attach.receive.TextAttachment;
import com.qiyukf.unicorn.util.richtext.RichTextHelper;

public class TextBubbleHolder extends BaseTextViewHolder {

    @Override
    protected final void fillBubble(TextView bodyTextView) {
        TextAttachment attachment = (TextAttachment) this.message.getAttachment();

        // getDimension returns pixels as a float, and the cast truncates toward zero.
        int textMaxWidth = (int) bodyTextView.getResources().getDimension(R.dimen.ysf_bubble_content_max_width);
        RichTextHelper.setText(bodyTextView, attachment.getText(), textMaxWidth, this.message.getSessionId());
    }
}
