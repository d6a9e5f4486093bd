/*
 * Builds the header of a pull-to-refresh view: an image, a main label and a hidden sub-label,
 * stacked and pinned to the bottom of a FrameLayout. The host drives it through the final methods
 * pullToRefresh, releaseToRefresh, refreshing, reset and onPull. Each state method first sets the
 * label and then calls the matching abstract Impl hook, so a subclass supplies only the image's
 * behaviour and its default drawable. The label setters only store text, which appears at the next
 * state change. Construction already calls getDefaultDrawableResId and onLoadingDrawableSet, so
 * fields a subclass assigns in its own constructor are not yet set when these run.
 */
package com.calbetec.calbetec.pulltorefresh.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.pulltorefresh.ILoadingLayout;
import com.calbetec.calbetec.pulltorefresh.PullToRefreshBase;

/**
 * Header of a pull-to-refresh view: an image over a label and an optional "last updated" line.
 * The pull states set the label; subclasses animate the image in the *Impl methods.
 */
public abstract class LoadingLayout extends FrameLayout implements ILoadingLayout {

    /**
     * Static, so every subclass shares one linear interpolator for its animations.
     */
    static final Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();

    protected final ImageView mHeaderImage;
    private final TextView mHeaderText;
    private final TextView mSubHeaderText;

    private CharSequence mPullLabel;
    private CharSequence mRefreshingLabel;
    private CharSequence mReleaseLabel;

    /**
     * mode, scrollDirection and attrs are not read: the header always sits at the start of a
     * vertical pull. attrs may be null.
     */
    public LoadingLayout(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
        super(context);
        // 10 dp in pixels: at density 2 this gives 20 px on each side.
        int padding = (int) (10 * getResources().getDisplayMetrics().density);

        LinearLayout inner = new LinearLayout(context);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setGravity(Gravity.CENTER_HORIZONTAL);
        inner.setPadding(padding, padding, padding, padding);

        mHeaderImage = new ImageView(context);
        mHeaderText = new TextView(context);
        mSubHeaderText = new TextView(context);
        // Stays hidden until setLastUpdatedLabel gives it non-empty text.
        mSubHeaderText.setVisibility(GONE);
        inner.addView(mHeaderImage);
        inner.addView(mHeaderText);
        inner.addView(mSubHeaderText);
        // If the header gets more height than its content, the content stays against its bottom
        // edge.
        addView(inner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        mPullLabel = context.getString(R.string.ptr_pull_label);
        mRefreshingLabel = context.getString(R.string.ptr_refreshing_label);
        mReleaseLabel = context.getString(R.string.ptr_release_label);

        // Starts in the same text state that reset restores.
        mHeaderText.setText(mPullLabel);
        // Runs the subclass hooks during construction.
        setLoadingDrawable(ContextCompat.getDrawable(context, getDefaultDrawableResId()));
    }

    /**
     * scaleOfLayout is the pulled distance divided by the header's height: 1 means far enough to
     * refresh on release.
     */
    public final void onPull(float scaleOfLayout) {
        // No clamping: a 150 px pull on a 100 px header passes 1.5 unchanged.
        onPullImpl(scaleOfLayout);
    }

    public final void pullToRefresh() {
        mHeaderText.setText(mPullLabel);
        pullToRefreshImpl();
    }

    public final void releaseToRefresh() {
        mHeaderText.setText(mReleaseLabel);
        releaseToRefreshImpl();
    }

    public final void refreshing() {
        mHeaderText.setText(mRefreshingLabel);
        refreshingImpl();
    }

    public final void reset() {
        mHeaderText.setText(mPullLabel);
        resetImpl();
    }

    @Override
    public void setPullLabel(CharSequence pullLabel) {
        // Stored only; it is shown by the next pullToRefresh or reset.
        mPullLabel = pullLabel;
    }

    @Override
    public void setRefreshingLabel(CharSequence refreshingLabel) {
        mRefreshingLabel = refreshingLabel;
    }

    @Override
    public void setReleaseLabel(CharSequence releaseLabel) {
        mReleaseLabel = releaseLabel;
    }

    @Override
    public final void setLoadingDrawable(Drawable imageDrawable) {
        mHeaderImage.setImageDrawable(imageDrawable);
        // The hook runs after the image holds the drawable, so the subclass can act on it in
        // place.
        onLoadingDrawableSet(imageDrawable);
    }

    @Override
    public void setTextTypeface(Typeface tf) {
        mHeaderText.setTypeface(tf);
        mSubHeaderText.setTypeface(tf);
    }

    @Override
    public void setLastUpdatedLabel(CharSequence label) {
        mSubHeaderText.setText(label);
        // Null or empty text hides the line as GONE, so it takes no space.
        mSubHeaderText.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
    }

    /**
     * Read once during construction to load the starting image.
     */
    protected abstract int getDefaultDrawableResId();

    protected abstract void onLoadingDrawableSet(Drawable imageDrawable);

    protected abstract void onPullImpl(float scaleOfLayout);

    protected abstract void pullToRefreshImpl();

    protected abstract void refreshingImpl();

    protected abstract void releaseToRefreshImpl();

    protected abstract void resetImpl();
}
