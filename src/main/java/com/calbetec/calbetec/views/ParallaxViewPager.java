/*
 * A ViewPager whose swiping can be switched off and which scrolls an attached HorizontalScrollView
 * in proportion to how far the pager has moved across all its pages. addLayer supplies that scroll
 * view; until then, and on any failure, the layer scrolling is skipped because exceptions are
 * swallowed in onPageScrolled.
 */
package com.calbetec.calbetec.views;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class ParallaxViewPager extends ViewPager {
	private HorizontalScrollView mLayer;
	private boolean enabled = true;

	public ParallaxViewPager(Context context) {
		super(context);
		init();
	}

	public ParallaxViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {

	}

	public void addLayer(HorizontalScrollView layer) {
		this.mLayer = layer;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When paging is disabled the pager neither handles nor intercepts touches, so swipes do
		// not move pages.
		if (this.enabled) {
			return super.onTouchEvent(event);
		}

		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (this.enabled) {
			return super.onInterceptTouchEvent(event);
		}

		return false;
	}

	public void setPagingEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
		if (getAdapter() == null || getAdapter().getCount() <= 0)
			return;
		try {
			int pageWidth = getWidth();
			// With width 1000 px and 3 pages the total swipe length is 2000; at position 1 with
			// 500 px offset the pager is at 1500, a ratio of 0.75. With a single page both values
			// are 0, the ratio is NaN and the layer scrolls to 0.
			int viewpagerSwipeLength = pageWidth * (getAdapter().getCount() - 1);
			int viewpagerOffset = position * pageWidth + positionOffsetPixels;
			double viewpagerSwipeLengthRatio = (double) viewpagerOffset / viewpagerSwipeLength;
			int pageOffset = setOffset(viewpagerSwipeLengthRatio);
			mLayer.scrollTo(pageOffset, 0);
		} catch (Exception e) {

		}
	}

	/**
	 * The layer can travel its content width minus its own width; e.g. content 1600 and view 600
	 * at ratio 0.75 gives an offset of 750. It needs the layer to have at least one child.
	 */
	private int setOffset(double viewpagerSwipeLengthRatio) {
		int layerWidth = mLayer.getWidth();
		int layerContentWidth =  mLayer.getChildAt(0).getWidth();
		int layerSwipeLength = layerContentWidth - layerWidth;
		int pageOffset = (int) (layerSwipeLength * viewpagerSwipeLengthRatio);
		return pageOffset;
	}

	public void removeOverlayImage() {
		if (mLayer != null) {
			mLayer.removeAllViews();
		}
	}

	/**
	 * doInBackground always returns 1, so onPostExecute scrolls the layer to pageOffset on the UI
	 * thread, which stays 0 unless the field is set.
	 */
	private class FindScrollOffSetImageBackground extends AsyncTask<Integer, Void, Integer> {

		int pageOffset = 0;

		@Override
		protected Integer doInBackground(Integer... mInteger) {
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 1) {
				try {
					mLayer.scrollTo(pageOffset, 0);
				} catch (Exception e) {
					e.printStackTrace(System.out);
				}
			}
		}
	}

}
