/*
 * Stand-in for the vector-compat library's MorphButton, which no registry serves: a two-state
 * image button (START and END) that shows the drawable set for its current state and switches to
 * the other state when clicked, before its click listener runs. No morphing animation.
 */
package com.wnafee.vector;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class MorphButton extends ImageButton {

    public enum MorphState {
        START,
        END
    }

    private MorphState state = MorphState.START;
    private Drawable startDrawable;
    private Drawable endDrawable;

    public MorphButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MorphState getState() {
        return state;
    }

    public void setState(MorphState state) {
        this.state = state;
        setImageDrawable(state == MorphState.END ? endDrawable : startDrawable);
    }

    public void setStartDrawable(Drawable startDrawable) {
        this.startDrawable = startDrawable;
        setState(state);
    }

    public void setEndDrawable(Drawable endDrawable) {
        this.endDrawable = endDrawable;
        setState(state);
    }

    @Override
    public boolean performClick() {
        setState(state == MorphState.START ? MorphState.END : MorphState.START);
        return super.performClick();
    }
}
