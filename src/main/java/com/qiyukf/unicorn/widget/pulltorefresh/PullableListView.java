package com.qiyukf.unicorn.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that can be pulled up for more rows once its last row is fully shown.
 */
public class PullableListView extends ListView {

    private boolean canLoadMore = true;

    public PullableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    boolean canPullUp() {
        if (!canLoadMore) {
            return false;
        }
        // An empty list can always be pulled, once load-more is on.
        if (getCount() == 0) {
            return true;
        }
        // Views exist only for visible rows, so the last row's view sits at its offset from the
        // first visible position. The row must be the list's last item and end within its height,
        // that is, be fully shown.
        View last = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());
        return getLastVisiblePosition() == getCount() - 1 && last != null && last.getBottom() <= getHeight();
    }
}
