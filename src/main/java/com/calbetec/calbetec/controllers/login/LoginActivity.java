/*
 * Runs the email/password login screen and the forgot-password flow. login checks the email, then
 * posts the credentials, device token and platform 2 through the Login AsyncTask. On success it
 * builds a User from the JSON response, stores it, sets the Branch identity and opens
 * MainActivity. On failure it maps server error codes to messages and shows the form again.
 * resetPassword posts the email through ResetPassword, and the result appears as a helper message
 * that slides up from the bottom of the screen, stays about 9.5 s and slides away. resetTask
 * allows only one reset at a time until that closing animation ends. Register is opened for a
 * result, and a RESULT_OK result closes this screen.
 */
package com.calbetec.calbetec.controllers.login;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.SpannableString;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.User;
import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.controllers.ApplicationManager;
import com.calbetec.calbetec.controllers.MainActivity;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.utils.Constants;
import com.calbetec.calbetec.utils.StringUtils;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

import io.branch.referral.Branch;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends NotifiableActionBarActivity {

    private EditText txtEmail, txtPassword;
    private ProgressBar mProgressBarLogin;
    private TextView mTextRecoverPassword, mMsgHelperDiscover;
    private RelativeLayout mLayout1, mLayout2;
    /**
     * Makes the layout listener in animNewMsgView start the animation only once per message;
     * ResetPassword.onPostExecute sets it back to false before each new message.
     */
    private boolean initShowHelper = false;
    /**
     * Static, filled from resources in onCreate and shown whenever an email fails validation.
     */
    private static String mTextErrorEmail;
    /**
     * Non-null from the moment a reset request starts until its message's closing animation ends;
     * while set, resetPassword does nothing.
     */
    private ResetPassword resetTask = null;

    private int heightPixels;
    /**
     * Y position of the bottom of the visible area (screen height minus status bar), where the
     * helper message starts and ends its slide.
     */
    private static int mImageOverlaySize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Background layer
        ImageView overlay_image = (ImageView) findViewById(R.id.overlay_image);
        overlay_image.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.collage2_blur, null));
        // The blurred collage is drawn at 10% opacity behind the form.
        overlay_image.setAlpha(0.1f);

        mTextErrorEmail = getResources().getString(R.string.err_must_specify_email);
        heightPixels =  getResources().getDisplayMetrics().heightPixels;

        mLayout1 = (RelativeLayout) findViewById(R.id.layout1);
        mLayout2 = (RelativeLayout) findViewById(R.id.layout2);


        mProgressBarLogin = (ProgressBar) findViewById(R.id.progressBarLogin);

        txtEmail = (EditText) findViewById(R.id.emailField);
        txtPassword = (EditText) findViewById(R.id.passwordField);

        txtPassword.setTypeface(Typeface.DEFAULT);
        txtPassword.setTransformationMethod(new PasswordTransformationMethod());

        mTextRecoverPassword = (TextView) findViewById(R.id.textViewForgotPassword);
        mMsgHelperDiscover = (TextView) findViewById(R.id.newMsgHelper);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        getWindow().setBackgroundDrawable(null);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK returned for request code 3409, the code goToRegister uses, closes the
        // login screen.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case 3409:
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    public void doLogin(View v) {
        login();
    }

    public void goToRegister(View v) {
        goToRegister();
    }

    public void doForgotPassword(View v) {
        // Disabled at once to block repeat taps; it is enabled again only when the email is
        // invalid or when the message's closing animation ends.
        mTextRecoverPassword.setEnabled(false);
        resetPassword();
    }

    /**
     * sFrom and sTo mark the character range shown bold, 1.1 times larger and in the navigation
     * bar colour; 0 and 0 emphasise nothing.
     */
    private void animNewMsgView(String text, int sFrom, int sTo) {

        // Span for message
        SpannableString styledString = new SpannableString(text);
        styledString.setSpan(new RelativeSizeSpan(1.1f), sFrom, sTo, 0);
        styledString.setSpan(new StyleSpan(Typeface.BOLD), sFrom, sTo, 0);
        styledString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.navigationbarcolor)),
                sFrom, sTo, 0);

        mMsgHelperDiscover.setText(styledString);
        mMsgHelperDiscover.setVisibility(View.VISIBLE);

        // The message's height is known only after layout, so the slide is set up in a global
        // layout callback that waits for a nonzero height.
        mMsgHelperDiscover.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        int h = mMsgHelperDiscover.getHeight();

                        if (h > 0 && !initShowHelper) {
                            // Example: a 1920 px screen with a 72 px status bar gives 1848, so a
                            // 100 px message slides from y 1848 up to 1748 and later back down.
                            mImageOverlaySize = heightPixels - getStatusBarHeight();
                            initShowHelper = true;

                            ObjectAnimator alpha = ObjectAnimator.ofFloat(mMsgHelperDiscover, "alpha", 0f, 1f);
                            final ObjectAnimator alphaHide = ObjectAnimator.ofFloat(mMsgHelperDiscover, "alpha", 1f, 0f);

                            final AnimatorSet animSetClose = new AnimatorSet();
                            animSetClose.setDuration(400);
                            // The closing set waits 9500 ms after it is started, then fades and
                            // slides the message out over 400 ms.
                            animSetClose.setStartDelay(9500);
                            animSetClose.setInterpolator(new OvershootInterpolator());
                            animSetClose.addListener(new Animator.AnimatorListener() {

                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Only here is resetTask cleared and the recover link shown
                                    // and enabled again, so a new reset becomes possible only
                                    // after the message has fully left.
                                    mMsgHelperDiscover.setVisibility(View.GONE);
                                    mTextRecoverPassword.setVisibility(View.VISIBLE);
                                    resetTask = null;
                                    mTextRecoverPassword.setEnabled(true);

                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });

                            final ObjectAnimator animY = ObjectAnimator.ofFloat(mMsgHelperDiscover, "y",
                                    mImageOverlaySize, mImageOverlaySize - h);

                            final ObjectAnimator animYClose = ObjectAnimator.ofFloat(mMsgHelperDiscover, "y",
                                    mImageOverlaySize - h, mImageOverlaySize);

                            AnimatorSet animSet = new AnimatorSet();
                            animSet.addListener(new Animator.AnimatorListener() {

                                @Override
                                public void onAnimationStart(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The recover link is hidden while the message is up; the
                                    // closing animations are added to the set and started only
                                    // after the opening set finishes.
                                    mTextRecoverPassword.setVisibility(View.GONE);
                                    animSetClose.playTogether(alphaHide, animYClose);
                                    animSetClose.start();
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }
                            });

                            animSet.setDuration(500);
                            animSet.setInterpolator(new OvershootInterpolator());
                            animSet.playTogether(alpha, animY);
                            animSet.start();
                        }
                    }
                });
    }

    private void storeCredentials(User user) {

        SharedPreferencesManager.storeCredentials(getApplicationContext(), user);
    }

    private void clearPreferences() {

        // Preferences are cleared only when an ApplicationManager instance exists.
        if (ApplicationManager.getInstance() != null) {
            SharedPreferencesManager.clearPreferences(getApplicationContext());
        }
    }

    private void hideSoftkeyboard() {

        InputMethodManager imm =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // HIDE_IMPLICIT_ONLY toggles the keyboard off only if it was shown implicitly.
        if (imm != null)
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }


    private void login() {

        // Obtenemos datos
        String email = txtEmail.getText().toString();
        String pass = txtPassword.getText().toString();


        // With an invalid email nothing is sent; the warning is passed 1500 and false.
        if (!StringUtils.isValidEmail(email))
            showWarning(mTextErrorEmail, 1500, false);
        else {
            // The body carries the password, the email, the device token from ApplicationManager
            // and platform 2.
            String postRequest = new PostRequest()
                    .addPostEntity("password", pass)
                    .addPostEntity("email", email)
                    .addPostEntity("token", ApplicationManager.getInstance().getToken())
                    .addPostEntity("platform", 2)
                    .getPost();

            hideSoftkeyboard();
            // The form is hidden behind the progress bar until onPostExecute shows it again or
            // leaves the screen.
            mProgressBarLogin.setVisibility(View.VISIBLE);
            mLayout1.setVisibility(View.GONE);
            mLayout2.setVisibility(View.GONE);

            // The typed password goes to the task because the server response does not include it
            // and it is saved with the User.
            new Login(pass).execute(postRequest);
        }
    }

    private void resetPassword() {


        // A call made while a reset or its message is still running is ignored, and the recover
        // link stays disabled until the message closes.
        if (resetTask == null) {

            String email = txtEmail.getText().toString();

            if (!StringUtils.isValidEmail(email)) {
                showWarning(mTextErrorEmail, 1500, false);
                // No task was started, so the link disabled in doForgotPassword is enabled again
                // here.
                mTextRecoverPassword.setEnabled(true);

            } else {
                String postRequest = new PostRequest()
                        .addPostEntity("email", email)
                        .getPost();

                resetTask = new ResetPassword();
                resetTask.execute(postRequest);
            }
        }
    }

    private void goToRegister() {

        Intent i = new Intent(LoginActivity.this, RegisterActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(i, 3409);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    private void goToHome() {

        Intent i = new Intent(LoginActivity.this, MainActivity.class);
        // CLEAR_TOP removes any activities above an existing MainActivity, and finish below
        // removes the login screen from the back stack.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
        finish();
    }


    /**
     * AsyncTask for login
     */
    private class Login extends AsyncTask<String, Void, Integer> {

        /**
         * Written on the background thread in doInBackground and read in onPostExecute on the UI
         * thread, which AsyncTask runs afterwards.
         */
        private JSONResponse response = null;
        private JSONObject user;
        private final String password;

        public Login(String pass) {
            this.password = pass;
        }

        @Override
        protected Integer doInBackground(String... params) {

            String url = Constants.SESSION_URL.concat("/login");

            response = JSONResponse.post(url, params[0]);

            // Success is reduced to 1 or -1; the details stay in response for onPostExecute.
            return response.isSuccessfull() ? 1 : -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (result == 1) {
                try {
                    // sessionId, id, email and profile_pic_url are required, so a missing one
                    // throws JSONException and the form comes back with no message; the other
                    // fields are read only when present.
                    user = response.getObjectResponse().getJSONObject("user");

                    User loggedUser = new User();
                    loggedUser.sessionId = response.getObjectResponse().getString("sessionId");
                    loggedUser.id = user.getLong("id");
                    loggedUser.email = user.getString("email");
                    loggedUser.password = password;
                    // The stored picture URL is a fixed host prefix joined to the relative path
                    // the server returns.
                    loggedUser.profilePicURL = "http://static.photohost.example/".concat(user.getString("profile_pic_url"));

                    if (user.has("verified"))
                        loggedUser.verified = user.getBoolean("verified");
                    if (user.has("active"))
                        loggedUser.active = user.getBoolean("active");
                    if (user.has("lastname"))
                        loggedUser.lastName = user.getString("lastname");
                    if (user.has("firstname"))
                        loggedUser.firstName = user.getString("firstname");
                    if (user.has("lastphotochange"))
                        loggedUser.lastphotochange = user.getLong("lastphotochange");
                    if(user.has("phone"))
                        loggedUser.phone = user.getString("phone");
                    if(user.has("countryCode"))
                        loggedUser.countryCode = user.getString("countryCode");

                    // Credentials are saved before the Branch call and navigation, so a Branch
                    // failure cannot stop them from being stored.
                    storeCredentials(loggedUser);
                    try {
                        // Any Branch error is ignored, so login still goes on to the home screen.
                        Branch.getInstance().setIdentity("" + Long.toString(loggedUser.id));
                    } catch (Exception e) {
                    }

                    goToHome();
                } catch (JSONException e) {
                    clearPreferences();

                    mProgressBarLogin.setVisibility(View.GONE);
                    mLayout1.setVisibility(View.VISIBLE);
                    mLayout2.setVisibility(View.VISIBLE);
                }
            } else {

                // Mapping: server code 100 clears preferences and shows the user-not-found text,
                // 101 shows the wrong email or password text, any other server code shows the
                // server's generic message, and a failure with no server error keeps the default
                // text.
                String msg = getResources().getString(R.string.err_default);

                if (response.hasServerError()) {

                    int code = response.getError().getCode();

                    if (code == 100) {
                        SharedPreferencesManager.clearPreferences(getApplicationContext());
                        msg = getResources().getString(R.string.err_user_not_found);
                    } else if (code == 101) {
                        msg = getResources().getString(R.string.err_email_or_password);
                    } else {
                        msg = response.getError().getGenericMsg();
                    }
                }

                // Preferences are cleared on every failed login, whatever the cause.
                clearPreferences();
                showSimpleError(msg);

                mProgressBarLogin.setVisibility(View.GONE);
                mLayout1.setVisibility(View.VISIBLE);
                mLayout2.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * AsyncTask for password reset
     */
    private class ResetPassword extends AsyncTask<String, Void, Integer> {

        private JSONResponse response;

        @Override
        protected Integer doInBackground(String... params) {

            String url = Constants.USERS_URL.concat("/forgotPassword");

            response = JSONResponse.post(url, params[0]);

            return response.isSuccessfull() ? 1 : -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Reset so the next animNewMsgView call can start its animation.
            initShowHelper = false;

            if (result == 1) {
                // Characters 18 to 22 of the success text are emphasised; the range depends on the
                // string resource keeping that layout.
                animNewMsgView(getString(R.string.text_reset_success), 18, 23);
            } else {

                String msg = getString(R.string.err_default);

                if (response.hasServerError()) {

                    if (response.getError().getCode() == 74) {
                        // Code 74 shows the email-not-found text with its first five characters
                        // emphasised.
                        animNewMsgView(getString(R.string.text_email_not_in_db), 0, 5);
                    } else {
                        // Other failures show the default error with no emphasis, since the range
                        // is empty.
                        animNewMsgView(msg, 0, 0);
                    }

                } else {
                    animNewMsgView(msg, 0, 0);
                }
            }
        }
    }
}
