/*
 * An image view that extends the library's RoundedImageView and does all its drawing through that
 * parent class. At construction it works out a size from the display width and a 260dp height. The
 * size is twice the smaller of a quarter of the width and a quarter of the height, plus a 20dp
 * offset. For a width of 1080 at density 3, the quarters are 270 and 195, so the size is 390 plus
 * 60, or 450.
 */
package com.calbetec.calbetec.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class DiscoverRoundedView extends com.makeramen.RoundedImageView {

    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private Paint eraser;

    private int view_height, view_top, view_mergin;
    private int roundSize = 0;
    private int screenHeight, screenWidth;

    public DiscoverRoundedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        this.view_height = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 260,
                getResources().getDisplayMetrics()
        );

        this.view_top = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20,
                getResources().getDisplayMetrics()
        );


        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        int screnXcenter = screenWidth/2;
        int screnYcenter = view_height/2;

        screnXcenter = screnXcenter / 2;
        screnYcenter = screnYcenter / 2;

        if(screnXcenter > screnYcenter) roundSize = screnYcenter*2 + view_top;
        else roundSize = screnXcenter*2 + view_top ;

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
