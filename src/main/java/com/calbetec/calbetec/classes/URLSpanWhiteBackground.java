package com.calbetec.calbetec.classes;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * Styles text like a link in the given colour, not underlined, on a white background.
 */
public class URLSpanWhiteBackground extends CharacterStyle implements UpdateAppearance {

    private final int mColor;

    public URLSpanWhiteBackground(int color) {
        mColor = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(mColor);
        ds.bgColor = Color.WHITE;
        ds.setUnderlineText(false);
    }
}
