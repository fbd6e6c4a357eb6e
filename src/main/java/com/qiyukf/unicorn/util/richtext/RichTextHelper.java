package com.qiyukf.unicorn.util.richtext;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

/**
 * Shows the HTML text of a message.
 */
public final class RichTextHelper {

    private RichTextHelper() {
    }

    /**
     * Lays the HTML out within maxWidth pixels, its links tappable. Pictures of the HTML are not
     * fetched. The session id is not needed for this.
     */
    public static void setText(TextView textView, String html, int maxWidth, String sessionId) {
        // A cap only: a shorter text stays narrower.
        textView.setMaxWidth(maxWidth);
        // A null text shows as empty instead of being passed to fromHtml.
        textView.setText(Html.fromHtml(html == null ? "" : html));
        // Needed for link taps to open.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
