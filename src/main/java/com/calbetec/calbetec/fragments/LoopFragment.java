/*
 * Shows one page of a five-step loop-setup flow (privacy, name, image, description or category),
 * picked by page number, and reports each choice to a host callback. onCreateView inflates the
 * page's layout, restores that page's saved fields and then wires the page's handlers, which read
 * those fields to decide the first look. The host drives the page back through resetOrChaneText,
 * setsLoopNameAvailability, recheckLoopNameAvailability and overlayReset. The animators share the
 * anim_started flag, which stops a new privacy animation from starting while another is running.
 * mCallback comes from onAttach, and onCreateView and every handler call it without a null check,
 * so a host fragment tagged "dialog" must be present and implement the interface.
 */
package com.calbetec.calbetec.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.views.HorizontalLoopCategories;

import java.util.ArrayList;

public class LoopFragment extends Fragment {
	/**
	 * Chooses both the layout and the handler set: 0 privacy, 1 name, 2 image, 3 description, 4
	 * category; any other value inflates the privacy layout but wires no handlers.
	 */
	private int mPageNumber;
	public static final String ARG_PAGE = "page";
	public static final String ARG_PRIVACY = "page_privacy";

	/**
	 * Either "public" or "private"; onCreate overwrites this default with the value from the
	 * arguments.
	 */
	private String mPrivacy = "public";
	private String mName = "";
	private String mDescription = "";
	private String mCategory = "";
    /**
     * Last name-availability result pushed by the host; it is saved and restored for page 1 and
     * decides which icon setLoopNameAvailability shows.
     */
    private boolean mLoopNameAvailability = false;
    /**
     * True once the user has committed a privacy choice; it decides whether a public choice is
     * redrawn on restore and whether the hint slides in when the options are opened.
     */
    private boolean mChossenPrivacy = false;
    /**
     * True while both privacy options are on screen; the public, private and container clicks use
     * it to tell an opening tap from a choosing tap.
     */
    private boolean isOpenPrivacyOptions = false;
    private boolean isLockAnimZoomOut = false;
    /**
     * Set true when any animator in this class starts and false on end or cancel; animPrivacy and
     * the container click refuse to act while it is true.
     */
    private boolean anim_started = false;
    
    private ArrayList<String> categoryNames;
	
	/**
	 * 50dp in pixels, set in onCreateView; hint slides start 1.5 * 0.8 = 1.2 heights below their
	 * resting place, e.g. 120px at density 2.
	 */
	private int height;
    private OnClickChangeLoopOptions mCallback;
    private ViewGroup rootView;

    /**
     * Channel to the host: value changes for privacy, name, description and category, plus
     * requests to focus the editor, stop scrolling, pick or rotate a photo and show or hide the
     * logo.
     */
    public interface OnClickChangeLoopOptions {
        public void onChangePrivacy(String text);
        public void onChangeName(String text);
        public void onChangeDescription(String text);
        public void onChangeCategory(String text);
        public void onFocusOnEditTxt();
        public void onDisableScrollView();
        public void onOpenDialogImage();
        public void onRotatePhoto();
        public void onToggleLogo(boolean isVisible);
    }

	/**
	 * The arguments bundle is the only source onCreate reads, so pages must be built through this
	 * factory; a plain constructor leaves getArguments() null and onCreate would fail.
	 */
	public static LoopFragment create(int pageNumber, String privacy) {
		LoopFragment fragment = new LoopFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		args.putString(ARG_PRIVACY, privacy);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPageNumber = getArguments().getInt(ARG_PAGE);
		mPrivacy = getArguments().getString(ARG_PRIVACY);
		
        // Builds the category list once per instance; onDestroy clears it and sets it to null.
        getCategories();
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the category list and the inflated views; any later call into a method that
        // touches rootView would fail.
        categoryNames.clear();
		categoryNames = null;
		rootView.removeAllViews();
		rootView = null;
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// A saved page number takes precedence over the argument, with 0 as the fallback.
		if(savedInstanceState != null)
			mPageNumber = savedInstanceState.getInt("mPageNumber", 0);
		int layout = R.layout.fragment_createloop_page_privacy;

		switch (mPageNumber) {
		case 0:
			layout = R.layout.fragment_createloop_page_privacy;
			break;
		case 1:
			layout = R.layout.fragment_createloop_page_name;
			break;
		case 2:
			layout = R.layout.fragment_createloop_page_image;
			break;
		case 3:
			layout = R.layout.fragment_createloop_page_description;
			break;
		case 4:
			layout = R.layout.fragment_createloop_page_category;
			break;
		default:
			break;
		}
		
        rootView = (ViewGroup) inflater.inflate(layout, container, false);
        
        // Computed on every view creation because the animations in this class read it.
        height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                getResources().getDisplayMetrics());
        
        // Only the keys saved for this page are read back; the defaults "name", "description" and
        // "category" are the placeholders that the handlers treat as "nothing entered yet".
        if(savedInstanceState != null) {
        	if(mPageNumber == 0) {
        		mPrivacy = savedInstanceState.getString("privacy", "public");
        		mChossenPrivacy = savedInstanceState.getBoolean("choosen_privacy", false);
        		// Repeats the restored privacy to the host so its value matches the page after
        		// recreation.
        		mCallback.onChangePrivacy(mPrivacy);
        	}
        	if(mPageNumber == 1) {
        		mName = savedInstanceState.getString("name", "name");
        		mLoopNameAvailability = savedInstanceState.getBoolean("isNameAvailable", false);
        	}
        	if(mPageNumber == 3)
        		mDescription = savedInstanceState.getString("description", "description");
        	if(mPageNumber == 4) {
        		mCategory = savedInstanceState.getString("category", "category");
        	}
        }
        
        // Handlers are wired after the restore above because each setter reads the restored fields
        // to choose its starting state.
        try {
    		if(mPageNumber == 0) {
    			setPagePrivacyHandlers();
    		} else if(mPageNumber == 1) {
    			setPageNameHandlers();
    		} else if(mPageNumber == 2) {
    			setPagePhotoHandlers();
    		} else if(mPageNumber == 3) {
    			setPageDescriptionHandlers();
    		} else if(mPageNumber == 4) {
    			setPageCategoryHandlers();
    		}  
        } catch(Exception e) {  
        	
        }
                
        return rootView;
    }
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Saved for every page so onCreateView can choose the same layout even if the arguments
        // differ.
        outState.putInt("mPageNumber", mPageNumber);
        
    	if(mPageNumber == 0) {
    		outState.putString("privacy", mPrivacy);
    		outState.putBoolean("choosen_privacy", mChossenPrivacy);
    	}
    	// Saves the text currently shown in the view rather than mName, so a placeholder on screen
    	// is stored as is.
    	if(mPageNumber == 1) {
    		TextView name = (TextView) rootView.findViewById(R.id.loopName);
    		outState.putString("name", name.getText().toString());
    		outState.putBoolean("isNameAvailable", mLoopNameAvailability);
    	}
        // The description layout reuses the loopName id for its text view, as
        // setPageDescriptionHandlers does.
        if(mPageNumber == 3) {
        	TextView name = (TextView) rootView.findViewById(R.id.loopName);
         	outState.putString("description", name.getText().toString());
        }
    	if(mPageNumber == 4) {
    		outState.putString("category", mCategory);
    	}
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        
        // The callback is the fragment tagged "dialog"; a cast failure is ignored
        try {
        	Fragment currentFragment = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
            mCallback = (OnClickChangeLoopOptions) currentFragment;
        } catch (ClassCastException e) {
        }
    }
    
    /**
     * Fixed list of 15 category labels in display order; it is handed to
     * HorizontalLoopCategories.addCategories each time the list is opened.
     */
    private void getCategories() {
    	categoryNames = new ArrayList<>(15);
    	categoryNames.add("Art & Design");
    	categoryNames.add("Business");
    	categoryNames.add("Health & Fitness");
    	categoryNames.add("Hobby");
    	categoryNames.add("Humor & Comedy");
    	categoryNames.add("Music & Entertainment");
    	categoryNames.add("Non-Profit & Community");
    	categoryNames.add("Other");
    	categoryNames.add("Outdoor & Recreation");
    	categoryNames.add("People or Group");
    	categoryNames.add("Political");
    	categoryNames.add("Religious");
    	categoryNames.add("Sports");
    	categoryNames.add("Technology");
    	categoryNames.add("Travel");
    }
    
    /**
     * Slides the category strip from x=300 to 0 with an overshoot after a 100ms delay; with
     * animHint it also fades the hint in and lifts it from 1.2 heights down to 0, all under the
     * set's millis duration.
     */
    private void animCategory(int millis, boolean animHint, final RelativeLayout hintname, 
    		final HorizontalLoopCategories horizontalLoopCategories) {
    	
    	AnimatorSet animSetXY = new AnimatorSet();
    	animSetXY.setDuration(millis);
    	
        ObjectAnimator animx = ObjectAnimator.ofFloat(horizontalLoopCategories.getViewContainer(), 
        		"x",300.0f, 0.0f);
        animx.setInterpolator(new OvershootInterpolator());
        animx.setCurrentPlayTime(millis);
        animx.setStartDelay(100);
        
        if(animHint) {
        	ObjectAnimator alpha = ObjectAnimator.ofFloat(hintname, "alpha", 0.0f , 1.0f);
            ObjectAnimator oa = ObjectAnimator.ofFloat(hintname, "y", 1.5f * height*0.8f, 0.0f);
            oa.setInterpolator(new AccelerateDecelerateInterpolator());
            animSetXY.playTogether(alpha, animx, oa);
        } else
        	animSetXY.playTogether(animx);
        	
        // Only keeps anim_started in step with this set; nothing else happens at the end.
        animSetXY.addListener(new Animator.AnimatorListener() {          
    	    @Override
    	    public void onAnimationStart(Animator animation){
    	        anim_started=true;
    	    }          
    	    public void onAnimationEnd(Animator animation){
    	        anim_started=false;
    	    }       
    	    public void onAnimationCancel(Animator animation) {
    	    	anim_started=false ;
    	    }
    		@Override
    		public void onAnimationRepeat(Animator animation) {}
    	});
        animSetXY.start();
    }

	/**
	 * Scales the tapped category view up to 6x over 100ms, then hides the whole list and snaps the
	 * view back to 1x with a zero-length set, so the view is normal size the next time the list
	 * opens.
	 */
	private void animZoomOutCategoryView(final View v, 
			final HorizontalLoopCategories horizontalLoopCategories) {
		AnimatorSet animSetXY = new AnimatorSet();
		final AnimatorSet animSetReset = new AnimatorSet();
		ObjectAnimator scalex = ObjectAnimator.ofFloat(v, "scaleX", 1.0f, 6.0f);
		ObjectAnimator scaley = ObjectAnimator.ofFloat(v, "scaleY", 1.0f, 6.0f);
		
		animSetReset.setDuration(0);
		ObjectAnimator scaleresetx = ObjectAnimator.ofFloat(v, "scaleX", 6.0f, 1.0f);
		ObjectAnimator scaleresety = ObjectAnimator.ofFloat(v, "scaleY", 6.0f, 1.0f);
		animSetReset.playTogether(scaleresetx, scaleresety);
		
        animSetXY.setInterpolator(new AccelerateInterpolator());
        animSetXY.setDuration(100);
        animSetXY.playTogether(scalex, scaley);
        animSetXY.addListener(new Animator.AnimatorListener() {          
    	    @Override
    	    public void onAnimationStart(Animator animation){
    	        anim_started=true;
    	    }          
    	    public void onAnimationEnd(Animator animation){
    	        anim_started=false;
				horizontalLoopCategories.setVisibility(View.GONE);
    	        // The reset runs after the list is GONE so the shrink back to 1x is never seen.
    	        animSetReset.start();
    	    }       
    	    public void onAnimationCancel(Animator animation) {
    	    	anim_started=false ;
    	    }
    		@Override
    		public void onAnimationRepeat(Animator animation) {}
    	});
        animSetXY.start();
	}
    
    /**
     * Fades the lock icon in while scaling it from zoomFrom to zoomTo, then chains
     * animPrivacyLockIn back from 1.5 to 1.0 over 100ms; the call with 1.0 to 1.5 makes the icon
     * pop and settle over about 200ms in total.
     */
    private void animPrivacyLockOut(int millis, final ImageView lock, 
    		final float zoomFrom, final float zoomTo) {
	
	    AnimatorSet animSetXY = new AnimatorSet();
	    animSetXY.setDuration(millis);
	    
	    ObjectAnimator alpha = ObjectAnimator.ofFloat(lock, "alpha", 0.0f , 1.0f);
	    ObjectAnimator scaleX = ObjectAnimator.ofFloat(lock, "scaleX", zoomFrom , zoomTo);
	    ObjectAnimator scaleY = ObjectAnimator.ofFloat(lock, "scaleY", zoomFrom , zoomTo);
	        
        animSetXY.setInterpolator(new AccelerateDecelerateInterpolator());
        animSetXY.playTogether(alpha, scaleX, scaleY);
    
        animSetXY.addListener(new Animator.AnimatorListener() {          
	    	@Override
	    	public void onAnimationStart(Animator animation){
	    		anim_started=true;
	    		// The icon may be GONE from an earlier public choice, so it is made visible when
	    		// the fade starts.
	    		lock.setVisibility(View.VISIBLE);
	    	}          
	    	public void onAnimationEnd(Animator animation){
	    		anim_started=false;
	    		
	    		
	    		animPrivacyLockIn(100, lock, 1.5f, 1.0f);
	    	}       
	    	public void onAnimationCancel(Animator animation) {
	    		anim_started=false ;
	    	}
			@Override
			public void onAnimationRepeat(Animator animation) {}
		});
    	animSetXY.start();
	}
	
	/**
	 * Scale-only second half of the lock pop; alpha is left as the first half set it.
	 */
	private void animPrivacyLockIn(int millis, final ImageView lock, 
			final float zoomFrom, final float zoomTo) {

	    AnimatorSet animSetXY = new AnimatorSet();
	    animSetXY.setDuration(millis);
	    
	    ObjectAnimator scaleX = ObjectAnimator.ofFloat(lock, "scaleX", zoomFrom , zoomTo);
	    ObjectAnimator scaleY = ObjectAnimator.ofFloat(lock, "scaleY", zoomFrom , zoomTo);
	        
        animSetXY.setInterpolator(new AccelerateDecelerateInterpolator());
        animSetXY.playTogether(scaleX, scaleY);
    
        animSetXY.addListener(new Animator.AnimatorListener() {          
	    	@Override
	    	public void onAnimationStart(Animator animation){
	    		anim_started=true;
	    	}          
	    	public void onAnimationEnd(Animator animation){
	    		anim_started=false;
	    	}       
	    	public void onAnimationCancel(Animator animation) {
	    		anim_started=false ;
	    	}
			@Override
			public void onAnimationRepeat(Animator animation) {}
		});
    	animSetXY.start();
	}
    
    /**
     * Main privacy-toggle animation: animType picks which view fades and the x range of
     * selectedTypePrivate, which is always the view that moves. With width 200,
     * "privateShowGoToRight" fades private in while moving it 80 to 200, and "privateHideGoToLeft"
     * fades it out while moving it 200 to 0. "privateShowGoToLeft" fades public out instead, and
     * "publicShowPrivateGoToRight" fades public in. An unknown type leaves every bound at 0.
     */
    private void animPrivacy(final int millis, boolean animHint, final String animType,
    		final TextView text_hint, final TextView selectedTypePublic, final TextView selectedTypePrivate) {
    	// Requests that arrive during another animation are dropped, although callers have already
    	// changed mPrivacy and the flags before calling.
    	if(anim_started == false) {
		    AnimatorSet animSetXY = new AnimatorSet();
		    animSetXY.setDuration(millis);
		    
		    float alphaFrom = 0.0f, alphaTo = 0.0f, xFrom = 0.0f, xTo = 0.0f;
		    View view = selectedTypePrivate;
		    
		    // Width of the public label, or the private one if public has not been laid out yet;
		    // if both are 0, every x bound is 0.
		    int width = selectedTypePublic.getWidth();
		    if(width == 0)
		    	width = selectedTypePrivate.getWidth();
		    
		    if(animType.equals("privateShowGoToRight")) {
		    	alphaFrom = 0.0f;
		    	alphaTo = 1.0f;
		    	xFrom = width * 0.4f;
		    	xTo = width * 1.0f;
		    } else if(animType.equals("privateHideGoToLeft")) {
		    	alphaFrom = 1.0f;
		    	alphaTo = 0.0f;
		    	xFrom = width * 1.0f;
		    	xTo = width * 0.0f;
		    } else if(animType.equals("privateShowGoToLeft")) {
		    	view = selectedTypePublic;
		    	alphaFrom = 1.0f;
		    	alphaTo = 0.0f;
		    	xFrom = width * 1.0f;
		    	xTo = width * 0.0f;
		    } else if(animType.equals("publicShowPrivateGoToRight")) {
		    	view = selectedTypePublic;
		    	alphaFrom = 0.0f;
		    	alphaTo = 1.0f;
		    	xFrom = width * 0.4f;
		    	xTo = width * 1.0f;
		    }
		    
		    ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", alphaFrom , alphaTo);
		    ObjectAnimator animx = ObjectAnimator.ofFloat(selectedTypePrivate, "x", xFrom, xTo);
		    animx.setInterpolator(new OvershootInterpolator());
		    
		    if(animHint) {
		    	// The privacy hint slides up from 1.2 heights below into place alongside the
		    	// toggle.
		    	ObjectAnimator oa = ObjectAnimator.ofFloat(text_hint, "y",1.5f * height*0.8f, 0.0f);
		        oa.setInterpolator(new AccelerateDecelerateInterpolator());
		        animSetXY.playTogether(alpha, animx, oa);
		    } else
		    	animSetXY.playTogether(alpha, animx);

	        animSetXY.addListener(new Animator.AnimatorListener() {          
	        	@Override
		    	public void onAnimationStart(Animator animation){
		    		anim_started=true;
		    		// Views that are shown by a type are made visible at the start so the fade-in
		    		// can be seen.
		    		if(animType.equals("privateShowGoToRight")) {
		    			selectedTypePrivate.setVisibility(View.VISIBLE);
		    		} else if(animType.equals("privateShowGoToLeft")) {
		    			selectedTypePrivate.setVisibility(View.VISIBLE);
		    		} else if(animType.equals("publicShowPrivateGoToRight")) {
		    			selectedTypePublic.setVisibility(View.VISIBLE);
		    		}
		    	}          
		    	public void onAnimationEnd(Animator animation){
		    		anim_started=false;
		    		// Views that are hidden by a type are made GONE only at the end so the
		    		// fade-out plays first.
		    		if(animType.equals("privateHideGoToLeft")) {
		    			selectedTypePrivate.setVisibility(View.GONE);
		    		} else if(animType.equals("privateShowGoToLeft")) {
		    			selectedTypePublic.setVisibility(View.GONE);
		    		} else if(animType.equals("publicShowPrivateGoToRight")) {
		    		}
		    	}       
		    	public void onAnimationCancel(Animator animation) {
		    		anim_started=false ;
		    	}
				@Override
				public void onAnimationRepeat(Animator animation) {}
			});
	    	animSetXY.start();
    	}
    }

	/**
	 * Category page with three states: the info layout when no category is set, the open scrolling
	 * list, or the chosen name shown as text. An mCategory of "" or "category" counts as no
	 * choice.
	 */
	private void setPageCategoryHandlers() {
		final RelativeLayout hintname = (RelativeLayout) rootView.findViewById(R.id.hintname);
		final TextView categoryTypeSelected = (TextView) rootView.findViewById(R.id.categoryTypeSelected);
		final LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.info_layout);
		final RelativeLayout selectedCategoryTextLayout = (RelativeLayout) rootView.findViewById(R.id.selectedCategoryTextLayout);
		final TextView selectedCategoryText = (TextView) rootView.findViewById(R.id.selectedCategoryText);
		final RelativeLayout horizontalScrollLayout = (RelativeLayout) rootView.findViewById(R.id.horizontalScrollLayout);
		final HorizontalLoopCategories horizontalLoopCategories = (HorizontalLoopCategories) rootView.findViewById(R.id.horizontalScrollCategoryView);
		// Passes the current category so the list can mark it.
		horizontalLoopCategories.init(mCategory);
		// A tap on a list item zooms it out and then either keeps the selection or resets to the
		// "category" placeholder and returns to the info layout; the logo is shown again either
		// way.
		horizontalLoopCategories.setOnSelectedCaregory(new HorizontalLoopCategories.OnSelectedCaregory() {
			
			@Override
			public void selectedCategory(View v, String text_category, boolean isSelected) {
				animZoomOutCategoryView(v, horizontalLoopCategories); 
				if(isSelected) {
					mCategory = text_category;
					mCallback.onChangeCategory(mCategory);
					selectedCategoryText.setText(text_category);
					selectedCategoryTextLayout.setVisibility(View.VISIBLE);
					mCallback.onToggleLogo(true);
				} else {
					mCategory = "category";
					mCallback.onChangeCategory(mCategory);
					selectedCategoryText.setText("category");
					linearLayout.setVisibility(View.VISIBLE);
					horizontalScrollLayout.setVisibility(View.GONE);
					mCallback.onToggleLogo(true);
				}
			}
			
		});
		
		// A restored choice is shown directly: the hint is fully visible, the chosen text is
		// shown, and the strip's container stays visible while the list itself is hidden.
		if(!mCategory.equals("") && !mCategory.equals("category")) {
			hintname.setAlpha(1.0f);
			linearLayout.setVisibility(View.GONE);
			horizontalScrollLayout.setVisibility(View.VISIBLE);
			selectedCategoryText.setText(mCategory);
			selectedCategoryTextLayout.setVisibility(View.VISIBLE);
			horizontalLoopCategories.setVisibility(View.GONE);
		} else {
			linearLayout.setVisibility(View.VISIBLE);
			horizontalScrollLayout.setVisibility(View.GONE);
		}
		
		// First opening from the info layout animates the hint in together with the list; the logo
		// is hidden while the list is open.
		categoryTypeSelected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				horizontalLoopCategories.addCategories(categoryNames);
				linearLayout.setVisibility(View.GONE);
				horizontalScrollLayout.setVisibility(View.VISIBLE);
				horizontalLoopCategories.setVisibility(View.VISIBLE);
				animCategory(350, true, hintname, horizontalLoopCategories);
				mCallback.onToggleLogo(false);
			}
		});

		// Reopening from the chosen text skips the hint animation because the hint is already
		// visible.
		selectedCategoryText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				horizontalLoopCategories.addCategories(categoryNames);
				linearLayout.setVisibility(View.GONE);
				selectedCategoryTextLayout.setVisibility(View.GONE);
				horizontalLoopCategories.setVisibility(View.VISIBLE);
				animCategory(350, false, hintname, horizontalLoopCategories);
				mCallback.onToggleLogo(false);
			}
		});
		
		// A tap on the area around the list closes it and commits the list's current selection, or
		// resets to the placeholder if none is selected; overlayReset repeats this logic.
		horizontalScrollLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	
				if(horizontalLoopCategories.getHasCategorySelected()) {
					String text_category = horizontalLoopCategories.getName();
					mCallback.onChangeCategory(text_category);
					mCategory = text_category;
					selectedCategoryText.setText(text_category);
					selectedCategoryTextLayout.setVisibility(View.VISIBLE);
					horizontalLoopCategories.setVisibility(View.GONE);
					mCallback.onToggleLogo(true);
				} else {
					mCallback.onChangeCategory("category");
					mCategory = "category";
					selectedCategoryText.setText("category");
					linearLayout.setVisibility(View.VISIBLE);
					horizontalScrollLayout.setVisibility(View.GONE);
					mCallback.onToggleLogo(true);
				}

			}
		});
	}

	/**
	 * Privacy page with a closed state, showing only the current choice, and an open state showing
	 * both options. On entry a saved private choice shows the private label and lock icon, a
	 * committed public choice hides the private label, and otherwise the layout's default look
	 * stays. Zero-duration calls jump straight to the end state.
	 */
	private void setPagePrivacyHandlers() {

		final RelativeLayout container = (RelativeLayout) rootView.findViewById(R.id.container);
		
        final ImageView selectedTypePrivateIcon = (ImageView) rootView.findViewById(R.id.selectedTypePrivateIcon);
        
		final TextView selectedTypePublic = (TextView) rootView.findViewById(R.id.selectedTypePublic);
		final TextView selectedTypePrivate = (TextView) rootView.findViewById(R.id.selectedTypePrivate);
		final TextView text_hint = (TextView) rootView.findViewById(R.id.text_hint);
		final TextView text_hint2 = (TextView) rootView.findViewById(R.id.text_hint2);
		
		if(mPrivacy.equals("private")) {
			mPrivacy = "private";
            mCallback.onChangePrivacy(mPrivacy);
			text_hint.setText("Privacy");
			animPrivacy(0, false, "privateShowGoToLeft", text_hint, selectedTypePublic, selectedTypePrivate);
			selectedTypePrivate.setAlpha(1.0f);
			selectedTypePrivateIcon.setAlpha(1.0f);
			selectedTypePrivateIcon.setVisibility(View.VISIBLE);
			text_hint2.setVisibility(View.GONE);
		} else if(mPrivacy.equals("public") && mChossenPrivacy) {
			mPrivacy = "public";
            mCallback.onChangePrivacy(mPrivacy);
			text_hint.setText("Privacy");
			selectedTypePrivateIcon.setVisibility(View.GONE);
			animPrivacy(0, false, "privateHideGoToLeft", text_hint, selectedTypePublic, selectedTypePrivate);
			text_hint2.setVisibility(View.GONE);
			
		}
		
		selectedTypePublic.setOnClickListener(null);
		// A closed tap opens the options with private sliding out to the right, sets public, and
		// animates the hint only on the first opening; an open tap commits public and closes the
		// options.
		selectedTypePublic.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if(isOpenPrivacyOptions == false) {
		    		isOpenPrivacyOptions = true;
					text_hint.setText("Privacy");
					text_hint2.setVisibility(View.GONE);
					selectedTypePrivateIcon.setVisibility(View.GONE);
	                mPrivacy = "public";
	                mCallback.onToggleLogo(false);
		            mCallback.onChangePrivacy(mPrivacy);
                	// !mChossenPrivacy is read before the flag is set on the next line, so the
                	// hint slides only on the first opening.
                	animPrivacy(250, !mChossenPrivacy, "privateShowGoToRight", text_hint, selectedTypePublic, selectedTypePrivate);
                	mChossenPrivacy = true;
		    	} else {
		    		isOpenPrivacyOptions = false;
	                mPrivacy = "public";
	                mCallback.onToggleLogo(true);
	                mCallback.onChangePrivacy(mPrivacy);
		            selectedTypePrivateIcon.setVisibility(View.GONE);
					animPrivacy(0, false, "privateHideGoToLeft", text_hint, selectedTypePublic, selectedTypePrivate);
					
		    	}
		    }
		});
		selectedTypePrivate.setOnClickListener(null);
		// A closed tap reveals public next to private without changing mPrivacy; an open tap
		// commits private, slides it left and plays the lock pop.
		selectedTypePrivate.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if(isOpenPrivacyOptions == false) {
		    		isOpenPrivacyOptions = true;
	                mCallback.onToggleLogo(false);
	                animPrivacy(350, false, "publicShowPrivateGoToRight", text_hint, selectedTypePublic, selectedTypePrivate);
					
		    	} else {
		    		isOpenPrivacyOptions = false;
	                mPrivacy = "private";
	                mCallback.onToggleLogo(true);
	                mCallback.onChangePrivacy(mPrivacy);
	                mChossenPrivacy = true;
					animPrivacy(350, false, "privateShowGoToLeft", text_hint, selectedTypePublic, selectedTypePrivate);
					animPrivacyLockOut(100, selectedTypePrivateIcon, 1.0f, 1.5f);
		    	}
		    }
		});
		container.setOnClickListener(null);
		// A tap elsewhere closes open options as public, but only when no animation is running and
		// the private label is visible.
		container.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if(isOpenPrivacyOptions == true && anim_started == false &&
		    			selectedTypePrivate.getVisibility() == View.VISIBLE) {
		    		isOpenPrivacyOptions = false;
	                mPrivacy = "public";
	                mCallback.onToggleLogo(true);
		            mCallback.onChangePrivacy(mPrivacy);
		            selectedTypePrivateIcon.setVisibility(View.GONE);
					animPrivacy(0, false, "privateHideGoToLeft", text_hint, selectedTypePublic, selectedTypePrivate);
		    	}
		    }
		});
	
	}

	/**
	 * Name page: a restored real name is shown with the "Name" hint and its availability icon. A
	 * tap hides the text, hint and icon and asks the host to focus its editor; the host brings
	 * them back through resetOrChaneText.
	 */
	private void setPageNameHandlers() {
		final TextView name = (TextView) rootView.findViewById(R.id.loopName);
		final TextView text_hint = (TextView) rootView.findViewById(R.id.text_hint);
		final ImageView nameOk = (ImageView) rootView.findViewById(R.id.loopNameAvailabilityImage);
		
        if(!mName.equals("name") && !mName.equals("")) {
    		name.setText(mName);
    		text_hint.setText("Name");
            setLoopNameAvailability(nameOk, mLoopNameAvailability, mPrivacy);
        }
		
		name.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	nameOk.setVisibility(View.GONE);
		    	name.setVisibility(View.GONE);
				text_hint.setVisibility(View.GONE);
                mCallback.onToggleLogo(false);
                mCallback.onDisableScrollView();
                mCallback.onFocusOnEditTxt();
		    }
		});
	}

	/**
	 * Taps on either the image placeholder or the image open the host's picker, and the rotate
	 * button asks the host to rotate the photo.
	 */
	private void setPagePhotoHandlers() {
		final TextView loopImage = (TextView) rootView.findViewById(R.id.loopImage);
        final ImageView loopImageView = (ImageView) rootView.findViewById(R.id.loopImageView);
        final ImageButton loopImageRotate = (ImageButton) rootView.findViewById(R.id.loopImageRotate);
        
		loopImage.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	mCallback.onOpenDialogImage();
		    }
		});
	    loopImageView.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	mCallback.onOpenDialogImage();
		    }
		});
	    loopImageRotate.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	mCallback.onRotatePhoto();
		    }
		});
	}

	/**
	 * Description page: a restored text uses 25sp when longer than 80 characters and 40sp
	 * otherwise, so 81 characters gives 25sp and 80 gives 40sp.
	 */
	private void setPageDescriptionHandlers() {
		final TextView name = (TextView) rootView.findViewById(R.id.loopName);
		final TextView text_hint = (TextView) rootView.findViewById(R.id.text_hint);
		if(!mDescription.equals("description") && !mDescription.equals("")) {
    		name.setText(mDescription);
    		if(mDescription.length() > 80)
    			name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
    		else
    			name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
    		text_hint.setText("Description");
		}
		
		// Like the name page, a tap hides the text and hint and hands editing to the host.
		name.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	name.setVisibility(View.GONE);
				text_hint.setVisibility(View.GONE);
                mCallback.onToggleLogo(false);
                mCallback.onDisableScrollView();
                mCallback.onFocusOnEditTxt();
		    }
		});
	}
    
	/**
	 * The icon is shown only for public loops whose mName field is not the placeholder; status
	 * picks the available or not-available drawable, and in every other case the icon is hidden.
	 */
	private void setLoopNameAvailability(ImageView v, boolean status, String privacy) {
		if(privacy.equals("public") && !mName.equals("name")) {
			if(status) {
				if(v != null) {
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_loopnameavailable));
					v.setVisibility(View.VISIBLE);
				}
			} else {
				if(v != null) {
					v.setImageDrawable(getResources().getDrawable(R.drawable.ic_loopnamenotavailable));
					v.setVisibility(View.VISIBLE);
				}}
		} else
			v.setVisibility(View.GONE);
	}
	
    /**
     * Host entry point after editing: position 1 updates the name, and any other position updates
     * the description. Empty text restores the placeholder and the prompt hint but sends "" to the
     * callback, not the placeholder. It always makes the text and hint visible again, undoing the
     * tap handlers, and stores the availability flag even for empty text.
     */
    public void resetOrChaneText(int position, String text, boolean mLoopNameAvailability, String privacy) {
    	final TextView name = (TextView) rootView.findViewById(R.id.loopName);
    	final TextView text_hint = (TextView) rootView.findViewById(R.id.text_hint);
    	final ImageView nameOk = (ImageView) rootView.findViewById(R.id.loopNameAvailabilityImage);
		this.mLoopNameAvailability = mLoopNameAvailability;
		if(text.equals("")) {
			if(position == 1) {
				name.setText("name");
				mName = "name";
		        mCallback.onChangeName("");
				text_hint.setText("Give your loop a");
			} else {
				name.setText("description");
				mDescription = "description";
		        mCallback.onChangeDescription("");
				text_hint.setText("Now, add a");
			}
		} else {
			name.setText(text);
			if(position == 1) {
				mName = text;
                mCallback.onChangeName(mName);
				text_hint.setText("Name");
			} else {
				mDescription = text;
                mCallback.onChangeDescription(mDescription);
				text_hint.setText("Description");
	    		// Same 80-character size rule as setPageDescriptionHandlers, so the text keeps its
	    		// size on either path.
	    		if(mDescription.length() > 80)
	    			name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
	    		else
	    			name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
			}
			// The icon is refreshed only for the name page with a real name, using the privacy
			// passed in rather than mPrivacy.
			if(position == 1 && !mName.equals("") && !mName.equals("name"))
                setLoopNameAvailability(nameOk, mLoopNameAvailability, privacy);
		}
		name.setVisibility(View.VISIBLE);
		text_hint.setVisibility(View.VISIBLE);
    }
    
	/**
	 * Hides the availability icon, for example while a new check is pending; an icon that is
	 * already hidden is left alone.
	 */
	public void recheckLoopNameAvailability() {
		final ImageView nameOk = (ImageView) rootView.findViewById(R.id.loopNameAvailabilityImage);
		if(nameOk.getVisibility() == View.VISIBLE)
			nameOk.setVisibility(View.GONE);
    }
    
    /**
     * Lets the host push a fresh availability result without changing the text; it reads mName, so
     * the icon stays hidden while the name is the placeholder.
     */
    public void setsLoopNameAvailability(boolean status, String privacy) {
		final ImageView nameOk = (ImageView) rootView.findViewById(R.id.loopNameAvailabilityImage);
		setLoopNameAvailability(nameOk, status, privacy);
    }
    
    /**
     * Closes any open overlay: the privacy page goes back to public with the private label slid
     * away, and the category page commits or resets the list selection in the same way as the tap
     * around the list. Other pages are left unchanged.
     */
    public void overlayReset() {
		if(mPageNumber == 0) {
			final ImageView selectedTypePrivateIcon = (ImageView) rootView.findViewById(R.id.selectedTypePrivateIcon);
			final TextView selectedTypePublic = (TextView) rootView.findViewById(R.id.selectedTypePublic);
			final TextView selectedTypePrivate = (TextView) rootView.findViewById(R.id.selectedTypePrivate);
			final TextView text_hint = (TextView) rootView.findViewById(R.id.text_hint);
    		isOpenPrivacyOptions = false;
            mCallback.onToggleLogo(true);
            mPrivacy = "public";
            mCallback.onChangePrivacy(mPrivacy);
            selectedTypePrivateIcon.setVisibility(View.GONE);
			animPrivacy(0, false, "privateHideGoToLeft", text_hint, selectedTypePublic, selectedTypePrivate);
			
		} else if(mPageNumber == 4) {
			final LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.info_layout);
			final RelativeLayout selectedCategoryTextLayout = (RelativeLayout) rootView.findViewById(R.id.selectedCategoryTextLayout);
			final TextView selectedCategoryText = (TextView) rootView.findViewById(R.id.selectedCategoryText);
			final RelativeLayout horizontalScrollLayout = (RelativeLayout) rootView.findViewById(R.id.horizontalScrollLayout);
			final HorizontalLoopCategories horizontalLoopCategories = (HorizontalLoopCategories) rootView.findViewById(R.id.horizontalScrollCategoryView);
			if(horizontalLoopCategories.getHasCategorySelected()) {
				String text_category = horizontalLoopCategories.getName();
				mCallback.onChangeCategory(text_category);
				mCategory = text_category;
				selectedCategoryText.setText(text_category);
				selectedCategoryTextLayout.setVisibility(View.VISIBLE);
				horizontalLoopCategories.setVisibility(View.GONE);
				mCallback.onToggleLogo(true);
			} else {
				mCallback.onChangeCategory("category");
				mCategory = "category";
				selectedCategoryText.setText("category");
				linearLayout.setVisibility(View.VISIBLE);
				horizontalScrollLayout.setVisibility(View.GONE);
				mCallback.onToggleLogo(true);
			}
		}
    }
}
