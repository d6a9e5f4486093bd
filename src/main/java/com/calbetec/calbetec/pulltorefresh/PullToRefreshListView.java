package com.calbetec.calbetec.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.pulltorefresh.internal.GradientLoadingLayout;
import com.calbetec.calbetec.pulltorefresh.internal.LoadingLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;

/**
 * A ListView (observable by ObservableScrollViewCallbacks) that the user pulls down from its top
 * to refresh. A GradientLoadingLayout is drawn in the space the pull opens above the rows; a pull
 * past the header's height calls the OnRefreshListener on release. It also reports scrolling to
 * its last row (OnLastItem), shows a loading row or a "join" footer below the rows, moves an
 * overlay laid over its top with the pull, and can move row pictures with a parallax effect.
 */
public class PullToRefreshListView extends ObservableListView implements PullToRefreshBase<ListView> {

    public interface OnLastItem {
        /**
         * Called on every scroll; isLastItem is true while the last row is visible.
         */
        void loadMore(boolean isLastItem, int totalItemsCount);
    }

    /**
     * The finger moves this many times farther than the header opens.
     */
    private static final float FRICTION = 2.0f;
    private static final float PARALLAX_FACTOR = 0.15f;
    private static final float PARALLAX_SCALE = 1.3f;

    private final LoadingLayout mHeader;
    private final int mBasePaddingTop;
    private OnRefreshListener<ListView> mOnRefreshListener;
    private OnLastItem mOnLastItem;
    private View mOverlay;
    private View mLoadingRow;
    private View mFooterJoin;
    private boolean mParallax;

    private float mDownY = -1;
    private boolean mPulling;
    private boolean mRefreshing;
    private boolean mReleaseShown;
    /**
     * How far the rows are pushed down, in pixels.
     */
    private int mPull;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBasePaddingTop = getPaddingTop();
        mHeader = new GradientLoadingLayout(context, Mode.PULL_FROM_START, Orientation.VERTICAL, null);
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mOnLastItem != null) {
                    mOnLastItem.loadMore(totalItemCount > 0
                            && firstVisibleItem + visibleItemCount >= totalItemCount, totalItemCount);
                }
                if (mParallax) {
                    applyParallax();
                }
            }
        });
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener<ListView> listener) {
        mOnRefreshListener = listener;
    }

    public void addOnLastItem(OnLastItem onLastItem) {
        mOnLastItem = onLastItem;
    }

    /**
     * The overlay sits over the top of the list; it moves down with the rows while pulled.
     */
    public void setOverlay(RelativeLayout overlay) {
        mOverlay = overlay;
    }

    public void setParallaxEffectOnScroll() {
        mParallax = true;
    }

    /**
     * The position of the last row on screen.
     */
    public int getLastIndex() {
        return getLastVisiblePosition();
    }

    public void addLoadingRow() {
        if (mLoadingRow == null) {
            ProgressBar progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
            progressBar.setPadding(0, 20, 0, 20);
            mLoadingRow = progressBar;
            addFooterView(mLoadingRow, null, false);
        }
    }

    public void removeLoadingRow() {
        if (mLoadingRow != null) {
            removeFooterView(mLoadingRow);
            mLoadingRow = null;
        }
    }

    /**
     * Shows, once, the footer inviting the user to join more loops.
     */
    public void addFooterViewJoin() {
        if (mFooterJoin == null) {
            TextView footer = new TextView(getContext());
            footer.setText(R.string.ptr_footer_join);
            footer.setGravity(Gravity.CENTER);
            footer.setPadding(20, 40, 20, 40);
            mFooterJoin = footer;
            addFooterView(mFooterJoin, null, false);
        }
    }

    public void hideFooterViewJoin() {
        if (mFooterJoin != null) {
            removeFooterView(mFooterJoin);
            mFooterJoin = null;
        }
    }

    @Override
    public void onRefreshComplete() {
        if (mRefreshing) {
            mRefreshing = false;
            setPull(0);
            mHeader.reset();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mHeader.getParent() == null) {
            getOverlay().add(mHeader);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        mHeader.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The header's bottom follows the top of the pushed-down rows.
        mHeader.layout(0, mPull - mHeader.getMeasuredHeight(), r - l, mPull);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownY = isAtTop() ? ev.getY() : -1;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mRefreshing) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = isAtTop() ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDownY < 0 && isAtTop()) {
                    // Scrolled back to the top during this gesture: a pull starts from here.
                    mDownY = ev.getY();
                }
                if (mDownY >= 0) {
                    int pull = (int) ((ev.getY() - mDownY) / FRICTION);
                    if (pull > 0) {
                        if (!mPulling) {
                            mPulling = true;
                            mReleaseShown = false;
                            mHeader.pullToRefresh();
                            cancelListTouch(ev);
                        }
                        setPull(pull);
                        boolean farEnough = pull >= mHeader.getHeight();
                        if (farEnough != mReleaseShown) {
                            mReleaseShown = farEnough;
                            if (farEnough) mHeader.releaseToRefresh();
                            else mHeader.pullToRefresh();
                        }
                        return true;
                    } else if (mPulling) {
                        mPulling = false;
                        setPull(0);
                        mHeader.reset();
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDownY = -1;
                if (mPulling) {
                    mPulling = false;
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && mPull >= mHeader.getHeight()) {
                        setRefreshing();
                    } else {
                        setPull(0);
                        mHeader.reset();
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Keeps the header open at its own height and asks the listener to refresh.
     */
    private void setRefreshing() {
        mRefreshing = true;
        setPull(mHeader.getHeight());
        mHeader.refreshing();
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
    }

    private boolean isAtTop() {
        if (getChildCount() == 0) return true;
        return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop();
    }

    /**
     * The list stops the tap, long press or scroll the pull's first events began.
     */
    private void cancelListTouch(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private void setPull(int pull) {
        mPull = pull;
        setPadding(getPaddingLeft(), mBasePaddingTop + pull, getPaddingRight(), getPaddingBottom());
        if (mOverlay != null) {
            mOverlay.setTranslationY(pull);
        }
        if (mHeader.getHeight() > 0) {
            mHeader.onPull(pull / (float) mHeader.getHeight());
        }
        mHeader.layout(0, pull - mHeader.getMeasuredHeight(), getWidth(), pull);
        invalidate();
    }

    /**
     * Each row's picture (item_img) is enlarged and shifted against its row's distance from the
     * list's centre, so it moves slower than the row.
     */
    private void applyParallax() {
        int centre = getHeight() / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View row = getChildAt(i);
            View image = row.findViewById(R.id.item_img);
            if (image != null) {
                image.setScaleX(PARALLAX_SCALE);
                image.setScaleY(PARALLAX_SCALE);
                float offset = (row.getTop() + row.getHeight() / 2f) - centre;
                float max = image.getHeight() * (PARALLAX_SCALE - 1) / 2;
                image.setTranslationY(Math.max(-max, Math.min(max, -offset * PARALLAX_FACTOR)));
            }
        }
    }
}
