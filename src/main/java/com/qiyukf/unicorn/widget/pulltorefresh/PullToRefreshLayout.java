package com.qiyukf.unicorn.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.qiyukf.nim.uikit.common.util.screen.ScreenUtils;

/**
 * Holds a {@link PullableListView} and asks for more rows when the user pulls up at its end.
 */
public class PullToRefreshLayout extends FrameLayout {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener listener;
    private float downY;
    private boolean loading;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.listener = listener;
    }

    /**
     * Ends a load: 0 loaded, 1 failed, 2 nothing more. A new pull can then load again; after 2 the
     * list itself refuses once its load-more is turned off.
     */
    public void loadMoreFinish(int result) {
        // Must be called after every onLoadMore, since no further load starts while loading is
        // set.
        loading = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Each gesture starts here, and its up event is measured against this point.
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && !loading && listener != null
                && downY - event.getY() > ScreenUtils.dpToPx(30) && canPullUp()) {
            // One load per pull. The finger must rise more than 30dp from the down point, the list
            // must be at its end, and no load may be running.
            loading = true;
            listener.onLoadMore();
        }
        // The event is always passed on, so the list still scrolls during the pull.
        return super.dispatchTouchEvent(event);
    }

    private boolean canPullUp() {
        View child = getChildAt(0);
        // Only a PullableListView as the first child can start a load.
        return child instanceof PullableListView && ((PullableListView) child).canPullUp();
    }
}
