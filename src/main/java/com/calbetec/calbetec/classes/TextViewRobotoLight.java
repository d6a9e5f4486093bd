package com.calbetec.calbetec.classes;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView for labels meant in Roboto Light. The app ships no Roboto Light font, so it keeps the
 * default typeface.
 */
public class TextViewRobotoLight extends TextView {

    public TextViewRobotoLight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
