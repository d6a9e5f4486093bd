/*
 * Settings screen where the user toggles push and mailing notifications, changes email or
 * password, sends feedback, rates the app and logs out. onCreate takes the settings from the saved
 * state or the launching intent; when no email is present it loads them from the server with
 * GetSettings, and otherwise it fills the checkboxes straight away. Checkbox toggles and dialog
 * submissions go through buildRequestUpdateSetting to an UpdateSetting task, which keeps or
 * reverts the result and then clears its guard field. The guard fields
 * updateSettingCheckBoxPreference, updateSettingDialog and logout_task allow one request of each
 * kind at a time. setResultActivity packs the current values into the result intent for the
 * caller.
 */
package com.calbetec.calbetec.controllers.profile;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.controllers.ApplicationManager;
import com.calbetec.calbetec.dialogs.ChangeProfileFieldDialog;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.utils.Constants;
import com.calbetec.calbetec.utils.PopupUtils;
import com.calbetec.calbetec.views.CheckBoxPreference;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

import io.branch.referral.Branch;

import org.json.JSONObject;

public class UserSettings extends NotifiableActionBarActivity implements CheckBoxPreference.OnChangeListener, ChangeProfileFieldDialog.OnDialogCallback {

    /**
     * Parameter names for the POST body sent to the settings endpoints: the session id identifies
     * the user, key names the setting, and value and oldValue carry the new and previous contents.
     */
    private static final String SessionId_KEY = "sessionId";
    private static final String KEY_KEY = "key";
    private static final String VALUE_KEY = "value";
    private static final String OldValue_KEY = "oldValue";

    /**
     * Name of the reply field that holds the server's numeric error code. Only the two codes below
     * get a message inside the email/password dialog; any other code on a failed request closes
     * the dialog and shows a generic error.
     */
    private static final String EMAIL_ERROR_KEY = "errorCode";
    private static final int ERROR_CODE_EMAIL_TAKEN = 70;
    private static final int ERROR_CODE_OLD_PASSWORD_IS_WRONG = 763;

    /**
     * Bundle keys shared by the incoming intent extras, the saved instance state and the result
     * intent, so the same names carry values both ways between the caller and this screen.
     */
    private static final String SETTINGS_EMAIL = "SETTINGS_EMAIL";
    private static final String SETTINGS_PUSH_MESSAGES = "SETTINGS_PUSH_MESSAGES";
    private static final String SETTINGS_PUSH_COMMENTS = "SETTINGS_PUSH_COMMENTS";
    private static final String SETTINGS_PUSH_FRIENDS = "SETTINGS_PUSH_FRIENDS";
    private static final String SETTINGS_PUSH_LOOPS = "SETTINGS_PUSH_LOOPS";
    private static final String SETTINGS_PUSH_UPVOTES = "SETTINGS_PUSH_UPVOTES";
    private static final String SETTINGS_EMAIL_NEWSLETTERS = "SETTINGS_EMAIL_NEWSLETTERS";
    private static final String SETTINGS_EMAIL_NOTIFICATIONS = "SETTINGS_EMAIL_NOTIFICATIONS";

    /**
     * The email and password dialogs share one fragment tag, so changeSetting can find an attached
     * dialog and reuse it. CHANGE_EMAIL and CHANGE_PASSWORD serve both as the dialog mode and as
     * the server key in the update request.
     */
    private static final String CHANGE_EMAIL_OR_PASSWORD_FRAGMENT_KEY = "change_email_or_password";
    private static final String CHANGE_EMAIL = "email";
    private static final String CHANGE_PASSWORD = "password";

    private RadioGroup radioGroupWhoCanSeeMyTaggedPhotos;
    private EditText txtZipCode;
    private EditText txtEmail;
    private int tagPrivacy = 0;
    private int commentPrivacy = 0;
    private int picPrivacy = 0;
    private int checkInPrivacy = 0;
    private String zipCode = "";
    private String phone = "";

    private TextView mEmailText;
    private TextView mPasswordText;

    /**
     * In-flight update tasks, one for checkboxes and one for the email/password dialog. While a
     * field is non-null, new toggles or submissions of that kind are ignored, and
     * UpdateSetting.onPostExecute sets it back to null.
     */
    private UpdateSetting<CheckBoxPreference> updateSettingCheckBoxPreference;
    private UpdateSetting<ChangeProfileFieldDialog> updateSettingDialog;

    private Snackbar mSnackBar;
    private AlertDialog mProgressAlertDialog;

    /**
     * Non-null while a logout request runs, so confirming logout again in doLogout does not start
     * a second request.
     */
    private Logout logout_task;

    /**
     * Whether mEmail is empty decides in onCreate whether the settings come from the bundle or
     * from the server. The booleans mirror the server's pushSettings and mailingSettings values.
     */
    private boolean facebookIntegration;
    private String mEmail;
    private boolean mMessageNotifications;
    private boolean mCommentNotifications;
    private boolean mFriendNotifications;
    private boolean mLoopNotifications;
    private boolean mUpvoteNotifications;
    private boolean mNewsletterMails;
    private boolean mAccountRelatedMails;

    private CheckBoxPreference mPushSettingsFriendNotifications;
    private CheckBoxPreference mPushSettingsUpvoteNotifications;
    private CheckBoxPreference mPushSettingsMessageNotifications;
    private CheckBoxPreference mMailingSettingsNewsletterMails;
    private CheckBoxPreference mMailingSettingsNotificationsMails;
    /**
     * False while setUi writes values into the checkboxes. onCheckedChange only sends updates when
     * it is true, so any change callbacks fired while loading values are not sent to the server as
     * user edits.
     */
    private boolean _init = false;

    /**
     * Holds the last password the server accepted in an update.
     */
    private String mPassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_profile_settings);
        initBlueToolbar();
        setTitle("Settings");

        Bundle extras;

        // After recreation the saved bundle wins over the launching intent, so values changed on
        // this screen survive a rotation.
        if (savedInstanceState == null) {
            extras = getIntent().getExtras();
        } else {
            extras = savedInstanceState;
        }
        // An empty email means no usable settings were passed in. The booleans are then left false
        // until GetSettings fills them from the server.
        mEmail = extras != null ? extras.getString(SETTINGS_EMAIL, "") : "";

        if (!mEmail.equals("")) {
            mMessageNotifications = extras.getBoolean(SETTINGS_PUSH_MESSAGES, false);
            mCommentNotifications = extras.getBoolean(SETTINGS_PUSH_COMMENTS, false);
            mFriendNotifications = extras.getBoolean(SETTINGS_PUSH_FRIENDS, false);
            mLoopNotifications = extras.getBoolean(SETTINGS_PUSH_LOOPS, false);
            mUpvoteNotifications = extras.getBoolean(SETTINGS_PUSH_UPVOTES, false);
            mNewsletterMails = extras.getBoolean(SETTINGS_EMAIL_NEWSLETTERS, false);
            mAccountRelatedMails = extras.getBoolean(SETTINGS_EMAIL_NOTIFICATIONS, false);
        }

        // initUi must run before setUi or getSettings, because both use the checkbox fields and
        // the progress dialog it creates.
        initUi();

        if (mEmail.equals("")) {
            getSettings();
        } else {
            setUi();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with no items added still reports a menu; the Up button is handled in
        // onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // Up behaves like Back: the result intent is set before finishing so the caller
            // receives the current values.
            case android.R.id.home:
                setResultActivity();
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the same keys onCreate reads back, including the comment and loop flags, which
        // have no checkbox on this screen.
        outState.putString(SETTINGS_EMAIL, mEmail);

        outState.putBoolean(SETTINGS_PUSH_MESSAGES, mMessageNotifications);
        outState.putBoolean(SETTINGS_PUSH_COMMENTS, mCommentNotifications);
        outState.putBoolean(SETTINGS_PUSH_FRIENDS, mFriendNotifications);
        outState.putBoolean(SETTINGS_PUSH_LOOPS, mLoopNotifications);
        outState.putBoolean(SETTINGS_PUSH_UPVOTES, mUpvoteNotifications);

        outState.putBoolean(SETTINGS_EMAIL_NEWSLETTERS, mNewsletterMails);
        outState.putBoolean(SETTINGS_EMAIL_NOTIFICATIONS, mAccountRelatedMails);
    }

    @Override
    public void onBackPressed() {
        setResultActivity();
        finish();
    }

    /**
     * Gives each checkbox a label, the dotted server key sent as key in update requests, and this
     * activity as its listener. For example, toggling friend requests posts key
     * "pushSettings.friendNotifications" with the new boolean.
     */
    private void initUi() {
        mEmailText = (TextView) findViewById(R.id.txt_email);
        mPasswordText = (TextView) findViewById(R.id.txt_password);
        mPushSettingsFriendNotifications = (CheckBoxPreference) findViewById(R.id.pushSettings_friendNotifications);
        mPushSettingsUpvoteNotifications = (CheckBoxPreference) findViewById(R.id.pushSettings_upvoteNotifications);
        mPushSettingsMessageNotifications = (CheckBoxPreference) findViewById(R.id.pushSettings_messageNotifications);
        mMailingSettingsNewsletterMails = (CheckBoxPreference) findViewById(R.id.mailingSettings_newsletterMails);
        mMailingSettingsNotificationsMails = (CheckBoxPreference) findViewById(R.id.mailingSettings_notificationsMails);

        mPushSettingsFriendNotifications.setText("Friend Requests");
        mPushSettingsUpvoteNotifications.setText("Upvotes");
        mPushSettingsMessageNotifications.setText("Private Messages");
        mMailingSettingsNewsletterMails.setText("CalbeTec News & Updates");
        mMailingSettingsNotificationsMails.setText("Account Related Emails");

        mPushSettingsFriendNotifications.setServerKey("pushSettings.friendNotifications");
        mPushSettingsUpvoteNotifications.setServerKey("pushSettings.upvoteNotifications");
        mPushSettingsMessageNotifications.setServerKey("pushSettings.messageNotifications");
        mMailingSettingsNewsletterMails.setServerKey("mailingSettings.newsletterMails");
        mMailingSettingsNotificationsMails.setServerKey("mailingSettings.accountRelatedMails");

        mPushSettingsFriendNotifications.setOnCheckedChangedListener(this);
        mPushSettingsUpvoteNotifications.setOnCheckedChangedListener(this);
        mPushSettingsMessageNotifications.setOnCheckedChangedListener(this);
        mMailingSettingsNewsletterMails.setOnCheckedChangedListener(this);
        mMailingSettingsNotificationsMails.setOnCheckedChangedListener(this);

        mProgressAlertDialog = createProgressDialog();
    }

    /**
     * Copies the fields into the checkboxes; _init is cleared around the writes so onCheckedChange
     * sends no requests for them.
     */
    private void setUi() {
        _init = false;

        mPushSettingsMessageNotifications.setValue(mMessageNotifications);
        mPushSettingsFriendNotifications.setValue(mFriendNotifications);
        mPushSettingsUpvoteNotifications.setValue(mUpvoteNotifications);
        mMailingSettingsNewsletterMails.setValue(mNewsletterMails);
        mMailingSettingsNotificationsMails.setValue(mAccountRelatedMails);

        _init = true;
    }


    /**
     * Reads the live checkbox values back into the fields and packs them into a RESULT_OK intent.
     * The null checks cover calls made before initUi has found the views. The intent carries the
     * email, the three push flags that have checkboxes and both mailing flags.
     */
    private void setResultActivity() {
        Intent i = new Intent();
        i.putExtra(SETTINGS_EMAIL, mEmail);

        if (mPushSettingsMessageNotifications != null) {
            mMessageNotifications = mPushSettingsMessageNotifications.getValue();
        }
        if (mPushSettingsFriendNotifications != null) {
            mFriendNotifications = mPushSettingsFriendNotifications.getValue();
        }
        if (mPushSettingsUpvoteNotifications != null) {
            mUpvoteNotifications = mPushSettingsUpvoteNotifications.getValue();
        }
        if (mMailingSettingsNewsletterMails != null) {
            mNewsletterMails = mMailingSettingsNewsletterMails.getValue();
        }
        if (mMailingSettingsNotificationsMails != null) {
            mAccountRelatedMails = mMailingSettingsNotificationsMails.getValue();
        }
        System.out.println("mFriendNotifications" + mFriendNotifications);


        i.putExtra(SETTINGS_PUSH_MESSAGES, mMessageNotifications);
        i.putExtra(SETTINGS_PUSH_FRIENDS, mFriendNotifications);
        i.putExtra(SETTINGS_PUSH_UPVOTES, mUpvoteNotifications);

        i.putExtra(SETTINGS_EMAIL_NEWSLETTERS, mNewsletterMails);
        i.putExtra(SETTINGS_EMAIL_NOTIFICATIONS, mAccountRelatedMails);
        setResult(RESULT_OK, i);
    }

    /**
     * Built once in initUi. It cannot be cancelled, and its transparent window background means
     * only the inflated progress layout shows.
     */
    private AlertDialog createProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_progress_layout, null);
        builder.setCancelable(false); // the user has to wait for the process to finish
        final AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setView(view);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        return alertDialog;
    }

    /**
     * Opens a chooser of mail apps with a fixed recipient and subject and no body.
     */
    public void sendCommunitySuggestionEmail(View v) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(
                android.content.Intent.EXTRA_EMAIL,
                new String[]{"feedback@company.example"});
        emailIntent.putExtra(
                android.content.Intent.EXTRA_SUBJECT, "Suggest a Community");

        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    /**
     * Like the suggestion mail, but adds a body of three lines: "Device: ", "Android version: "
     * followed by the SDK level, and "App version: " followed by the version name.
     */
    public void sendEmail(View v) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[]{"feedback@company.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                "Feedback");
        // put device information, to understand better the feedback
        String version = "";
        // If the package lookup fails the exception is swallowed, version stays empty and the last
        // body line ends after "App version: ".
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
        }

        String android_version = Integer.toString(Build.VERSION.SDK_INT);
        String device = getDeviceName();
        String text = "Device: ".concat(device).concat("\n").concat("Android version: ").concat(android_version).concat("\n").concat("App version: ").concat(version).concat("\n");

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

        startActivity(Intent.createChooser(emailIntent, "Send mail..."));

    }

    /**
     * Avoids repeating the maker when the model already starts with it. Manufacturer "maker" with
     * model "maker one" gives "Maker one"; with model "X1" it gives "Maker X1". startsWith is
     * case-sensitive, so "Maker one" with manufacturer "maker" takes the second branch.
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Only the first character changes. Null or empty input gives "", a string that already starts
     * in upper case comes back unchanged, and "pixel" becomes "Pixel".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public void onRateUs(View v) {
        // Tries the store app through a market: URI first. If no activity handles it,
        // startActivity throws ActivityNotFoundException and the store's web page opens instead.
        Uri uri = Uri.parse("market://details?id=" + this.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + this.getPackageName())));
        }
    }

    public void logout(View v) {
        // Asks for confirmation first: the positive button runs doLogout and the negative button
        // only cancels the dialog.
        PopupUtils.showAlertDialog(UserSettings.this, getResources().getString(R.string.msg_logout), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doLogout();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    private void getSettings() {
        // Sends only the session id; GetSettings fills the fields and calls setUi when it
        // succeeds.
        String post = new PostRequest().addPostEntity(SessionId_KEY, SharedPreferencesManager.getSessionId(getApplicationContext())).getPost();
        new GetSettings().execute(post);
    }


    private void showLoading() {
        mProgressAlertDialog.show();
    }

    private void hideLoading() {
        // The null check allows a call before initUi has created the dialog.
        if (mProgressAlertDialog != null)
            mProgressAlertDialog.dismiss();
    }

    private void doLogout() {
        if (logout_task == null) {
            // Sends the session id, the token held by ApplicationManager and platform 2 to the
            // logout endpoint.
            String post = new PostRequest().addPostEntity(SessionId_KEY, SharedPreferencesManager.getSessionId(getApplicationContext())).addPostEntity("token", ApplicationManager.getInstance().getToken()).addPostEntity("platform", 2).getPost();
            logout_task = new Logout();
            logout_task.execute(post);
        }
    }

    /*
     * Clicking on the 'Email' or 'Password' TextView opens the dialog to change that field
     * */
    public void changeSetting(View v) {


        // Looking the dialog up by tag lets an attached instance be reconfigured with setInstance
        // instead of adding a second one. The isAdded check stops an attached fragment from being
        // shown twice. Because it cannot be cancelled, the dialog closes only through its own
        // controls or after a successful update.
        ChangeProfileFieldDialog d = (ChangeProfileFieldDialog) getSupportFragmentManager().findFragmentByTag(CHANGE_EMAIL_OR_PASSWORD_FRAGMENT_KEY);
        switch (v.getId()) {

            case R.id.txt_email:

                if (d == null) {
                    d = ChangeProfileFieldDialog.newInstance(CHANGE_EMAIL, mEmail);
                } else {
                    d.setInstance(CHANGE_EMAIL, mEmail);
                }
                if (!d.isAdded()) {
                    d.setCancelable(false);
                    d.show(getSupportFragmentManager(), CHANGE_EMAIL_OR_PASSWORD_FRAGMENT_KEY);
                }
                break;

            // Password mode opens with an empty prefill, while email mode shows the current
            // address.
            case R.id.txt_password:
                if (d == null) {
                    d = ChangeProfileFieldDialog.newInstance(CHANGE_PASSWORD, "");
                } else {
                    d.setInstance(CHANGE_PASSWORD, "");
                }
                if (!d.isAdded()) {
                    d.setCancelable(false);
                    d.show(getSupportFragmentManager(), CHANGE_EMAIL_OR_PASSWORD_FRAGMENT_KEY);
                }
                break;

            default:
                break;
        }
    }

    /**
     * For key "password" the request carries oldValue = value1 and value = value2; any other key
     * sends only value = value1. So changing the email posts key "email" with the new address as
     * value. The key and both values go into the task so onPostExecute can update mEmail or
     * mPassword on success.
     */
    private void buildRequestUpdateSetting(ChangeProfileFieldDialog dialog, String Key, String value1, String value2) {
        PostRequest postRequest = new PostRequest();
        postRequest.addPostEntity(SessionId_KEY, SharedPreferencesManager.getSessionId(this)).addPostEntity(KEY_KEY, Key);
        if (Key.equals("password")) {
            postRequest.addPostEntity(OldValue_KEY, value1);
            postRequest.addPostEntity(VALUE_KEY, value2);
        } else {
            postRequest.addPostEntity(VALUE_KEY, value1);
        }
        updateSettingDialog = new UpdateSetting<>(dialog, Key, value1, value2);
        updateSettingDialog.execute(postRequest.getPost());
    }

    private void buildRequestUpdateSetting(CheckBoxPreference checkBoxPreference, boolean value) {
        // Optimistic update: the loading dialog is shown, the request starts and the checkbox
        // takes the new value at once. UpdateSetting calls revertValue if the request fails. The
        // non-cancelable loading dialog blocks further toggles until hideLoading.
        showLoading();

        String post = new PostRequest().addPostEntity(SessionId_KEY, SharedPreferencesManager.getSessionId(this)).addPostEntity(KEY_KEY, checkBoxPreference.getServerKey()).addPostEntity(VALUE_KEY, value).getPost();
        updateSettingCheckBoxPreference = new UpdateSetting<>(checkBoxPreference);
        updateSettingCheckBoxPreference.execute(post);
        checkBoxPreference.setValue(value);
    }


    /*
     * implementation of CheckBoxPreference.OnChangeListener
     * */
    @Override
    public void onCheckedChange(CheckBoxPreference checkBoxPreference, CompoundButton compoundButton, boolean status) {
        // Ignores changes made during setUi and while another checkbox update is still running.
        if (_init) {
            if (updateSettingCheckBoxPreference == null) {
                buildRequestUpdateSetting(checkBoxPreference, status);
            }
        }
    }

    /**
     * Generic field changes send nothing; only the email and password callbacks below build
     * requests.
     */
    @Override
    public void onChangedField(ChangeProfileFieldDialog dialog, String field_key, String field_value, String new_value) {

    }

    @Override
    public void onChangedEmail(ChangeProfileFieldDialog dialog, String new_email) {
        // A submission that arrives while another dialog update is running is ignored.
        if (updateSettingDialog == null) {
            buildRequestUpdateSetting(dialog, CHANGE_EMAIL, new_email, "");
        }
    }

    @Override
    public void onChangedPassword(ChangeProfileFieldDialog dialog, String old_password, String new_password) {
        // Old and new password go to buildRequestUpdateSetting as value1 and value2 in that order,
        // which sets oldValue and value in the request.
        if (updateSettingDialog == null) {
            buildRequestUpdateSetting(dialog, CHANGE_PASSWORD, old_password, new_password);
        }
    }


    /**
     * On success the user is logged out of the referral library and of ApplicationManager; on
     * failure a generic error is shown. logout_task is cleared in both cases so logout can be
     * tried again.
     */
    private class Logout extends AsyncTask<String, Void, Integer> {

        JSONResponse response;

        @Override
        protected Integer doInBackground(String... params) {
            response = JSONResponse.post(Constants.SESSION_URL.concat("/logout"), params[0]);
            return response.isSuccessfull() ? 1 : -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == 1) {
                Branch.getInstance().logout();
                ApplicationManager.getInstance().logout(UserSettings.this);
            } else {
                String msg = getString(R.string.err_default);
                showSimpleError(msg);
            }
            logout_task = null;
        }
    }


    /**
     * T is the UI object that started the update, a CheckBoxPreference or a
     * ChangeProfileFieldDialog, and onPostExecute branches on its runtime type. The result is 1
     * when the response reports success and -1 otherwise.
     */
    private class UpdateSetting<T> extends AsyncTask<String, Void, Integer> {

        private String msg = getString(R.string.err_default);
        private final T _obj;
        private final String _value1;
        private final String _value2;
        private final String _key;
        private JSONResponse response;


        /**
         * The checkbox form needs no key or values, because the checkbox holds its own server key
         * and value.
         */
        public UpdateSetting(T obj) {
            _obj = obj;
            _value1 = "";
            _value2 = "";
            _key = "";
        }

        public UpdateSetting(T obj, String key, String value1, String value2) {
            _obj = obj;
            _key = key;
            _value1 = value1;
            _value2 = value2;
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // Any exception during the post, such as a network failure, returns -1 like a
                // server failure, and response may then stay null.
                response = JSONResponse.post(Constants.USERS_URL.concat("/updateUserSettings"), params[0]);
                return response.isSuccessfull() ? 1 : -1;

            } catch (Exception e) {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // A cancelled task leaves the guard fields and the loading dialog as they are.
            if (!isCancelled()) {
                // Checkbox path: success keeps the optimistic value and failure reverts it. Both
                // ways the guard is cleared and loading is hidden so toggles work again.
                if (_obj != null && _obj instanceof CheckBoxPreference) {

                    if (result == 1) {
                        System.out.println("_key_key_key" + ((CheckBoxPreference) _obj).getServerKey());
                        System.out.println("_checkBoxPreference.getValue()" + ((CheckBoxPreference) _obj).getValue());
                    } else {
                        ((CheckBoxPreference) _obj).revertValue();
                    }
                    updateSettingCheckBoxPreference = null;
                    hideLoading();
                } else if (_obj != null && _obj instanceof ChangeProfileFieldDialog) {
                    // A successful request can still carry an error in its body: only a reply with
                    // a "success" field counts. Otherwise the errorCode decides:
                    // ERROR_CODE_EMAIL_TAKEN or ERROR_CODE_OLD_PASSWORD_IS_WRONG shows a message
                    // inside the dialog, which stays open.
                    if (result == 1) {
                        try {
                            JSONObject json = response.getObjectResponse();
                            boolean hasSuccess = json.has("success");
                            if (hasSuccess) {
                                ((ChangeProfileFieldDialog) _obj).getDialog().dismiss();
                                if (_key.equals(CHANGE_EMAIL)) {
                                    // Keeping the new email means a reopened email dialog and the
                                    // result intent both show it.
                                    mEmail = _value1;
                                } else if (_key.equals(CHANGE_PASSWORD)) {
                                    mPassword = _value2;
                                    // kept for the silent re-login, as the new email is kept by the profile
                                    SharedPreferencesManager.getSharedPreferences(UserSettings.this).edit().putString("PASS", _value2).apply();
                                }
                                hideLoading();

                            } else {

                                // If the reply has neither "success" nor errorCode, getInt throws
                                // and the catch ignores it, so the dialog stays open.
                                final int errorCode = json.getInt(EMAIL_ERROR_KEY);
                                if (errorCode == ERROR_CODE_EMAIL_TAKEN) {
                                    ((ChangeProfileFieldDialog) _obj).showEmailErrorMessage();
                                } else if (errorCode == ERROR_CODE_OLD_PASSWORD_IS_WRONG) {
                                    ((ChangeProfileFieldDialog) _obj).showPasswordErrorMessage();
                                }

                            }
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            // No reply at all (no network) is handled like any other error code.
                            final int errorCode = response.getObjectResponse() == null ? 0 : response.getObjectResponse().getInt(EMAIL_ERROR_KEY);
                            // Any code other than the two known ones closes the dialog and shows
                            // the generic error.
                            if (errorCode == ERROR_CODE_EMAIL_TAKEN) {
                                ((ChangeProfileFieldDialog) _obj).showEmailErrorMessage();
                            } else if (errorCode == ERROR_CODE_OLD_PASSWORD_IS_WRONG) {
                                ((ChangeProfileFieldDialog) _obj).showPasswordErrorMessage();
                            } else {
                                ((ChangeProfileFieldDialog) _obj).getDialog().dismiss();
                                showSimpleError(getString(R.string.err_default));
                            }
                        } catch (Exception e) {
                        }

                    }
                    // Cleared whatever the outcome, so the next submission from the dialog can
                    // send a new request.
                    updateSettingDialog = null;
                }
                // Runs after every update that finishes while the task is not cancelled, so the
                // result intent holds the latest values however the screen is closed.
                setResultActivity();

            }

        }
    }

    /**
     * On success it reads "email" and the "pushSettings" and "mailingSettings" objects from
     * "settingJson" into the fields, then calls setUi. A missing key throws JSONException, which
     * is caught and leaves the checkboxes unfilled.
     */
    private class GetSettings extends AsyncTask<String, Void, Integer> {
        private String msg = getString(R.string.err_default);
        private JSONResponse response;

        @Override
        protected Integer doInBackground(String... params) {

            try {
                response = JSONResponse.post(Constants.USERS_URL.concat("/getUserSettings"), params[0]);
                return response.isSuccessfull() ? 1 : -1;

            } catch (Exception e) {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Skips the UI work when the task was cancelled or the activity is already finishing.
            if (!isCancelled() && !isFinishing()) {
                try {
                    if (result == 1) {
                        JSONObject settingJSON = response.getObjectResponse().getJSONObject("settingJson");
                        mEmail = settingJSON.getString("email");

                        JSONObject pushSettingsJson = settingJSON.getJSONObject("pushSettings");
                        mMessageNotifications = pushSettingsJson.getBoolean("messageNotifications");
                        mCommentNotifications = pushSettingsJson.getBoolean("commentNotifications");
                        mFriendNotifications = pushSettingsJson.getBoolean("friendNotifications");
                        mLoopNotifications = pushSettingsJson.getBoolean("loopNotifications");
                        mUpvoteNotifications = pushSettingsJson.getBoolean("upvoteNotifications");

                        JSONObject mailingSettingsJson = settingJSON.getJSONObject("mailingSettings");
                        mNewsletterMails = mailingSettingsJson.getBoolean("newsletterMails");
                        mAccountRelatedMails = mailingSettingsJson.getBoolean("accountRelatedMails");

                        setUi();

                    } else if (result == -1) {
                        // Shows the server's generic message when the response holds a server
                        // error, and the default error text otherwise.
                        if (response.hasServerError()) {
                            msg = response.getError().getGenericMsg();
                        }
                        showSimpleError(msg);
                    }

                } catch (Exception e) {
                }
            }
        }
    }


}
