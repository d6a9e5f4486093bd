/*
 * Stand-in for the vector-compat library's AnimatedVectorDrawable, which no registry serves: it
 * wraps the drawable resource it is asked for and draws it as it is, without animation.
 */
package com.wnafee.vector.compat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.ContextCompat;

public class AnimatedVectorDrawable extends LayerDrawable {

    private AnimatedVectorDrawable(Drawable drawable) {
        super(new Drawable[]{drawable});
    }

    public static AnimatedVectorDrawable getDrawable(Context context, int resId) {
        return new AnimatedVectorDrawable(ContextCompat.getDrawable(context, resId));
    }
}
