/*
 * Pull-to-refresh indicator that sweeps a translucent gray band with a clear center across the
 * header image, clipped to that image's opaque shape. refreshGradient composes each frame into one
 * reused bitmap and puts it into the header image. While pulling, the band's position follows the
 * fractional part of the pull scale. While refreshing, a looping animator sweeps the band, and
 * reset cancels that loop. Frames driven by the pull are drawn only after the first layout has
 * measured the image.
 */
package com.calbetec.calbetec.pulltorefresh.internal;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewTreeObserver;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.pulltorefresh.PullToRefreshBase;

public class GradientLoadingLayout extends LoadingLayout {

	static final int ANIMATION_DURATION = 2000;

	private int gradientWidth = 0;

	/**
	 * Half-width of the band, as a fraction of the gradient span, which runs from 0 to the mask's
	 * width.
	 */
	private float margin = 0.3f;

	/**
	 * Dark gray at alpha 100 of 255, used for the band's two edges.
	 */
	private int gray_color = Color.argb(100, 30, 30, 30);

	/**
	 * Reused by every frame: refreshGradient draws through canvas into this bitmap and then shows
	 * it.
	 */
	private Bitmap result;
	private Bitmap maskImage;
	private Canvas canvas;
	private Paint maskPaint;
	private Paint sourcePaint;


	private ValueAnimator mAnimation;

	public GradientLoadingLayout(Context context, final PullToRefreshBase.Mode mode, final PullToRefreshBase.Orientation scrollDirection, TypedArray attrs) {
		super(context, mode, scrollDirection, attrs);

		mAnimation = ValueAnimator.ofFloat(0, 1);
		mAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float interpolatedTime = (float) animation.getAnimatedValue();
				// Maps t in [0,1] to a band center in [-margin, 1+margin], so the band starts and
				// ends fully outside the image. For example, t=0 gives -0.3, t=0.5 gives 0.5 and
				// t=1 gives 1.3.
				float real_position = interpolatedTime - margin + interpolatedTime*margin*2.0f;
				refreshGradient(real_position);
			}
		});

		mAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
		mAnimation.setDuration(ANIMATION_DURATION);
		mAnimation.setRepeatCount(ValueAnimator.INFINITE);
		mAnimation.setRepeatMode(ValueAnimator.RESTART);

		initGradient();
	}

	private void initGradient()
	{
		// Requires the header image to already hold a BitmapDrawable, otherwise this cast throws
		// ClassCastException. The original bitmap is kept as the mask because later frames replace
		// the image's content with result.
		maskImage = ((BitmapDrawable)mHeaderImage.getDrawable()).getBitmap();

		maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		maskPaint.setColor(Color.BLACK);
		// DST_IN keeps the pixels already drawn only where the mask is opaque, which clips the
		// band to the icon's shape.
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

		sourcePaint = new Paint();
		sourcePaint.setColor(Color.BLACK);

		// Same size as the mask and ARGB_8888, so the clipped composite keeps its transparency.
		result = Bitmap.createBitmap(maskImage.getWidth(), maskImage.getHeight(), Bitmap.Config.ARGB_8888);

		canvas = new Canvas();
		canvas.setBitmap(result);

		mHeaderImage.getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// gradientWidth works as a one-time flag: the first layout pass with a
						// nonzero measured width stores it and draws the first frame, and later
						// passes do nothing.
						if (gradientWidth == 0 && mHeaderImage.getMeasuredWidth() > 0) {
							gradientWidth = mHeaderImage.getMeasuredWidth();
							refreshGradient(0);
						}
					}
				});
	}



	/**
	 * Returns a BitmapDrawable's own bitmap. Any other drawable is rendered into a new bitmap of
	 * its intrinsic size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;

		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable)drawable).getBitmap();
		}

		int intrinsicWidth = drawable.getIntrinsicWidth();
		int intrinsicHeight = drawable.getIntrinsicHeight();

		// An intrinsic size of zero or below, which is reported when the drawable has no intrinsic
		// size, falls back to 1 pixel so createBitmap gets a valid size.
		int bitmapWidth = intrinsicWidth <= 0 ? 1 : intrinsicWidth;
		int bitmapHeight = intrinsicHeight <= 0 ? 1 : intrinsicHeight;

		bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}


	private void refreshGradient(float center)
	{
		// The stops run gray, transparent (color 0), gray at center-margin, center and
		// center+margin, which leaves a clear spot at center inside a gray band.
		Shader shader = new LinearGradient(0, 0,  maskImage.getWidth(), 0, new int[]{ gray_color, 0, gray_color }, new float[] { center - margin, center, center + margin }, Shader.TileMode.REPEAT);
		sourcePaint.setShader(shader);

		// The steps run in this order: the plain icon, then the band painted over it, then the
		// icon again with DST_IN to cut away everything outside its shape.
		canvas.drawBitmap(maskImage, 0, 0, null);

		canvas.drawRect(new RectF(0, 0, maskImage.getWidth(), maskImage.getHeight()), sourcePaint);

		canvas.drawBitmap(maskImage, 0, 0, maskPaint);

		// The same result bitmap is set on every frame, after it has been redrawn in place.
		mHeaderImage.setImageBitmap(result);
	}

	@Override
	protected int getDefaultDrawableResId() {
		return R.drawable.default_ptr_rotate;
	}


	@Override
	public void onLoadingDrawableSet(Drawable imageDrawable) {

	}

	@Override
	protected void onPullImpl(float scaleOfLayout) {
		// Skipped until the layout listener has recorded a measured width.
		if (gradientWidth != 0)
		{
			// Keeps only the fractional part, so the band repeats once per whole unit of pull. For
			// example, 1.25 becomes 0.25, and the center is 0.25-0.3+0.15=0.1.
			int floor = (int)Math.floor(scaleOfLayout);
			scaleOfLayout = scaleOfLayout - floor;
			float real_position = scaleOfLayout - margin + scaleOfLayout*margin*2.0f;
			refreshGradient(real_position);
		}
	}

	@Override
	protected void pullToRefreshImpl() {


	}

	@Override
	protected void refreshingImpl() {
		// The animator repeats without end, so it keeps running until resetImpl cancels it.
		if (mAnimation != null)
			mAnimation.start();
	}

	@Override
	protected void releaseToRefreshImpl() {

	}

	@Override
	protected void resetImpl() {
		if (mAnimation != null)
			mAnimation.cancel();

	}

}
