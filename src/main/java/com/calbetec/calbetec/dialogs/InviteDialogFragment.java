/*
 * Presents an invite step as a dialog: a LoopRewardStar child fragment showing the loop's reward
 * progress, a continue button and a close button, with a hidden confirm panel offering reminder,
 * continue-to-invite and ignore choices. The host activity must implement OnInviteDialogCallback,
 * and setRewardLevel, setRewardGoal and setLoopInfo must be called before the view is built,
 * because onCreateView and openInviteActivity read those fields. For star goals 2 and 3, the close
 * button, the continue button and the first back press end by calling onContinueRewardStar and
 * dismissing. For other goals, the close button or the first back press slides the reward panel
 * out and the confirm panel in. A dismissal with no choice recorded in mBtnAskDialogPressed falls
 * back to onActivateReminder.
 */
package com.calbetec.calbetec.dialogs;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.Loop;
import com.calbetec.calbetec.controllers.InviteRewardActivity;
import com.calbetec.calbetec.fragments.LoopRewardStar;
import com.calbetec.calbetec.utils.ImageUtils;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.SharingHelper;
import io.branch.referral.util.LinkProperties;
import io.branch.referral.util.ShareSheetStyle;

import org.json.JSONObject;

public class InviteDialogFragment extends DialogFragment {

    /**
     * Host activity, cast in onAttach; each call site checks it for null before use.
     */
    private OnInviteDialogCallback mListener;
    private ImageButton mCloseBtn;
    private Button mContinueStepBtn;
    private FrameLayout mFragmentContainer;
    private RelativeLayout mConfirmExitContainer;

    //Reward Level
    private int rewardLevel = 0;
    /**
     * Read in onCreateView, onContinueStepAction and animateFragmentReward: 2 and 3 take the short
     * path that skips the confirm panel, and any other value leads to the invite flow. It must be
     * set before the view is created so the child fragment and the button label match it.
     */
    private int rewardStarGoal;
    /**
     * Screen width in pixels, captured in onCreateView and used as the off-screen distance for the
     * slide animations.
     */
    private int screenWidth;
    private boolean mNextStep = false;
    /**
     * Set by any of the three confirm buttons and by the continue step button, so onDismiss does
     * not also fire onActivateReminder after the user already chose.
     */
    private boolean mBtnAskDialogPressed = false;

    /**
     * Becomes true once the confirm panel has been requested by the close button or a back press;
     * after that the back key is no longer consumed.
     */
    private boolean _isConfirmView = false;


    /**
     * Passed to InviteRewardActivity as an intent extra, so setLoopInfo must run before the
     * continue path can be taken.
     */
    private Loop loop;

    private AlertDialog _alertDialog;

    /**
     * A single set created in onCreateView with a listener that toggles the confirm panel and the
     * buttons; animateFragmentReward fills and starts it, and invitePeople checks whether it is
     * still running.
     */
    private AnimatorSet mAnimSet;

    /**
     * Implemented by the host activity, which receives the user's choice from this dialog.
     */
    public interface OnInviteDialogCallback {
        void onContinueToInvite();
        void onActivateReminder();

        void onContinueRewardStar();

        void onIgnoreInvite();
    }

    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            //For star goals 2 and 3 animateFragmentReward() just calls onContinueRewardStar() and closes
            _isConfirmView = true;
            animateFragmentReward(mFragmentContainer, 600);

        }
    };

    private View.OnClickListener continueStepActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onContinueStepAction(v);
        }
    };

    private  View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onDialogBtnsClick(v);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE drops the dialog title and the second argument supplies the dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogSlideAnim);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_invite_dialog, container,false);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;

        mCloseBtn = (ImageButton) v.findViewById(R.id.close_btn);
        mContinueStepBtn = (Button) v.findViewById(R.id.continue_step_action);

        mCloseBtn.setOnClickListener(closeListener);
        mContinueStepBtn.setOnClickListener(continueStepActionListener);

        mFragmentContainer = (FrameLayout) v.findViewById(R.id.fragment_container);
        mConfirmExitContainer = (RelativeLayout) v.findViewById(R.id.confirm_exit_container);

        Button mBtnReminder = (Button) v.findViewById(R.id.btn_reminder);
        Button mBtnContinue = (Button) v.findViewById(R.id.btn_continue);
        Button mBtnIgnore = (Button) v.findViewById(R.id.btn_ignore);

        // The font is loaded from assets on every view creation; createFromAsset throws if the
        // asset path does not exist.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Medium.ttf");
        mBtnReminder.setTypeface(font);
        mBtnContinue.setTypeface(font);
        mBtnIgnore.setTypeface(font);

        mBtnReminder.setOnClickListener(clickListener);
        mBtnContinue.setOnClickListener(clickListener);
        mBtnIgnore.setOnClickListener(clickListener);


        LoopRewardStar mRewardStarFragment;
        System.out.println("mRewardStarFragment: "+rewardLevel);
        // rewardLevel and rewardStarGoal must already be set here; with the field defaults the
        // child fragment gets level 0 and goal 0.
        mRewardStarFragment = LoopRewardStar.newInstance(rewardLevel, rewardStarGoal);

        //set the fragment
        FragmentManager fragmentManager = getChildFragmentManager();
        // Added through the child fragment manager, so the reward fragment lives inside this
        // dialog's container and is tied to this fragment's lifecycle.
        fragmentManager.beginTransaction()
                .add(R.id.fragment_container, mRewardStarFragment)
                .commit();

        mAnimSet = new AnimatorSet();
        // The confirm panel is made visible as the slide starts so it can animate in from off
        // screen, and the close and continue buttons are removed from the layout only once they
        // have shrunk to zero.
        mAnimSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mConfirmExitContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mCloseBtn.setVisibility(View.GONE);
                mContinueStepBtn.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Only goals 2 and 3 relabel the continue button; other goals keep the layout's text and
        // lead to the invite activity.
        if (rewardStarGoal == 2) {
            mContinueStepBtn.setText(R.string.btn_text_reward);
        }
        else if (rewardStarGoal == 3) {
            mContinueStepBtn.setText(R.string.btn_text_reward_step3);
        }

        return v;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the inflated layout visible, with no default
        // dialog frame behind it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // When the host activity is finishing, no callback fires and the key listener and the
        // extra dismiss are skipped.
        if (getActivity() != null && !getActivity().isFinishing()) {
            // A dismissal with no recorded choice, such as a back press while the confirm panel is
            // already shown, is treated as a request for a reminder.
            if (mListener != null && !mBtnAskDialogPressed) {
                mListener.onActivateReminder();
            }

            if (getDialog() != null) {
                // Drops the key listener installed in onResume so it no longer runs on this
                // dialog.
                getDialog().setOnKeyListener(null);
            }

            this.dismissAllowingStateLoss();
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time with a clear message when the host activity does not implement the
        // callbacks.
        try {
            mListener = (OnInviteDialogCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnInviteDialogCallback");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Installed in onResume, when the dialog exists, and removed again in onDismiss; keys
        // other than back are never consumed.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    //The first back press shows the confirm view, later ones are not consumed
                    if (!_isConfirmView) {
                        _isConfirmView = true;
                        animateFragmentReward(mFragmentContainer, 600);
                        handled = true;
                    }
                }
                return handled;
            }
        });

    }


    /**
     * Goals 2 and 3 record the choice before dismissing, so onDismiss does not also fire
     * onActivateReminder; any other goal goes to invitePeople.
     */
    private void onContinueStepAction(View v) {
        if (rewardStarGoal == 2) {
            mBtnAskDialogPressed = true;
            if (mListener != null) {
                mListener.onContinueRewardStar();
            }
            dismiss();

        }
        else if (rewardStarGoal == 3) {
            mBtnAskDialogPressed = true;
            if (mListener != null) {
                mListener.onContinueRewardStar();
            }
            dismiss();
        }
        else {
            invitePeople();
        }
    }

    /**
     * Handles the three confirm-panel buttons. Each sets mBtnAskDialogPressed before dismissing,
     * since dismissing runs onDismiss. For example, on Reminder, onActivateReminder is called once
     * here and the flag stops onDismiss from calling it a second time. Continue calls no callback
     * and opens the invite activity instead.
     */
    private void onDialogBtnsClick(View v) {
        switch (v.getId()) {
            case R.id.btn_reminder:
                mBtnAskDialogPressed = true;

                if (mListener != null) {
                    mListener.onActivateReminder();
                }

                // Closes and forgets the separate confirm AlertDialog if one is showing, so it
                // does not stay on screen after this dialog goes.
                if (_alertDialog != null) {
                    _alertDialog.dismiss();
                    _alertDialog = null;
                }

                dismiss();
                break;

            case R.id.btn_continue:
                mBtnAskDialogPressed = true;

                if (_alertDialog != null) {
                    _alertDialog.dismiss();
                    _alertDialog = null;
                }

                openInviteActivity();
                break;

            case R.id.btn_ignore:
                mBtnAskDialogPressed = true;

                if (mListener != null) {
                    mListener.onIgnoreInvite();
                }

                if (_alertDialog != null) {
                    _alertDialog.dismiss();
                    _alertDialog = null;
                }

                dismiss();
                break;
        }
    }

    private void shareToBranchIO() {

        String loopImageUrl = "http://static.invitehub.example/".concat(ImageUtils.getResizedPath(loop.eventPicture, 1));
        JSONObject sessionParams = new JSONObject();

        BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                .setCanonicalIdentifier("loop-".concat(Long.toString(loop.id)))
                .setTitle(loop.name)
                .setContentDescription(loop.description)
                .setContentImageUrl(loopImageUrl)
                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                .addContentMetadata("loop_id", Long.toString(loop.id));

        LinkProperties linkProperties = new LinkProperties()
                .setChannel("facebook")
                .setFeature("sharing")
                .addControlParameter("loop_or_post_share", Long.toString(loop.id))
                .addControlParameter("loop_id", Long.toString(loop.id))
                .addControlParameter("loop_name", loop.name)
                .addControlParameter("loop_star", Long.toString(rewardStarGoal))
                .addControlParameter("$og_title", loop.name)
                .addControlParameter("$og_description", loop.description)
                .addControlParameter("$og_image_url", loopImageUrl);

        ShareSheetStyle shareSheetStyle = new ShareSheetStyle(getActivity(), "Check out this loop:", loop.description)
                .setMoreOptionStyle(null, "")
                .addPreferredSharingOption(SharingHelper.SHARE_WITH.FACEBOOK);

        branchUniversalObject.showShareSheet(getActivity(),
                linkProperties,
                shareSheetStyle,
                new Branch.BranchLinkShareListener() {
                    @Override
                    public void onShareLinkDialogLaunched() {
                    }

                    @Override
                    public void onShareLinkDialogDismissed() {
                    }

                    @Override
                    public void onLinkShareResponse(String sharedLink, String sharedChannel, BranchError error) {
                    }

                    @Override
                    public void onChannelSelected(String channelName) {
                    }
                });
    }

    private void close() {
        this.dismiss();
    }

    private void askToConfirm() {

        if (rewardStarGoal == 2 || rewardStarGoal == 3) {
            if (mListener != null) {
                mListener.onContinueRewardStar();
            }

            dismiss();
        }
        else {
            AlertDialog.Builder _builder = new AlertDialog.Builder(
                    getActivity(), R.style.ConfirmReminderRewardDialog);

            View view = getActivity().getLayoutInflater()
                    .inflate(R.layout.confirm_reminder_layout, null, false);


            Button mBtnReminder = (Button) view.findViewById(R.id.btn_reminder);
            Button mBtnContinue = (Button) view.findViewById(R.id.btn_continue);
            Button mBtnIgnore = (Button) view.findViewById(R.id.btn_ignore);

            Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
            mBtnReminder.setTypeface(font);
            mBtnContinue.setTypeface(font);
            mBtnIgnore.setTypeface(font);

            mBtnReminder.setOnClickListener(clickListener);
            mBtnContinue.setOnClickListener(clickListener);
            mBtnIgnore.setOnClickListener(clickListener);

            _builder.setView(view);

            _alertDialog = _builder.create();
            _alertDialog.show();
        }
    }

    /**
     * Starts InviteRewardActivity through the host activity with request code 3298, so the result
     * arrives in the activity's onActivityResult and not this fragment's. The flag is set first
     * because dismiss() then runs onDismiss.
     */
    private void openInviteActivity(){
        mBtnAskDialogPressed = true;
        Intent i = new Intent(getContext(), InviteRewardActivity.class);
        // putExtra with a Loop compiles only because Loop is Parcelable or Serializable; the
        // receiving activity reads it under the key "loop_details".
        i.putExtra("loop_details", loop);

        getActivity().startActivityForResult(i, 3298);
        getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
        dismiss();
    }


    /**
     * Ignores taps while mAnimSet is running, so the invite activity is not opened in the middle
     * of the slide.
     */
    private void invitePeople() {

        if (!mAnimSet.isRunning()) {
            if (mNextStep) {
                mAnimSet.cancel();
                mAnimSet = null;

                dismiss();
            }
            else {
                openInviteActivity();
            }
        }
    }


    /**
     * For goals 2 and 3 no animation plays. Otherwise pos is the left offset that centres the
     * container: with a 1080 px screen and a 900 px container, pos = 90. The reward panel then
     * moves from x 90 to -1080, fully past the left edge, while the confirm panel moves from x 990
     * to 90 and fades from 0 to 1. The close and continue buttons shrink to zero scale, and the
     * set's listener then hides them.
     */
    private void animateFragmentReward(View v, int time) {

        if (rewardStarGoal == 2 || rewardStarGoal == 3) {
            if (mListener != null) {
                mListener.onContinueRewardStar();
            }
            dismiss();

        }
        else {
            int pos = (screenWidth - mFragmentContainer.getWidth()) / 2;

            ObjectAnimator animX = ObjectAnimator.ofFloat(v, "x", pos, -screenWidth);
            ObjectAnimator animX2 = ObjectAnimator.ofFloat(mConfirmExitContainer, "x", screenWidth - pos, pos);
            ObjectAnimator alpha2 = ObjectAnimator.ofFloat(mConfirmExitContainer, "alpha", 0f, 1f);
            // The confirm panel briefly passes its centred position and settles back.
            animX2.setInterpolator(new OvershootInterpolator());

            ObjectAnimator scaleXbtnClose = ObjectAnimator.ofFloat(mCloseBtn, "scaleX", 0f);
            ObjectAnimator scaleYbtnClose = ObjectAnimator.ofFloat(mCloseBtn, "scaleY", 0f);

            ObjectAnimator scaleXbtn = ObjectAnimator.ofFloat(mContinueStepBtn, "scaleX", 0f);
            scaleXbtn.setDuration(300);
            ObjectAnimator scaleYbtn = ObjectAnimator.ofFloat(mContinueStepBtn, "scaleY", 0f);
            scaleYbtn.setDuration(300);

            mAnimSet.setDuration(time);
            mAnimSet.playTogether(animX, animX2, alpha2,
                    scaleXbtnClose, scaleYbtnClose,
                    scaleXbtn, scaleYbtn);
            mAnimSet.start();
        }
    }

    /**
     * Read only in onCreateView, so a call after the view exists does not change the reward
     * fragment already shown.
     */
    public void setRewardLevel(int rewardLevel) {
        this.rewardLevel = rewardLevel;
    }

    public void setRewardGoal(int rewardStarGoal) {
        this.rewardStarGoal = rewardStarGoal;
    }

    public void setLoopInfo(Loop loop) {
        this.loop = loop;
    }
}
