/*
 * Renders a three-star rating widget. Each constructor inflates the star layout into this view and
 * loads the three star drawables. The one-argument setStarLevel marks the first N stars with the
 * earned drawable and the rest with the grey one. The two-argument form does the same and then
 * replaces the earned stars with a grey star bitmap tinted through a lighting filter.
 * setAdminStarLevel marks all three stars with the admin drawable. The stored level is whatever
 * the caller passed, before clamping.
 */
package com.calbetec.calbetec.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calbetec.calbetec.R;

public class RatingView extends RelativeLayout {

    /**
     * Loaded once in init; one instance is handed to every star ImageView that shows this state.
     */
    private Drawable mEnabledStar;
    private Drawable mEnabledAdminStar;
    private Drawable mDisabledStar;

    /**
     * Keeps the last requested level without clamping, so setStarLevel(5) makes getStarLevel
     * return 5 while three stars show; setAdminStarLevel stores 3.
     */
    private int mActualLevel = 0;

    /**
     * Graphical references
     */

    private ImageView mStar1;
    private ImageView mStar2;
    private ImageView mStar3;

    /**
     * Each constructor must call init so the star views and drawables exist before any level is
     * set.
     */
    public RatingView(Context context) {
        super(context);
        init();
    }

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RatingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Attaches the inflated layout to this view. A second call inflates it again and adds another
     * set of children.
     */
    public void init() {
        View root = LayoutInflater.from(getContext())
                .inflate(R.layout.rating_view_layout, this, true);

        mEnabledStar = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_earned_shade2, null);
        mEnabledAdminStar = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_admin_earned, null);
        mDisabledStar = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_grey_shade5, null);

        mStar1 = (ImageView) root.findViewById(R.id.star1);
        mStar2 = (ImageView) root.findViewById(R.id.star2);
        mStar3 = (ImageView) root.findViewById(R.id.star3);
    }


    /**
     * Set the star level and update the ui
     *
     * @param rating {0,1,2,3}
     */
    public void setStarLevel(int rating) {
        // The raw value is stored before the clamp below.
        mActualLevel = rating;

        // Values above 3 draw as 3. A negative value matches no case, so the stars keep their
        // previous images.
        if (rating > 3)
            rating = 3;

        switch (rating) {
            case 0:
                resetStars();
                break;
            case 1:
                setLevelOne();
                break;
            case 2:
                setLevelTwo();
                break;
            case 3:
                setLevelThree();
                break;
        }
    }

    /**
     * Set the star rating with its color
     *
     * @param rating {0,1,2,3}
     * @param new_color HEX Color Code
     */
    public void setStarLevel(int rating, String new_color) {

        // Same storing and clamping as the one-argument setStarLevel; the default drawables are
        // set first, so an unmatched color still leaves a consistent base.
        mActualLevel = rating;

        if (rating > 3)
            rating = 3;

        switch (rating) {
            case 0:
                resetStars();
                break;
            case 1:
                setLevelOne();
                break;
            case 2:
                setLevelTwo();
                break;
            case 3:
                setLevelThree();
                break;
        }

        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
        // IllegalArgumentException otherwise. When it throws, the stars keep the default images
        // set above.
        int mColorCode = Color.parseColor(new_color);

        // The grey star is used as the tint source, so the final color comes only from the filter
        // applied to grey pixels.
        Drawable mDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_grey_shade5, null);
        Bitmap mBitmap = null;

        mBitmap = this.convertDrawableToBitmap(mDrawable);
        Bitmap mFinalBitmap = this.changeImageColor(mBitmap, mColorCode);

        // One tinted bitmap instance is shared by all filled stars. Level 0 leaves every star grey
        // from resetStars.
        switch (rating) {
            case 1:
                mStar1.setImageBitmap(mFinalBitmap);
                break;
            case 2:
                mStar1.setImageBitmap(mFinalBitmap);
                mStar2.setImageBitmap(mFinalBitmap);
                break;
            case 3:
                mStar1.setImageBitmap(mFinalBitmap);
                mStar2.setImageBitmap(mFinalBitmap);
                mStar3.setImageBitmap(mFinalBitmap);
                break;
        }

    }

    /**
     * Returns the rating level
     *
     * @return int
     */
    public int getStarLevel() {
        // May differ from what is shown; see mActualLevel.
        return mActualLevel;
    }

    private void resetStars() {
        mStar1.setImageDrawable(mDisabledStar);
        mStar2.setImageDrawable(mDisabledStar);
        mStar3.setImageDrawable(mDisabledStar);
    }

    private void setLevelOne() {
        mStar1.setImageDrawable(mEnabledStar);
        mStar2.setImageDrawable(mDisabledStar);
        mStar3.setImageDrawable(mDisabledStar);
    }

    private void setLevelTwo() {
        mStar1.setImageDrawable(mEnabledStar);
        mStar2.setImageDrawable(mEnabledStar);
        mStar3.setImageDrawable(mDisabledStar);
    }

    private void setLevelThree() {
        mStar1.setImageDrawable(mEnabledStar);
        mStar2.setImageDrawable(mEnabledStar);
        mStar3.setImageDrawable(mEnabledStar);
    }

    /**
     * LightingColorFilter(color, 1) multiplies each RGB channel by the matching channel of color
     * over 255 and adds 1. For example, a pixel channel of 200 with a color channel of 0x80 gives
     * 200*128/255 ≈ 100, plus 1 = 101; alpha is kept, so the star shape stays.
     */
    private Bitmap changeImageColor(Bitmap sourceBitmap, int color) {
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth() - 1,
                sourceBitmap.getHeight() - 1, Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        ColorFilter filter = new LightingColorFilter(color, 1);
        p.setColorFilter(filter);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(sourceBitmap, 0, 0, p);

        return resultBitmap;
    }

    /**
     * A BitmapDrawable hands back its own backing bitmap. Any other drawable is rasterized onto a
     * new ARGB_8888 bitmap at its intrinsic size.
     */
    private Bitmap convertDrawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Does not take a level; all three stars are shown and the stored level becomes 3.
     */
    public void setAdminStarLevel() {

        mActualLevel = 3;

        mStar1.setImageDrawable(mEnabledAdminStar);
        mStar2.setImageDrawable(mEnabledAdminStar);
        mStar3.setImageDrawable(mEnabledAdminStar);

    }
}
