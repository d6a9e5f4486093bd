/*
 * Acts as a Glide bitmap transformation. It scales the decoded image to the requested size and
 * paints it through a rounded-rectangle mask, with a 5 px corner radius unless setRadius changes
 * it.
 */
package com.calbetec.calbetec.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class RoundedTransform extends BitmapTransformation {

    private float radius = 5f;

    public RoundedTransform(Context context) {
        super(context);
    }

    /**
     * The radius is in pixels and returned this allows chaining straight after the constructor.
     */
    public RoundedTransform setRadius(int radius) {
        this.radius = radius;
        return this;
    }

    @Override
    protected Bitmap transform(BitmapPool bitmapPool, Bitmap source, int outWidth, int outHeight) {
        return getRoundBitmapImage(source, radius, outWidth, outHeight);
    }

    @Override
    public String getId() {
        // Glide uses this string to identify the transformation when caching transformed results.
        return "Glide_Round_Transformation";
    }

    public static Bitmap getRoundBitmapImage(Bitmap source, float radius, int width, int height) {
        // The bitmap is scaled to exactly width by height without keeping aspect ratio, so a
        // 200x100 source becomes a stretched square when asked for 100x100.
        Bitmap squaredBitmap = Bitmap.createScaledBitmap(source, width, height, false);

        // ARGB_8888 keeps an alpha channel, so pixels outside the rounded corners stay
        // transparent.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        // CLAMP never comes into play because the scaled image already covers the full rectangle.
        BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        paint.setShader(shader);
        paint.setAntiAlias(true);

        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);

        // createScaledBitmap can return the source itself when sizes already match. Only a
        // separate copy is recycled, so the caller's source stays usable.
        if (squaredBitmap != source)
            squaredBitmap.recycle();
        return bitmap;
    }
}
