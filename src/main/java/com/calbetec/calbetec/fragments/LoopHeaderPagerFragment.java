/*
 * Builds one page of a loop header, choosing one of three layouts by page number: page 0 shows the
 * loop name, the follow button, a privacy lock and a small event image, and page 1 holds the
 * description with its edit and save buttons. Loop fields arrive through the argument bundle built
 * by create and are read in onCreate. When saved state exists, onCreateView overrides them with
 * the values written in onSaveInstanceState, so changes made through the setters survive
 * recreation. Every public setter looks its views up in rootView, so it only works after
 * onCreateView has inflated the page. toggleEditDescription unlocks the description, and its save
 * button locks it again and passes the text to the hosting activity through FragmentCallback.
 */
package com.calbetec.calbetec.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.Loop;
import com.calbetec.calbetec.utils.ImageUtils;

public class LoopHeaderPagerFragment extends Fragment {

    public static final String ARG_PAGE = "page";
    public static final String LOOP_NAME = "loop_name";
    public static final String LOOP_FOLLOWED = "loop_followed";
    public static final String LOOP_ID = "loop_id";
    public static final String LOOP_EVENTPICTURE = "loop_event_picture";
    public static final String LOOP_PRIVACY = "loop_privacy";
    private long mLoopId;
    private boolean mLoopFollowed = false;
    private String mLoopName, mLoopPrivacy, mLoopEventPicture = null;
    private FragmentCallback mFragmentCallback;
    private int mPageNumber;
    private ViewGroup rootView;
    private InputMethodManager manager;

    /**
     * The page number is always stored, but the loop fields only when loop is non-null; with a
     * null loop, onCreate falls back to id -1, empty name, privacy and picture, and not followed.
     */
    public static LoopHeaderPagerFragment create(int pageNumber, Loop loop) {
        LoopHeaderPagerFragment fragment = new LoopHeaderPagerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        if (loop != null) {
            args.putLong(LOOP_ID, loop.id);
            args.putString(LOOP_NAME, loop.name);
            args.putBoolean(LOOP_FOLLOWED, loop.followed);
            args.putString(LOOP_PRIVACY, loop.privacy);
            args.putString(LOOP_EVENTPICTURE, loop.eventPicture);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is read without a null check, which relies on the fragment being built
        // through create, since create always sets arguments.
        mPageNumber = getArguments().getInt(ARG_PAGE);
        mLoopId = getArguments().getLong(LOOP_ID, -1);
        mLoopName = getArguments().getString(LOOP_NAME, "");
        mLoopFollowed = getArguments().getBoolean(LOOP_FOLLOWED, false);
        mLoopPrivacy = getArguments().getString(LOOP_PRIVACY, "");
        mLoopEventPicture = getArguments().getString(LOOP_EVENTPICTURE, "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        System.out.println("savedInstanceState"+savedInstanceState);
        // The page number and name use their own keys here, while the other fields reuse the
        // argument key constants; these must match the keys written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mPageNumber = savedInstanceState.getInt("mPageNumber",0);
            mLoopName = savedInstanceState.getString("mLoopName","");
            mLoopId = savedInstanceState.getLong(LOOP_ID, -1);
            mLoopFollowed = savedInstanceState.getBoolean(LOOP_FOLLOWED, false);
            mLoopPrivacy = savedInstanceState.getString(LOOP_PRIVACY, "");
            mLoopEventPicture = savedInstanceState.getString(LOOP_EVENTPICTURE, "");
        }

        // This layout is only used when the page number is not 0, 1 or 2.
        int layout = R.layout.loop_scrool_1;
        switch (mPageNumber) {
            case 0:
                layout = R.layout.loop_scrool_1_new;
                break;
            case 1:
                layout = R.layout.loop_scrool_2_new;
                break;
            case 2:
                layout = R.layout.loop_scrool_3_new;
                break;
        }
        rootView = (ViewGroup) inflater.inflate(layout, container, false);

        // Only page 0 fills the title, follow button and image; page 1 hides both description
        // buttons until enableEditDescription or toggleEditDescription shows them.
        if (mPageNumber == 0) {
            setTitleLoop(mLoopName);
            setFollowUnfollowLoop(mLoopFollowed);
            setSmallImage(mLoopPrivacy, mLoopEventPicture);
        } else if (mPageNumber == 1) {
            this.resetEditDescription();
        }
        return rootView;
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        try {
            // The callback is taken from the activity, not from the context passed in; if the
            // activity does not implement FragmentCallback, the field stays null.
            mFragmentCallback = (FragmentCallback) getActivity();
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mPageNumber", mPageNumber);
        outState.putString("mLoopName", mLoopName);
        outState.putLong(LOOP_ID, mLoopId);
        outState.putBoolean(LOOP_FOLLOWED, mLoopFollowed);
        outState.putString(LOOP_PRIVACY, mLoopPrivacy);
        outState.putString(LOOP_EVENTPICTURE, mLoopEventPicture);
    }

    public void setTitleLoop(String loopName) {
        // The name is stored even when the layout has no title view, so onSaveInstanceState still
        // saves it.
        mLoopName = loopName;
        TextView txtLoopName = (TextView) rootView.findViewById(R.id.txtLoopName);
        if (txtLoopName != null) {
            txtLoopName.setText(loopName);
        }
    }

    public void setFollowUnfollowLoop(boolean status) {
        // The isAdded guard is there because getResources needs an attached fragment; when not
        // added, mLoopFollowed is left unchanged as well.
        if (isAdded()) {
            TextView txtFollowUnfollow = (TextView) rootView.findViewById(R.id.txtFollowUnfollow);
            mLoopFollowed = status;
            if (txtFollowUnfollow != null) {

                // A true status means the loop is followed, so the button offers to unfollow;
                // false shows the join label with the follow background.
                if (status) {
                    txtFollowUnfollow.setText(getResources().getString(R.string.loop_unfollowing));
                    // setBackground exists only from API 16 (Jelly Bean), so older devices use the
                    // deprecated setBackgroundDrawable with the same drawable.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        txtFollowUnfollow.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loop_unfollows_button_bg, null));
                    } else {
                        txtFollowUnfollow.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.loop_unfollows_button_bg, null));
                    }
                } else {
                    txtFollowUnfollow.setText(getResources().getString(R.string.loop_join));
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        txtFollowUnfollow.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loop_follows_button, null));
                    } else {
                        txtFollowUnfollow.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.loop_follows_button, null));
                    }
                }
            }
        }
    }

    public void setSmallImage(String privacy, String imageUrl) {
        final ImageView loopImageSmall = (ImageView) rootView.findViewById(R.id.imageEventSmall);
        final ImageView lock = (ImageView) rootView.findViewById(R.id.privacyIcon);
        // The match is exact and case-sensitive: only "Private" shows the lock, and any other
        // value removes it from the layout.
        if(privacy.equals("Private")) {
            lock.setVisibility(View.VISIBLE);
        } else {
            lock.setVisibility(View.GONE);
        }

        // An empty picture value skips loading, so the image view keeps whatever the layout gives
        // it.
        if (!imageUrl.equals("")) {
            String loopImageUrl = "http://static.media-host.example/".concat(ImageUtils.getResizedPath(imageUrl, 3));
            // Glide decodes the resized image as a bitmap, center-cropped into a 200 by 200
            // target, and hands it to the callback below instead of straight to the view.
            Glide.with(getActivity()).load(loopImageUrl).asBitmap().centerCrop().into(new SimpleTarget<Bitmap>(200, 200) {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    // The bitmap is shown fully transparent first and then animated to opaque, so
                    // it fades in rather than popping.
                    loopImageSmall.setAlpha(0.0f);
                    loopImageSmall.setImageBitmap(resource);
                    loopImageSmall.animate().alpha(1.0f);
                }
            });
        }
    }

    public void setDescription(String text) {
        TextView description = (TextView) rootView.findViewById(R.id.description_loop);
        description.setText(text);
    }

    public void setFollowers(long totalNumberOfFollowers) {
        TextView followers = (TextView) rootView.findViewById(R.id.activity_number_text);

        // The test is strictly greater than 1000, and integer division truncates: 1500 gives 1 and
        // shows "1k+", 2999 shows "2k+", and exactly 1000 shows "1000".
        if(totalNumberOfFollowers > 1000) {
            int num = (int) (totalNumberOfFollowers / 1000);
            followers.setText(Integer.toString(num).concat("k+"));
        } else {
            followers.setText(String.valueOf(totalNumberOfFollowers));
        }
    }

    /**
     * The same scale goes to both axes. Alpha is 1 minus scrollY/mFlexibleRange clamped to 0..1;
     * for example, scrollY 50 with range 200 gives 0.25 and alpha 0.75, and at or past the range
     * the title is invisible.
     */
    public void onScrollChanged(float scale, int scrollY, float mFlexibleRange) {
        TextView txtLoopName = (TextView) rootView.findViewById(R.id.txtLoopName);
        if (txtLoopName != null) {
            txtLoopName.setScaleX(scale);
            txtLoopName.setScaleY(scale);
            txtLoopName.setAlpha(1 - ScrollUtils.getFloat((float) scrollY / mFlexibleRange, 0f, 1f));
        }
    }

    public void resizeUi(int size) {
        if (rootView != null) {
            ImageView loopImageSmall = (ImageView) rootView.findViewById(R.id.imageEventSmall);
            if (loopImageSmall != null) {
                // The small image becomes a square of half the given size; for example, 300 gives
                // 150 for both width and height.
                int s = (int) (size * 0.5f);
                loopImageSmall.getLayoutParams().height = s;
                loopImageSmall.getLayoutParams().width = s;
            }
        }
    }

    public void enableEditDescription(boolean status) {
        final ImageButton mEditDescription = (ImageButton) rootView.findViewById(R.id.editDescription);
        if(status) {
            mEditDescription.setVisibility(View.VISIBLE);
        } else {
            mEditDescription.setVisibility(View.GONE);
        }
    }
    /**
     * The null checks cover layouts that lack these buttons, since onCreateView calls this only on
     * page 1.
     */
    public void resetEditDescription() {
        final ImageButton mEditDescription = (ImageButton) rootView.findViewById(R.id.editDescription);
        final Button mSaveDescription = (Button) rootView.findViewById(R.id.saveDescription);
        if(mEditDescription!=null)  mEditDescription.setVisibility(View.GONE);
        if(mSaveDescription!=null)  mSaveDescription.setVisibility(View.GONE);
    }
    /**
     * The description view is looked up as an EditText here, while setDescription treats the same
     * id as a TextView.
     */
    public void toggleEditDescription() {
        final EditText mEdit = (EditText) rootView.findViewById(R.id.description_loop);
        final ImageButton mEditDescription = (ImageButton) rootView.findViewById(R.id.editDescription);
        final Button mSaveDescription = (Button) rootView.findViewById(R.id.saveDescription);

        // The manager is kept in a field so the save listener below can hide the soft keyboard
        // later.
        manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Set Enabled so cursor is visible - and focus works.
        mEdit.setEnabled(true);
        mEdit.requestFocus();
        mEdit.setFocusable(true);
        mEdit.setFocusableInTouchMode(true);

        // Show & Hide Edit / Save button
        mEditDescription.setVisibility(View.GONE);
        mSaveDescription.setVisibility(View.VISIBLE);

        // Saving restores the buttons, locks the field and passes the text on
        mSaveDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditDescription.setVisibility(View.VISIBLE);
                mSaveDescription.setVisibility(View.GONE);
                mEdit.clearFocus();
                mEdit.setEnabled(false);
                mEdit.setFocusable(false);
                mEdit.setFocusableInTouchMode(false);
                mEdit.dispatchWindowFocusChanged(false);
                manager.hideSoftInputFromWindow(mEdit.getWindowToken(), 0);
                // The text is read after the field is locked and the keyboard hidden, and then
                // passed to the activity's onSaveDescription.
                mFragmentCallback.onSaveDescription(mEdit.getText().toString());
            }
        });
    }
    /**
     * Implemented by the hosting activity, which receives the edited description when the save
     * button is clicked.
     */
    public interface FragmentCallback {
        public void onSaveDescription(String desc);
    }
}
