/*
 * Drives a parallax effect while a ViewPager scrolls. The views it moves and fades are the fixed
 * title, subtitle, container and button given to the constructor, not the page's own children. The
 * page only supplies its width.
 */
package com.calbetec.calbetec.transformations;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ParallaxPagerTransformer implements ViewPager.PageTransformer {


    private final RelativeLayout container;
    private final ImageButton button;
    private TextView titleView;
    private TextView subtitleView;

    public ParallaxPagerTransformer(TextView titleView,TextView subtitleView, RelativeLayout container, ImageButton button) {
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.container = container;
        this.button = button;
    }

    @Override
    public void transformPage(View page, float position) {

        // 0 will be current page
        // -1 will go to left
        // 1 will go to right

        float normalizedposition = Math.abs(Math.abs(position) - 1);
        int titlewidth = titleView.getMeasuredWidth();
        int pageWidth = page.getWidth();

        // The slide is a fraction of the page width. With a 1080-pixel page at position -0.5, the
        // shift is -0.5 * 1080 / 4.1, about -132 pixels.
        float finalPosition = position * (pageWidth / 4.1f);

        // Positions of exactly -1, 0 and 1 match no branch, so the views keep what the last
        // in-between position set.
        if(position < -1) {

            subtitleView.setAlpha(0);
            button.setAlpha(0);

        } else if(position > -1 && position < 0) {

            titleView.setTranslationX(finalPosition);
            // normalizedposition is 1 at position 0 and 0 at ±1, so doubling it reaches full alpha
            // already at -0.5.
            titleView.setAlpha(normalizedposition * 2);
            container.setAlpha(normalizedposition * 2);

        } else if(position > 0 && position < 1) {

            subtitleView.setTranslationX(finalPosition - titlewidth);
            subtitleView.setAlpha(normalizedposition * 2);
            button.setAlpha(normalizedposition * 2);

        }
    }
}
