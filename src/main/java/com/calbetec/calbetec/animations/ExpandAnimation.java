package com.calbetec.calbetec.animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Animates the layout weight of a view in a LinearLayout from one value to another, so it expands
 * over or collapses out of the space of its siblings. A view outside a LinearLayout has its height
 * scaled instead, from/to being fractions of its parent's height.
 */
public class ExpandAnimation extends Animation {

    private final View mView;
    private final float mFrom;
    private final float mTo;

    public ExpandAnimation(View view, int from, int to) {
        mView = view;
        mFrom = from;
        mTo = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        float value = mFrom + (mTo - mFrom) * interpolatedTime;
        ViewGroup.LayoutParams params = mView.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).weight = value;
        } else if (params != null && mView.getParent() instanceof View) {
            params.height = (int) (((View) mView.getParent()).getHeight() * value);
        }
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
