/*
 * A ListView with overscroll effects turned off. It can be told through disableScroll to reject
 * every touch event, and it exposes its protected vertical scroll offset.
 */
package com.calbetec.calbetec.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class NoInterruptListView extends ListView {

	private boolean cancel_clicks = false;
	private float handle_y_pos;
	private float threshold = 30;
	private boolean needToStop = false;

	public NoInterruptListView(Context context) {
		super(context);
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	public NoInterruptListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOverScrollMode(OVER_SCROLL_NEVER);
	}


	// while scrolling is disabled all touch events are swallowed
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning false reports the event as unhandled to the parent, which stays free to
		// process it.
		if(needToStop) return false;

		return super.dispatchTouchEvent(ev);
	}

	//approach for checking it a point is inside a view.
	private boolean isPointInsideView(float x, float y, View view){
		int location[] = new int[2];
		view.getLocationOnScreen(location);
		int viewX = location[0];
		int viewY = location[1];

		//point is inside view bounds
		if((x > viewX && x < (viewX + view.getWidth())) &&
				(y > viewY && y < (viewY + view.getHeight()))){
			return true;
		} else {
			return false;
		}
	}

	public void disableScroll(boolean status){
		// The flag is checked on each dispatch, so it works from the next touch event and stays in
		// force until set back to false.
		needToStop = status;
	}

	public int getVerticalScrollPosition() {
		return super.computeVerticalScrollOffset();
	}
}
