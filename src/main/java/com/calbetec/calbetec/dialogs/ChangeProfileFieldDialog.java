/*
 * Lets the user edit one profile field, chosen by a key in the fragment's arguments: email,
 * password, first or last name, location, webpage or bio. onCreate reads the key and current
 * value, onCreateDialog wraps one inflated layout in an AlertDialog, and onShow reveals either the
 * two password inputs or the single generic input. onStart rewires the Done button so that a click
 * runs the key's validator instead of closing the dialog. A passing validator hides the inputs and
 * buttons, shows a spinner, sets the pending flag and hands the value to the host activity's
 * OnDialogCallback, which reports failures back through the show*ErrorMessage methods.
 */
package com.calbetec.calbetec.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.utils.StringUtils;

public class ChangeProfileFieldDialog extends DialogFragment implements  CompoundButton.OnCheckedChangeListener, DialogInterface.OnShowListener, View.OnClickListener
{
	/**
	 * Maximum bio length, enforced twice: by the wrapper's counter and by a LengthFilter. Typing
	 * past 170 characters is therefore blocked, not only flagged.
	 */
	private final static int BIO_TEXT_LIMIT = 170;
	
	////
	// members
	//
	private String 					_field_key;
	/**
	 * Original value from the arguments. It is put back into the generic input each time that
	 * input is shown, and it is passed as old_value to onChangedField.
	 */
	private String 					_field_value;
	/**
	 * True while a change request is pending. The back key is ignored then. The email and password
	 * paths and continueToRequest set it; the show*ErrorMessage methods clear it.
	 */
	private boolean 				_processingServerCall = false;
	
	// 
	// ui
	//
	private TextView				mTxtCurrentFieldValue;
	private TextInputLayout			mOldPasswordWrapper;
	private TextInputLayout 		mPasswordWrapper;
	private EditText				mOldPassword;
	private EditText				mNewPassword;
	private EditText				mGenericField;
	private TextInputLayout 		mGenericFieldWrapper;
	private SwitchCompat 			mShowPassword;
	private SpinKitView 			mProgress;
	/**
	 * Host activity captured in onCreate; onCreateDialog needs it for the builder, so onCreate
	 * must have run first.
	 */
	private FragmentActivity        _context;
	/**
	 * Input method service fetched in initView; the show and hide field methods use it to open and
	 * close the soft keyboard, so they depend on initView having run.
	 */
	private InputMethodManager      manager;

	
	////
	// three interactions which we use
	//
	private OnDialogCallback		mListener;
	/**
	 * The host activity must implement this, because onAttach casts to it. Each method receives
	 * the dialog itself, which gives the activity the instance on which to call the matching
	 * show*ErrorMessage after a failed change.
	 */
	public interface                OnDialogCallback
	{
		void 						onChangedEmail(ChangeProfileFieldDialog dialog, String new_email );
		void 						onChangedPassword(ChangeProfileFieldDialog dialog, String old_password, String new_password );
		/**
		 * Used for names, location, webpage and bio, and carries both the stored original value
		 * and the newly typed text.
		 */
		void 						onChangedField(ChangeProfileFieldDialog dialog, String field_key, String old_value, String new_value );
	}

	public ChangeProfileFieldDialog()
	{
	}
	
	/**
	 * Key and value go into the arguments Bundle rather than into fields. onCreate reads them back
	 * from there, and the framework keeps arguments when it recreates the fragment.
	 */
	public static ChangeProfileFieldDialog newInstance( String field_key, String field_value )
	{
		ChangeProfileFieldDialog fragment = new ChangeProfileFieldDialog();
		
	    Bundle args = new Bundle();
	    args.putString("field_key", field_key);
	    args.putString( "field_value", field_value );
	    fragment.setArguments(args);


	    return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    _context = this.getActivity();

	    // getArguments is only non-null when the fragment was built through newInstance or given
	    // setArguments. A null key also makes the String switches later in the file throw.
	    _field_key   = this.getArguments().getString("field_key");
	    _field_value = this.getArguments().getString("field_value");
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(_context, R.style.AppCompatAlertDialogStyle);
		// Back and outside touches do not cancel the dialog, so only the key listener installed in
		// onResume decides whether back closes it.
		builder.setCancelable(false);
		builder.setView(initView());
		builder.setTitle(getDialogTitle(_field_key));
		// A null listener still creates the button. onStart replaces its click handler, because
		// AlertDialog's own handler would dismiss the dialog after every click, even one whose
		// validation fails.
		builder.setPositiveButton("Done", null);
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialogInterface.dismiss();
			}
		});

		final AlertDialog dialog = builder.create();
		// onShow runs once the window is shown, and that is where the inputs for the key are made
		// visible and focused.
		dialog.setOnShowListener(this);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		return dialog;
	}

	private String getDialogTitle(String field_key) {
		String title = "";
		// Unknown keys match no case and leave the title empty.
		switch (field_key) {
			case "email":
				title = "Change Email";
				break;
			case "password":
				title = "Change Password";
				break;
			case "first_name":
				title = "Edit First Name";
				break;
			case "last_name":
				title = "Edit Last Name";
				break;
			case "location":
				title = "Edit Location";
				break;
			case "webpage":
				title = "Edit Webpage";
				break;
			case "bio":
				title = "Edit Bio";
				break;
		}
		return title;
	}
	
	private String setHintText(String field_key){
		String hint = "";
		// No case exists for password, so the generic input gets an empty hint there; that input
		// stays hidden for password anyway.
		switch (field_key) {
			case "email":
				hint = "Add your Email";
				break;
			case "first_name":
				hint = "Add your First Name";
				break;
			case "last_name":
				hint = "Add your Last Name";
				break;
			case "location":
				hint = "Add your Location";
				break;
			case "webpage":
				hint = "Add your Webpage";
				break;
			case "bio":
				hint = "Add your Bio";
				break;
			}
		return hint;
	}

	private View initView()
	{
		LayoutInflater inflater = this.getActivity().getLayoutInflater();
		manager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		// One layout holds both the generic input and the password inputs. initView configures all
		// of them, and onShow later picks which ones are visible.
		View v = inflater.inflate(R.layout.dialog_edit_email_or_password_layout, null, false );

		mProgress = (SpinKitView)v.findViewById(R.id.progress);

		mGenericFieldWrapper = (TextInputLayout)v.findViewById(R.id.genericFieldWrapper);
		mGenericField = (EditText)v.findViewById(R.id.generic_field);
		mGenericField.setHint(setHintText(_field_key));

		
		mOldPasswordWrapper = (TextInputLayout)v.findViewById(R.id.oldpasswordWrapper);
		mPasswordWrapper = (TextInputLayout)v.findViewById(R.id.passwordWrapper);
		mOldPassword = (EditText)v.findViewById(R.id.oldpassword);
		mNewPassword = (EditText)v.findViewById(R.id.password);
		// Masking comes from the shared password transformation, which the show-password toggle
		// removes and puts back through the input type.
		mOldPassword.setTypeface(Typeface.DEFAULT);
		mOldPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mNewPassword.setTypeface(Typeface.DEFAULT);
		mNewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		mShowPassword = (SwitchCompat)v.findViewById(R.id.show_password);

		// Bio becomes a fixed four-line multi-line input with a 170-character counter; password
		// only gets hints, and the other keys keep the layout defaults.
		if(_field_key.equals("bio")){
			mGenericFieldWrapper.setCounterEnabled(true);
			mGenericFieldWrapper.setCounterMaxLength(BIO_TEXT_LIMIT);
			mGenericField.setLines(4);
			mGenericField.setMaxLines(4);
			mGenericField.setMinLines(4);
			mGenericField.setSingleLine(false);
			mGenericField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(BIO_TEXT_LIMIT) });
		}else if(_field_key.equals("password")){
			mOldPassword.setHint("Old Password");
			mNewPassword.setHint("New Password");
		}

		return( v );
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Back dismisses only when no request is pending. While one is, the listener returns
		// false, and because the dialog is not cancelable the back press then has no effect.
		getDialog().setOnKeyListener( new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
			{
				boolean handled = false;

				if(_processingServerCall == false )
				{
					if( keyCode == KeyEvent.KEYCODE_BACK )
					{
						ChangeProfileFieldDialog.this.dismiss();
						handled = true;
					}
				}

				return( handled );
			}
		});
	}

	@Override
	public void onStart()
	{
		super.onStart();

        // super.onStart shows the dialog, so its buttons exist by this point. The replaced click
        // handler keeps the dialog open until a validator decides what happens.
        AlertDialog alertDialog = (AlertDialog)getDialog();
        if (alertDialog != null)
        {
            Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(this);
        }
	}

	/**
	 * Restores the title and both buttons when a server failure sends the user back to editing;
	 * hideDialogButtons reverses this, so during a pending request only the spinner is left.
	 */
	private void showDialogButtons()
	{
        AlertDialog alertDialog = (AlertDialog)getDialog();

        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setVisibility(View.VISIBLE);

        Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setVisibility(View.VISIBLE);

        alertDialog.setTitle(getDialogTitle(_field_key));
	}

	private void hideDialogButtons()
	{
        AlertDialog alertDialog = (AlertDialog)getDialog();

        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setVisibility(View.GONE);

        Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setVisibility(View.GONE);

        alertDialog.setTitle("");
	}

	private void showEditPasswordField()
	{
		// Hiding the generic input first also closes its keyboard before focus moves to the
		// old-password input.
		hideEditGenericField();

		mOldPasswordWrapper.setVisibility( View.VISIBLE );
		mPasswordWrapper.setVisibility( View.VISIBLE );
		mShowPassword.setVisibility( View.VISIBLE );
		// The toggle listener is attached only while the password inputs are visible;
		// hideEditPasswordField detaches it again.
		mShowPassword.setOnCheckedChangeListener(this );
		mOldPassword.requestFocus();
		manager.showSoftInput(mOldPassword, InputMethodManager.SHOW_IMPLICIT);
	}

	
	private void hideEditPasswordField()
	{
		mPasswordWrapper.setVisibility( View.GONE );
		mOldPasswordWrapper.setVisibility( View.GONE );
		mShowPassword.setVisibility( View.GONE );
		mOldPassword.clearFocus();
		mNewPassword.clearFocus();
		mShowPassword.setOnCheckedChangeListener( null );
	}

	private void showEditGenericField()
	{
		hideEditPasswordField();

		// The text is reset to the stored original on every call. When showEmailErrorMessage
		// brings the input back, the rejected email the user typed is replaced by the old value.
		mGenericField.setText(_field_value);
		mGenericFieldWrapper.setVisibility( View.VISIBLE );
		mGenericField.requestFocus();
		manager.showSoftInput(mGenericField, InputMethodManager.SHOW_IMPLICIT);
	}

	private void hideEditGenericField()
	{
		mGenericFieldWrapper.setVisibility( View.GONE );
		mGenericField.clearFocus();
		manager.hideSoftInputFromWindow(mGenericField.getWindowToken(), 0);
	}

	private void showLoading()
	{
		mProgress.setVisibility(View.VISIBLE);
	}

	private void hideLoading()
	{
		mProgress.setVisibility(View.GONE);
	}

    /**
     * Starts from the WEB_URL pattern match and then forces false for a fixed list of bare scheme
     * and "www" prefixes. The comparisons are exact, so any string not in the list keeps the
     * pattern's result.
     */
    private boolean validateUrl(String link) {
        boolean validLink = getValidUrl(link);
        if (link.equals("https://")){
            validLink = false;
        }
        if (link.equals("http://")){
            validLink = false;
        }
        if (link.equals("https:/")){
            validLink = false;
        }
        if (link.equals("http:/")){
            validLink = false;
        }
        if (link.equals("http://www.")){
            validLink = false;
        }
        if (link.equals("http://www")){
            validLink = false;
        }
        if (link.equals("https://www.")){
            validLink = false;
        }
        if (link.equals("https://www")){
            validLink = false;
        }
        if (link.equals("Https://")){
            validLink = false;
        }
        if (link.equals("Http://")){
            validLink = false;
        }
        if (link.equals("Https:/")){
            validLink = false;
        }
        if (link.equals("Http:/")){
            validLink = false;
        }
        if (link.equals("Http://www.")){
            validLink = false;
        }
        if (link.equals("Http://www")){
            validLink = false;
        }
        if (link.equals("Https://www.")){
            validLink = false;
        }
        if (link.equals("Https://www")){
            validLink = false;
        }
        if (link.equals("Www.")){
            validLink = false;
        }
        return validLink;
    }
	
	private boolean getValidUrl(String link) {
        return Patterns.WEB_URL.matcher(link).matches();
    }
	
	/**
	 * Returns an empty string when initView has not yet bound the generic input.
	 */
	private String getNewValue(){
        if (mGenericField == null)
            return "";
        else
			return mGenericField.getText().toString();
	}

	/**
	 * Clears any leftover error, swaps the input and buttons for the spinner, and marks the
	 * request pending before calling the listener. A synchronous failure report from the activity
	 * therefore clears the flag after it is set, not before.
	 */
	private void continueToRequest(String new_value){
		if(mGenericFieldWrapper != null && mGenericFieldWrapper.getError() != null && mGenericFieldWrapper.getError().length() > 0 )
		{
			mGenericFieldWrapper.setError("");
			mGenericFieldWrapper.setErrorEnabled(false);
		}
		hideEditGenericField();
		hideDialogButtons();
		showLoading();
		_processingServerCall = true;
		
		mListener.onChangedField(this, _field_key, _field_value, new_value);
	}
	
	/**
	 * The checks run in order: empty, then format, then length, and each failure writes its own
	 * message on the wrapper. Only an email that passes all three hides the input, marks the
	 * request pending and reaches onChangedEmail.
	 */
	private void validateEmailField(){
		String new_email = mGenericField.getText().toString();
		
		if( new_email.equals("") )
		{
			mGenericFieldWrapper.setError(getResources().getString(R.string.err_must_specify_email));
			mGenericFieldWrapper.setErrorEnabled(true);
		}
		else
		{
			mGenericFieldWrapper.setError("");
			mGenericFieldWrapper.setErrorEnabled(false);
			if( StringUtils.isValidEmail(new_email) == false )
			{
				mGenericFieldWrapper.setError(getResources().getString(R.string.text_register_enter_valid_email));
				mGenericFieldWrapper.setErrorEnabled(true);
			}
			else
			{
				if( StringUtils.isValidLengthEmail( new_email ) == false )
				{
					mGenericFieldWrapper.setErrorEnabled(true);
					mGenericFieldWrapper.setError(getResources().getString(R.string.text_register_enter_valid_email));
				}
				else
				{
					mGenericFieldWrapper.setError("");
					mGenericFieldWrapper.setErrorEnabled(false);					
					hideEditGenericField();
					hideDialogButtons();
					showLoading();
					_processingServerCall = true;
					
					mListener.onChangedEmail(this, new_email );
				}
			}
		}
	}
	
	/**
	 * Both passwords must pass isValidPassword and isValidBigPassword. The old password's error is
	 * shown first, and the new one is reported only when the old passes.
	 */
	private void validatePasswordField(){
		boolean check1 = false;
		String old_password = mOldPassword.getText().toString();
		if( StringUtils.isValidPassword( old_password ) && StringUtils.isValidBigPassword( old_password ) )
		{
			check1 = true;
		}

		boolean check2 = false;
		String new_password = mNewPassword.getText().toString();
		if( StringUtils.isValidPassword( new_password ) && StringUtils.isValidBigPassword( new_password ) )
		{
			check2 = true;
		}

		if( check1 == false )
		{
			mOldPasswordWrapper.setError(getResources().getString(R.string.err_must_specify_valid_password));
			mOldPasswordWrapper.setErrorEnabled(true);
		}
		else if( check2 == false )
		{
			mPasswordWrapper.setError(getResources().getString(R.string.err_must_specify_valid_password));
			mPasswordWrapper.setErrorEnabled(true);
		}
		else
		{
			// Hiding the password inputs also detaches the show-password listener while the
			// request is pending.
			hideEditPasswordField();
			hideDialogButtons();
			showLoading();
			_processingServerCall = true;
			
			mListener.onChangedPassword(this, old_password, new_password);
		}
	}

	private void validateNameField(){
		String new_value = getNewValue();

		// The ids start at 0, but onClick only routes first_name and last_name here, so both
		// branches below always set them. The "valid" and "valid length" messages share one
		// string.
		int str_empty = 0;
		int str_valid = 0;
		int str_valid_length = 0;

		if (_field_key.equals("first_name")){
			str_empty = R.string.err_must_specify_firstname;
			str_valid = R.string.err_must_specify_valid_length_firstname;
			str_valid_length = R.string.err_must_specify_valid_length_firstname;
		} else if (_field_key.equals("last_name")){
			str_empty = R.string.err_must_specify_lastname;
			str_valid = R.string.err_must_specify_valid_length_lastname;
			str_valid_length = R.string.err_must_specify_valid_length_lastname;
		}

		if( new_value.equals("") )
		{
			mGenericFieldWrapper.setError(getResources().getString(str_empty));
			mGenericFieldWrapper.setErrorEnabled(true);
		}
		else
		{
			mGenericFieldWrapper.setError("");
			mGenericFieldWrapper.setErrorEnabled(false);
			// isValidString runs before isValidName, so a value failing both reports only the
			// first failure.
			if( StringUtils.isValidString( new_value ) == false )
			{
				mGenericFieldWrapper.setError(getResources().getString(str_valid));
				mGenericFieldWrapper.setErrorEnabled(true);
			}
			else
			{
				mGenericFieldWrapper.setError("");
				mGenericFieldWrapper.setErrorEnabled(false);
				if( StringUtils.isValidName( new_value ) == false )
				{
					mGenericFieldWrapper.setError(getResources().getString(str_valid_length));
					mGenericFieldWrapper.setErrorEnabled(true);
				}
				else
				{
					mGenericFieldWrapper.setError("");
					mGenericFieldWrapper.setErrorEnabled(false);
					continueToRequest(new_value);
				}
			}
		}
	}
	
	private void validateLocationField(){
		String new_value = getNewValue();
		// No separate empty check is made; whether an empty location passes depends on
		// isValidLocationLength alone.
		if( StringUtils.isValidLocationLength( new_value ) == false )
		{
			mGenericFieldWrapper.setError(getResources().getString(R.string.err_must_specify_valid_length_location));
			mGenericFieldWrapper.setErrorEnabled(true);
		}
		else
		{
			continueToRequest(new_value);			
		}		
	}

	
	private void validateWebpageField(){
		String new_value = getNewValue();
		// an empty webpage is allowed and clears the field
		if( validateUrl(new_value) == false && !new_value.equals(""))
		{
			mGenericFieldWrapper.setError(getResources().getString(R.string.err_must_specify_valid_webpage));
			mGenericFieldWrapper.setErrorEnabled(true);			
		}
		else
		{
			continueToRequest(new_value);
		}
	}
	
	private void validateBioField()
	{
		// Bio is sent without checks, since the input filter already caps it at 170 characters.
		String new_value = getNewValue();
		continueToRequest(new_value);
	}

	@Override
	public void onAttach(Activity activity)
	{
	    super.onAttach(activity);

	    try 
	    {
	        mListener = (OnDialogCallback) activity;
	    } 
	    catch (ClassCastException e) 
	    {
	        // Fails at attach time with the activity's name in the message if the host does not
	        // implement the callback.
	        throw new ClassCastException(activity.toString()
	                + " must implement OnDialogCallback");
	    }
	}

	public void showEmailErrorMessage()
	{
		String msg = getResources().getString(R.string.text_email_exists);

		// The flag is cleared for every key, but the input is only restored when the dialog is
		// editing email.
		_processingServerCall = false;

		if( _field_key.equals("email") == true )
		{
			hideLoading();
			showEditGenericField();
			showDialogButtons();

			if( mGenericFieldWrapper != null )
			{
				// The error text is set without a separate setErrorEnabled call.
				mGenericFieldWrapper.setError( msg );
			}
		}
	}

	public void showPasswordErrorMessage()
	{
		String msg = getResources().getString(R.string.text_password_verification_failed);

		_processingServerCall = false;
		if( _field_key.equals("password") == true )
		{
			hideLoading();
			showEditPasswordField();
			showDialogButtons();

			if( mOldPasswordWrapper != null ){
				// A single space puts the old-password wrapper into its error state without text,
				// while the failure message appears under the new password.
				mOldPasswordWrapper.setError( " " );
			}
			if( mPasswordWrapper != null )
			{
				mPasswordWrapper.setError( msg );
			}
		}
	}

	/**
	 * Only clears the pending flag. The input, buttons and spinner stay as continueToRequest left
	 * them, and back can then dismiss the dialog.
	 */
	public void showGenericFieldErrorMessage()
	{
		_processingServerCall = false;
	}

	
	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
	{
		// Switching between the visible-password and password input types shows or masks the text
		// in both inputs at once.
		if( checked == true )
		{
			if( mOldPassword != null ) mOldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			if( mNewPassword != null ) mNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
		else
		{
			if( mOldPassword != null ) mOldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			if( mNewPassword != null ) mNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}
	
	/**
	 * Writes the fields without touching the arguments. onCreate reads the arguments and
	 * overwrites both, so values set before onCreate are replaced.
	 */
	public void setInstance( String field_key, String field_value )
	{
		_field_key = field_key;
		_field_value = field_value;
	}

	@Override
	public void onShow(DialogInterface dialogInterface){
		// Email and the default branch do the same thing; only password gets the two-input view.
		switch (_field_key)
		{
			case "email":
				showEditGenericField();
				break;
			case "password":
				showEditPasswordField();
				break;
			default:
				showEditGenericField();
				break;
		}
	}

	@Override
	public void onClick(View view){
		// A key that matches none of these branches makes Done do nothing, and the dialog stays
		// open.
		if(_field_key.equals( "email" ) == true)
		{
			validateEmailField();
		}
		else if( _field_key.equals( "password" ) == true )
		{
			validatePasswordField();
		}
		else if( _field_key.equals( "first_name" ) == true )
		{
			validateNameField();
		}
		else if( _field_key.equals( "last_name" ) == true )
		{
			validateNameField();
		}
		else if( _field_key.equals( "location" ) == true )
		{
			validateLocationField();
		}
		else if( _field_key.equals( "webpage" ) == true )
		{
			validateWebpageField();
		}
		else if( _field_key.equals( "bio" ) == true )
		{
			validateBioField();
		}
	}
}
