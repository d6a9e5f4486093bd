/*
 * Shows the user's name, location, webpage and bio, lets each be edited through
 * ChangeProfileFieldDialog, and posts each change to the server. Tapping a field calls
 * changeSetting, which opens or reuses the dialog. The dialog calls back onChangedField, which
 * builds a POST with the session id and starts UpdateMyProfileBio. On success, onPostExecute
 * writes the new value into the matching field and TextView and refreshes the activity result. The
 * m* string fields are the shared state: they are read by the dialog launcher, updated only after
 * a successful post, and returned to the caller through setResultActivity.
 */
package com.calbetec.calbetec.controllers.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.dialogs.ChangeProfileFieldDialog;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.utils.Constants;
import com.calbetec.calbetec.utils.DateUtils;
import com.calbetec.calbetec.utils.SnackBarUtils;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

/**
 * The screen is the dialog's callback target, so edits come back through onChangedField.
 */
public class UserBio extends NotifiableActionBarActivity implements ChangeProfileFieldDialog.OnDialogCallback {

    private int heightPixels;

    // screen items
    private SpinKitView mSpinit;
    private AlertDialog mProgressAlertDialog;
    private Snackbar  mSnackBar;

    private NestedScrollView mContainerLayout;

    private TextView mEditTextFirstName;
    private TextView mEditTextLastName;
    private TextView mEditTextLocation;
    private TextView mEditTextWebsite;
    private TextView mEditTextBio;

    /**
     * These fields hold the real values and stay empty strings when unset. The TextViews may
     * instead show placeholder text or the generated default bio, so these fields, not the views,
     * are what get sent and returned.
     */
    private String mFirstName;
    private String mLastName;
    private String mLocation;
    private String mWebsite;
    private String mBio;
    private long   mRegistrationDate;

    /**
     * Built once in onCreate from the name and registration date. It is shown and offered for
     * editing whenever mBio is empty, but it is never stored in mBio unless the user submits it.
     */
    private String _mDefaultBio;

    private UpdateMyProfileBio<ChangeProfileFieldDialog> updateMyProfileBio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_bio);
        initBlueToolbarWithoutElevetion();
        setTitle("Edit Profile");

        DisplayMetrics dm = getResources().getDisplayMetrics();
        heightPixels = dm.heightPixels;


        // A fresh start reads the intent extras, and a recreated screen reads its saved state.
        // Both paths use "" as the default so the equals("") checks below work on missing keys.
        if(savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();

            mFirstName = extras.getString("profile_first_name", "");
            mLastName = extras.getString("profile_last_name", "");
            mLocation = extras.getString("profile_location", "");
            mWebsite = extras.getString("profile_website", "");
            mBio = extras.getString("profile_bio", "");
            mRegistrationDate = extras.getLong("profile_registrationdate");
        } else {
            mFirstName = savedInstanceState.getString("profile_first_name", "");
            mLastName = savedInstanceState.getString("profile_last_name", "");
            mLocation = savedInstanceState.getString("profile_location", "");
            mWebsite = savedInstanceState.getString("profile_website", "");
            mBio = savedInstanceState.getString("profile_bio", "");
            mRegistrationDate = savedInstanceState.getLong("profile_registrationdate");
        }

        String registrationDate = DateUtils.getDisplayDateShort(mRegistrationDate);
        // The name used here is the one at creation time. Renaming later updates the name fields
        // but not this text.
        _mDefaultBio = "Hi, I am ".concat(mFirstName).concat(" ").concat(mLastName).concat(" and I joined CalbeTec on ")
                .concat(registrationDate).concat(". I am working hard to finish writing the world's best bio! Stay tuned.");

        mContainerLayout = (NestedScrollView) findViewById(R.id.container_scroll_layout);

        mEditTextFirstName = (TextView) findViewById(R.id.bio_first_name_field);
        if(mEditTextFirstName != null) {
            mEditTextFirstName.setText(mFirstName);
        }

        mEditTextLastName = (TextView) findViewById(R.id.bio_last_name_field);
        if(mEditTextLastName != null) {
            mEditTextLastName.setText(mLastName);
        }

        mEditTextLocation = (TextView) findViewById(R.id.bio_location_field);
        if(mEditTextLocation != null) {
            String _location = mLocation;
            // An empty location shows a prompt instead. mLocation itself stays "", so the prompt
            // is never sent or returned.
            if (_location.equals("")) {
                _location = "Add your Location";
            }
            mEditTextLocation.setText(_location);
        }

        mEditTextWebsite = (TextView) findViewById(R.id.bio_webpage_field);
        if(mEditTextWebsite != null) {
            String _website = mWebsite;
            if (_website.equals("")) {
                _website = "Add your Webpage";
            }
            mEditTextWebsite.setText(_website);
        }

        mEditTextBio = (TextView) findViewById(R.id.bio_bio_field);
        if(mEditTextBio != null) {
            String _bio = mBio;
            // An empty bio shows the generated default text in place of a blank field.
            if(_bio.equals("")) {
                _bio = _mDefaultBio;
            }
            mEditTextBio.setText(_bio);
        }

    }

    /**
     * Saves the same keys that onCreate reads back, so values confirmed by the server survive
     * rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("profile_first_name", mFirstName);
        savedInstanceState.putString("profile_last_name", mLastName);
        savedInstanceState.putString("profile_location", mLocation);
        savedInstanceState.putString("profile_website", mWebsite);
        savedInstanceState.putString("profile_bio", mBio);
        savedInstanceState.putLong("profile_registrationdate", mRegistrationDate);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            case R.id.action_save_profile_bio:
                break;
            case android.R.id.home:
                // Up navigation returns the current values as the result before closing, the same
                // as the back button.
                setResultActivity();
                finish();
            break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        setResultActivity();
        finish();
    }

    /**
     * Hides the keyboard for whichever view has focus. Without a focused view it does nothing, and
     * any failure is only printed.
     */
    private void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            try {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                if(inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }

    private String getValue(EditText e) {
        return e.getText().toString();
    }

    /**
     * Packs the five current values under the same keys the screen was started with, so the caller
     * can read them back. Called on back, on Up, and around each update so the result tracks the
     * latest confirmed values.
     */
    private void setResultActivity() {
        Intent res = new Intent();

        res.putExtra("profile_first_name", mFirstName);
        res.putExtra("profile_last_name", mLastName);
        res.putExtra("profile_location", mLocation);
        res.putExtra("profile_website", mWebsite);
        res.putExtra("profile_bio", mBio);

        setResult(Activity.RESULT_OK, res);
    }

    /**
     * Builds a non-cancelable dialog with a transparent background around the spinner layout and
     * keeps the spinner view in mSpinit.
     */
    private AlertDialog createProgressDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View mView = getLayoutInflater().inflate(R.layout.dialog_progress_layout, null);
        mSpinit = (SpinKitView) mView.findViewById(R.id.spin_kit);
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setView(mView);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        return dialog;
    }

    /**
     * Maps the tapped view to a server field key and its current value, then opens the edit
     * dialog. The dialog fragment is looked up by tag and reused if it already exists, which
     * avoids stacking a second copy.
     */
    public void changeSetting(View v) {
        ChangeProfileFieldDialog dialog = (ChangeProfileFieldDialog) getSupportFragmentManager().findFragmentByTag("change_profile_field_dialog");

        String field_key = "";
        String field_value = "";

        switch (v.getId()) {
            case R.id.bio_first_name_field:
                field_key = "first_name";
                field_value = mFirstName;
                break;
            case R.id.bio_last_name_field:
                field_key = "last_name";
                field_value = mLastName;
                break;
            case R.id.bio_location_field:
                field_key = "location";
                field_value = mLocation;
                break;
            case R.id.bio_webpage_field:
                field_key = "webpage";
                field_value = mWebsite;
                break;
            case R.id.bio_bio_field:
                // An empty bio opens the editor prefilled with the generated default text, so
                // submitting it unchanged stores that text as the real bio.
                field_key = "bio";
                String _bio = mBio;
                if(_bio.equals("")) {
                    _bio = _mDefaultBio;
                }
                field_value = _bio;
                break;
            default:
                break;
        }
        // Only an unknown view leaves both strings empty. A known field with an empty value still
        // opens the dialog, because its key is set.
        if(field_key.equals("") && field_value.equals("")) {
            return;
        }
        if(dialog == null) {
            dialog = ChangeProfileFieldDialog.newInstance(field_key, field_value);
        } else {
            dialog.setInstance(field_key, field_value);
        }
        // If the fragment is already showing, setInstance has only updated its key and value, and
        // it is not shown a second time.
        if(!dialog.isAdded()) {
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "change_profile_field_dialog");
        }
    }

    @Override
    public void onChangedField(final ChangeProfileFieldDialog b, String field_key, String field_value, String new_value) {
        PostRequest request = new PostRequest();
        String sessionId = SharedPreferencesManager.getSessionId(getApplicationContext());
        request.addPostEntity("sessionId", sessionId);
        switch(field_key) {
            case "first_name":
                request.addPostEntity("firstname", new_value);
            break;
            case "last_name":
                request.addPostEntity("lastname", new_value);
            break;
            case "location":
                request.addPostEntity("location", new_value);
            break;
            case "webpage":
                // strip the scheme, checking the longer prefix first
                if(new_value.startsWith("https")) {
                    new_value = new_value.substring("https".length());
                } else if(new_value.startsWith("http")) {
                    new_value = new_value.substring("http".length());
                }
                if(new_value.startsWith("://")) {
                    new_value = new_value.substring("://".length());
                }
                request.addPostEntity("website", new_value);
            break;
            case "bio":
                request.addPostEntity("bio", new_value);
            break;
            default:
                break;
        }
        // The result is set again here, but the fields still hold the old values. It is refreshed
        // again after a successful response.
        setResultActivity();
        // One indefinite snackbar is reused across updates. The task later changes its text and
        // either dismisses it or shortens its duration.
        if(mSnackBar == null) {
            mSnackBar = Snackbar.make(mContainerLayout, "Updating Profile ...", Snackbar.LENGTH_INDEFINITE);
        } else {
            mSnackBar.setText("Updating Profile ...");
        }
        mSnackBar.show();
        updateMyProfileBio = new UpdateMyProfileBio<>(b, field_key, new_value);
        updateMyProfileBio.execute(request.getPost());
    }

    @Override
    public void onChangedEmail(ChangeProfileFieldDialog b, String new_email) { }

    @Override
    public void onChangedPassword(ChangeProfileFieldDialog b, String old_password, String new_password) { }

    /**
     * Runs one profile update off the main thread and applies it on completion. T is always a
     * ChangeProfileFieldDialog here and is cast back in onPostExecute. _key and _value record
     * which field changed and to what, because the server response carries nothing used to update
     * the screen.
     */
    private class UpdateMyProfileBio<T> extends AsyncTask<String, Void, Integer> {
        private JSONResponse response;
        private final T _obj;
        private final String _key;
        private final String _value;

        public UpdateMyProfileBio(T obj, String key, String value) {
            _obj = obj;
            _key = key;
            _value = value;
        }

        @Override
        protected Integer doInBackground(String... params) {
            String url = Constants.USERS_URL.concat("/updateUserInfo");
            response = JSONResponse.newPost(url, params[0]);
            // Collapses the response to 1 for success and -1 for no response or an unsuccessful
            // one.
            return response != null && response.isSuccessfull() ? 1 : -1;
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            // If the task was cancelled or the screen is closing, the result is dropped and no
            // views are touched.
            if(isCancelled() || isFinishing()) return;
            if (status == 1) {
                if(mSnackBar != null) {
                    mSnackBar.setText("Profile updated");
                    // The Handler is created on the main thread in onPostExecute. It clears the
                    // success message after 4 seconds unless the screen has started finishing by
                    // then.
                    Handler mainHandler = new Handler();
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(isCancelled() || isFinishing()) return;
                            mSnackBar.dismiss();
                        }
                    }, 4000);
                } else {
                    SnackBarUtils.showInfo(mContainerLayout, "Profile bio updated");
                }
                // The key is first mapped to an index (0 first name through 4 bio). Any other key
                // stays -1 and changes nothing locally.
                int index = -1;
                switch (_key) {
                    case "first_name":
                        index = 0;
                        break;
                    case "last_name":
                        index = 1;
                        break;
                    case "location":
                        index = 2;
                        break;
                    case "webpage":
                        index = 3;
                        break;
                    case "bio":
                        index = 4;
                        break;

                }
                switch(index) {
                    case 0:
                        mFirstName = _value;
                        mEditTextFirstName.setText(_value);
                        break;
                    case 1:
                        mLastName = _value;
                        mEditTextLastName.setText(_value);
                        break;
                    case 2:
                        // The stored value may be empty, in which case the view shows the prompt
                        // again, matching onCreate.
                        mLocation = _value;
                        String location = _value;
                        if(location.equals("")) {
                            location = "Add your Location";
                        }
                        mEditTextLocation.setText(location);
                        break;
                    case 3:
                        mWebsite = _value;
                        String webpage = _value;
                        if(webpage.equals("")) {
                            webpage = "Add your Webpage";
                        }
                        mEditTextWebsite.setText(webpage);
                        break;
                    case 4:
                        mBio = _value;
                        String bio = _value;
                        if(bio.equals("")) {
                            bio = _mDefaultBio;
                        }
                        mEditTextBio.setText(bio);
                        break;
                }
                // Now that the fields hold the confirmed value, the caller's result is updated to
                // include it.
                setResultActivity();
                // A screen recreated meanwhile (rotation) has destroyed this dialog's window.
                if (((ChangeProfileFieldDialog) _obj).getDialog() != null)
                    ((ChangeProfileFieldDialog) _obj).getDialog().dismiss();
            } else {
                // On failure the indefinite snackbar switches to a short duration. The local fields
                // keep the saved values.
                if(mSnackBar != null) {
                    // The message switches to the generic error text.
                    mSnackBar.setText(R.string.err_default);
                    mSnackBar.setDuration(Snackbar.LENGTH_SHORT);
                } else {
                    SnackBarUtils.showError(mContainerLayout, R.string.err_default);
                }
                // The dialog is asked to show its field error and is then dismissed. Any
                // exception, for example when the dialog's window is already gone, is ignored.
                try {
                    ((ChangeProfileFieldDialog) _obj).showGenericFieldErrorMessage();
                    ((ChangeProfileFieldDialog) _obj).getDialog().dismiss();
                } catch(Exception e) { }
            }
        }
    }

}
