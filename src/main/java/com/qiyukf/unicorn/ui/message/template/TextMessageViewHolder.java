/*
 * Fills a text bubble with either an ErrorMsgCard's label or a TextTemplate's text. The text is
 * first run through emoticon replacement for the message's session and then through span
 * processing before it is set on the view.
 */
package com.qiyukf.unicorn.ui.message.template;

import android.text.SpannableString;
import android.widget.TextView;

import com.qiyukf.nim.uikit.session.emoji.EmojiUtils;
import com.qiyukf.nim.uikit.session.helper.SpanHelper;
import com.qiyukf.nim.uikit.session.viewholder.BaseTextViewHolder;
import com.qiyukf.unicorn.api.msg.attachment.MsgAttachment;
import com.qiyukf.unicorn.template.card.ErrorMsgCard;
import com.qiyukf.unicorn.template.message.TextTemplate;

public class TextMessageViewHolder extends BaseTextViewHolder {

    @Override
    protected final void fillBubble(TextView descriptionView) {
        // Any other attachment type leaves the text empty, so the bubble still renders without
        // failing.
        String text = "";
        MsgAttachment attachment = message.getAttachment();
        if (attachment instanceof ErrorMsgCard) {
            text = ((ErrorMsgCard) attachment).getLabel();
        } else if (attachment instanceof TextTemplate) {
            text = ((TextTemplate) attachment).getText();
        }

        SpannableString spannableString = EmojiUtils.replaceEmoticons(context, text, message.getSessionId());
        descriptionView.setText(SpanHelper.processSpans(context, spannableString));
    }
}
