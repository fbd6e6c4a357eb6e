package com.qiyukf.nim.uikit.session.helper;

import android.content.Context;
import android.text.SpannableString;
import android.text.util.Linkify;

/**
 * Makes the links of message text clickable.
 */
public final class SpanHelper {

    private SpanHelper() {
    }

    /**
     * Web addresses, e-mail addresses and phone numbers become URLSpans, keeping the spans
     * already there (emoji images).
     */
    public static CharSequence processSpans(Context context, SpannableString spannable) {
        // Linkify removes URLSpans already there before adding its own; other spans, such as the
        // emoji ImageSpans, stay.
        Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        return spannable;
    }
}
