/*
 * Horizontally scrolling strip of fixed category tabs that keeps the chosen tab centered and
 * highlighted. init builds the category list, the sizes, one LinearLayout container and one
 * TabView per category, and it must run before the view is used. A tap selects a tab directly and
 * animates it to the middle. A drag is tracked through onScrollChanged, where a ScrollStateHandler
 * polling every 80 ms detects when scrolling stops. onScrollEnd then picks the tab nearest the
 * middle, recolors the tabs and, after a finger drag, notifies the listener and snaps. mIndex,
 * mMoveToIndex, mDisableScroll and the touch flags are shared across these paths.
 */
package com.calbetec.calbetec.classes;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbetec.calbetec.R;

import java.util.ArrayList;

public class TabPageIndicator extends HorizontalScrollView {

    /**
     * Horizontal screen band used by onScrollEnd to test whether a tab lies fully inside the
     * middle area; only left and right are read.
     */
    private Rect scrollBoxBounds;
    /**
     * Half the screen width; onScrollEnd subtracts it from each tab's right edge to find the first
     * tab reaching past the screen center.
     */
    private int boxSize;
    /**
     * Width cap applied by TabView.onMeasure; -1 disables the cap.
     */
    private int mMaxTabWidth;
    private int mColorSelectedResource;
    private int mColorUnselectedResource;
    /**
     * Child index in mContainer of the currently selected tab. Clicks only change it once the
     * animateToTab runnable runs.
     */
    private int mIndex = 0;
    private int screenWidth;
    private int margins;
    private boolean showEditorPicksToUser;

    private Runnable mTabSelector;

    private ArrayList<LoopCategory> mCategoryNames;

    private OnTabListener mOnTabListener;

    /**
     * mIsTouching is set on ACTION_MOVE and cleared on ACTION_UP. mIsScrolling is set on
     * ACTION_MOVE and cleared only by the scroll-end runnable.
     */
    private boolean mIsTouching;
    private boolean mIsScrolling;

    /**
     * -1 means no scroll is being tracked; otherwise it holds the time in milliseconds of the
     * latest onScrollChanged, which ScrollStateHandler compares against.
     */
    private long lastScrollUpdate = -1;
    private Runnable mScrollingRunnable;

    /**
     * -1 until a tab is chosen; every listener call is skipped while it is -1.
     */
    private int mSelectedCategoryId = -1;

    /**
     * Callers get the index and category id of the chosen tab, through onTabReselected after a tap
     * and onEndScroll after a drag.
     */
    public interface OnTabListener {
        void onEndScroll(int index, int selectedCategoryId);
        void onTabReselected(int index, int selectedCategoryId);

        void onScrollChanged(TabPageIndicator v, int l, int t, int oldl, int oldt);
    }


    private LinearLayout mContainer;
    /**
     * While true, ScrollStateHandler skips onScrollEnd, so a scroll started by setCurrentTab
     * neither reselects by position nor notifies.
     */
    private boolean mDisableScroll = false;

    /**
     * Target index, set by touches, setCurrentTab and animateToTab. While it stays -1, onScrollEnd
     * recolors tabs but schedules no notification or snap.
     */
    private int mMoveToIndex = -1;

    public TabPageIndicator(Context context) {
        super(context);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Order matters: the categories must exist before setTabs, and setSizes, margins and colors
     * must be ready before addTab measures and colors each tab. setCategoriesContainer must add
     * the container before tabs go into it. A second call would add a second child, which
     * HorizontalScrollView rejects.
     */
    public void init(int screenWidth, boolean showEditorPicksToUser){
        this.screenWidth = screenWidth;
        this.showEditorPicksToUser = showEditorPicksToUser;
        this.mColorSelectedResource = getContext().getResources().getColor(R.color.text_createloop_selector_color);
        this.mColorUnselectedResource = getContext().getResources().getColor(R.color.text_selector_color_unselected);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Converts 50 dp to pixels; addTab adds this to each tab's text width as padding.
        this.margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);

        setCategories();
        setSizes();
        setCategoriesContainer();
        setTabs();
    }

    private void setCategories(){
        // The list order is the tab order, and the second value of each entry is the id handed to
        // the listener. Index 0 and index 1 are the two tabs addTab can highlight first.
        mCategoryNames = new ArrayList<>(17);
        mCategoryNames.add(new LoopCategory("Editor's Picks",    100));
        mCategoryNames.add(new LoopCategory("Recently Added",    0));
        mCategoryNames.add(new LoopCategory("Art & Design",      31));
        mCategoryNames.add(new LoopCategory("Business",          32));
        mCategoryNames.add(new LoopCategory("Health & Fitness",  33));
        mCategoryNames.add(new LoopCategory("Hobby",             34));
        mCategoryNames.add(new LoopCategory("Humor & Comedy",    35));
        mCategoryNames.add(new LoopCategory("Music & Entertainment", 36));
        mCategoryNames.add(new LoopCategory("Non-Profit & Community", 37));
        mCategoryNames.add(new LoopCategory("Other",           4));
        mCategoryNames.add(new LoopCategory("Outdoor & Recreation",  39));
        mCategoryNames.add(new LoopCategory("People or Group", 40));
        mCategoryNames.add(new LoopCategory("Political",         19));
        mCategoryNames.add(new LoopCategory("Religious",         15));
        mCategoryNames.add(new LoopCategory("Sports",            11));
        mCategoryNames.add(new LoopCategory("Technology",        41));
        mCategoryNames.add(new LoopCategory("Travel",            42));
    }

    private void setSizes(){
        // Example with screenWidth 1080: boxSize is 540, boxSize/2 is 270, and 270 * 0.3 gives 81.
        // So left = 270 - 81 = 189 and right = 1080 - 270 + 81 = 891, a band 702 px wide around
        // the center.
        boxSize = (int)(screenWidth*0.5f);
        scrollBoxBounds = new Rect();
        scrollBoxBounds.left = (boxSize / 2) - (int)(boxSize/2*0.3f);
        scrollBoxBounds.right = screenWidth - (boxSize / 2) + (int)(boxSize/2*0.3f);
        scrollBoxBounds.top = 0;
        scrollBoxBounds.bottom = 100;
    }

    private void setCategoriesContainer(){
        mContainer = new LinearLayout(getContext());
        // WRAP_CONTENT width lets the row of tabs grow wider than the screen so it can scroll.
        addView(mContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void setTabs(){
        int size = mCategoryNames.size();
        for (int i = 0; i < size; i++) {
            addTab(i, mCategoryNames.get(i).getCategoryName(), mCategoryNames.get(i).getId());
        }
    }

    private void addTab(int i, CharSequence text, int id) {
        final TabView tabView = new TabView(getContext());
        tabView.mIndex = i;
        tabView.mId = id;
        tabView.setFocusable(true);
        tabView.setClickable(true);
        tabView.setOnClickListener(mTabClickListener);

        tabView.setText(text);
        Paint textPaint = tabView.getPaint();
        // Tab width is the measured text width plus the 50 dp margins, so longer names get wider
        // tabs.
        int width = (int)textPaint.measureText(text.toString()) + margins;

        // Initial highlight: tab 1 when showEditorPicksToUser is false, otherwise tab 0.
        if (!showEditorPicksToUser){
            if (i == 1) {
                tabView.setTextColor(mColorSelectedResource);
            } else {
                tabView.setTextColor(mColorUnselectedResource);
            }
        } else {
            if (i > 0) {
                tabView.setTextColor(mColorUnselectedResource);
            } else {
                tabView.setTextColor(mColorSelectedResource);
            }
        }

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        // The first tab gets a left margin, and the last a right margin, equal to half the free
        // screen space, so either end can scroll to the center. For example, screenWidth 1080 and
        // width 300 give a margin of 390.
        if (i == 0) {
            lp.leftMargin = (screenWidth-width)/2;
        } else if (i == mCategoryNames.size()-1) {
            lp.rightMargin = (screenWidth-width)/2;
        }
        mContainer.addView(tabView, lp);
    }

    /**
     * Tapping the already-selected tab does nothing. A different tab swaps the highlight, reports
     * its index and category id through onTabReselected, then scrolls it to the center.
     */
    private final OnClickListener mTabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            final TabView tabView = (TabView) view;
            final int newSelected = tabView.getIndex();

            // When a pending target from a touch or setCurrentTab lies beyond mIndex, mIndex
            // adopts it first, so the old tab recolored below is that target.
            if (mMoveToIndex > mIndex) {
                mIndex = mMoveToIndex;
                mMoveToIndex = mIndex;
            }

            // Re-enables scroll-end handling, so scrolls after this tap are judged normally.
            mDisableScroll = false;

            if (newSelected != mIndex) {
                mSelectedCategoryId = tabView.getId();
                TabView oldTabView = (TabView) mContainer.getChildAt(mIndex);
                oldTabView.setTextColor(mColorUnselectedResource);
                tabView.setTextColor(mColorSelectedResource);
                if (mOnTabListener != null && newSelected >= 0 && mSelectedCategoryId != -1) {
                    mOnTabListener.onTabReselected(newSelected, mSelectedCategoryId);
                }

                animateToTab(newSelected);
            }

        }
    };

    /**
     * Cancels any pending selector so only the latest target scrolls. Posting defers the work
     * until layout has given the tabs real positions.
     */
    private void animateToTab(final int position) {
        final View tabView = mContainer.getChildAt(position);
        if (mTabSelector != null) {
            removeCallbacks(mTabSelector);
        }
        mTabSelector = new Runnable() {
            public void run() {
                // Centers the tab: for tab left 800, view width 1080 and tab width 300, scrollPos
                // = 800 - (1080 - 300) / 2 = 410.
                final int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
                smoothScrollTo(scrollPos, 0);
                mTabSelector = null;

                mIndex = position;
                mMoveToIndex = mIndex;
            }
        };
        post(mTabSelector);
    }

    private void onScrollStart() {
    }

    /**
     * Every tab is first set to the unselected color, then one tab is highlighted and becomes
     * mIndex.
     */
    private void onScrollEnd() {

        Rect scrollBounds = new Rect();
        getHitRect(scrollBounds);
        int mMostVisibleArea = Integer.MAX_VALUE;
        int mSelectedWidthView = 0;
        int mSelectedBetweenBoundsView = 0;

        final int childCount = mContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = mContainer.getChildAt(i);

            Rect visibleRect = new Rect();
            view.getLocalVisibleRect(visibleRect);
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // Distance of the tab's right edge past the screen center. For example, a tab at
            // screen x 400 and width 300 with boxSize 540 gives 160. The smallest positive value
            // marks the first tab reaching past center.
            int mVisibleArea = location[0] + view.getWidth() - boxSize;
            if (mVisibleArea <= mMostVisibleArea && mVisibleArea > 0) {
                mMostVisibleArea = mVisibleArea;
                mSelectedWidthView = i;
            }

            // Records the last tab lying fully inside scrollBoxBounds.
            if (location[0] >= scrollBoxBounds.left && (location[0] + view.getWidth()) <= scrollBoxBounds.right) {
                mSelectedBetweenBoundsView = i;
            }

            TabView mChildView = (TabView) view;
            mChildView.setTextColor(mColorUnselectedResource);

        }

        // Taken together, the three branches highlight the higher index of the two candidates. If
        // no tab has a positive distance, mSelectedWidthView stays 0.
        if (mSelectedWidthView == mSelectedBetweenBoundsView) {
            TabView mChildView = (TabView) mContainer.getChildAt(mSelectedWidthView);
            mChildView.setTextColor(mColorSelectedResource);
            mIndex = mSelectedWidthView;
            mSelectedCategoryId = mChildView.getId();
        } else if (mSelectedWidthView > mSelectedBetweenBoundsView) {
            TabView mChildView = (TabView) mContainer.getChildAt(mSelectedWidthView);
            mChildView.setTextColor(mColorSelectedResource);
            mIndex = mSelectedWidthView;
            mSelectedCategoryId = mChildView.getId();
        } else if (mSelectedWidthView < mSelectedBetweenBoundsView) {
            TabView mChildView = (TabView) mContainer.getChildAt(mSelectedBetweenBoundsView);
            mChildView.setTextColor(mColorSelectedResource);
            mIndex = mSelectedBetweenBoundsView;
            mSelectedCategoryId = mChildView.getId();
        }

        if (mMoveToIndex != -1) {
            if (mScrollingRunnable != null) {
                removeCallbacks(mScrollingRunnable);
            }
            // The check runs after queued events: it notifies and snaps only if a drag is still
            // marked and the finger is up. Clearing mIsScrolling afterward stops the snap's own
            // scroll end from notifying again.
            mScrollingRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mIsScrolling && !mIsTouching) {
                        if (mOnTabListener != null && mIndex >= 0 && mSelectedCategoryId != -1) {
                            mOnTabListener.onEndScroll(mIndex, mSelectedCategoryId);
                        }
                        animateToTab(mIndex);
                    }
                    mIsScrolling = false;
                    mScrollingRunnable = null;
                }
            };
            postDelayed(mScrollingRunnable, 0);
        }
    }

    /**
     * Polls in 80 ms steps. Once more than 80 ms pass without onScrollChanged, the scroll counts
     * as ended, and lastScrollUpdate goes back to -1 so the next scroll posts a new handler.
     */
    private class ScrollStateHandler implements Runnable {
        @Override
        public void run() {
            final long currentTime = System.currentTimeMillis();
            if (currentTime - lastScrollUpdate > 80) {
                lastScrollUpdate = -1;
                if (!mDisableScroll) {
                    onScrollEnd();
                }
            } else {
                postDelayed(this, 80);
            }
        }
    }

    /**
     * Programmatic selection: it sets mDisableScroll so the resulting scroll end does not
     * reselect, and the listener is not notified. Resetting lastScrollUpdate makes the next
     * onScrollChanged post a fresh handler.
     */
    public void setCurrentTab(int index) {
        lastScrollUpdate = -1;
        mMoveToIndex = index;
        mDisableScroll = true;
        animateToTab(mMoveToIndex);
    }

    public void setOnTabListener(OnTabListener mOnTabListener) {
        this.mOnTabListener = mOnTabListener;
    }

    /**
     * DOWN records the current index as target. MOVE marks a drag. UP notifies only when a drag's
     * scroll already ended while the finger was held, since the scroll-end runnable clears
     * mIsScrolling but skips notifying while touching. Every event still goes to super so
     * scrolling works.
     */
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            mMoveToIndex = mIndex;
            mDisableScroll = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            mIsTouching = true;
            mIsScrolling = true;
            mMoveToIndex = mIndex;
            mDisableScroll = false;
        } else if (action == MotionEvent.ACTION_UP) {
            if (mIsTouching && !mIsScrolling && mOnTabListener != null && mIndex >= 0 && mSelectedCategoryId != -1) {
                mOnTabListener.onEndScroll(mIndex, mSelectedCategoryId);
            }
            mIsTouching = false;
        }
        return super.onTouchEvent(ev);
    }


    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (lastScrollUpdate == -1) {
            onScrollStart();
            postDelayed(new ScrollStateHandler(), 80);
        }
        lastScrollUpdate = System.currentTimeMillis();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            final boolean lockedExpanded = widthMode == MeasureSpec.EXACTLY;
            setFillViewport(lockedExpanded);

            if (mContainer == null) {
                setMeasuredDimension(0, 0);
                super.onMeasure(0, 0);
            } else {
                final int childCount = mContainer.getChildCount();
                if (childCount > 1 && (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)) {
                    if (childCount > 2) {
                        mMaxTabWidth = screenWidth;
                    } else {
                        mMaxTabWidth = MeasureSpec.getSize(widthMeasureSpec) / 2;
                    }
                } else {
                    mMaxTabWidth = -1;
                }
                try {
                    setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } catch (Exception ex) {
                    setMeasuredDimension(0, 0);
                }
            }
        }
    }

    /**
     * TextView that remembers its position and category id. Its getId overrides View.getId, so it
     * returns the category id rather than a view id.
     */
    private class TabView extends TextView {

        private int mIndex;
        private int mId;

        public TabView(Context context) {
            super(context, null, R.attr.tabPageIndicatorStyle);
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            try {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // A tab wider than mMaxTabWidth is measured again at exactly the cap.
                if (!isInEditMode() && mMaxTabWidth > 0 && getMeasuredWidth() > mMaxTabWidth) {
                    super.onMeasure(MeasureSpec.makeMeasureSpec(mMaxTabWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
            } catch (Exception ex) {
                setMeasuredDimension(0, 0);
            }
        }

        public int getIndex() {
            return mIndex;
        }

        public int getId() {
            return mId;
        }
    }
}
