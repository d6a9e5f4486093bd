package com.calbetec.calbetec.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

/**
 * Geometry of a bitmap shown centred inside a view (fitCenter/centerInside), for the crop screens.
 */
public class ImageViewUtil {

    /**
     * The rectangle, in view coordinates, that the bitmap fills when scaled to fit the view with its
     * aspect ratio kept and centred. A bitmap smaller than the view keeps its size. Example: a
     * 2000x1000 bitmap in a 1000x1000 view gives (0, 250, 1000, 750).
     */
    public static Rect getBitmapRectCenterInside(Bitmap bitmap, View view) {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();

        double scale = Math.min((double) viewWidth / bitmapWidth, (double) viewHeight / bitmapHeight);
        if (scale > 1) scale = 1;

        int width = (int) Math.round(bitmapWidth * scale);
        int height = (int) Math.round(bitmapHeight * scale);
        int left = (viewWidth - width) / 2;
        int top = (viewHeight - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }
}
