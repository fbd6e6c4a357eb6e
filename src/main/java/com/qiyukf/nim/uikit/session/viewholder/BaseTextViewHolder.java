package com.qiyukf.nim.uikit.session.viewholder;

import android.widget.TextView;

import com.qiyukf.nim.uikit.session.emoji.EmojiUtils;
import com.qiyukf.nim.uikit.session.helper.LinkTouchHelper;
import com.qiyukf.nim.uikit.session.helper.SpanHelper;
import com.qiyukf.unicorn.R;

/**
 * A text bubble. By default it shows the message's text with emoji and links; subclasses fill the
 * bubble from their attachment. It is also the factory's holder for messages without a
 * registered attachment, such as plain text messages.
 */
public class BaseTextViewHolder extends MessageViewHolder {

    private TextView bodyTextView;

    @Override
    protected final int getLayoutId() {
        // Final, so subclasses share this layout and only change how the bubble is filled.
        return R.layout.ysf_message_item_text;
    }

    @Override
    protected final void findViews() {
        bodyTextView = (TextView) findView(R.id.ysf_message_item_text_body);
        // Uses the touch helper rather than a movement method, so taps off links still reach the
        // row's click listener.
        bodyTextView.setOnTouchListener(LinkTouchHelper.getTouchListener());
    }

    @Override
    protected final void bindContent() {
        fillBubble(bodyTextView);
    }

    protected void fillBubble(TextView bodyTextView) {
        // Emoji go first, then links, because Linkify runs over the spannable that already holds
        // the emoji spans.
        bodyTextView.setText(SpanHelper.processSpans(context,
                EmojiUtils.replaceEmoticons(context, message.getContent(), message.getSessionId())));
    }
}
