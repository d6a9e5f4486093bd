/*
 * Draws a rule-of-thirds grid over a camera preview: two vertical and two horizontal white 3-pixel
 * lines that cut the area into nine cells. The width comes from the system display at
 * construction, not from the view's own size. The height stays 0 until setViewHeight is called;
 * until then the vertical lines have no length and both horizontal lines lie at y 0.
 */
package com.calbetec.calbetec.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class CameraGridView extends View {
    private int screenWidth;
    private int screenHeight;
    private Paint paint;

    public CameraGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // System metrics give the full display width, whatever width the view is given.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        screenWidth = metrics.widthPixels;

        setupPaint();
    }

    private void setupPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(3f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(255, 255, 255, 255));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Vertical lines
        canvas.drawLine((screenWidth / 3) * 2, 0, (screenWidth / 3) * 2, screenHeight, paint);
        // Integer division: a width of 1000 puts the lines at 333 and 666.
        canvas.drawLine(screenWidth / 3, 0, screenWidth / 3, screenHeight, paint);
        // Horizontal lines
        canvas.drawLine(0, (screenHeight / 3) * 2, screenWidth, (screenHeight / 3) * 2, paint);
        canvas.drawLine(0, screenHeight / 3, screenWidth, screenHeight / 3, paint);
    }

    public void setViewHeight(int height){
        screenHeight = height;
        // Only a new layout pass is requested; the stored height is used the next time onDraw
        // runs.
        requestLayout();
    }
}
