package com.calbetec.calbetec.pulltorefresh;

import android.view.View;

/**
 * A view the user pulls to refresh: a drag down from its start beyond the loading header's height
 * calls the OnRefreshListener, and the header keeps showing until onRefreshComplete.
 *
 * @param <T> the type of the view that is refreshed (the list itself in PullToRefreshListView)
 */
public interface PullToRefreshBase<T extends View> {

    /**
     * The side the refresh is pulled from.
     */
    enum Mode {
        PULL_FROM_START
    }

    /**
     * The direction of the pull.
     */
    enum Orientation {
        VERTICAL
    }

    interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    void setOnRefreshListener(OnRefreshListener<T> listener);

    /**
     * Hides the loading header after the refresh has finished.
     */
    void onRefreshComplete();
}
