/*
 * Lets the user write or edit either a link post or a text post for an event, sends it to the
 * server and hands the result back to the calling screen. onCreate reads the mode from the intent
 * extras or from saved state, sets up the single EditText and starts loading a blurred window
 * background; in edit mode it also fetches either the link preview or the post body. In link mode
 * every keystroke restarts a one-second Timer, and when the Timer fires the text is checked
 * against Patterns.WEB_URL and GetOpenGraphUrlInfo fills the preview views and an
 * OpenGraphLinkRequest, then sets mLoadedUrl. One EditText serves two fields: switchDetails swaps
 * its content between mTitleOrLinkText and mTitleOrPostText, and mTitleOrLinkIsSelected records
 * which one is showing. submit builds a PostRequest and runs AddLink or AddPost, whose
 * onPostExecute sets the activity result and finishes on success.
 */
package com.calbetec.calbetec.controllers.loop;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.OpenGraphLinkRequest;
import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.utils.Constants;
import com.calbetec.calbetec.utils.ImageUtils;
import com.calbetec.calbetec.utils.StringUtils;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoopPostActivity extends NotifiableActionBarActivity {

    /**
     * Starts at -1, but getLong returns 0 when the "EVENT_ID" extra is absent. It is sent to the
     * server only for new posts; edits send postId instead.
     */
    private long eventId = -1;
    /**
     * Id of the post or link being edited. It is sent as "postId" or "linkId" in edit mode and is
     * always echoed back in the result intent.
     */
    private long postId;
    private String mLastValidUrl = "";
    /**
     * When true, the server's update endpoints are used and the stored text, and the preview or
     * body, are loaded at start.
     */
    private boolean editPostMode;

    private ImageView imgUserProfile;
    private EditText postCommentText;
    private ProgressBar progressBar;
    private TextView postcharcountTextView;

    /**
     * A numeric type read from the extras. It is saved with the instance state and returned in the
     * result as "type", but it does not drive any branch here.
     */
    private int postType;
    private String eventName;

    private int screenWidth;
    private int screenHeight;

    private Button mGoNext;
    private Button mAddPost;

    private TextView mUrlTitle;
    private TextView mUrlDescription;
    private ImageView mUrlImageView;

    /**
     * Either "link" or "post". Almost every branch compares against these two literals. A link
     * post's second field is its title, and a text post's second field is its body.
     */
    private String mPostType;
    private String mBackgroundImageName;

    private RelativeLayout mLinkBlock;
    private LinearLayout bottomBar;

    /**
     * True while the EditText shows the first field, which is the title of a text post or the URL
     * of a link post. Both the TextWatcher and the key listener use it to decide where the typed
     * text belongs.
     */
    private boolean mTitleOrLinkIsSelected = true;
    private String mTitleOrLink;
    /**
     * Holds the text post's title or the link's URL. The TextWatcher and switchDetails keep it in
     * sync with the EditText.
     */
    private String mTitleOrLinkText = "";
    /**
     * Holds the text post's body or the link post's title. A text post's body is stored as typed,
     * while the link title has spaces and newlines removed by the TextWatcher.
     */
    private String mTitleOrPostText = "";

    /**
     * Character limit for the post title and the link title. switchDetails resets it to 150 for
     * the link title.
     */
    private int mTitleLimit = 150;
    /**
     * When true, the counter reads "n/limit" and onTextChanged cuts longer text; when false, the
     * counter shows the bare length.
     */
    private boolean mHasLimit;

    /**
     * Taken from the extras and returned unchanged in the result as "comment_position".
     */
    private int mPostPosition;

    private TextView text_post_tip;
    /**
     * Set from preferences in showTip; it is true once the tip has finished fading in on some
     * earlier run.
     */
    private boolean showPostTipFirstTime;


    private final OkHttpClient client = new OkHttpClient();




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loop_post);


        // From Lollipop on, the window draws the system bar background and the status bar gets a
        // transparent colour, so the blurred window background shows behind it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.transparent_background));
        }

        // Get screen width and height.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;


        // On a fresh start every value comes from the intent extras. After recreation the values
        // come from the saved bundle, except postType, which is always read from the intent.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            // Without extras nothing below could be set up, so the activity closes at once and
            // returns before it touches any view.
            if(extras == null) {
                this.finish();
                return;
            } else {
                eventId = extras.getLong("EVENT_ID");
                postId = extras.getLong("loop_post_id_key");
                postType = extras.getInt("post_type_num");
                editPostMode = extras.getBoolean("loop_post_edit_mode");
                eventName = extras.getString("EVENT_MORE_INFO");
                mPostType = extras.getString("loop_post_type");
                mBackgroundImageName = extras.getString("loop_background_image");
                // Defaults to true when the caller does not say whether the edited link had a
                // photo.
                mLinkWithPhoto = extras.getBoolean("post_link_with_photo", true);
                // Both text fields default to "", so the later length() and equals calls get a
                // non-null string whenever the key is absent.
                mTitleOrLinkText = extras.getString("loop_post_edit_title_or_link","");
                mTitleOrPostText = extras.getString("loop_post_edit_title_or_post","");
                mPostPosition = extras.getInt("comment_position");

            }
        } else {
            eventId = savedInstanceState.getLong("EVENT_ID");
            postId = savedInstanceState.getLong("loop_post_id_key");
            postType = getIntent().getExtras().getInt("post_type_num");
            editPostMode = savedInstanceState.getBoolean("loop_post_edit_mode");
            eventName = savedInstanceState.getString("EVENT_MORE_INFO");
            mPostType = savedInstanceState.getString("loop_post_type");
            mBackgroundImageName = savedInstanceState.getString("loop_background_image");
            mLinkWithPhoto = savedInstanceState.getBoolean("post_link_with_photo",true);
            // urlImage is restored only here. On a fresh start it keeps its initial "" until a
            // preview is parsed.
            urlImage = savedInstanceState.getString("post_image_url");
            mTitleOrLinkText = savedInstanceState.getString("loop_post_edit_title_or_link","");
            mTitleOrPostText = savedInstanceState.getString("loop_post_edit_title_or_post","");
            mPostPosition = savedInstanceState.getInt("comment_position");

        }

        ImageButton mSwitchDetails = (ImageButton) findViewById(R.id.switchDetails);

        mGoNext = (Button) findViewById(R.id.goNext);
        mAddPost = (Button) findViewById(R.id.addPost);

        text_post_tip = (TextView) findViewById(R.id.text_post_tip);
        mLinkBlock = (RelativeLayout) findViewById(R.id.link_block);
        imgUserProfile = (ImageView) findViewById(R.id.post_comment_user_pic);
        postCommentText = (EditText) findViewById(R.id.post_comment_text);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBarImage = (ProgressBar) findViewById(R.id.progressBarImage);
        postcharcountTextView  = (TextView) findViewById(R.id.postcharcount);
        bottomBar = (LinearLayout) findViewById(R.id.bottomBar);


        // This runs before the TextWatcher is attached near the end of onCreate. So this setText
        // fires no listener and schedules no link check.
        if ( (mTitleOrLinkText != null) && (mTitleOrLinkText.length() > 0) ) {

            postCommentText.setText(mTitleOrLinkText);

        }



        // Created up front so that submit and the preview code find a request object before any
        // preview has loaded.
        openGraphLinkRequest = new OpenGraphLinkRequest();

        // In link mode the URL field has no length limit and shows a bare count. The details
        // switch is visible and Next is hidden, and the keyboard is set up for URIs with no
        // suggestions.
        if (mPostType.equals("link")) {

            mTitleLimit = 150;
            enablePostButton(false);
            mSwitchDetails.setVisibility(View.VISIBLE);


            mGoNext.setVisibility(View.GONE);
            postCommentText.setHint( getResources().getString(R.string.loop_post_link_hint));

            mHasLimit = false;
            postcharcountTextView.setText("0");

            mUrlImageView = (ImageView) findViewById(R.id.url_image_view);
            mUrlTitle = (TextView) findViewById(R.id.url_title);
            mUrlDescription = (TextView) findViewById(R.id.url_description);

            postCommentText.setInputType( InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_URI);
            postCommentText.setSingleLine(false);

        }
        else if (mPostType.equals("post")) {
            mTitleLimit = 150;
            enablePostButton(false);

            mSwitchDetails.setVisibility(View.GONE);

            mGoNext.setVisibility(View.VISIBLE);
            mAddPost.setEnabled(false);
            postCommentText.setHint(getResources().getString(R.string.text_post_title_hint));

            mHasLimit = true;
            postcharcountTextView.setText( "0" + "/" + Integer.toString(mTitleLimit) );

            // The LengthFilter stops input beyond the limit, so the cut in onTextChanged is a
            // second guard for text that arrives some other way.
            postCommentText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mTitleLimit)});

        }





        // In edit mode the stored first field is put back with the cursor at its end. A text post
        // then fetches its body, and a link post fetches its preview at once without waiting for
        // the Timer.
        if (editPostMode) {

            postCommentText.setText(mTitleOrLinkText);
            postCommentText.setSelection(mTitleOrLinkText.length());

            if (mPostType.equals("post")) {
                postcharcountTextView.setText( Integer.toString(mTitleOrLinkText.length()) + "/" + Integer.toString(mTitleLimit) );

                // Only mTitleOrPostText is filled when the reply arrives; the body appears on
                // screen when the user presses Next.
                getPostContent();
            }
            else {
                mLastValidUrl = mTitleOrLinkText;
                // The target URL goes into the constructor, so an empty argument array is enough
                // for execute.
                new GetOpenGraphUrlInfo(mLastValidUrl).execute(new JSONObject[0]);
                postcharcountTextView.setText(String.format("%s",Integer.toString(mTitleOrLinkText.length())));
            }
            // In edit mode Add is enabled right away, before the preview or the body has arrived.
            enablePostButton(true);
        }


        // The stored profile picture URL is decoded before Glide loads it, and the result is
        // cropped into a 120 by 120 bitmap.
        String userProfileUrlPic = Uri.decode(SharedPreferencesManager.getProfilePictureUrl(getApplicationContext()));

        // User profile picture
        Glide.with(getApplicationContext())
                .load(userProfileUrlPic)
                .asBitmap()
                .centerCrop()
                .into(new SimpleTarget<Bitmap>(120, 120) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // The bitmap is set directly because the target is a SimpleTarget and not
                        // the ImageView, so Glide does not manage the view here.
                        imgUserProfile.setImageBitmap(resource);
                    }
                });


        // The blur is built off the UI thread. Only when it succeeds does the window background
        // change and the tip start to show.
        new LoadBlurLoopImage().execute(new String[] {mBackgroundImageName});


        postCommentText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                String text = s.toString();

                if ((mTitleOrLinkIsSelected) && (mPostType.equals("link"))) {
                    // A URL check is scheduled only while the URL field of a link post is showing;
                    // typing the link title never triggers a preview fetch.
                    processLinkAfterTextChanged(text);
                }

                if (text.length() > 0 && text.length() <= mTitleLimit) {

                    if (mTitleOrLinkIsSelected) {
                        // Titles and URLs lose their spaces and newlines, while a text post's body
                        // is kept as typed so its line breaks survive.
                        mTitleOrLinkText = StringUtils.removeSpacesAndNewLines(text);
                    } else {
                        if (mPostType.equals("link")) {
                            mTitleOrPostText = StringUtils.removeSpacesAndNewLines(text);
                        }
                        else {
                            mTitleOrPostText = text;
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The pending link check is cancelled first and afterTextChanged schedules a new
                // one, so only the last keystroke's check runs. For example, if "abc" is typed
                // quickly, the checks for "a" and "ab" never fire.
                if (timer != null) {
                    timer.cancel();
                }

                String text = s.toString();

                if (!text.isEmpty()) {

                    if (mHasLimit) {
                        // Too-long text is cut with setText, which calls this watcher again with
                        // exactly mTitleLimit characters. The counter is updated on that second
                        // pass.
                        if (text.length() > mTitleLimit) {
                            postCommentText.setText(text.substring(0, mTitleLimit));
                        }
                        else {
                            postcharcountTextView.setText((text.length()) + "/" + Integer.toString(mTitleLimit));
                        }
                    }
                    else {
                        postcharcountTextView.setText((text.length()) + "");
                    }

                    // A link post can be sent only once its preview has loaded and no AddLink
                    // request is running.
                    if ( (mPostType.equals("link")) && (mLoadedUrl) && (add_link_task == null) ) {
                        enablePostButton(true);
                    }
                    else if (mPostType.equals("post")) {
                        // For a text post, a non-empty title enables Add. While the body is
                        // showing, Add depends on the stored title instead, so a post always has a
                        // title.
                        if (mTitleOrLinkIsSelected) {
                            enablePostButton(true);
                        }
                        else {
                            // Mira si Post title no vacio.
                            if (mTitleOrLinkText.isEmpty()) {
                                enablePostButton(false);
                            }
                            else {
                                enablePostButton(true);
                            }
                        }
                    }
                    else {
                        // This covers a link post whose preview has not loaded, or whose AddLink
                        // request is still running.
                        enablePostButton(false);
                    }
                } else {

                    if (mHasLimit) {
                        postcharcountTextView.setText("0" + "/" + Integer.toString(mTitleLimit));
                    }
                    else {
                        postcharcountTextView.setText("0");
                    }
                    // An emptied link-title field keeps Add enabled once the preview has loaded.
                    // When the URL field itself is cleared, afterTextChanged next clears
                    // mLoadedUrl, and the Timer later turns Add off.
                    if ( (mPostType.equals("link")) && (mLoadedUrl) && (add_link_task == null) ) {
                        enablePostButton(true);
                    }
                    else if (mPostType.equals("post")) {
                        if (mTitleOrLinkIsSelected) {
                            // An empty title field disables Add for a text post.
                            enablePostButton(false);
                        }
                        else {
                            // Mira si Post title no vacio.
                            if (mTitleOrLinkText.isEmpty()) {
                                enablePostButton(false);
                            }
                            else {
                                enablePostButton(true);
                            }
                        }
                    }
                    else {
                        enablePostButton(false);
                    }

                }

                // Salvamos
                if (mTitleOrLinkIsSelected) {
                    // Unlike afterTextChanged, this stores the text at any length, including
                    // empty, so clearing a field also clears its stored value.
                    mTitleOrLinkText = StringUtils.removeSpacesAndNewLines(text);
                } else {
                    if (mPostType.equals("link")) {
                        mTitleOrPostText = StringUtils.removeSpacesAndNewLines(text);
                    }
                    else {
                        mTitleOrPostText = text;
                    }

                }
            }
        });

        postCommentText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Swallow "enter" while editing a post title or a link.
                if (((mPostType.equals("post")) && (mTitleOrLinkIsSelected)) || (mPostType.equals("link"))) {
                    // If the event is a key-down event on the "enter" button
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        // Returning true consumes Enter so no newline is inserted. Keys in a text
                        // post's body field fall through to false and are handled normally.
                        return true;
                    }
                }
                return false;
            }
        });

    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores every value under the same key that onCreate reads back on recreation. The
        // preview state, such as mLoadedUrl and openGraphLinkRequest, is not among them, so after
        // recreation it starts over.
        outState.putString("EVENT_MORE_INFO", eventName);
        outState.putBoolean("loop_post_edit_mode", editPostMode);
        outState.putLong("EVENT_ID", eventId);
        outState.putLong("loop_post_id_key", postId);
        outState.putInt("post_type_num", postType);
        outState.putString("loop_post_type", mPostType);
        outState.putString("loop_background_image", mBackgroundImageName);
        outState.putBoolean("post_link_with_photo",mLinkWithPhoto);
        outState.putString("loop_post_edit_title_or_link",mTitleOrLinkText);
        outState.putString("loop_post_edit_title_or_post",mTitleOrPostText);
        outState.putString("post_image_url",urlImage);
        outState.putInt("comment_position",mPostPosition);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The Glide request on the profile image is cleared and its bitmap dropped. Any exception
        // during teardown is ignored.
        try {
            if (imgUserProfile != null) {
                Glide.clear(imgUserProfile);
                imgUserProfile.setImageBitmap(null);
            }
        }
        catch(Exception e) {}

    }

    @Override
    protected void onResume() {
        super.onResume();
        // processLinkAfterTextChanged always replaces the timer before scheduling on it, so this
        // instance only matters for the cancel in onTextChanged.
        if (timer == null) {
            timer = new Timer();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This stops a pending link check from firing while the activity is in the background. The
        // field is not cleared, but no task is ever scheduled on this instance again, because
        // processLinkAfterTextChanged makes a new Timer first.
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Fades the tip out over 100 ms and then removes it from the layout so it takes no space.
     */
    private void hideTip()
    {
        if(text_post_tip != null) {
            text_post_tip.animate()
                    .alpha(0.0f)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            text_post_tip.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    })
                    .setDuration(100).start();
        }

    }
    /**
     * Kept so that showTip does not start a second animation while one is still running.
     */
    private AnimatorSet animTipSet;


    /**
     * When status is true, the tip fades from 0 to 1 alpha after a 1.5 s delay over 1.6 s with an
     * overshoot, and on completion the preference records that it was shown. When status is false,
     * it fades from 1 to 0 and is then removed from the layout.
     */
    private void showTip(final boolean status)
    {
        if(text_post_tip != null) {

            if ((animTipSet == null) || (!animTipSet.isRunning())) {

                // A true value means the tip has already completed a fade-in on an earlier run, so
                // nothing is animated.
                showPostTipFirstTime = SharedPreferencesManager.getShowPostTipHint(this);

                if (!showPostTipFirstTime) {
                    float init = 0f;
                    float end = 1f;
                    int offset = text_post_tip.getTop() - text_post_tip.getHeight();
                    int top = text_post_tip.getTop();

                    // For a fade-out the two ends are swapped, giving alpha from 1 to 0.
                    if (!status) {
                        end = init;
                        init = 1f;
                    }

                    ObjectAnimator animalpha = ObjectAnimator.ofFloat(text_post_tip, "alpha", init, end);

                    animTipSet = new AnimatorSet();
                    animTipSet.playTogether(animalpha);
                    animTipSet.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            if (status) {
                                // The tip is made visible only when the fade-in starts, so it does
                                // not show at full alpha during the 1.5 s delay.
                                text_post_tip.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (!status) {
                                text_post_tip.setVisibility(View.GONE);
                            } else {
                                // The flag is saved only when the fade-in ends. If the activity
                                // closes earlier, the tip shows again next time.
                                SharedPreferencesManager.setShowPostTipHint(LoopPostActivity.this, true);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });

                    animTipSet.setInterpolator(new OvershootInterpolator());
                    animTipSet.setStartDelay(1500);
                    animTipSet.setDuration(1600);
                    animTipSet.start();
                }
            }
        }
    }



    /**
     * Builds the blurred background drawable on a worker thread. Any failure yields null, which
     * leaves the default background and shows no tip.
     */
    private class LoadBlurLoopImage extends AsyncTask<String, Void, Drawable> {

        @Override
        protected Drawable doInBackground(String... arg0) {

            Drawable drawbale = null;

            try {
                drawbale = ImageUtils.getTempBlurPicture(LoopPostActivity.this, arg0[0]);
            } catch (Exception e) {
            }

            return drawbale;
        }

        @Override
        protected void onPostExecute(Drawable result) {

            super.onPostExecute(result);

            if (result != null) {

                // Setting the window background runs in onPostExecute because it touches the
                // window on the UI thread.
                getWindow().setBackgroundDrawable(result);

                showTip(true);


            }

        }
    }


    private void setAddPostResult() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("total_comments", mUpdatesCount);
        resultIntent.putExtra("postId", postId);
        resultIntent.putExtra("type", postType);
        resultIntent.putExtra("mTitleOrLinkText", mTitleOrLinkText);
        resultIntent.putExtra("mTitleOrPostText", mTitleOrPostText);
        resultIntent.putExtra("comment_position", mPostPosition);
        resultIntent.putExtra("new_link_info", openGraphLinkRequest);
        setResult(RESULT_OK, resultIntent);
    }

    /**
     * Stays 0 unless the server's reply contains "updatesCount".
     */
    private int mUpdatesCount = 0;

    /**
     * The button is made enabled and clickable together, and its text colour shows the state
     * because the button stays visible either way.
     */
    private void enablePostButton(boolean status) {
        mAddPost.setEnabled(status);
        mAddPost.setClickable(status);

        if (status) {
            mAddPost.setTextColor(getResources().getColor(R.color.send_button_background));
        }
        else {
            mAddPost.setTextColor(getResources().getColor(R.color.loop_feed_text_dark_grey_color));
        }
    }


    /**
     * Shared by onTextChanged (cancel), processLinkAfterTextChanged (replace and schedule),
     * onPause (cancel) and onResume (create).
     */
    private Timer timer = null;
    /**
     * A link check runs this long after the last keystroke.
     */
    private final long DELAY = 1000;
        // milliseconds
    private Drawable mDrawableImage = null;
    /**
     * Holds the preview image URL, taken from openGraph first, then hybridGraph, then
     * htmlInferred's image_guess. setDisableGreyUrlBoxEnableImage reloads from it when nothing is
     * cached.
     */
    private String urlImage = "";
    /**
     * Read only in link edit mode, to decide whether the stored preview image is shown or the grey
     * no-photo box.
     */
    private boolean mLinkWithPhoto = true;
    private ProgressBar progressBarImage;

    private OpenGraphLinkRequest openGraphLinkRequest;
    /**
     * Set to true only after a preview reply has been parsed. It gates the Add button and submit
     * for link posts.
     */
    private boolean mLoadedUrl = false;
    /**
     * While true, swichImage ignores taps. It becomes true only when a new link's image fails to
     * load.
     */
    private boolean mInvalidImage = true;
    private boolean mIsFirstLettrCapitalized = false;
    private boolean mesure = false;
    private void processLinkAfterTextChanged(final String s) {
        // Cleared at once, so Add cannot use the previous preview while the new text waits for its
        // check.
        mLoadedUrl = false;


        // Validate and load the link once typing pauses.
        timer = new Timer();
        // The task runs on the Timer's own thread, so all view work is posted back to the UI
        // thread.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {

                        // Surrounding whitespace is dropped before the check, so " example.com "
                        // is tested as "example.com".
                        String link = s.trim();

                        // VALID LINK
                        boolean isValidLink = getValidUrl(link);

                        if (link.equals("https://")) {
                            isValidLink = false;
                        }
                        if (link.equals("http://")) {
                            isValidLink = false;
                        }
                        if (link.equals("https:/")) {
                            isValidLink = false;
                        }
                        if (link.equals("http:/")) {
                            isValidLink = false;
                        }
                        if (link.equals("http://www.")) {
                            isValidLink = false;
                        }
                        if (link.equals("http://www")) {
                            isValidLink = false;
                        }
                        if (link.equals("https://www.")) {
                            isValidLink = false;
                        }
                        if (link.equals("https://www")) {
                            isValidLink = false;
                        }

                        if (link.equals("Https://")) {
                            isValidLink = false;
                        }
                        if (link.equals("Http://")) {
                            isValidLink = false;
                        }
                        if (link.equals("Https:/")) {
                            isValidLink = false;
                        }
                        if (link.equals("Http:/")) {
                            isValidLink = false;
                        }
                        if (link.equals("Http://www.")) {
                            isValidLink = false;
                        }
                        if (link.equals("Http://www")) {
                            isValidLink = false;
                        }
                        if (link.equals("Https://www.")) {
                            isValidLink = false;
                        }
                        if (link.equals("Https://www")) {
                            isValidLink = false;
                        }


                        if (link.equals("Www.")) {
                            isValidLink = false;
                        }




                        if (isValidLink) {

                            if (!link.startsWith("http://")
                                    && !link.startsWith("https://")
                                    && !link.startsWith("Http://")
                                    && !link.startsWith("Https://")
                                    ) {
                                link = "http://".concat(link);
                            }


                            mLastValidUrl = s;

                            // The previous preview is cleared before the new fetch so that an old
                            // title, description or image never shows next to a new link.
                            mInvalidImage = false;
                            mLoadedUrl = false;
                            mDrawableImage = null;
                            mUrlImageView.setImageBitmap(null);
                            mUrlImageView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                            mUrlImageView.setImageDrawable(null);
                            mUrlTitle.setText("");
                            mUrlDescription.setText("");

                            urlImage = "";

                            // A fresh request object stops fields of the previous link, such as
                            // site_name, from carrying over.
                            if (openGraphLinkRequest != null) {
                                openGraphLinkRequest = null;
                                openGraphLinkRequest = new OpenGraphLinkRequest();
                            }
                            // GetOpenGraphUrlInfo.onPostExecute hides the spinner again on every
                            // path.
                            progressBar.setVisibility(View.VISIBLE);
                            // This overwrites the assignment above with the prefixed form, which
                            // is what submit checks again.
                            mLastValidUrl = link;

                            new GetOpenGraphUrlInfo(mLastValidUrl).execute(new JSONObject[0]);
                        } else {
                            // For invalid text the preview is cleared the same way, so no stale
                            // preview stays beside text that is not a link.
                            mInvalidImage = false;
                            mLoadedUrl = false;


                            mUrlTitle.setText("");
                            mUrlDescription.setText("");
                            mDrawableImage = null;
                            mUrlImageView.setImageBitmap(null);
                            mUrlImageView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                            mUrlImageView.setImageDrawable(null);

                            urlImage = "";

                            if (openGraphLinkRequest != null) {
                                openGraphLinkRequest = null;
                                openGraphLinkRequest = new OpenGraphLinkRequest();
                            }

                            // mLoadedUrl was just set to false, so this branch always disables
                            // Add.
                            if ((mPostType.equals("link")) && (mLoadedUrl) && (add_link_task == null)) {
                                enablePostButton(true);
                            } else {
                                enablePostButton(false);
                            }
                        }

                    }
                });
            }
        }, DELAY);
    }

    /**
     * Sends a link post to "/updateLink" when editing or to "/addLinkToLoop" otherwise. params[0]
     * is the body built by PostRequest.getPost in submit.
     */
    private class AddLink extends AsyncTask<String, Void, Integer> {

        private JSONResponse response;
        private final boolean edit;

        public AddLink(boolean edit) {
            this.edit = edit;
            // The task is built in submit on the UI thread, so the button is swapped for the
            // spinner before execute is called.
            LoopPostActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initLoading();
                }
            });
        }


        @Override
        protected Integer doInBackground(String... params) {
            response = JSONResponse.post(Constants.EVENT_URL.concat(this.edit ? "/updateLink" : "/addLinkToLoop"), params[0]);

            // Success maps to 1 and failure to -1; onPostExecute handles only these two values.
            return response.isSuccessfull() ? 1 : -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // On success the count is stored if present, the result is set and the activity
            // closes. A JSONException leaves the activity open, and the endLoading call below
            // still runs.
            if (result == 1) {
                try {
                    JSONObject res = response.getObjectResponse();

                    if (res.has("updatesCount")) {
                        mUpdatesCount = res.getInt("updatesCount");

                    }

                    endLoading();
                    setAddPostResult();
                    finish();
                } catch (JSONException e) {

                }

            } else if (result == -1) {
                // submit cleared mLoadedUrl to block a second tap, so it is set again here to let
                // the user retry after the warning.
                mLoadedUrl = true;
                showSimpleWarning(getString(R.string.msg_comments_error));
            }

            // endLoading runs on every path, so the Add button always comes back.
            LoopPostActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    endLoading();
                }
            });

            // Clearing the task lets the TextWatcher and submit treat the link as ready to send
            // again.
            add_link_task = null;
        }
    }

    /**
     * Shows the Add button again and hides the shared progress bar, which the preview fetch also
     * uses.
     */
    private void endLoading() {
        mAddPost.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the Add button while a send request runs, so it cannot be tapped again.
     */
    private void initLoading() {
        mAddPost.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);

    }


    private AddLink add_link_task;
    private AddPost add_post_task;


    /**
     * Closes without calling setResult, so the caller receives RESULT_CANCELED.
     */
    public void goBack(View v) {
        finish();
    }

    // Widget GUI, show title/link or post
    public void switchDetails(View v) {

        // The Next button toggles a text post between its title and its body. Any other view
        // reaching here, such as the details switch, toggles a link post between its URL and its
        // title.
        if (v.getId() == R.id.goNext) {

            if (mPostType.equals("post")) {

                if (mTitleOrLinkIsSelected) {

                    ((Button)v).setText("Back");


                    // The body has no length limit, so the filter is removed and mHasLimit is
                    // cleared before the body text is set.
                    postCommentText.setFilters(new InputFilter[] {});
                    mHasLimit = false;
                    // Hide title
                    mTitleOrLinkIsSelected = false;

                    // The flag was flipped just above, so the setText calls that follow fire the
                    // TextWatcher as body input and cannot overwrite the title saved here.
                    mTitleOrLinkText = StringUtils.removeSpacesAndNewLines(postCommentText.getText().toString());

                    if (mTitleOrPostText.equals("")) {
                        postCommentText.setHint( getResources().getString(R.string.text_post_more_hint));
                        postCommentText.setText("");
                        postcharcountTextView.setText("0");
                    }
                    else {
                        postCommentText.setHint( getResources().getString(R.string.text_post_more_hint));
                        postCommentText.setText(mTitleOrPostText);
                        postCommentText.setSelection(mTitleOrPostText.length());
                        // The body counter shows a bare length because it has no limit.
                        postcharcountTextView.setText( Integer.toString(mTitleOrPostText.length()) );
                    }


                    postCommentText.requestFocus();

                }
                else {

                    ((Button)v).setText("Next");

                    // The title limit is put back before the title text is restored. The body is
                    // saved as typed, keeping its line breaks.
                    postCommentText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mTitleLimit)});
                    mHasLimit = true;
                    // Show title
                    mTitleOrLinkIsSelected = true;

                    mTitleOrPostText = postCommentText.getText().toString();

                    if (mTitleOrLinkText.equals("")) {
                        postCommentText.setHint(getResources().getString(R.string.text_post_title_hint));
                        postCommentText.setText("");
                        postcharcountTextView.setText("0" + "/" + Integer.toString(mTitleLimit));
                    }
                    else {
                        postCommentText.setHint(getResources().getString(R.string.text_post_title_hint));
                        postCommentText.setText(mTitleOrLinkText);
                        postCommentText.setSelection(mTitleOrLinkText.length());
                        postcharcountTextView.setText(Integer.toString(mTitleOrLinkText.length()) + "/" + Integer.toString(mTitleLimit));
                    }

                    postCommentText.requestFocus();

                }


            }
        }
        else {
            if (mPostType.equals("link")) {

                if (mTitleOrLinkIsSelected) {

                    // The link's title gets the 150 character limit and sentence capitalisation,
                    // while the URL field has neither.
                    mHasLimit = true;
                    mTitleLimit = 150;
                    postCommentText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(mTitleLimit)});


                    ((ImageButton)v).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_toolbarlinkico, null));

                    // Hide title
                    mTitleOrLinkIsSelected = false;

                    // The URL is taken here as typed, replacing the stripped form that the
                    // TextWatcher stored earlier.
                    mTitleOrLinkText = postCommentText.getText().toString();


                    if (mTitleOrPostText.equals("")) {

                        postCommentText.setHint(getResources().getString(R.string.text_link_title_hint));
                        postCommentText.setText("");
                        postcharcountTextView.setText("0" + "/" + Integer.toString(mTitleLimit));
                    }
                    else {
                        postCommentText.setHint(getResources().getString(R.string.text_link_title_hint));
                        postCommentText.setText(mTitleOrPostText);
                        postCommentText.setSelection(mTitleOrPostText.length());
                        postcharcountTextView.setText( Integer.toString(mTitleOrPostText.length()) + "/" + Integer.toString(mTitleLimit) );
                    }


                    // A plain input type without URI flags lets the keyboard offer normal text
                    // entry for the title.
                    postCommentText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    postCommentText.setSingleLine(false);

                    postCommentText.requestFocus();

                }
                else {

                    // Going back to the URL field removes the limit. Because the flag is set
                    // before setText, restoring the URL goes through the TextWatcher and schedules
                    // a fresh preview check.
                    mHasLimit = false;
                    postCommentText.setFilters(new InputFilter[]{});

                    ((ImageButton)v).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_texticon, null));

                    // Show title
                    mTitleOrLinkIsSelected = true;

                    mTitleOrPostText = postCommentText.getText().toString();


                    if (mTitleOrLinkText.equals("")) {

                        postCommentText.setHint(getResources().getString(R.string.loop_post_link_hint));
                        postCommentText.setText("");
                        postcharcountTextView.setText("0");
                    }
                    else {
                        postCommentText.setHint(getResources().getString(R.string.loop_post_link_hint));
                        postCommentText.setText(mTitleOrLinkText);
                        postCommentText.setSelection(mTitleOrLinkText.length());
                        postcharcountTextView.setText( Integer.toString(mTitleOrLinkText.length()) );
                    }


                    // The URI input type without suggestions is restored for the link field.
                    postCommentText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_URI);
                    postCommentText.setSingleLine(false);

                    postCommentText.requestFocus();

                }


            }
        }


    }

    public void submit(View v) {

        // A link post is sent only when its preview has loaded and no AddLink request is running.
        // Otherwise nothing happens for a link post.
        if ( (mPostType.equals("link")) && (mLoadedUrl) && (add_link_task == null) ) {

            // The debounced form of the link is checked against Patterns.WEB_URL once more; a
            // mismatch only shows a toast.
            if (checkUrlIsValid(mLastValidUrl)) {
                try {
                    // NEW LINK POST REQUEST
                    PostRequest postRequest = new PostRequest()
                            .addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext()));

                    // An edit identifies the existing link by "linkId", while a new link is
                    // attached to the event by "eventId".
                    if (editPostMode) {
                        postRequest.addPostEntity("linkId", postId);
                    } else {
                        postRequest.addPostEntity("eventId", eventId);
                    }


                    // Anado http si no lo tiene
                    if (!mTitleOrLinkText.startsWith("http://")  && !mTitleOrLinkText.startsWith("https://")
                            && !mTitleOrLinkText.startsWith("Http://") && !mTitleOrLinkText.startsWith("Https://") ) {
                        mTitleOrLinkText = "http://".concat(mTitleOrLinkText);
                    }

                    // "url" is the field text, while "title" is the link title the user typed,
                    // which may be empty.
                    postRequest.addPostEntity("url", mTitleOrLinkText);
                    postRequest.addPostEntity("title", mTitleOrPostText);
                    postRequest.addPostEntity("url_title", openGraphLinkRequest.title);


                    // An image URL is sent only while the preview is in photo state and an image
                    // was found; otherwise an empty string is sent.
                    if ((openGraphLinkRequest.withImage) && !(openGraphLinkRequest.image.equals(""))) {
                        postRequest.addPostEntity("url_image", openGraphLinkRequest.image);
                    } else {
                        postRequest.addPostEntity("url_image", "");
                    }


                    // For the site name "YouTube", the link also goes out as "url_video", the type
                    // becomes "video" and "videoType" is 1. Every other site gets an empty video
                    // URL, the preview type and 0.
                    if (openGraphLinkRequest.site_name.equals("YouTube")) {
                        postRequest.addPostEntity("url_video", mTitleOrLinkText);
                    } else {
                        postRequest.addPostEntity("url_video", "");
                    }

                    postRequest.addPostEntity("url_description", openGraphLinkRequest.description);

                    if (openGraphLinkRequest.site_name.equals("YouTube")) {
                        postRequest.addPostEntity("type", "video");
                    } else {
                        postRequest.addPostEntity("type", openGraphLinkRequest.type);
                    }

                    postRequest.addPostEntity("siteName", openGraphLinkRequest.site_name);
                    postRequest.addPostEntity("withPhoto", openGraphLinkRequest.withImage);

                    if (openGraphLinkRequest != null) {
                        postRequest.addPostEntity("videoType", openGraphLinkRequest.site_name.equals("YouTube") ? 1 : 0);
                    }

                    // Cleared before sending so a second tap does nothing; AddLink sets it again
                    // on failure.
                    mLoadedUrl = false;

                    add_link_task = new AddLink(editPostMode);
                    add_link_task.execute(postRequest.getPost());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, getResources().getString(R.string.enter_valid_url), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.enter_valid_url), Toast.LENGTH_SHORT).show();
            }
        } else if (mPostType.equals("post")) {
            // A text post has no in-flight guard here. The title and the body as typed are sent,
            // with "postId" when editing or "eventId" otherwise.
            try {
                PostRequest postRequest = new PostRequest()
                        .addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext()))
                        .addPostEntity("title", mTitleOrLinkText)
                        .addPostEntity("content", mTitleOrPostText);

                if (editPostMode) {
                    postRequest.addPostEntity("postId", postId);
                } else {
                    postRequest.addPostEntity("eventId", eventId);
                }

                add_post_task = new AddPost(editPostMode);
                add_post_task.execute(postRequest.getPost());
            }
            catch(Exception e) {

            }

        }
    }

    /**
     * Works like AddLink against "/updatePost" or "/addPostToLoop". On failure it only warns,
     * since a text post does not use mLoadedUrl.
     */
    private class AddPost extends AsyncTask<String, Void, Integer> {
        private JSONResponse response;

        private final boolean edit;

        public AddPost(boolean edit) {
            this.edit = edit;
            LoopPostActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initLoading();
                }
            });
        }

        @Override
        protected Integer doInBackground(String... params) {
            response = JSONResponse.post(Constants.EVENT_URL.concat(this.edit ? "/updatePost" : "/addPostToLoop"), params[0]);
            return response.isSuccessfull() ? 1 : -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // An exception while reading the reply keeps the activity open, and the endLoading
            // call below still brings the button back.
            if (result == 1) {
                try {
                    JSONObject res = response.getObjectResponse();

                    if (res.has("updatesCount")) {
                        mUpdatesCount = res.getInt("updatesCount");
                    }

                    endLoading();
                    setAddPostResult();
                    finish();
                }
                catch (Exception e) {

                }

            } else if (result == -1) {
                showSimpleWarning(getString(R.string.msg_comments_error));

            }

            LoopPostActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    endLoading();
                }
            });

            // Cleared for symmetry with AddLink; submit does not check this field before starting
            // a new AddPost.
            add_post_task = null;
        }
    }


    /**
     * Switches the preview to the no-photo state. The current image is kept in mDrawableImage so
     * it can come back without a download, a grey box with the link icon is shown, and withImage
     * is cleared so submit sends an empty "url_image".
     */
    private void setEnableGreyUrlBoxDisableImage(View v) {
        try {
            // A cast failure or any other error is printed, and the view and withImage then stay
            // as they were.
            mDrawableImage = ((ImageView) v).getDrawable();
            // Save image
            ((ImageView) v).setImageBitmap(null);

            ((ImageView) v).setScaleType(ImageView.ScaleType.CENTER);
            v.setBackgroundColor(getResources().getColor(R.color.loop_feed_text_dark_grey_color));
            ((ImageView) v).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_toolbarlinkico, null));


            openGraphLinkRequest.withImage = false;

        } catch (Exception e1) {
            e1.printStackTrace(System.out);
        }
    }

    /**
     * Switches the preview back to photo state. The cached drawable is used if there is one;
     * otherwise urlImage is loaded again with Glide, and a failed load falls back to the grey
     * state.
     */
    private void setDisableGreyUrlBoxEnableImage(final View v) {

        try {
            ((ImageView) v).setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The grey background from the no-photo state is removed before the image is restored
            // over it.
            v.setBackgroundColor(getResources().getColor(android.R.color.transparent));

            // Cache
            if (mDrawableImage != null) {
                // restore image from cache - without download.
                ((ImageView) v).setImageDrawable(mDrawableImage);
            } else {
                // Glide reload
                Glide.with(getApplicationContext())
                        .load(urlImage)
                        .centerCrop()

                        .listener(new RequestListener<String, GlideDrawable>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean
                                    isFirstResource) {
                                // withImage is set to true below before Glide reports, so a failed
                                // load turns it back to false through the grey state.
                                setEnableGreyUrlBoxDisableImage(v);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable>
                                    target, boolean isFromMemoryCache,
                                                           boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into((ImageView) v);
            }


            // Marked true as soon as the restore begins, even when a Glide reload is still
            // pending.
            openGraphLinkRequest.withImage = true;
        } catch (Exception e) {

        }
    }

    /**
     * Flips the preview between photo and no-photo state on each call with the preview ImageView.
     * Calls are ignored while mInvalidImage is true, so a link whose image failed to load cannot
     * be switched back to a broken photo.
     */
    public void swichImage(View v) {

        System.out.println("swichImageswichImage" + mInvalidImage);
        if (!mInvalidImage) {
            System.out.println("swichImageswichImage" + openGraphLinkRequest.withImage);
            if (openGraphLinkRequest.withImage) {
                setEnableGreyUrlBoxDisableImage(v);
            } else {
                setDisableGreyUrlBoxEnableImage(v);
            }
        }

    }


    /**
     * Asks the server for the stored body, sending "linkId" or "postId" to match mPostType.
     * onCreate calls it only for text posts in edit mode, and errors while building the request
     * are ignored.
     */
    private void getPostContent() {
        try {
            PostRequest postRequest = new PostRequest()
                    .addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext()));


            if (mPostType.equals("link")) {
                postRequest.addPostEntity("linkId", postId);
            }
            else if (mPostType.equals("post")) {
                postRequest.addPostEntity("postId", postId);
            }

            // GetPostComment picks its endpoint from the same mPostType, so the id key and the
            // endpoint always match.
            new GetPostComment(mPostType).execute(postRequest.getPost());

        }
        catch(Exception e) {

        }
    }


    /**
     * matches() needs the whole string to fit the WEB_URL pattern, so "see example.com" fails
     * while "example.com" passes.
     */
    private boolean getValidUrl(String url) {
        Pattern patt = Patterns.WEB_URL;
        Matcher matcher = patt.matcher(url);
        return matcher.matches();
    }



    /**
     * The same whole-string check as getValidUrl, applied at submit time to mLastValidUrl.
     */
    private boolean checkUrlIsValid(String url) {
        Pattern patt = Patterns.WEB_URL;
        Matcher matcher = patt.matcher(url);
        return matcher.matches();
    }



    /**
     * Fetches preview metadata for one link on a worker thread. onPostExecute merges its three
     * sections into the preview views and openGraphLinkRequest.
     */
    private class GetOpenGraphUrlInfo extends AsyncTask<JSONObject, Void, Integer> {

        /**
         * Stays "" if encoding fails, and building the request from an empty URL then throws
         * inside the catch in doInBackground.
         */
        private String url = "";

        JSONObject reply;

        public GetOpenGraphUrlInfo(String url) {
            String result = url.trim();

            try {
                this.url = Constants.OPEN_GRAPH_URL.concat(URLEncoder.encode(result, "utf-8").concat("?app_id=YOUR_OPENGRAPH_APP_ID"));
            }
            catch(UnsupportedEncodingException e) {
            }





        }



        @Override
        protected Integer doInBackground(JSONObject... args) {
            try {

                // A new client with 12 second timeouts is built for each fetch.
                OkHttpClient.Builder builder = new OkHttpClient.Builder();

                OkHttpClient okHttpClient = builder.build();

                // Connect, write and read each time out after 12 seconds. A timeout is caught
                // below and leaves reply null.
                OkHttpClient _client = okHttpClient.newBuilder().connectTimeout(12, TimeUnit.SECONDS).writeTimeout(12, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS).build();



                Request request = new Request.Builder()
                        .url(url)
                        .build();

                Response response = _client.newCall(request).execute();

                // A non-2xx reply leaves reply null, which onPostExecute treats like a network
                // failure.
                if (response.isSuccessful()) {

                    String responseStr = response.body().string();

                    // The whole body must be a JSON object; a parse error is caught below and
                    // reply stays null.
                    reply = new JSONObject(responseStr);

                }

            }
            catch(Exception e) {
                e.printStackTrace(System.out);
            }




            // The result value is not read; onPostExecute works only from the reply field.
            return null;

        }

        @Override
        protected void onPostExecute(Integer result) {

            super.onPostExecute(result);



            // When reply is null, only the progress bar is hidden, and mLoadedUrl stays
            // false, so the link cannot be submitted.
            if (reply != null) {

                // A top-level "error" clears the preview, shows the server's message as a toast
                // and keeps the link from being sent.
                if (reply.has("error")) {

                    // LIMPIA
                    mUrlTitle.setText("");
                    mUrlDescription.setText("");
                    mDrawableImage = null;
                    mUrlImageView.setImageBitmap(null);
                    mUrlImageView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    mUrlImageView.setImageDrawable(null);
                    urlImage = "";


                    // TOAST
                    try {
                        Toast.makeText(LoopPostActivity.this, reply.getJSONObject("error").getString("message"), Toast.LENGTH_SHORT).show();
                    }
                    catch(JSONException error) {
                        error.printStackTrace();
                    }

                    mLoadedUrl = false;
                }
                else {
                    try {

                        // All three sections must be present; if any is missing, getJSONObject
                        // throws, the catch below prints it, and mLoadedUrl stays false.
                        JSONObject openGraph = reply.getJSONObject("openGraph");
                        JSONObject hybridGraph = reply.getJSONObject("hybridGraph");
                        JSONObject htmlInferred = reply.getJSONObject("htmlInferred");

                        String responseStr = "";

                        // Starts from a fresh request so no field survives from an earlier link.
                        if (openGraphLinkRequest != null) {
                            openGraphLinkRequest = null;
                            openGraphLinkRequest = new OpenGraphLinkRequest();
                        }


                        // Order of precedence: openGraph fills every field it has, hybridGraph
                        // fills only what is still empty, and htmlInferred comes last. For
                        // example, if openGraph has no title but hybridGraph has "X", the title
                        // becomes "X".
                        if (!openGraph.has("error")) {

                            if (openGraph.has("title")) {
                                mUrlTitle.setText(openGraph.getString("title"));
                            }
                            if (openGraph.has("description")) {
                                responseStr = openGraph.getString("description");
                                try {
                                    // Re-decodes the string's default-charset bytes as UTF-8.
                                    // Where the default charset is UTF-8, the text comes back
                                    // unchanged.
                                    responseStr = new String(responseStr.getBytes(), "UTF-8");
                                }
                                catch(Exception e) {

                                }
                                mUrlDescription.setText(responseStr);
                            }
                            if (openGraph.has("image")) {
                                urlImage = openGraph.getString("image");
                            }

                            if (openGraph.has("url")) {
                                openGraphLinkRequest.url =  openGraph.getString("url");
                            }
                            if (openGraph.has("title")) {
                                openGraphLinkRequest.title =  openGraph.getString("title");
                            }
                            if (openGraph.has("type")) {
                                openGraphLinkRequest.type =  openGraph.getString("type");
                            }
                            if (openGraph.has("description")) {
                                responseStr = openGraph.getString("description");
                                try {
                                    responseStr = new String(responseStr.getBytes(), "UTF-8");
                                }
                                catch(Exception e) {

                                }
                                openGraphLinkRequest.description =  responseStr;
                            }
                            if (openGraph.has("image")) {
                                openGraphLinkRequest.image =  openGraph.getString("image");
                            }
                            if (openGraph.has("site_name")) {
                                openGraphLinkRequest.site_name =  openGraph.getString("site_name");
                            }
                        }
                        if (!hybridGraph.has("error")) {


                            if (hybridGraph.has("title")) {
                                // The screen fields are filled only if still empty. The request
                                // fields use equals(""), so they must be non-null after new
                                // OpenGraphLinkRequest().
                                if (mUrlTitle.getText().length() == 0) {
                                    mUrlTitle.setText(hybridGraph.getString("title"));
                                }
                            }
                            if (hybridGraph.has("description")) {

                                if (mUrlDescription.getText().length() == 0) {
                                    responseStr = hybridGraph.getString("description");
                                    try {
                                        responseStr = new String(responseStr.getBytes(), "UTF-8");
                                    }
                                    catch(Exception e) {

                                    }
                                    mUrlDescription.setText(responseStr);
                                }
                            }
                            if (hybridGraph.has("image")) {
                                if (urlImage.length() == 0) {
                                    urlImage = hybridGraph.getString("image");
                                }
                            }


                            if (hybridGraph.has("url")) {
                                if (openGraphLinkRequest.url.equals("")) {
                                    openGraphLinkRequest.url = hybridGraph.getString("url");
                                }
                            }
                            if (hybridGraph.has("title")) {
                                if (openGraphLinkRequest.title.equals("")) {
                                    openGraphLinkRequest.title = hybridGraph.getString("title");
                                }
                            }
                            if (hybridGraph.has("type")) {
                                if (openGraphLinkRequest.type.equals("")) {
                                    openGraphLinkRequest.type = hybridGraph.getString("type");
                                }
                            }
                            if (hybridGraph.has("description")) {
                                if (openGraphLinkRequest.description.equals("")) {

                                    responseStr = hybridGraph.getString("description");
                                    try {
                                        responseStr = new String(responseStr.getBytes(), "UTF-8");
                                    }
                                    catch(Exception e) {

                                    }

                                    openGraphLinkRequest.description = responseStr;
                                }
                            }
                            if (hybridGraph.has("image")) {
                                if (openGraphLinkRequest.image.equals("")) {
                                    openGraphLinkRequest.image = hybridGraph.getString("image");
                                }
                            }
                            if (hybridGraph.has("site_name")) {
                                if (openGraphLinkRequest.site_name.equals("")) {
                                    openGraphLinkRequest.site_name = hybridGraph.getString("site_name");
                                }
                            }

                        }
                        if (!htmlInferred.has("error")) {



                            if (htmlInferred.has("title")) {
                                if (mUrlTitle.getText().length() == 0) {
                                    mUrlTitle.setText(htmlInferred.getString("title"));
                                }
                            }
                            if (htmlInferred.has("description")) {
                                if (mUrlDescription.getText().length() == 0) {
                                    responseStr = htmlInferred.getString("description");
                                    try {
                                        responseStr = new String(responseStr.getBytes(), "UTF-8");
                                    }
                                    catch(Exception e) {

                                    }

                                    mUrlDescription.setText(responseStr);
                                }
                            }
                            // For the screen, htmlInferred offers its image under "image_guess".
                            if (htmlInferred.has("image_guess")) {
                                if (urlImage.length() == 0) {
                                    urlImage = htmlInferred.getString("image_guess");
                                }
                            }


                            if (htmlInferred.has("title")) {
                                if (openGraphLinkRequest.title.equals("")) {
                                    openGraphLinkRequest.title = htmlInferred.getString("title");
                                }
                            }
                            if (htmlInferred.has("description")) {
                                if (openGraphLinkRequest.description.equals("")) {
                                    responseStr = htmlInferred.getString("description");
                                    try {
                                        responseStr = new String(responseStr.getBytes(), "UTF-8");
                                    }
                                    catch(Exception e) {

                                    }

                                    openGraphLinkRequest.description = responseStr;
                                }
                            }
                            if (htmlInferred.has("image")) {
                                if (openGraphLinkRequest.image.equals("")) {
                                    openGraphLinkRequest.image = htmlInferred.getString("image_guess");
                                }
                            }
                        }


                        // The type is set by site name alone: "YouTube" links become "video" with
                        // no photo and videoType 1, and everything else becomes "site" with
                        // videoType 0, replacing any type read above.
                        if (openGraphLinkRequest.site_name.equals("YouTube")) {
                            openGraphLinkRequest.withImage = false;
                            openGraphLinkRequest.videoType = 1;
                            openGraphLinkRequest.type = "video";
                        } else {
                            openGraphLinkRequest.videoType = 0;
                            openGraphLinkRequest.withImage = true;
                            openGraphLinkRequest.type = "site";
                        }


                        // Once a preview has been parsed, the tip is no longer needed and fades
                        // out.
                        hideTip();

                        // ESTA EDITANDO
                        if (editPostMode) {



                            // In edit mode a link that had a photo reloads its image straight into
                            // the view. A link that had none, or a photo link with no image URL,
                            // goes to the grey no-photo state.
                            if (mLinkWithPhoto) {
                                if (!urlImage.equals("")) {
                                    openGraphLinkRequest.withImage = true;

                                    Glide.with(getApplicationContext())
                                            .load(urlImage)
                                            .centerCrop()

                                            .listener(new RequestListener<String, GlideDrawable>() {
                                                @Override
                                                public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean
                                                        isFirstResource) {
                                                    return false;
                                                }

                                                @Override
                                                public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable>
                                                        target, boolean isFromMemoryCache,
                                                                               boolean isFirstResource) {
                                                    // Add is re-enabled once the edited link's image is
                                                    // on screen, and taps on the preview may then switch
                                                    // it.
                                                    mInvalidImage = false;
                                                    enablePostButton(true);
                                                    return false;
                                                }
                                            })
                                            .into(mUrlImageView);

                                }
                                // Entonces mLinkWithPhoto es true y urlImage es vaci [[website]]
                                else {
                                    //mInvalidImage es lo mismo que la imagen no se puede cargar, new.
                                    mInvalidImage = false;
                                    // With mInvalidImage false and withImage true, swichImage
                                    // takes the branch to the grey state, which sets withImage
                                    // back to false.
                                    openGraphLinkRequest.withImage = true;

                                    swichImage(mUrlImageView);
                                }
                            }
                            // Link do not had photo.
                            else {
                                // Even when an image URL was found, a link saved without a photo
                                // starts in the grey state. A later tap on the preview loads
                                // urlImage, because nothing was cached.
                                mInvalidImage = false;
                                openGraphLinkRequest.withImage = true;
                                swichImage(mUrlImageView);
                            }

                        }



                        else {

                            // For a new link the image is loaded as a bitmap, sized to the view's
                            // current width and height, while a small spinner shows over it.
                            if (!urlImage.equals("")) {

                                openGraphLinkRequest.withImage = true;

                                progressBarImage.setVisibility(View.VISIBLE);

                                Glide.with(getApplicationContext())
                                        .load(urlImage)
                                        .asBitmap()
                                        .centerCrop()
                                        .listener(new RequestListener<String, Bitmap>() {

                                            @Override
                                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean
                                                    isFirstResource) {

                                                // A failed load blocks later taps on the preview,
                                                // shows the grey box with withImage false and still
                                                // lets the link be sent.
                                                mInvalidImage = true;
                                                progressBarImage.setVisibility(View.GONE);

                                                setEnableGreyUrlBoxDisableImage(mUrlImageView);
                                                enablePostButton(true);

                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap>
                                                    target, boolean isFromMemoryCache,
                                                                           boolean isFirstResource) {

                                                return false;
                                            }
                                        })
                                        .into(new SimpleTarget<Bitmap>(mUrlImageView.getWidth(), mUrlImageView.getHeight()) {
                                            @Override
                                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                                                progressBarImage.setVisibility(View.GONE);

                                                // On success the bitmap is shown and taps on the
                                                // preview can then switch between photo and no-photo
                                                // states.
                                                mUrlImageView.setImageBitmap(resource);
                                                enablePostButton(true);
                                                mInvalidImage = false;
                                            }
                                        });

                            }
                            // No image.
                            else {
                                // Without an image the preview goes straight to the grey state,
                                // again through swichImage, and Add is enabled at once.
                                openGraphLinkRequest.withImage = true;
                                swichImage(mUrlImageView);
                                enablePostButton(true);
                            }


                        }

                        // Set before any image request finishes, so typing in the field can enable
                        // Add while the image is still loading.
                        mLoadedUrl = true;

                    } catch (JSONException e) {
                        e.printStackTrace(System.out);
                    }
                }
            }



            // The preview spinner is hidden on every path, including a null reply and a parse
            // error.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the stored body of the post or link being edited. "/getLinkContent" is used for
     * links and "/getPostContent" for everything else.
     */
    private class GetPostComment extends AsyncTask<String, Void, Integer> {

        private JSONResponse response;
        private final String url;

        public GetPostComment(String postType) {
            if (postType.equals("link")) {
                this.url = "/getLinkContent";
            }
            else {
                this.url = "/getPostContent";
            }

        }

        @Override
        protected Integer doInBackground(String... params) {
            response = JSONResponse.post(Constants.EVENT_URL.concat(this.url), params[0]);
            return response.isSuccessfull() ? 1 : -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (result == 1) {

                try {
                    JSONObject res = response.getObjectResponse();

                    if (res.has("content")) {
                        // Only the stored value changes; the text on screen is not updated, so the
                        // body appears when switchDetails next shows it.
                        mTitleOrPostText = res.getString("content");
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (result == -1) {
                // A failed request leaves mTitleOrPostText as it was, which is the value taken
                // from the extras or from the saved state.
                showSimpleWarning(getString(R.string.msg_comments_error));
            }


        }
    }

}
