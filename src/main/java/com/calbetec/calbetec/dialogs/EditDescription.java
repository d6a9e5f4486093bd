/*
 * Shows a frameless dialog whose description panel slides up from the bottom of the screen while
 * fading in. onCreate sets the style and captures the activity, onCreateDialog records the screen
 * size and input manager, onCreateView inflates the panel, and onStart starts the animation.
 * onEditDone rejects empty text with a toast; otherwise it packs the session id and text into a
 * JSONObject and closes through onEditCancel.
 */
package com.calbetec.calbetec.dialogs;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

public class EditDescription extends DialogFragment {

    private FragmentActivity context;
    private View view;
    private Dialog dialog;
    private int screenWidth;
    /**
     * Screen height in pixels; the panel's slide starts at this y, just below the visible area.
     */
    private int screenHeight;
    private RelativeLayout bottomDescriptionLayout;
    private AnimatorSet animSetDescriptionView;
    private EditText editDescriptionText;
    private TextView countDescriptionText;
    private InputMethodManager manager;
    private String mNewDescriptionText;

    public EditDescription(){
        super();
    }

    public static EditDescription newInstance(){
        EditDescription fragment = new EditDescription();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogEditDescriptionSlideAnim);
        context = getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the panel stays above it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.flag_loop_edit_description_dialog, container);
        bottomDescriptionLayout = (RelativeLayout) view.findViewById(R.id.bottomDescriptionLayout);
        editDescriptionText = (EditText) view.findViewById(R.id.editDescriptionText);
        countDescriptionText = (TextView) view.findViewById(R.id.countDescriptionText);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart runs on every start of the fragment, so the slide-in replays each time the
        // fragment is started again.
        showEditDescription();
    }

    /**
     * Hides the panel, clears focus from the input and dismisses through the Dialog stored in
     * onCreateDialog.
     */
    public void onEditCancel(View v){
        bottomDescriptionLayout.setVisibility(View.GONE);
        editDescriptionText.clearFocus();
        editDescriptionText.dispatchWindowFocusChanged(false);
        dialog.dismiss();

    }

    public void onEditDone(View v) {
        mNewDescriptionText = editDescriptionText.getText().toString();
        if (mNewDescriptionText.equals("")){
            Toast.makeText(context, R.string.err_must_specify_event_description, Toast.LENGTH_SHORT).show();
        }else{
            JSONObject params = new JSONObject();
            try {
                params.put("sessionId", SharedPreferencesManager.getSessionId(context.getApplicationContext()));
                params.put("description", mNewDescriptionText);
                // Closing happens inside the try block, so if building the JSONObject throws, the
                // dialog stays open.
                onEditCancel(v);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // slides the description panel up from the bottom of the screen while fading it in
    private void showEditDescription(){
        if (animSetDescriptionView == null){
            animSetDescriptionView = new AnimatorSet();
        }
        System.out.println("aaaaaaaaaaaaaaaa" + view.getHeight());
        System.out.println("aaaaaaaaaaaaaaaa" + view.getMeasuredHeight());
        // 220dp converted to pixels. With density 2.0 that is 440 px, so on a 1920 px tall screen
        // the panel's y animates from 1920 to 1480.
        int height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 220, getResources().getDisplayMetrics()));
        ObjectAnimator animEditDescriptionViewAlpha = ObjectAnimator.ofFloat(bottomDescriptionLayout, "alpha", 0.0f, 1.0f);
        ObjectAnimator animEditDescriptionView = ObjectAnimator.ofFloat(bottomDescriptionLayout, "y", screenHeight, (screenHeight - height));
        animSetDescriptionView.playTogether(animEditDescriptionViewAlpha, animEditDescriptionView);
        animSetDescriptionView.setInterpolator(new AccelerateDecelerateInterpolator());
        animSetDescriptionView.setDuration(500);
        animSetDescriptionView.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // The panel becomes visible only as the animation starts, at alpha 0, so it is
                // never seen at its resting place before sliding in.
                bottomDescriptionLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animSetDescriptionView.start();
    }

}
