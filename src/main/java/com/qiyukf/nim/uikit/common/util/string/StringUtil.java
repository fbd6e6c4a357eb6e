package com.qiyukf.nim.uikit.common.util.string;

/**
 * Text helpers for server-sent message text.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Turns the HTML entities the server escapes back into their characters. A null text stays
     * null.
     */
    public static String formatText(String text) {
        if (text == null) {
            return null;
        }
        // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<"; decoding it first would
        // decode the text twice.
        return text.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
    }
}
