/*
 * Stand-in for the SwipeListView library's SwipeListView, which no registry serves: a ListView
 * whose rows slide their front view to the left on a horizontal swipe, uncovering what lies
 * behind it (such as a delete button), and which reports dismissed rows to its
 * BaseSwipeListViewListener.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class SwipeListView extends ListView {

    private BaseSwipeListViewListener swipeListViewListener;
    /** How much of the front view stays visible once a row is open; 0 slides it out entirely. */
    private float offsetLeft;
    private final int touchSlop;
    /** Id of the view in each row that slides; rows without it slide as a whole. */
    private final int frontViewId;

    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private View swipingFront;
    private float startTranslation;
    private boolean swiping;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        frontViewId = context.getResources().getIdentifier("front", "id", context.getPackageName());
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener swipeListViewListener) {
        this.swipeListViewListener = swipeListViewListener;
    }

    public void setOffsetLeft(float offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    /**
     * Closes every open row.
     */
    public void resetAll() {
        for (int i = 0; i < getChildCount(); i++) {
            View front = frontOf(getChildAt(i));
            if (front != null) front.setTranslationX(0);
        }
    }

    /**
     * Removes the row at this position from the user's view: the listener's onDismiss gets it and
     * is expected to drop the item from the adapter.
     */
    public void dismiss(int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row != null) {
            View front = frontOf(row);
            if (front != null) front.setTranslationX(0);
        }
        if (swipeListViewListener != null) {
            swipeListViewListener.onDismiss(new int[]{position});
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (trackSwipe(ev)) return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (trackSwipe(ev)) return true;
        return super.onTouchEvent(ev);
    }

    /**
     * Follows one gesture; returns true while it is a horizontal swipe of a row.
     */
    private boolean trackSwipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downPosition = pointToPosition((int) downX, (int) downY);
                swiping = false;
                swipingFront = null;
                return false;
            case MotionEvent.ACTION_MOVE: {
                float dx = ev.getX() - downX;
                if (!swiping) {
                    float dy = ev.getY() - downY;
                    if (downPosition == INVALID_POSITION || Math.abs(dx) <= touchSlop
                            || Math.abs(dx) <= Math.abs(dy)) {
                        return false;
                    }
                    View row = getChildAt(downPosition - getFirstVisiblePosition());
                    swipingFront = row == null ? null : frontOf(row);
                    if (swipingFront == null) return false;
                    swiping = true;
                    startTranslation = swipingFront.getTranslationX();
                    requestDisallowInterceptTouchEvent(true);
                    // The list's own tap and long press tracking stops here.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                swipingFront.setTranslationX(Math.max(openTranslation(swipingFront),
                        Math.min(0, startTranslation + dx)));
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiping) return false;
                swiping = false;
                float open = openTranslation(swipingFront);
                // Past half the way it snaps open, otherwise it closes again.
                boolean opened = ev.getActionMasked() == MotionEvent.ACTION_UP
                        && swipingFront.getTranslationX() < open / 2;
                if (opened) resetAll();
                swipingFront.setTranslationX(opened ? open : 0);
                swipingFront = null;
                return true;
            default:
                return swiping;
        }
    }

    private float openTranslation(View front) {
        return -Math.max(0, front.getWidth() - offsetLeft);
    }

    private View frontOf(View row) {
        if (frontViewId != 0) {
            View front = row.findViewById(frontViewId);
            if (front != null) return front;
        }
        return row;
    }
}
