/*
 * Extends the base clickable-text class. It stores the content and applies a link content at
 * construction, and it keeps a listener. Clicks go straight to the base implementation.
 */
package com.qiyukf.unicorn.h.link;

import android.content.Context;
import android.view.View;

import com.qiyukf.nim.uikit.session.helper.ClickableTextBase;
import com.qiyukf.unicorn.util.richtext.OptionClickListener;

public final class ClickableTextHelper extends ClickableTextBase {
    private String text;
    private OptionClickListener listener;

    public ClickableTextHelper(Context context, String content, String linkContent) {
        super(context, content);
        text = content;
        // The link content is applied only after the base constructor has received the content.
        setLinkContent(linkContent);
    }

    public final void setListener(OptionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(View widget) {
        super.onClick(widget);
    }
}
