/*
 * Makes one option within a span of text clickable. A tap reports the whole option list and this
 * option's index to a listener that is set after construction. The option is drawn in the paint's
 * link colour with no underline.
 */
package com.qiyukf.unicorn.h.link;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.qiyukf.unicorn.util.richtext.OptionClickListener;

import java.util.List;

public final class ClickableOptionSpan extends ClickableSpan {
    private OptionClickListener listener;
    private List<String> options;
    private int index;

    public ClickableOptionSpan(List<String> options, int index) {
        this.options = options;
        this.index = index;
    }

    public final void setListener(OptionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onClick(View widget) {
        // With no listener set, a tap does nothing.
        if (listener != null) {
            listener.onOptionClick(options, index);
        }
    }

    @Override
    public final void updateDrawState(TextPaint ds) {
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(false);
    }
}
