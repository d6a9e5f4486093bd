/*
 * A caption-entry panel that starts gone and transparent, with its text field pushed up out of
 * view. setup must run before show or hide, since both play the animators and update the text view
 * that setup stores. show fades the panel in, slides the field down, lifts behindView and opens
 * the keyboard. hide reverses this, closes the keyboard and copies the cleaned caption, or the
 * hint, into update_text. cur_anims serves as a busy flag shared by both, and the done button
 * hands the cleaned text to the callback.
 */
package com.calbetec.calbetec.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbetec.calbetec.R;

public class AddCaption extends LinearLayout {

    /**
     * Built by setup. A one-value ObjectAnimator runs from the property's current value to that
     * value.
     */
    private ObjectAnimator open_anim;
    private View behindView;
    private ObjectAnimator close_anim;
    /**
     * Non-null while a show or hide animation runs. Both methods do nothing then, and the end
     * listener sets it back to null.
     */
    private AnimatorSet cur_anims;
    private View root;
    private TextView update_text;
    private float translateY;
    private Button done;

    private Dialog mDialogKeyboard;
    private CaptionCallback captionCallback;

    private TextView doneDescriptionButton;
    private EditText editDescriptionView;
    private TextView countDescriptionText;
    private int heightPixels;

    public AddCaption(Context context) {
        super(context);
        initLayout();
    }

    public AddCaption(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public AddCaption(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    /**
     * On show, behindView rises by translation; for example, 300 moves it to translationY -300. On
     * hide it returns to 0.
     */
    public void setup(View behindView, float translation, TextView update_text, Button done) {
        this.behindView = behindView;
        this.update_text = update_text;
        this.done = done;
        this.translateY = translation;

        open_anim = ObjectAnimator.ofFloat(behindView, "translationY", -translation);
        close_anim = ObjectAnimator.ofFloat(behindView, "translationY", 0);
    }

    private void initLayout() {
        // In the layout editor nothing is inflated, and the view fields stay null.
        if (isInEditMode())
            return;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        heightPixels = displayMetrics.heightPixels;

        // With attachToRoot true, inflate returns this view, so fading root fades the whole panel.
        root = LayoutInflater.from(getContext()).inflate(R.layout.add_caption, this, true);

        doneDescriptionButton = (TextView) findViewById(R.id.doneDescriptionButton);
        countDescriptionText = (TextView) findViewById(R.id.countDescriptionText);

        // Edit Description View

        editDescriptionView = (EditText) findViewById(R.id.editDescriptionView);
        editDescriptionView.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

                // The counter shows the cleaned length against 150. It only reports the length and
                // does not cut the text.
                String text = StringUtils.removeSpacesAndNewLines(s.toString());

                if(text.length() > 0) {
                    countDescriptionText.setText(text.length() + "/150");
                }else {
                    countDescriptionText.setText("0/150");
                }

            }
        });

        // measure(0,0) passes UNSPECIFIED for both sides, which gives the field's natural height
        // before layout. Adding the top margin yields the distance that hides it. The cast
        // requires the field's parent in add_caption to be a FrameLayout.
        editDescriptionView.measure(0,0);
        topHide = editDescriptionView.getMeasuredHeight();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) editDescriptionView.getLayoutParams();
        topHide += params.topMargin;

        editDescriptionView.setTranslationY( - topHide );


        // The panel starts transparent here and GONE below. show restores both.
        root.setAlpha(0);


        doneDescriptionButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {

                // Without a callback, a tap on the done text does nothing.
                if (captionCallback != null) {

                    String text = StringUtils.removeSpacesAndNewLines(editDescriptionView.getText().toString());
                    captionCallback.onDone(text);
                }
            }
        });


        setVisibility(GONE);
    }

    /**
     * This initializer runs right after super(), before the constructor body. The value initLayout
     * assigns therefore stays.
     */
    private int topHide = 0;

    public void show() {
        if (cur_anims == null) {
            cur_anims = new AnimatorSet();
            ObjectAnimator show_anim = ObjectAnimator.ofFloat(root, "alpha",
                    1);
            ObjectAnimator show_btn_anim = ObjectAnimator.ofFloat(editDescriptionView, "translationY", 0);
            // The fade, the field slide and behindView's lift share 200 ms.
            cur_anims.setDuration(200);
            cur_anims.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    cur_anims = null;
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            cur_anims.playTogether(open_anim, show_btn_anim, show_anim);
            cur_anims.start();

            // Focuses the field so the soft keyboard opens onto it.
            editDescriptionView.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editDescriptionView, InputMethodManager.SHOW_IMPLICIT);

            // Visible right after start, so the fade-in can be seen.
            setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (cur_anims == null) {
            cur_anims = new AnimatorSet();
            ObjectAnimator hide_anim = ObjectAnimator.ofFloat(root, "alpha",
                    0);
            ObjectAnimator hide_btn_anim = ObjectAnimator.ofFloat(editDescriptionView, "translationY", -topHide);
            // Hiding takes 400 ms, twice as long as showing.
            cur_anims.setDuration(400);
            cur_anims.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    cur_anims = null;

                    // GONE only after the fade-out ends, so the fade stays visible.
                    setVisibility(GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            cur_anims.playTogether(close_anim, hide_anim,hide_btn_anim);
            cur_anims.start();

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editDescriptionView.getWindowToken(), 0);

            // Tests the raw length before cleaning, so any typed character takes this branch.
            if(editDescriptionView.getText().length()>0) {
                update_text.setTextColor(Color.parseColor("#FFFFFF"));

                String text = StringUtils.removeSpacesAndNewLines(editDescriptionView.getText().toString());
                update_text.setText(text);

                if(done != null) {
                    done.setEnabled(true);
                    // done is enabled in both branches. Only its color shows whether a caption was
                    // typed.
                    done.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.create_loop_blue));
                }

            }else{
                update_text.setTextColor(ContextCompat.getColor(getContext(), R.color.text_grey_color));
                // Shows the field's hint as a placeholder, so the field in add_caption needs a
                // hint.
                update_text.setText(editDescriptionView.getHint().toString());

                if(done != null) {
                    done.setEnabled(true);
                    done.setTextColor(ContextCompat.getColor(getContext(), R.color.text_selector_grey_light_color));
                }
            }
        }
    }

    /**
     * True from the show call until hide's animation ends.
     */
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Uses the same cleaning as the counter and the done callback.
     */
    public String getText() {
        return StringUtils.removeSpacesAndNewLines(editDescriptionView.getText().toString());
    }

    /**
     * setText fires the watcher, so the counter returns to "0/150".
     */
    public void resetText() {
        editDescriptionView.setText("");
    }

    public void setCallback(CaptionCallback captionCallback) {
        this.captionCallback = captionCallback;
    }

    /**
     * Replaces the button from setup. With null, hide skips the button.
     */
    public void setButtonDone(Button btn) {
        this.done = btn;

    }

    public interface CaptionCallback {
        public void onDone(String str);
    }


}
