/*
 * Base activity for screens that share a toolbar, a sliding message banner and a Branch session.
 * The toolbar setup methods look up R.id.toolbar, install it as the support action bar, set its
 * background and tint its icons and text through colorizeToolbar; the found view is cached in
 * mToolbar, which the title, back-action and custom-view helpers then use. The banner methods
 * funnel into showErrorView, which slides the banner in and then calls hideError to slide it out
 * after a delay, with anim_started blocking new banners meanwhile. A Branch session is opened in
 * onStart with the current intent's data and closed in onStop.
 */
package com.calbetec.calbetec.views;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbetec.calbetec.R;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONObject;

public abstract class NotifiableActionBarActivity extends AppCompatActivity{

	/**
	 * Set by setToolbar, createToolbar and each initToolbar variant; setToolbarBackAction,
	 * setToolbarTitle and showCustomView dereference it without a null check, so one of those
	 * setup calls must come first.
	 */
	private Toolbar mToolbar;

	/**
	 * ERROR, WARNING and INFO are the type codes showErrorView uses to choose the banner
	 * background color.
	 */
	private static final int ERROR = 1;
	private static final int WARNING = 2;
	private RelativeLayout mOverlayErrorLayout;
	private RelativeLayout mOverlayView;
	private TextView mOverlayErrorText;
	private RelativeLayout mCustomView;
	private static final int INFO = 3;

	/**
	 * True from the start of the show animation until the hide animation ends or either one is
	 * cancelled; while it is true, showErrorView drops new messages rather than queueing them.
	 */
	private boolean anim_started = false;
	private boolean isToolbarIconsColorChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// The intent's data URI is handed to Branch; the listener only logs the referring
		// parameters when no error comes back.
		Branch branch = Branch.getInstance();
		branch.initSession(new Branch.BranchReferralInitListener() {
			@Override
			public void onInitFinished(JSONObject referringParams, BranchError error) {
				if (error == null) {
					Log.i("BranchConfigTest", "deep link data: " + referringParams.toString());
				}
			}
		}, getIntent().getData(), this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			// Any exception from closing the session is swallowed so onStop always completes.
			Branch.getInstance(getApplicationContext()).closeSession();
		} catch (Exception e) {

		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent means the next onStart passes the new intent's data URI to
		// Branch.
		this.setIntent(intent);
	}

	@Override
	public void onSupportActionModeStarted(ActionMode mode) {
		super.onSupportActionModeStarted(mode);
	}

	@Override
	public void onSupportActionModeFinished(ActionMode mode) {
		super.onSupportActionModeFinished(mode);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the hardware menu key so it has no effect here; every other key
		// goes to the default handling.
		return keyCode == KeyEvent.KEYCODE_MENU ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public int getActionBarSize() {
		// Returns the theme's actionBarSize in pixels, or -1 when the attribute resolves to
		// nothing; the TypedArray is recycled before returning.
		TypedValue typedValue = new TypedValue();
		int[] textSizeAttr = new int[]{R.attr.actionBarSize};
		int indexOfAttrTextSize = 0;
		TypedArray a = obtainStyledAttributes(typedValue.data, textSizeAttr);
		int actionBarSize = a.getDimensionPixelSize(indexOfAttrTextSize, -1);
		a.recycle();
		return actionBarSize;
	}

	public void setToolbar() {
		// Unlike the initToolbar variants this tolerates a layout without R.id.toolbar and always
		// leaves the up arrow hidden.
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		if (mToolbar != null) {
			this.setSupportActionBar(mToolbar);
			if(getSupportActionBar()!=null)
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}
	}

	/**
	 * This function init the toolbar with screen specific properties.
	 */
	public void initToolbar() {

		// Requires the layout to contain R.id.toolbar, since mToolbar is dereferenced below with
		// no null check.
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		try {
			// Any Throwable from setSupportActionBar is swallowed so the styling below still runs
			// on the toolbar view.
			this.setSupportActionBar(mToolbar);
		} catch (Throwable t) {

		}
		setTitle(null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			mToolbar.setElevation(10);
		// Fully transparent background, so whatever sits behind the toolbar shows through.
		mToolbar.setBackgroundColor(Color.parseColor("#00000000"));
		if(getSupportActionBar()!=null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		colorizeToolbar(mToolbar, getResources().getColor(R.color.white), this);
	}
	/**
	 * Same as initToolbar except that no elevation is set and icons and text are tinted with
	 * navigationbarcolor instead of white.
	 */
	public void initWhiteToolbar() {

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		try {
			this.setSupportActionBar(mToolbar);
		} catch (Throwable t) {

		}
		setTitle(null);
		mToolbar.setBackgroundColor(Color.parseColor("#00000000"));
		if(getSupportActionBar()!=null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		colorizeToolbar(mToolbar, getResources().getColor(R.color.navigationbarcolor), this);
	}
	public void createToolbar(){
		// Only looks up and installs the toolbar when none is cached yet; it sets no title, colors
		// or up arrow.
		if(mToolbar == null) {
			mToolbar = (Toolbar) findViewById(R.id.toolbar);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				mToolbar.setElevation(10);
			try {
				this.setSupportActionBar(mToolbar);

			} catch (Throwable t) {

			}
		}
	}
	/**
	 * Reuses a cached toolbar instead of looking it up again; title must be non-null because
	 * equals is called on it.
	 */
	public void initToolbar(boolean enableBackFeature, String title, int color) {
		if(mToolbar == null) {
			mToolbar = (Toolbar) findViewById(R.id.toolbar);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				mToolbar.setElevation(10);
			try {
				this.setSupportActionBar(mToolbar);

			} catch (Throwable t) {

			}
		}
		// A new, non-empty title is shown; an empty title or one equal to the current title clears
		// it, e.g. passing "Home" while "Home" is shown sets "".
		if(!title.equals("") && !title.equals(mToolbar.getTitle()))
			setTitle(title);
		else
			setTitle("");
		// color is an ARGB color value applied directly, not a resource id.
		mToolbar.setBackgroundColor(color);
		if(getSupportActionBar()!=null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(enableBackFeature);

		colorizeToolbar(mToolbar, ContextCompat.getColor(this, R.color.white), this);
	}

	/**
	 * Always re-finds the toolbar and applies elevation and the navigationbarcolor background; the
	 * white tint is only applied when the back arrow is enabled.
	 */
	private void initToolbarView(boolean hasBackArrowEnable) {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			mToolbar.setElevation(10);
		try {
			this.setSupportActionBar(mToolbar);

		} catch (Throwable t) {

		}
		setTitle(null);
			mToolbar.setBackgroundColor(getResources().getColor(R.color.navigationbarcolor));
		if(getSupportActionBar()!=null){
			// With the arrow disabled the custom up indicator is cleared as well as hidden, so
			// re-enabling it later shows the theme's default indicator.
			if(!hasBackArrowEnable){
				getSupportActionBar().setHomeAsUpIndicator(null);
			}
			getSupportActionBar().setDisplayHomeAsUpEnabled(hasBackArrowEnable);
			getSupportActionBar().setDisplayShowHomeEnabled(hasBackArrowEnable);
		}

		if (hasBackArrowEnable)
		colorizeToolbar(mToolbar, getResources().getColor(R.color.white), this);
	}

	/**
	 * Same as the one-argument version, but elevation is applied only when elevetion is true.
	 */
	private void initToolbarView(boolean hasBackArrowEnable, boolean elevetion) {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		if (elevetion && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			mToolbar.setElevation(10);
		try {
			this.setSupportActionBar(mToolbar);

		} catch (Throwable t) {

		}
		setTitle(null);
		mToolbar.setBackgroundColor(getResources().getColor(R.color.navigationbarcolor));

		if(getSupportActionBar()!=null){
			if(!hasBackArrowEnable){
				getSupportActionBar().setHomeAsUpIndicator(null);
			}
			getSupportActionBar().setDisplayHomeAsUpEnabled(hasBackArrowEnable);
			getSupportActionBar().setDisplayShowHomeEnabled(hasBackArrowEnable);
		}

		if (hasBackArrowEnable)
			colorizeToolbar(mToolbar, getResources().getColor(R.color.white), this);
	}

	/**
	 * This function init the toolbar with screen specific properties.
	 */
	public void initBlueToolbar() {
		// Blue toolbar with the back arrow shown and elevation applied.
		initToolbarView(true);
	}
	public void initBlueToolbarWithoutElevetion() {
		initToolbarView(true,false);
	}
	public void initBlueToolbar(boolean hasBackArrowEnable) {
		initToolbarView(hasBackArrowEnable);
	}
	public void setToolbarBackAction(){
		if(getSupportActionBar()!=null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Replaces the navigation icon with the white back selector; needs mToolbar already set.
		mToolbar.setNavigationIcon(R.drawable.back_selector_white);
	}

	public void setToolbarTitle(String title){
		mToolbar.setTitle(title);
	}
	/**
	 * The custom view is inflated once and cached; removing it before adding keeps repeated calls
	 * from failing, since a view that already has a parent cannot be added again.
	 */
	public void showCustomView(){
		if(mCustomView ==null)
			mCustomView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.navigation_bar_new, null);
		mToolbar.removeView(mCustomView);
		mToolbar.addView(mCustomView);
	}
	public void setSubtitle(String title) {
		if(mToolbar!=null)
			mToolbar.setSubtitle(title);
	}
	public Toolbar getToolbar() {
		return mToolbar;
	}

	/**
	 * Tints toolbar icons with a MULTIPLY filter, so white keeps the color passed in and darker
	 * pixels darken it. ImageButton children are tinted at once, while compound drawables of
	 * action menu items are tinted in Runnables posted to each item view, so they run later from
	 * its message queue. The title and subtitle colors are set inside the child loop, so a toolbar
	 * with no children gets no text color.
	 */
	public static void colorizeToolbar(Toolbar toolbarView, int toolbarIconsColor, Activity activity) {
		final PorterDuffColorFilter colorFilter
				= new PorterDuffColorFilter(toolbarIconsColor, PorterDuff.Mode.MULTIPLY);

		for (int i = 0; i < toolbarView.getChildCount(); i++) {
			final View v = toolbarView.getChildAt(i);
			if (v instanceof ImageButton) {
				((ImageButton) v).getDrawable().setColorFilter(colorFilter);
			}

			try {
				if (v instanceof ActionMenuView) {
					for (int j = 0; j < ((ActionMenuView) v).getChildCount(); j++) {
						final View innerView = ((ActionMenuView) v).getChildAt(j);
						if (innerView instanceof ActionMenuItemView) {
							int drawablesCount = ((ActionMenuItemView) innerView).getCompoundDrawables().length;
							for (int k = 0; k < drawablesCount; k++) {
								if (((ActionMenuItemView) innerView).getCompoundDrawables()[k] != null) {
									final int finalK = k;
									innerView.post(new Runnable() {
										@Override
										public void run() {
											// The drawables are read again when the Runnable runs,
											// and the length check skips items that no longer have
											// any.
											if(((ActionMenuItemView) innerView).getCompoundDrawables().length>0)
												((ActionMenuItemView) innerView).getCompoundDrawables()[finalK].setColorFilter(colorFilter);
										}
									});
								}
							}
						}
					}
				}
			}catch (Exception e){}
			toolbarView.setTitleTextColor(toolbarIconsColor);
			toolbarView.setSubtitleTextColor(toolbarIconsColor);
		}
	}

	/**
	 * Only this variant shows the overlay view as well; the simple variants keep the banner for
	 * 1800 ms.
	 */
	public void showError(String msg, int time) {
		showErrorView(msg, time, ERROR,true);
	}
	public void showSimpleError(String msg) {
		showErrorView(msg, 1800, ERROR,false);
	}
	public void showWarning(String msg, int time,boolean moveDown) {
		showErrorView(msg, time, WARNING,moveDown);
	}
	public void showSimpleWarning(String msg) {
		showErrorView(msg, 1800, WARNING,false);
	}
	public void showSimpleInfoWarning(String msg) {
		showErrorView(msg, 1800, INFO,false);
	}

	/**
	 * The layout and text view are found once and cached; a layout without overlay_error_layout
	 * makes this return silently. The banner fades in while its text slides down from one 50 dp
	 * height above into place over 400 ms, and at the end hideError waits time ms before sliding
	 * it out. For example showSimpleError takes 400 ms in, 1800 ms shown and 300 ms out.
	 */
	private void showErrorView(String error, final int time, int type,boolean moveDown) {
		if (!anim_started) {

			if (mOverlayErrorLayout == null)
				mOverlayErrorLayout = (RelativeLayout) findViewById(R.id.overlay_error_layout);
			if (mOverlayErrorLayout != null) {
				if (mOverlayView == null)
					mOverlayView = (RelativeLayout) mOverlayErrorLayout.findViewById(R.id.overlay);
				if (mOverlayErrorText == null)
					mOverlayErrorText = (TextView) mOverlayErrorLayout
							.findViewById(R.id.overlay_error_text);
				if (mOverlayErrorLayout == null || mOverlayErrorText == null)
					return;
				if (mOverlayView != null) {

					// The overlay view is only ever made visible here; hideError hides the outer
					// layout but leaves this view's own visibility unchanged.
					if(moveDown)
					mOverlayView.setVisibility(View.VISIBLE);
				}
				if (type == ERROR)
					mOverlayErrorText.setBackgroundColor(getResources().getColor(R.color.red_tint1));
				else if (type == WARNING)
					mOverlayErrorText.setBackgroundColor(getResources().getColor(R.color.create_loop_orange));
				else if (type == INFO)
					mOverlayErrorText.setBackgroundColor(getResources().getColor(R.color.backgroundnavcolor));

				mOverlayErrorText.setText(error);
				mOverlayErrorLayout.setVisibility(View.VISIBLE);
				// 50 dp converted to pixels, e.g. 100 px on a screen with density 2.0, used as the
				// starting offset of the slide.
				int mActionBarSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						50, getResources().getDisplayMetrics());
				ObjectAnimator animalpha = ObjectAnimator.ofFloat(mOverlayErrorLayout, "alpha", 0f,
						1f);
				ObjectAnimator animx = ObjectAnimator.ofFloat(mOverlayErrorText, "y",
						-mActionBarSize, 0);
				AnimatorSet animSetXY = new AnimatorSet();
				animSetXY.playTogether(animalpha, animx);
				animSetXY.setInterpolator(new AccelerateDecelerateInterpolator());
				animSetXY.setDuration(400);
				animSetXY.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
						anim_started = true;
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// anim_started is not cleared here, so it stays true through the wait and
						// the hide animation.
						hideError(false, time);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						anim_started = false;
					}
				});

				animSetXY.start();
			}
		}
	}

	/**
	 * Plays the show animation in reverse after a start delay of time ms; instant makes the slide
	 * take 0 ms. When it ends, the layout is set to GONE and anim_started is cleared so the next
	 * message can be shown.
	 */
	private void hideError(boolean instant, int time) {
		int mActionBarSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
				getResources().getDisplayMetrics());
		ObjectAnimator animalpha = ObjectAnimator.ofFloat(mOverlayErrorLayout, "alpha", 1f, 0f);
		ObjectAnimator animx = ObjectAnimator.ofFloat(mOverlayErrorText, "y", 0, -mActionBarSize);
		AnimatorSet animSetXY = new AnimatorSet();
		animSetXY.playTogether(animalpha, animx);
		animSetXY.setInterpolator(new AccelerateDecelerateInterpolator());
		animSetXY.setStartDelay(time);
		animSetXY.setDuration(instant ? 0 : 300);
		animSetXY.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				anim_started = true;
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				anim_started = false;
				mOverlayErrorLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				anim_started = false;
			}
		});
		animSetXY.start();
	}

	public int getStatusBarHeight() {
		int result = 0;
		// The status bar height is looked up by name in the android package; 0 is returned when no
		// such resource is found.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public void showSimpleToast(String msg) {
		try {
			// Any exception while showing the toast is swallowed.
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
		}
	}

	public void hideToolbar() {
		// Null-safe, so it is a no-op before any toolbar setup call.
		if(getToolbar()!=null)
			getToolbar().setVisibility(View.GONE);
	}

	public void showToolbar() {
		if(getToolbar()!=null)
			getToolbar().setVisibility(View.VISIBLE);
	}

	public void hideOrShowBackArrow(boolean showBackArrow){
		Log.d("TTTT","getSupportActionBar()"+getSupportActionBar());
		if(getSupportActionBar()!=null){
			// Hiding the arrow also clears the custom up indicator, as in initToolbarView.
			if(!showBackArrow){
				getSupportActionBar().setHomeAsUpIndicator(null);
			}
			getSupportActionBar().setDisplayHomeAsUpEnabled(showBackArrow);
			getSupportActionBar().setDisplayShowHomeEnabled(showBackArrow);
		}
	}
}
