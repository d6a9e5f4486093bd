/*
 * Stand-in for the SwipeListView library's BaseSwipeListViewListener, which no registry serves:
 * the listener SwipeListView reports to, with empty bodies for the app to override.
 */
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener {

    /**
     * Rows at these positions were dismissed, highest position first.
     */
    public void onDismiss(int[] reverseSortedPositions) {
    }
}
