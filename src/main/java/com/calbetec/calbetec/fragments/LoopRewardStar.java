/*
 * Shows three reward stars for a loop's reward level, along with hint texts for a star goal.
 * newInstance puts both numbers in the argument bundle, and onCreate reads them back. onCreateView
 * inflates the layout, caches the star views and star drawables, and fills the hint texts for goal
 * 2 or 3, then calls setRewardStar with the level. setRewardStar colours the stars and animates
 * the middle one in two chained phases: it grows from half size to 1.2 while fading in, then
 * settles back to 1.0. An interaction listener is taken from the attaching context when that
 * context implements the interface, and it is cleared on detach.
 */
package com.calbetec.calbetec.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbetec.calbetec.R;

/**
 * Shows the reward stars of a loop and a hint for the next step.
 * Use the {@link LoopRewardStar#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LoopRewardStar extends Fragment {
    /**
     * Bundle keys shared by newInstance and onCreate.
     */
    private static final String REWARD_LEVEL = "REWARD_LEVEL";
    private static final String REWARD_GOAL_LEVEL = "REWARD_GOAL_LEVEL";
    /**
     * The level stays 0 when no arguments are set, which setRewardStar draws the same way as level
     * -1.
     */
    private int mRewardLevel = 0;
    private int mRewardStarGoal;
    private ImageView mLeftStar;
    private ImageView mMiddleStar;
    private ImageView mRightStar;
    private Drawable mBlueNormalStar;
    private Drawable mBlueBigStar;
    private Drawable mGreyNormalStar;
    private TextView mTextGreyBoxTitle;
    private TextView mTextGreyBoxText;
    private TextView mTextHintCongratualtions;
    private RelativeLayout mContainerHintLayout;
    private OnFragmentInteractionListener mListener;

    public LoopRewardStar() {
        // Required empty public constructor
    }

    /**
     * Creates the fragment with the given reward level and star goal.
     *
     * @param rewardLevel    current reward level.
     * @param rewardStarGoal star goal whose hint texts are shown.
     * @return A new instance of fragment LoopRewardStar.
     */
    public static LoopRewardStar newInstance(int rewardLevel, int rewardStarGoal) {
        LoopRewardStar fragment = new LoopRewardStar();
        Bundle args = new Bundle();
        args.putInt(REWARD_LEVEL, rewardLevel);
        args.putInt(REWARD_GOAL_LEVEL, rewardStarGoal);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the level and the goal both stay 0, so no hint text is set and the
        // stars are drawn for level 0.
        if (getArguments() != null) {
            mRewardLevel = getArguments().getInt(REWARD_LEVEL);
            mRewardStarGoal = getArguments().getInt(REWARD_GOAL_LEVEL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_loop_reward_star, container, false);

        mLeftStar        = ((ImageView) v.findViewById(R.id.left_star));
        mMiddleStar      = ((ImageView) v.findViewById(R.id.middle_star));
        mRightStar       = ((ImageView) v.findViewById(R.id.right_star));
        // The drawables are loaded on every view creation, and setRewardStar assigns the same
        // instance to more than one star view.
        mBlueBigStar     = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_reward_star_blue_big3, null);
        mBlueNormalStar  = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_reward_star_blue_big2, null);
        mGreyNormalStar = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_star_light_grey_46dp_3dp, null);
        mTextHintCongratualtions = ((TextView) v.findViewById(R.id.text_hint_congratualtions));
        mTextGreyBoxTitle = ((TextView) v.findViewById(R.id.text_task_step));
        mTextGreyBoxText = ((TextView) v.findViewById(R.id.text_task_hint));
        mContainerHintLayout = ((RelativeLayout) v.findViewById(R.id.container_hint));
        // Goals other than 2 and 3 leave the hint texts as the layout defines them.
        switch (mRewardStarGoal) {
            case 2:
                mTextHintCongratualtions.setText(getResources().getString(R.string.rating_star_hint_step_2));
                mTextGreyBoxTitle.setText(getResources().getString(R.string.rating_star_2_grey_box_title));
                mTextGreyBoxText.setText(getResources().getString(R.string.rating_star_2_grey_box_text));
                break;
            case 3:
                mTextHintCongratualtions.setText(getResources().getString(R.string.rating_star_hint_step_3));
                mTextGreyBoxText.setText(getResources().getString(R.string.rating_star_3_grey_box_text));
                String title_third = getResources().getString(R.string.rating_star_3_grey_box_title);
                SpannableString styledString_third = new SpannableString(title_third);
                // The bold span runs from 0 to the title's length, covering the whole goal-3
                // title; the goal-2 title is set as plain text.
                styledString_third.setSpan(new StyleSpan(Typeface.BOLD), 0, title_third.length(), 0);
                mTextGreyBoxTitle.setText(styledString_third);
                break;
        }
        // This is called last because it uses the star views and drawables assigned above.
        setRewardStar(mRewardLevel);
        return v;
    }

    /**
     * The uri is forwarded only when onAttach found a listener; otherwise the call does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the context does not implement the interface, the listener stays null and events
            // are dropped.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Second animation phase: scales both axes from `from` to `to` with an overshoot and leaves
     * alpha unchanged. It is called from the end of animateRewardStarIn to settle the star from
     * 1.2 to 1.0 over 250 ms.
     */
    private void animateRewardStarOut(final View v, int time, float from, float to) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", from, to);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", from, to);
        AnimatorSet mAnimSet = new AnimatorSet();
        mAnimSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { v.setVisibility(View.VISIBLE); }
            @Override
            public void onAnimationEnd(Animator animation) {}
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        mAnimSet.setDuration(time);
        mAnimSet.setInterpolator(new OvershootInterpolator());
        mAnimSet.playTogether(scaleX, scaleY);
        mAnimSet.start();
    }

    /**
     * Alpha always goes from 0 to 1 whatever from and to are, after a 700 ms start delay. When the
     * set ends it starts the settle phase, so a star called with 0.5 and 1.2 grows to 1.2 and then
     * returns to 1.0.
     */
    private void animateRewardStarIn(final View v, int time, float from, float to) {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(v, "alpha", 0f, 1f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", from, to);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", from, to);
        AnimatorSet mAnimSet = new AnimatorSet();
        mAnimSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) { v.setVisibility(View.VISIBLE); }
            @Override
            public void onAnimationEnd(Animator animation) { animateRewardStarOut(v, 250, 1.2f, 1f); }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
        mAnimSet.setDuration(time);
        mAnimSet.setStartDelay(700);
        mAnimSet.setInterpolator(new OvershootInterpolator());
        mAnimSet.playTogether(alpha, scaleX, scaleY);
        mAnimSet.start();
    }

    /**
     * The middle star is always the big blue one and the one animated. The left star turns blue
     * from level 1 and the right star from level 2. Levels -1 and 0 look the same, and any level
     * outside -1..2 changes nothing and starts no animation. Must run after onCreateView, since
     * the star fields are unset before.
     */
    public void setRewardStar(int level) {
        switch (level) {
            case -1:
            case 0:
                mLeftStar.setImageDrawable(mGreyNormalStar);
                mMiddleStar.setImageDrawable(mBlueBigStar);
                mRightStar.setImageDrawable(mGreyNormalStar);
                animateRewardStarIn(mMiddleStar, 250, 0.5f, 1.2f);
                break;
            case 1:
                mLeftStar.setImageDrawable(mBlueNormalStar);
                mMiddleStar.setImageDrawable(mBlueBigStar);
                mRightStar.setImageDrawable(mGreyNormalStar);
                animateRewardStarIn(mMiddleStar, 250, 0.5f, 1.2f);
                break;
            case 2:
                mLeftStar.setImageDrawable(mBlueNormalStar);
                mMiddleStar.setImageDrawable(mBlueBigStar);
                mRightStar.setImageDrawable(mBlueNormalStar);
                animateRewardStarIn(mMiddleStar, 250, 0.5f, 1.2f);
                break;
        }
    }

    /**
     * Hides the whole hint box; the container field is set in onCreateView, so this only works
     * after it.
     */
    public void hideInviteInfoBlock() {
        mContainerHintLayout.setVisibility(View.GONE);
    }

    /**
     * Lets the hosting activity receive interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the uri passed to onButtonPressed.
         */
        void onFragmentInteraction(Uri uri);
    }
}
