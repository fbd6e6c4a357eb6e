package com.qiyukf.nim.uikit.session.helper;

import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Lets the links of a TextView be tapped without making the whole view take the touches: a tap
 * on a ClickableSpan fires it, any other touch is left to the view's parents.
 */
public final class LinkTouchHelper {

    private static final View.OnTouchListener TOUCH_LISTENER = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only for TextViews; on any other view the cast throws.
            ClickableSpan span = findSpan((TextView) v, event);
            // Returning false off a link lets the parent row handle its own clicks and long
            // presses.
            if (span == null) {
                return false;
            }
            // The span fires on ACTION_UP; DOWN and MOVE over a link are still consumed, so the
            // row does not react as well.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                span.onClick(v);
            }
            return true;
        }
    };

    private LinkTouchHelper() {
    }

    public static View.OnTouchListener getTouchListener() {
        return TOUCH_LISTENER;
    }

    private static ClickableSpan findSpan(TextView textView, MotionEvent event) {
        CharSequence text = textView.getText();
        Layout layout = textView.getLayout();
        // There is no Layout before the first layout pass, and plain text has no spans.
        if (!(text instanceof Spanned) || layout == null) {
            return null;
        }
        // Turns touch coordinates into text coordinates: remove the padding, add the scroll.
        int x = (int) event.getX() - textView.getTotalPaddingLeft() + textView.getScrollX();
        int y = (int) event.getY() - textView.getTotalPaddingTop() + textView.getScrollY();
        int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        // When spans overlap at the offset, the first one returned wins.
        ClickableSpan[] spans = ((Spanned) text).getSpans(offset, offset, ClickableSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }
}
