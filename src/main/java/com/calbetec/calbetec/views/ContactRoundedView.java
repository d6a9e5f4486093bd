/*
 * Draws a filled circle in a colour picked at random once, when the view is built. Each channel
 * lies in 80..199, which avoids very dark and very bright colours.
 */
package com.calbetec.calbetec.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.Random;

public class ContactRoundedView extends View {

    private Random r = new Random();

    private Rect textBounds;
    private Paint paint, paintText;


    private int size;


    public ContactRoundedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private int randomBetween(int min, int max){
        int range = max - min;
        // nextInt excludes its bound, so the result lies in min..max-1; max must be greater than
        // min.
        return r.nextInt(range) + min;
    }

    private void init(){
        // 50dp converted to pixels, which sets where the circle's centre goes.
        this.size = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 50,
                getResources().getDisplayMetrics()
        );


        int random_color = Color.rgb(randomBetween(80,200), randomBetween(80,200), randomBetween(80,200));

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(random_color);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The centre is in pixels, but the radius is a raw 50 pixels: at density 3 the size is
        // 150, giving centre (75,75) and radius 50.
        canvas.drawCircle(this.size/2, this.size/2, 50, paint);

    }


}
