package com.qiyukf.nim.uikit.session.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.qiyukf.unicorn.R;

/**
 * Replaces the emoji codes of message text (the string array ysf_emoji_codes) by emoji images.
 */
public final class EmojiUtils {

    private EmojiUtils() {
    }

    /**
     * Every occurrence of a known code becomes an ImageSpan sized to the text. The session id is
     * not needed for the built-in codes. A null text gives an empty string.
     */
    public static SpannableString replaceEmoticons(Context context, String text, String sessionId) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        String plain = spannable.toString();
        // 18 sp in pixels, so emoji follow the user's font scale; for example, 18 * 2.0 = 36 px.
        int size = (int) (context.getResources().getDisplayMetrics().scaledDensity * 18);
        for (String code : context.getResources().getStringArray(R.array.ysf_emoji_codes)) {
            // Each search resumes after the previous match, so "xx" in "xxx" is matched once.
            // Codes from different array entries can still overlap.
            for (int start = plain.indexOf(code); start >= 0; start = plain.indexOf(code, start + code.length())) {
                Drawable drawable = context.getResources().getDrawable(R.drawable.ysf_emoji_placeholder);
                drawable.setBounds(0, 0, size, size);
                spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), start, start + code.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }
}
