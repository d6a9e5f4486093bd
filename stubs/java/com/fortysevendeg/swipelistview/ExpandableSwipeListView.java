/*
 * Stand-in for the SwipeListView library's ExpandableSwipeListView, which no registry serves: the
 * app only declares a field of this type, so it is a plain ExpandableListView.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class ExpandableSwipeListView extends ExpandableListView {

    public ExpandableSwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
