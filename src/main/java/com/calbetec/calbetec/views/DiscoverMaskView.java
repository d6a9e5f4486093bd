/*
 * An overlay that fills an offscreen bitmap, the display width by 260dp, with the home background
 * colour, then clears a circle at its centre so the content beneath shows through. The bitmap is
 * then drawn onto the view. The bitmap and circle size are set once at construction. After clear()
 * recycles the bitmap, onDraw draws nothing.
 */
package com.calbetec.calbetec.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.calbetec.calbetec.R;

public class DiscoverMaskView extends View {

    private Bitmap bitmap;
    private Paint eraser;
    private Canvas bitmapCanvas;

    private int view_height;
    private int roundSize = 0;
    private int screenWidth;

    public DiscoverMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        this.view_height = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 260,
                getResources().getDisplayMetrics()
        );

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;

        setupPaint();

        int screnXcenter = screenWidth/2;
        int screnYcenter = view_height/2;

        screnXcenter = screnXcenter / 2;
        screnYcenter = screnYcenter / 2;

        // Takes the smaller of a quarter of the width and a quarter of the height, scales it by
        // 0.82 and doubles it. For a width of 1080 at density 3 (height 780): quarters 270 and
        // 195, 195×0.82 truncated to 159, giving 318. This is used as the circle's radius.
        if(screnXcenter > screnYcenter) roundSize = (int) (screnYcenter * 0.82f) * 2;
        else roundSize = (int) (screnXcenter * 0.82f) * 2;

    }

    private void setupPaint() {
        bitmap = Bitmap.createBitmap(screenWidth, view_height, Bitmap.Config.ARGB_8888);
        bitmapCanvas = new Canvas(bitmap);


        eraser = new Paint();
        eraser.setColor(Color.WHITE);
        // CLEAR makes every pixel it covers transparent, so the paint colour has no effect.
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(bitmap != null){
            // The bitmap is wiped and refilled on each draw, so the hole is redrawn from scratch.
            bitmap.eraseColor(Color.TRANSPARENT);
            bitmapCanvas.drawColor(getResources().getColor(R.color.home_background));

            // Punch a transparent circle through the background
            bitmapCanvas.drawCircle(screenWidth/2, view_height/2, roundSize, eraser);

            // The bitmap is drawn at the origin at its own size, not scaled to the view's bounds.
            canvas.drawBitmap(bitmap, 0, 0, null);
        }

    }


    /**
     * Recycling frees the pixel memory; the null check in onDraw then skips drawing.
     */
    public void clear() {
        if(bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
