/*
 * Setters for a pull-to-refresh indicator: the labels for its pull, release and refreshing states,
 * its last-updated text, its loading drawable and its label typeface.
 */
package com.calbetec.calbetec.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {

	public void setPullLabel(CharSequence pullLabel);

	public void setLoadingDrawable(Drawable mLoadingDrawable);

	public void setRefreshingLabel(CharSequence refreshingLabel);

	public void setReleaseLabel(CharSequence releaseLabel);

	public abstract void setTextTypeface(Typeface tf);

	void setLastUpdatedLabel(CharSequence label);
}
