/*
 * Shows one page of a multi-page registration form, picking the layout and input fields by the
 * page number passed to create(): 0 for first and last name, 1 for email and password, 2 for photo
 * hints. A shared TextWatcher and focus listener check the typed text with StringUtils and report
 * validity to the host activity through OnRegisterCallbacks. Name, email and password values are
 * copied into the string fields only on focus changes, and only when valid, so those are what
 * onSaveInstanceState stores and onCreateView refills. Calls must run create(), onCreate, then
 * onCreateView before blurFields or swithPhotoTextHints can affect any view.
 */
package com.calbetec.calbetec.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.utils.StringUtils;

public class RegisterFragmentNew extends Fragment {

	/**
	 * Holds the host activity; every validation result is passed to it.
	 */
	private OnRegisterCallbacks mCallback;

	private EditText mFirtsNameField;
	private EditText mFirtsLastField;
	
	private EditText mEmailField;
	private EditText mPasswordField;
	
	private InputMethodManager manager;
	
	private ProgressDialog progressDialog = null;
	private float desiredSp;
	private float densitySize;
	
	private String mFirstName = "";
	private String mLastName = "";
	private String mEmail = "";
	private String mPassword = "";
	/**
	 * Non-empty once a photo is chosen; page 2 then shows the second hint instead of the first at
	 * creation.
	 */
	private String mPhotoPath = "";
	
	private boolean mEmailFieldFocus = false;
	private View mRootView;
	
	private int mPageNumber;
	public static final String ARG_PAGE = "page";

	/**
	 * Host activity contract; each method receives the validity of one page's input along with the
	 * current text.
	 */
	public interface OnRegisterCallbacks {
		public void onNameField(boolean valid, String firstName, String lastName);
		public void onEmailField(boolean valid, String email);
		public void onPasswordField(boolean valid, String password);
		public void onPhotoField(boolean valid);
	}

	private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			String t = ((EditText) v).getText().toString();
			onFocusChangeOptions(v, hasFocus, t);
		}
	};

	/**
	 * Shared by all four fields, so afterTextChanged works out which field changed from the page
	 * number and the Editable's identity.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			if (mPageNumber == 0) {
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

			String t = s.toString();

			if (mPageNumber == 0) {
				if(mFirtsNameField != null && mFirtsLastField != null) 
				{
					// Both names must be non-empty; otherwise empty strings are reported so the
					// host cannot take a half-filled name.
					if (mFirtsNameField.getText().length() > 0 && mFirtsLastField.getText().length() >0) {
						mCallback.onNameField(true, mFirtsNameField.getText().toString(), mFirtsLastField.getText().toString());
					} else {
						mCallback.onNameField(false, "", "");
					}
				}

			} else if(mPageNumber == 1) {

				// Compares the Editable by reference, since both page-1 fields feed this one
				// watcher.
				if (mEmailField != null && s == mEmailField.getEditableText()) {
					if (t.length() > 0 && StringUtils.isValidEmail(t)) {

						mCallback.onEmailField(true, t);

					} else {

						mCallback.onEmailField(false, t);
					}

				} else if(mPasswordField != null && s == mPasswordField.getEditableText()) {
					// behavior here if password box has been modified by text

					if (t.length() > 0 && StringUtils.isValidPassword(t) && StringUtils.isValidBigPassword(t)) {

						mCallback.onPasswordField(true, t);

					} else {

						mCallback.onPasswordField(false, t);

					}
				}
			}
		}

	};


	public static RegisterFragmentNew create(int pageNumber) {
		RegisterFragmentNew fragment = new RegisterFragmentNew();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public RegisterFragmentNew() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Page number comes from the argument bundle set in create(); the fragment must be built
		// through create() for it to exist.
		mPageNumber = getArguments().getInt(ARG_PAGE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		mRootView = inflater.inflate(getLayout(), container, false);
		
		float density = getResources().getDisplayMetrics().scaledDensity;
		
		// Converts the pixel dimension to sp, for example 24px at scaledDensity 1.5 gives 16sp.
		desiredSp = getActivity().getResources().getDimension(R.dimen.login_text_size) / density;
		densitySize = getActivity().getResources().getDimension(R.dimen.login_text_size);

		// Must follow inflation, because the fields are looked up in mRootView.
		initUiFields();

		// restore the entered values after recreation
		if (savedInstanceState != null) {
			mPageNumber = savedInstanceState.getInt("mPageNumber");

			mFirstName = savedInstanceState.getString("first_name");
			mLastName = savedInstanceState.getString("last_name");
			
			mEmail = savedInstanceState.getString("email");
			mPassword = savedInstanceState.getString("password");
			
			mPhotoPath = savedInstanceState.getString("photo_path", "");
		}
		
		if(mPageNumber == 0) {
			if(!mFirstName.equals("")) {
				// Clearing and then appending leaves the cursor at the end of the restored text
				// rather than at the start.
				mFirtsNameField.setText("");
				mFirtsNameField.append(mFirstName);
			}
				
			if(!mLastName.equals("")) {
				mFirtsLastField.setText("");
				mFirtsLastField.append(mLastName);
				mFirtsLastField.requestFocus();
			}
		} else if(mPageNumber == 1) {
			if(!mEmail.equals("")) {
				mEmailField.setText("");
				mEmailField.append(mEmail);
				mEmailField.requestFocus();
			}
			
			if(!mPassword.equals("")) {
				mPasswordField.setText("");
				mPasswordField.append(mPassword);
				// Focus is only requested on a visible field; a hidden one just has the keyboard
				// closed.
				if(mPasswordField.isShown())
					mPasswordField.requestFocus();
				else 
					hideSoftkeyboard(mPasswordField);
			}
		}
		
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		try {
			// The cast succeeds only when the host activity implements OnRegisterCallbacks.
			mCallback = (OnRegisterCallbacks) getActivity();
		} catch (ClassCastException e) {
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Each page saves only its own values, matching the keys onCreateView reads back for that
		// page.
		outState.putInt("mPageNumber", mPageNumber);
	
		if(mPageNumber == 0) {
			outState.putString("first_name", mFirstName);
			outState.putString("last_name", mLastName);
		}
		
		if(mPageNumber == 1) {
			outState.putString("email", mEmail);
			outState.putString("password", mPassword);
		}

		if(mPageNumber == 2) {
			outState.putString("photo_path", mPhotoPath);
		}
	}
	
	/**
	 * Clears focus on every bound field; clearing focus fires the focus listener, which validates
	 * and reports one last time, and then the keyboard is closed.
	 */
	public void blurFields() {
		if(mFirtsNameField != null) {
			mFirtsNameField.clearFocus();
		}
		
		if(mFirtsLastField != null) {
			mFirtsLastField.clearFocus();
		}
		
		if(mEmailField != null) {
			mEmailField.clearFocus();
		}
		
		if(mPasswordField != null) {
			mPasswordField.clearFocus();
			mPasswordField.dispatchWindowFocusChanged(false);
			
			hideSoftkeyboard(mPasswordField);
		}
	}
	
	/**
	 * Stores the chosen path for saving and cross-fades from the first photo hint to the second,
	 * instantly when animation is false.
	 */
	public void swithPhotoTextHints(String photo_path, boolean animation) {
		
		if(mRootView != null) {
			mPhotoPath = photo_path;
			TextView mTextHint2 = (TextView) mRootView.findViewById(R.id.textViewHint2);
			TextView mTextHint3 = (TextView) mRootView.findViewById(R.id.textViewHint3);
			
			if(mTextHint2 != null && mTextHint3 != null)
				animateHints(mTextHint2, mTextHint3, animation);
		}
	}

	private int getLayout() {
		// Unknown page numbers fall back to the name layout.
		int layout = R.layout.fragment_register_name;
		
		switch(mPageNumber) {
		case 0:
			layout = R.layout.fragment_register_name;
			break;
		case 1:
			layout = R.layout.fragment_register_email_password;
			break;
		case 2:
			layout = R.layout.fragment_register_photo;
			break;
		}
		
		return layout;
	}

	private void initUiFields() {
		if(mPageNumber == 0) {
			mFirtsNameField = (EditText) mRootView
					.findViewById(R.id.editTextFirstName);
			mFirtsLastField = (EditText) mRootView
					.findViewById(R.id.editTextLastName);
			
			mFirtsNameField.addTextChangedListener(textWatcher);
			mFirtsLastField.addTextChangedListener(textWatcher);
			
			mFirtsNameField.setOnFocusChangeListener(onFocusChangeListener);
			mFirtsLastField.setOnFocusChangeListener(onFocusChangeListener);
	
			// Capitalizes each word and turns off suggestions for names.
			mFirtsNameField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			mFirtsLastField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			manager.showSoftInput(mFirtsNameField, 0);
			
		}  else if(mPageNumber == 1) {
			mEmailField = (EditText) mRootView
					.findViewById(R.id.txtEmail);
			mEmailField.addTextChangedListener(textWatcher);
			mEmailField.setOnFocusChangeListener(onFocusChangeListener);

			mPasswordField = (EditText) mRootView
					.findViewById(R.id.txtPassword);
			mPasswordField.addTextChangedListener(textWatcher);
			mPasswordField.setOnFocusChangeListener(onFocusChangeListener);
			// Resetting the typeface keeps the password font the same as the other fields.
			mPasswordField.setTypeface(Typeface.DEFAULT);
			mPasswordField.setTransformationMethod(new PasswordTransformationMethod());
		}else if(mPageNumber == 2) {
			TextView mTextHint2 = (TextView) mRootView.findViewById(R.id.textViewHint2);
			TextView mTextHint3 = (TextView) mRootView.findViewById(R.id.textViewHint3);
			
			// Restores the hint shown after a photo was chosen, without animation, when a path
			// survived recreation.
			if(!mPhotoPath.equals("")) {
				mTextHint2.setVisibility(View.GONE);
				mTextHint3.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void animateHints(View view1, View view2, boolean animation) {
		
		AnimatorSet animSetXY = new AnimatorSet();
		// A duration of 0 makes the swap instant while keeping the same final alpha values.
		animSetXY.setDuration(animation ? 500 : 0);

		final ObjectAnimator alphaV1 = ObjectAnimator.ofFloat(view1, "alpha", 1f, 0f);
		final ObjectAnimator alphaV2 = ObjectAnimator.ofFloat(view2, "alpha", 0f, 1f);
		
		animSetXY.playTogether(alphaV1, alphaV2);
		animSetXY.start();
		
	}
	
	private void onFocusChangeOptions(View v, boolean hasFocus, String t) {
		System.out.println("vvvvvvvvvvvvvvvv: " + v );
		System.out.println("v.getId()v.getId(): " + v.getId() );
		System.out.println("hasFocushasFocushasFocushasFocus: " + hasFocus );
		System.out.println("mEmailFieldFocusmEmailFieldFocus: " + mEmailFieldFocus );
		// Branches on the view id; only valid email and password values are copied into the fields
		// that get saved.
		switch (v.getId()) {

		case R.id.txtEmail:

			if (t.length() > 0 && StringUtils.isValidEmail(t)) {

				mEmail = t;
				mCallback.onEmailField(true, t);

			} else {
				mCallback.onEmailField(false, t);
			}

			break;
		case R.id.txtPassword:
			if (t.length() > 0 && StringUtils.isValidPassword(t) && StringUtils.isValidBigPassword(t)) {

				mPassword = t;
				mCallback.onPasswordField(true, t);

			} else {
				mCallback.onPasswordField(false, t);
			}
			break;
		case R.id.editTextFirstName:

			// On losing focus the text is rewritten through StringUtils.getFirstCapitalizedLetter;
			// the rewrite also fires the text watcher.
			if (!hasFocus) {

				String lName = StringUtils.getFirstCapitalizedLetter(((EditText) v).getText().toString());

				((EditText) v).setText("");

				((EditText) v).append(lName);
			}

			// Validates against the other name field too, so leaving one name filled while the
			// other is empty reports false.
			if (((EditText) v).getText().length() > 0 && mFirtsLastField.getText().length() > 0) {

				mFirstName = ((EditText) v).getText().toString();
				
				mCallback.onNameField(true, mFirstName, mFirtsLastField.getText().toString());

			} else {
				mCallback.onNameField(false, "", "");
			}

			break;
		case R.id.editTextLastName:
			
			if (!hasFocus) {

				String lName = StringUtils.getFirstCapitalizedLetter(((EditText) v).getText().toString());

				((EditText) v).setText("");

				((EditText) v).append(lName);
			}

			if (mFirtsNameField.getText().length() > 0 && ((EditText) v).getText().length() > 0) {

				mLastName = ((EditText) v).getText().toString();
				
				mCallback.onNameField(true, mFirtsNameField.getText().toString(), mLastName);

			} else {
				mCallback.onNameField(false, "", "");
			}

			break;
		}
	}
	
	private void hideSoftkeyboard(EditText e) {

		// Uses the field's window token; the InputMethodManager is only set in onCreateView.
		manager.hideSoftInputFromWindow(e.getWindowToken(), 0);
	}

}
