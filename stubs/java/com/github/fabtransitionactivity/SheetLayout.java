/*
 * Stand-in for the FABTransitionActivity library's SheetLayout, which no registry serves: the app
 * only declares a field of this type, so it is a plain FrameLayout.
 */
package com.github.fabtransitionactivity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SheetLayout extends FrameLayout {

    public SheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
