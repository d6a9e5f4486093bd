/*
 * Shows one post photo full screen with pinch zoom, a like toggle and a save/copy menu, and
 * returns the like state to the calling screen as the activity result. onCreate restores its
 * fields from the launching intent or from saved state and builds the views. It then shows a
 * cached local picture or downloads one on a background task, decoding it scaled to the screen.
 * Once a bitmap is shown, a PhotoViewAttacher handles zoom and a tap closes the screen. Like taps
 * update the button at once and are reverted if the request fails.
 */
package com.calbetec.calbetec.controllers.loop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.Tag;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.task.RequestLikeTask;
import com.calbetec.calbetec.utils.ImageUtils;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import uk.co.senab.photoview.PhotoViewAttacher;

public class LoopDiscussZoomPhotoActivity extends NotifiableActionBarActivity {
	private PhotoViewAttacher mAttacher;
	private ImageView mPostImage;
	private ProgressBar mProgressBarImage;
	/**
	 * Local file name of the cached picture under the "images" folder; an empty value forces a
	 * download in onCreate.
	 */
	private String mPicturePath = "";
	/**
	 * Server path of the full picture, used to build the download URL and passed to the save and
	 * copy actions.
	 */
	private String mFullPicutrePath = "";
	private String mEventName = "";
	private String mPictureDescription = "";

	private ImageView mSetLikeBtn;
	/**
	 * Current like state shown by mSetLikeBtn; setLike flips it before the server answers and
	 * onFail flips it back.
	 */
	private boolean mPostIsLiked;
	private long mPictureId;
	private long mLoggedUserId;
	/**
	 * Like count from the server; it is only set from saved state or a successful like request, so
	 * a fresh launch starts at zero.
	 */
	private long mPostLikesCount;
	/**
	 * Position of the item in the calling list, passed back unchanged so the caller knows which
	 * row the result belongs to.
	 */
	private int mCommentPosition;

	/**
	 * Non-null while a like request is in flight; setLike ignores taps until it is cleared, so one
	 * toggle is sent at a time.
	 */
	private RequestLikeTask request_like_task = null;

	// Toggle drawables
	private Drawable upVoteBlue;
	private Drawable upVoteWhite;

	// New tags
	private ArrayList<Tag> tagsList;

	/**
	 * Static so the background decode task can read the screen size; every new instance overwrites
	 * it in onCreate.
	 */
	private static int widthPixels;
	private static int heightPixels;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_image_zoom);

		widthPixels = getResources().getDisplayMetrics().widthPixels;

		heightPixels = getResources().getDisplayMetrics().heightPixels;

		// New tags
		tagsList = new ArrayList<>();

		Bundle extras;

		mLoggedUserId = SharedPreferencesManager
				.getUserId(getApplicationContext());

		// A fresh launch reads the intent extras and finishes at once if there are none. A
		// recreated activity reads the keys written by onSaveInstanceState, so the picture path
		// key differs between the branches ("photo_path" versus "picturePath").
		if (savedInstanceState == null) {
			extras = getIntent().getExtras();
			if (extras == null) {
				finish();
				return;
			} else {
				mCommentPosition = extras.getInt("comment_position");
				mPicturePath = extras.getString("photo_path", "");
				mFullPicutrePath = extras.getString("full_picturePath");
				mPostIsLiked = extras.getBoolean("postIsLiked");
				mPictureId = extras.getLong("pictureId");
				mEventName = extras.getString("eventName");
				mPictureDescription = extras.getString("pictureDescription");

				// If reading the tag list throws, tagsList keeps the empty list created above.
				try {
					tagsList = extras.getParcelableArrayList("post_photo_tags");
				} catch (Exception ex) {
				}
			}
		} else {
			mCommentPosition = savedInstanceState.getInt("comment_position");
			mPostIsLiked = savedInstanceState.getBoolean("postIsLiked");
			mPostLikesCount = savedInstanceState.getLong("post_likes_counter");
			mPictureId = savedInstanceState.getLong("pictureId");
			mPicturePath = savedInstanceState.getString("picturePath", "");
			mFullPicutrePath = savedInstanceState.getString("full_picturePath");
			mEventName = savedInstanceState.getString("eventName");
			mPictureDescription = savedInstanceState
					.getString("pictureDescription");

			try {
				tagsList = savedInstanceState
						.getParcelableArrayList("post_photo_tags");
			} catch (Exception ex) {
			}
		}

		// Toggle images
		upVoteBlue = ResourcesCompat.getDrawable(getResources(),
				R.drawable.ic_triangle_up_blue_big, null);
		upVoteWhite = ResourcesCompat.getDrawable(getResources(),
				R.drawable.ic_triangle_up_white, null);

		setUi();

		// With no local file name, or when the cached file is gone, the progress bar is shown and
		// the resized picture is fetched; otherwise the cached bitmap is shown at once.
		if (mPicturePath.equals("")
				|| !ImageUtils.pictureFileExists(this, "images", mPicturePath)) {
			mProgressBarImage.setVisibility(View.VISIBLE);

			String imageUrl;
			imageUrl = "http://static.example/"
					+ ImageUtils.getResizedPath(mFullPicutrePath, 1);
			new CreateLoopImage().execute(imageUrl);
		} else {
			setImage();
		}

		// Until a bitmap is loaded, a tap on the image closes the screen; initPhotoViewAttacher
		// later routes touches to the zoom attacher and its own tap listener.
		mPostImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("pictureId", mPictureId);
		outState.putString("picturePath", mPicturePath);
		outState.putString("pictureDescription", mPictureDescription);
		outState.putParcelableArrayList("post_photo_tags", tagsList);
		outState.putBoolean("postIsLiked", mPostIsLiked);
		outState.putLong("post_likes_counter", mPostLikesCount);
		outState.putString("eventName", mEventName);
		outState.putString("full_picturePath", mFullPicutrePath);
		outState.putInt("comment_position", mCommentPosition);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Glide.clear cancels any Glide request on the view, and the bitmap reference is then
		// dropped from the view.
		try {
			if (mPostImage != null) {
				// Clear the image
				Glide.clear(mPostImage);
				mPostImage.setImageBitmap(null);
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Dropping the reference lets setLike start a new request once the activity is back in the
		// foreground.
		if (request_like_task != null)
			request_like_task = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	public void onDone(View v) {
		close();
	}

	/**
	 * Set/remove from post favourites.
	 * 
	 * @param v
	 */
	public void setLike(View v) {
		// The flag and icon change before the request is sent. For example, liked true and a tap
		// give the white icon and false; a failed request restores the blue icon and true.
		if (request_like_task == null) {
			if (mSetLikeBtn != null) {
				if (mPostIsLiked) {
					mPostIsLiked = false;
					mSetLikeBtn.setImageDrawable(upVoteWhite);
				} else {
					mPostIsLiked = true;
					mSetLikeBtn.setImageDrawable(upVoteBlue);
				}
			}

			// The request body holds only the session id and photo id; the like direction is not
			// sent.
			String postRequest = new PostRequest()
					.addPostEntity("sessionId",
							SharedPreferencesManager
									.getSessionId(getApplicationContext()))
					.addPostEntity("photoId", mPictureId).getPost();

			request_like_task = new RequestLikeTask(this, v, 2);
			request_like_task.execute(postRequest);
			request_like_task.setAdapter(new RequestLikeTask.RequestLikeTaskAdapter() {
				@Override
				public void onSuccess(long numOfFavorites) {
					// Clearing the task first re-enables setLike; updateResult then stores the new
					// count in the activity result.
					request_like_task = null;
					mPostLikesCount = numOfFavorites;
					updateResult();
				}

				@Override
				public void onFail() {
					request_like_task = null;
					if (mPostIsLiked) {
						setNoUpVoteIcon();
						mPostIsLiked = false;
					} else {
						setUpVoteIcon();
						mPostIsLiked = true;
					}
					updateResult();
				}
			});
		}
	}

	/**
	 * Show the more options menu (save or copy the photo).
	 * 
	 * @param v
	 */
	public void initMoreOptionsMenu(View v) {
		try {
			// Creating the instance of PopupMenu
			PopupMenu popupMenu = new PopupMenu(this, v);

			// Putting the menu items in the popupMenu
			popupMenu.inflate(R.menu.zoom_image_more_options);

			// Registering popup with OnMenuItemClickListener
			popupMenu
					.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						// Returning false reports the click as not consumed; the copy case falls
						// through to default, which only breaks.
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
							case R.id.action_save_photo:
								ImageUtils.savePhotoToGallery(
										LoopDiscussZoomPhotoActivity.this,
										mFullPicutrePath, mEventName,
										mPostImage.getWidth(),
										mPostImage.getHeight());
								break;
							case R.id.action_copy_photo:
								ImageUtils.copyImageToClipBoard(
										LoopDiscussZoomPhotoActivity.this,
										mFullPicutrePath, mPostImage.getWidth(),
										mPostImage.getHeight());
							default:
								break;
							}

							return false;
						}
					});

			popupMenu
					.setOnDismissListener(new PopupMenu.OnDismissListener() {
						@Override
						public void onDismiss(PopupMenu menu) {
							// Removing the click listener on dismiss drops the popup's reference
							// to the listener, which holds the activity.
							menu.setOnMenuItemClickListener(null);
						}
					});

			popupMenu.show();
		} catch (Exception ex) {
		}
	}

	public void onTag(View v){
		
	}

	/**
	 * Loop image loader task.
	 */
	private class CreateLoopImage extends AsyncTask<String, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... uri) {
			Bitmap bitmap = null;

			try {
				// downloadOnly at SIZE_ORIGINAL makes get() block until Glide has the full file;
				// this runs on the worker thread.
				FutureTarget<File> futureTarget = Glide
						.with(LoopDiscussZoomPhotoActivity.this.getApplicationContext())
						.load(uri[0])
						.downloadOnly(Target.SIZE_ORIGINAL,
								Target.SIZE_ORIGINAL);
				File imageFile = futureTarget.get();

				// The file is stored through ImageUtils.setTempPictureFile under a name built from
				// "." and the picture id (id 42 gives ".42"), and the returned path is decoded
				// below.
				String imagePath = ImageUtils.setTempPictureFile(
						LoopDiscussZoomPhotoActivity.this, "images", "."
								+ Long.toString(mPictureId), imageFile, false);

				// The first decode, with inJustDecodeBounds, only fills the picture's dimensions.
				// The sample size is then computed against the full screen width and half the
				// screen height, and the second decode reads the scaled bitmap.
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imagePath, options);
				options.inSampleSize = ImageUtils.calculateInSampleSize(options,
						widthPixels, (int) (heightPixels * 0.5f));
				options.inJustDecodeBounds = false;

				bitmap = BitmapFactory.decodeFile(imagePath, options);
			} catch (InterruptedException | ExecutionException ex) {
			}

			// An interrupted or failed download leaves bitmap null, which onPostExecute treats as
			// nothing to show.
			return bitmap;
		}

		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);

			// On success the image fades in from transparent and zoom is attached; the progress
			// bar is hidden in either case.
			if(result!=null){
				mPostImage.setAlpha(0f);
				mPostImage.setImageBitmap(result);
				mPostImage.animate().alpha(1f).start();
				initPhotoViewAttacher();
			}
			mProgressBarImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Update results and close the activity.
	 */
	private void close() {
		// updateResult runs before finishing so the caller receives the final like state.
		updateResult();
		// finishAfterTransition is only available from Lollipop, so older devices call finish.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			finishAfterTransition();
		else
			finish();
	}

	/**
	 * Update results.
	 */
	private void updateResult() {
		// These extras are all the caller gets back; RESULT_OK is set even when the like state did
		// not change.
		Intent i = new Intent();
		i.putExtra("photo_is_liked", mPostIsLiked);
		i.putExtra("post_likes_counter", mPostLikesCount);
		i.putExtra("comment_position", mCommentPosition);
		setResult(RESULT_OK, i);
	}

	/**
	 * Set post image.
	 */
	private void setImage() {
		try {
			// An exception while reading the cached file leaves the view empty and skips the zoom
			// setup.
			Bitmap bm = ImageUtils.getTempPictureFile(this, false, "images",
					mPicturePath);

			mPostImage.setImageBitmap(bm);
			initPhotoViewAttacher();
		} catch (Exception ex) {
		}
	}

	/**
	 * Init ui components.
	 */
	private void setUi() {
		TextView mZooPhotoDescription;

		mProgressBarImage = (ProgressBar) findViewById(R.id.progressBarImage);
		mPostImage = (ImageView) findViewById(R.id.zoomImage);
		mZooPhotoDescription = (TextView) findViewById(R.id.description);

		mSetLikeBtn = (ImageView) findViewById(R.id.photo_like_image);

		// An empty description hides the text view; both null checks allow a layout without that
		// view.
		if (!mPictureDescription.equals("")) {
			if (mZooPhotoDescription != null)
				mZooPhotoDescription.setText(mPictureDescription);
		} else {
			if (mZooPhotoDescription != null)
				mZooPhotoDescription.setVisibility(View.GONE);
		}

		// Shows the icon matching mPostIsLiked as restored in onCreate.
		if (mSetLikeBtn != null) {
			if (mPostIsLiked) {
				mSetLikeBtn.setImageDrawable(upVoteBlue);
			} else
				mSetLikeBtn.setImageDrawable(upVoteWhite);
		}
	}

	/**
	 * Set up vote icon.
	 */
	private void setUpVoteIcon() {
		if (mSetLikeBtn != null)
			mSetLikeBtn.setImageDrawable(upVoteBlue);
	}

	/**
	 * Set no up vote icon.
	 */
	private void setNoUpVoteIcon() {
		if (mSetLikeBtn != null)
			mSetLikeBtn.setImageDrawable(upVoteWhite);
	}

	/**
	 * Init photo view attacher object.
	 */
	private void initPhotoViewAttacher() {
		if (mPostImage != null) {
			// The MAIN Attacher
			try {
				// If the attacher cannot be built, mAttacher keeps its previous value and the
				// touch listener below may fall back to false.
				mAttacher = new PhotoViewAttacher(mPostImage);
			} catch (Exception ex) {
			}

			// Click listener callback
			if (mAttacher != null) {
				mAttacher.setZoomable(true);
				mAttacher
						.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
							@Override
							public void onViewTap(View view, float x, float y) {
								close();
							}
						});
			}

			// Touches go to the attacher; with no attacher the event is not consumed.
			mPostImage.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return mAttacher != null ? mAttacher.onTouch(v, event)
							: false;
				}
			});
		}
	}
}
