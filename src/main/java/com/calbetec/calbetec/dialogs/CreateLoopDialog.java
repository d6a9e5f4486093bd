/*
 * A full-screen dialog that gathers a new loop's privacy, name, description, category and optional
 * picture from the LoopFragment pages of a ParallaxViewPager, which call back through
 * OnClickChangeLoopOptions. The values live in this dialog's fields, and updateCreateButton
 * enables Create only when name, description and category are all non-empty. Name and description
 * are typed into one shared EditText that the current page opens. Each name change starts a
 * background availability check. Create posts the fields, plus the picture when one was picked,
 * and on success opens LoopDetailsActivityNew with the new loop's id.
 */
package com.calbetec.calbetec.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.adapters.LoopSlidePagerAdapter;
import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.controllers.LoopDetailsActivityNew;
import com.calbetec.calbetec.controllers.PickPhotoActivity;
import com.calbetec.calbetec.fragments.LoopFragment;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.utils.Constants;
import com.calbetec.calbetec.utils.ImageUtils;
import com.calbetec.calbetec.utils.PopupUtils;
import com.calbetec.calbetec.views.ParallaxViewPager;

import java.io.File;

/**
 * Creating a loop: the five LoopFragment pages (privacy, name, image, description, category),
 * which report here as the fragment tagged "dialog". Name and description are typed in this
 * dialog's field; Create sends the loop to the server and opens it.
 */
public class CreateLoopDialog extends DialogFragment implements LoopFragment.OnClickChangeLoopOptions {

	public static final String TAG = "dialog";

	private LoopSlidePagerAdapter mAdapter;
	private ParallaxViewPager mPager;
	private EditText mEditText;
	private TextView mLogo;
	private Button mCreate;

	/**
	 * Empty strings mean "not set yet"; privacy starts as "public".
	 */
	private String mPrivacy = "public";
	private String mName = "";
	private String mDescription = "";
	private String mCategory = "";
	/**
	 * Reset on every name change and set only by a CheckLoopName reply for the current name.
	 */
	private boolean mNameAvailable = false;
	private Bitmap mPicture;
	/**
	 * An empty path means no picture, so CreateLoop sends the plain post without a file.
	 */
	private String mPicturePath = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The pages take the whole screen.
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_create_loop, container, false);
		mLogo = (TextView) v.findViewById(R.id.createLoopLogo);
		mEditText = (EditText) v.findViewById(R.id.createLoopEditText);
		mCreate = (Button) v.findViewById(R.id.createLoopCreate);

		mPager = (ParallaxViewPager) v.findViewById(R.id.createLoopPager);
		mAdapter = new LoopSlidePagerAdapter(getChildFragmentManager());
		// With five pages and a limit of 4, every page stays created from any position, so
		// getRegisteredLoopFragment(1) and (2) can find the name and image pages.
		mPager.setOffscreenPageLimit(4);
		mPager.setAdapter(mAdapter);

		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// Only the Done action closes editing; returning false for other actions leaves
				// them to the default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onEditDone();
					return true;
				}
				return false;
			}
		});
		v.findViewById(R.id.createLoopCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		mCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				createLoop();
			}
		});
		// The fields start empty here, so Create starts disabled.
		updateCreateButton();
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 matches the PickPhotoActivity launch in onOpenDialogImage; a null or
		// empty path leaves the current picture in place.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
			String path = data.getStringExtra("FILE_PICTURE_KEY");
			if (path != null && !path.equals("")) {
				mPicture = ImageUtils.doImageFileScaleCrop(path, 600, 600);
				mPicturePath = path;
				showPicture();
			}
		}
	}

	@Override
	public void onChangePrivacy(String text) {
		mPrivacy = text;
		mAdapter.setPrivacy(text);
	}

	@Override
	public void onChangeName(String text) {
		mName = text;
		mNameAvailable = false;
		// An empty name starts no check and stays unavailable. Each change starts its own task,
		// and stale replies are dropped in onPostExecute.
		if (!text.equals(""))
			new CheckLoopName(text).execute(new PostRequest()
					.addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getActivity().getApplicationContext()))
					.addPostEntity("name", text)
					.getPost());
		updateCreateButton();
	}

	@Override
	public void onChangeDescription(String text) {
		mDescription = text;
		updateCreateButton();
	}

	@Override
	public void onChangeCategory(String text) {
		// "category" is the page's placeholder for none chosen.
		mCategory = text.equals("category") ? "" : text;
		updateCreateButton();
	}

	@Override
	public void onFocusOnEditTxt() {
		// Page 1 is the name page; any other page edits the description. For example, on page 3
		// the field shows mDescription with the description hint.
		mEditText.setText(mPager.getCurrentItem() == 1 ? mName : mDescription);
		mEditText.setHint(mPager.getCurrentItem() == 1 ? R.string.create_loop_name_hint : R.string.create_loop_description_hint);
		mEditText.setVisibility(View.VISIBLE);
		mEditText.requestFocus();
	}

	@Override
	public void onDisableScrollView() {
		mPager.setPagingEnabled(false);
	}

	@Override
	public void onOpenDialogImage() {
		startActivityForResult(new Intent(getActivity(), PickPhotoActivity.class), 1);
	}

	@Override
	public void onRotatePhoto() {
		// Each call turns the picture 90 degrees, which swaps its width and height; four calls
		// bring it back to the start.
		if (mPicture != null) {
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			mPicture = Bitmap.createBitmap(mPicture, 0, 0, mPicture.getWidth(), mPicture.getHeight(), matrix, false);
			// The rotated picture is what gets uploaded.
			File f = ImageUtils.getTempPictureFile(getActivity(), "create_loop_picture", mPicture);
			// If no temp file is written, mPicturePath keeps the previous path.
			if (f != null)
				mPicturePath = f.getAbsolutePath();
			showPicture();
		}
	}

	@Override
	public void onToggleLogo(boolean isVisible) {
		mLogo.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * The trimmed text goes to the current page's fragment together with the latest availability
	 * and privacy. Paging, which onDisableScrollView turned off while typing, is turned back on
	 * here.
	 */
	private void onEditDone() {
		int page = mPager.getCurrentItem();
		String text = mEditText.getText().toString().trim();
		mEditText.setVisibility(View.GONE);
		mPager.setPagingEnabled(true);
		LoopFragment f = mAdapter.getRegisteredLoopFragment(page);
		if (f != null)
			f.resetOrChaneText(page, text, mNameAvailable, mPrivacy);
	}

	private void showPicture() {
		// Index 2 is the image page; without its view, nothing is shown.
		LoopFragment f = mAdapter.getRegisteredLoopFragment(2);
		if (f != null && f.getView() != null) {
			((ImageView) f.getView().findViewById(R.id.loopImageView)).setImageBitmap(mPicture);
			f.getView().findViewById(R.id.loopImage).setVisibility(View.GONE);
		}
	}

	private void updateCreateButton() {
		// mCreate is null until onCreateView has run, and change callbacks can reach this method
		// through onChangeName and the other handlers.
		if (mCreate != null)
			mCreate.setEnabled(!mName.equals("") && !mDescription.equals("") && !mCategory.equals(""));
	}

	private void createLoop() {
		// Disabled while the request runs so that a second tap can't send it again; on failure,
		// updateCreateButton turns it back on.
		mCreate.setEnabled(false);
		new CreateLoop().execute(new PostRequest()
				.addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getActivity().getApplicationContext()))
				.addPostEntity("name", mName)
				.addPostEntity("description", mDescription)
				.addPostEntity("privacy", mPrivacy)
				.addPostEntity("category", mCategory)
				.getPost());
	}

	private class CheckLoopName extends AsyncTask<String, Void, Integer> {
		private final String name;
		private JSONResponse response;

		CheckLoopName(String name) {
			this.name = name;
		}

		@Override
		protected Integer doInBackground(String... params) {
			response = JSONResponse.newPost(Constants.EVENT_URL.concat("/checkLoopName"), params[0]);
			// 1 means success; a null or unsuccessful response gives -1.
			return response != null && response.isSuccessfull() ? 1 : -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// A late reply for a name already changed again is dropped.
			if (result != 1 || !name.equals(mName) || !isAdded())
				return;
			// optBoolean gives false when "available" is missing.
			mNameAvailable = response.getObjectResponse().optBoolean("available");
			LoopFragment f = mAdapter.getRegisteredLoopFragment(1);
			if (f != null && f.getView() != null)
				f.setsLoopNameAvailability(mNameAvailable, mPrivacy);
		}
	}

	private class CreateLoop extends AsyncTask<String, Void, Integer> {
		private JSONResponse response;

		@Override
		protected Integer doInBackground(String... params) {
			String url = Constants.EVENT_URL.concat("/createLoop");
			// With a picture, the path and DEFAULT_TIMEOUT are passed along with the posted
			// fields.
			response = mPicturePath.equals("") ? JSONResponse.newPost(url, params[0])
					: JSONResponse.newPost(url, params[0], mPicturePath, JSONResponse.DEFAULT_TIMEOUT);
			return response != null && response.isSuccessfull() ? 1 : -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// If the dialog was dismissed before the reply arrived, getActivity can't be used, so
			// the result is dropped.
			if (!isAdded())
				return;
			if (result == 1) {
				Intent i = new Intent(getActivity(), LoopDetailsActivityNew.class);
				// The new loop's id is read from the response's "loop" object.
				i.putExtra("EVENT_ID", response.getObjectResponse().optJSONObject("loop").optLong("id"));
				startActivity(i);
				getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
				dismiss();
			} else {
				updateCreateButton();
				// The server's own error message replaces the default one only when the response
				// reports a server error and carries an error object.
				String msg = getString(R.string.err_default);
				if (response != null && response.hasServerError() && response.getError() != null)
					msg = response.getError().getMsg();
				PopupUtils.showSimpleErrorMessage(msg, getActivity());
			}
		}
	}
}
