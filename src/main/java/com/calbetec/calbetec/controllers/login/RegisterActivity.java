/*
 * Runs a sign-up flow in a pager that cannot be swiped, collecting the field values and validity
 * flags that the page fragments report through callbacks. Next is enabled only by the current
 * page's rule. Next on the last page posts the collected fields to the register endpoint in a
 * background task, and a successful reply becomes a stored User with its session id. If a photo
 * was picked through the camera activity, it is then uploaded with that session id; otherwise home
 * opens right away. A failed sign-up shows an error and re-enables the buttons.
 */
package com.calbetec.calbetec.controllers.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.adapters.RegisterPageAdapter;
import com.calbetec.calbetec.classes.User;
import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.controllers.ApplicationManager;
import com.calbetec.calbetec.controllers.CameraActivity2;
import com.calbetec.calbetec.controllers.MainActivity;
import com.calbetec.calbetec.fragments.RegisterFragmentNew;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.task.RequestUploadPhotoTask;
import com.calbetec.calbetec.utils.Constants;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;
import com.calbetec.calbetec.views.ParallaxViewPager;

import io.branch.referral.Branch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up in three RegisterFragmentNew pages (name; email and password; photo). Next moves on only
 * while the page's fields are valid; the last page registers the user, uploads the chosen photo and
 * goes home. LoginActivity finishes on its RESULT_OK.
 */
public class RegisterActivity extends NotifiableActionBarActivity implements RegisterFragmentNew.OnRegisterCallbacks,
		RequestUploadPhotoTask.RequestUploadPhotoTaskCallback {

	private ParallaxViewPager mPager;
	private RegisterPageAdapter mAdapter;
	private Button mNext;
	private Button mPhoto;
	private ProgressBar mProgressBar;

	/**
	 * Validity flags as last reported by the fragments; updateButtons reads only the ones for the
	 * current page.
	 */
	private boolean mNameValid, mEmailValid, mPasswordValid;
	/**
	 * Empty strings mean nothing was entered yet; an empty mPhotoPath means no photo, which
	 * decides at sign-up whether an upload follows.
	 */
	private String mFirstName = "", mLastName = "", mEmail = "", mPassword = "", mPhotoPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		mNext = (Button) findViewById(R.id.registerNext);
		mPhoto = (Button) findViewById(R.id.registerPhoto);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBarRegister);

		// Pages change only through Next and back, so a page is left only once it is valid.
		mPager = (ParallaxViewPager) findViewById(R.id.registerPager);
		mPager.setPagingEnabled(false);
		mAdapter = new RegisterPageAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapter);
		mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateButtons();
			}
		});
		// Called once here because onPageSelected does not fire for the initial page, so the
		// screen starts in the page-0 state with Next disabled until a valid name arrives.
		updateButtons();
	}

	@Override
	public void onBackPressed() {
		// Back steps one page at a time and leaves the screen only from the first page.
		if (mPager.getCurrentItem() > 0) {
			mPager.setCurrentItem(mPager.getCurrentItem() - 1);
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches the one used in onRegisterPhoto; a cancelled or empty result
		// leaves any earlier photo in place.
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			String path = data.getStringExtra("FILE_PICTURE_KEY");
			if (path != null && !path.equals("")) {
				mPhotoPath = path;
				// The photo page fragment may not exist yet, so it is null-checked, but the path
				// is kept either way for the upload.
				RegisterFragmentNew f = (RegisterFragmentNew) mAdapter.getRegisteredFragment(2);
				if (f != null)
					f.swithPhotoTextHints(path, true);
				onPhotoField(true);
			}
		}
	}

	public void onRegisterNext(View v) {
		int page = mPager.getCurrentItem();
		RegisterFragmentNew f = (RegisterFragmentNew) mAdapter.getRegisteredFragment(page);
		if (f != null)
			f.blurFields();
		// Before the last page Next only advances; on the last page it submits.
		if (page < mAdapter.getCount() - 1) {
			mPager.setCurrentItem(page + 1);
		} else {
			register();
		}
	}

	public void onRegisterPhoto(View v) {
		Intent i = new Intent(this, CameraActivity2.class);
		startActivityForResult(i, 1);
		overridePendingTransition(R.anim.slide_up_dialog, R.anim.slide_out_down);
	}

	@Override
	public void onNameField(boolean valid, String firstName, String lastName) {
		// Names are kept only when valid, whereas email and password are stored as given; in every
		// case the flag is what gates Next.
		mNameValid = valid;
		if (valid) {
			mFirstName = firstName;
			mLastName = lastName;
		}
		updateButtons();
	}

	@Override
	public void onEmailField(boolean valid, String email) {
		mEmailValid = valid;
		mEmail = email;
		updateButtons();
	}

	@Override
	public void onPasswordField(boolean valid, String password) {
		mPasswordValid = valid;
		mPassword = password;
		updateButtons();
	}

	@Override
	public void onPhotoField(boolean valid) {
		mPhoto.setText(valid ? R.string.register_change_photo : R.string.register_add_photo);
	}

	private void updateButtons() {
		int page = mPager.getCurrentItem();
		// Example: on page 1 with a valid email and an invalid password, valid is false and Next
		// is disabled; page 2 and any later page always pass.
		boolean valid = page == 0 ? mNameValid : page == 1 ? (mEmailValid && mPasswordValid) : true;
		mNext.setEnabled(valid);
		mNext.setText(page == mAdapter.getCount() - 1 ? R.string.register_sign_up : R.string.register_next);
		mPhoto.setVisibility(page == 2 ? View.VISIBLE : View.GONE);
	}

	private void register() {
		String postRequest = new PostRequest()
				.addPostEntity("firstname", mFirstName)
				.addPostEntity("lastname", mLastName)
				.addPostEntity("email", mEmail)
				.addPostEntity("password", mPassword)
				.addPostEntity("token", ApplicationManager.getInstance().getToken())
				.addPostEntity("platform", 2)
				.getPost();

		// Next stays disabled while the request runs so a second tap cannot send another sign-up;
		// the failure path re-enables it through updateButtons.
		mProgressBar.setVisibility(View.VISIBLE);
		mNext.setEnabled(false);
		new Register().execute(postRequest);
	}

	/**
	 * Reached only after a sign-up that had a photo; the upload's outcome does not change where
	 * the flow goes.
	 */
	@Override
	public void onSuccess(boolean success, String msg, String url) {
		goToHome();
	}

	@Override
	public void onFail(String msg) {
		// The account exists already; the photo can be set again from the profile.
		goToHome();
	}

	private void goToHome() {
		Intent i = new Intent(RegisterActivity.this, MainActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
		// The result has to be set before finish() to reach the caller.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * AsyncTask for the sign-up; the reply is the one of a login.
	 */
	private class Register extends AsyncTask<String, Void, Integer> {

		private JSONResponse response;

		@Override
		protected Integer doInBackground(String... params) {
			// The response is kept in a field because onPostExecute reads its body and error on
			// the UI thread; the integer only flags success (1) or failure (-1).
			response = JSONResponse.post(Constants.USERS_URL.concat("/register"), params[0]);
			return response.isSuccessfull() ? 1 : -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (result == 1) {
				try {
					JSONObject user = response.getObjectResponse().getJSONObject("user");

					User loggedUser = new User();
					loggedUser.sessionId = response.getObjectResponse().getString("sessionId");
					loggedUser.id = user.getLong("id");
					loggedUser.email = user.getString("email");
					// The password comes from what the user typed, not from the reply.
					loggedUser.password = mPassword;
					loggedUser.profilePicURL = "http://static.photohost.example/".concat(user.getString("profile_pic_url"));
					loggedUser.firstName = user.getString("firstname");
					loggedUser.lastName = user.getString("lastname");
					SharedPreferencesManager.storeCredentials(getApplicationContext(), loggedUser);
					// Any exception from the Branch identity call is swallowed so it cannot stop
					// the sign-up from completing.
					try {
						Branch.getInstance().setIdentity(Long.toString(loggedUser.id));
					} catch (Exception e) {
					}

					// The upload needs the new session id, so it starts only after the credentials
					// are stored; its callbacks then open home.
					if (mPhotoPath.equals("")) {
						goToHome();
					} else {
						String args = new PostRequest()
								.addPostEntity("sessionId", loggedUser.sessionId)
								.getPost();
						RequestUploadPhotoTask upload = new RequestUploadPhotoTask(RegisterActivity.this, 9881);
						upload.setAdapter(RegisterActivity.this);
						upload.execute(args, mPhotoPath);
					}
					// Returning skips the error path; a JSONException while parsing falls through
					// to it instead, even though the server reported success.
					return;
				} catch (JSONException e) {
				}
			}

			String msg = getString(R.string.err_default);
			// Server error code 70 maps to the localized email-exists text; other server errors
			// show the server's message, and anything else shows the default message.
			if (response.hasServerError() && response.getError() != null) {
				msg = response.getError().getCode() == 70 ? getString(R.string.text_email_exists) : response.getError().getMsg();
			}
			showSimpleError(msg);
			// Hiding the progress bar and rerunning updateButtons re-enables Next on the last page
			// so the user can retry.
			mProgressBar.setVisibility(View.GONE);
			updateButtons();
		}
	}
}
