/*
 * Lets the user either shoot a square photo with the device camera or crop an image picked from
 * storage, then shows it with an optional caption, friend tags and a Facebook share flag, and
 * hands the resulting file path back to the caller as the activity result. onCreate chooses the
 * mode from the CHOOSE_PHOTO_ACTION value. In camera mode, the shutter animation triggers
 * takePicture, ProcessPhotoTaken crops and rotates the shot off the UI thread, and a slide
 * animation swaps the camera layout for the preview. The crop path runs showPhotoCrop,
 * ProcessChosenPhoto and correctCropArea, then onChoose. The working bitmap the_image is shared by
 * the UI thread and the background tasks, while the flags showPhotoCrop, showPhotoPreview and
 * previewing decide what Back does.
 */
package com.calbetec.calbetec.controllers;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.animations.ExpandAnimation;
import com.calbetec.calbetec.classes.Tag;
import com.calbetec.calbetec.classes.User;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.utils.AddCaption;
import com.calbetec.calbetec.utils.CameraPreview;
import com.calbetec.calbetec.utils.ImageUtils;
import com.calbetec.calbetec.utils.ImageViewUtil;
import com.calbetec.calbetec.utils.LruBitmapCache;
import com.calbetec.calbetec.views.CameraGridView;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;



/**
 * Implements SensorEventListener so the rotation-vector sensor registered in onCreate can report
 * device tilt until the OrientationEventListener takes over.
 */
public class CameraActivity extends NotifiableActionBarActivity implements
        SensorEventListener {

    /**
     * Value of the CHOOSE_PHOTO_ACTION extra that selects camera mode; with any other value the
     * activity goes straight to the crop screen for IMAGE_FILE_PATH, and cameraView is never
     * created.
     */
    private static final int PICK_PHOTO_FROM_CAMERA = 3109;
    /**
     * Compared with the CAMERA_VIEW_TYPE extra; a match turns on the caption and Facebook controls
     * and makes onDone require a caption. cameraType must be non-null, since onBackPressed, onDone
     * and initPhotoPreview call equals on it.
     */
    private static final String CAMERA_LOOP = "CAMERA_LOOP";

    private int action;
    private View shotEffectController;
    private ImageView album;
    private CameraPreview cameraView;
    private RelativeLayout cameraTopOverlay;
    private RelativeLayout cameraBottomOverlay;
    private ImageButton flashButton;
    private ImageButton switchCamButton;
    private ImageButton gridButton;
    private RelativeLayout cameraLayout;
    private RelativeLayout photoLayout;
    private RelativeLayout postPhotoLayout;
    private ImageView photoPreview;
    private ScrollView photoPreviewScroll;
    private RelativeLayout photoContainer;
    private RelativeLayout photo_tags_container;

    private OrientationEventListener orientation;
    /**
     * Holds one of "off", "on" or "auto", matching the mode last sent to cameraView.setFlash; it
     * starts at "off", so the first tap on the flash button selects "on".
     */
    private String flashMode = "off";
    private boolean frontCamera;
    /**
     * True while the live preview may take a picture; initView and the slide back to the camera
     * set it, and the picture callback clears it. onBackPressed exits the activity while it is
     * true.
     */
    private boolean previewing;
    private CameraGridView gridOverlay;
    private AnimatorSet animSetTouchFocus;
    private ExpandAnimation anim;
    /**
     * Set when the shutter animation starts and cleared in the picture callback, so a second tap
     * on the shutter button during that window starts no second capture.
     */
    private boolean anim_started;
    private ImageView touchFocus;
    /**
     * Measured heights of the top and bottom camera overlays; both stay 0 until their first layout
     * pass, and correctSquareDimensions does nothing until both are non-zero.
     */
    private int cameraTopHeight;
    private int cameraBotHeight;
    private int screenWidth;
    private String cameraType;
    private ImageView facebook;
    private TextView text_add_caption;
    /**
     * Temporary JPEG file of the final image; onDone only reports a path when this is non-null.
     */
    private File photoFile;
    private Paint p;
    private Bitmap corrected_image;
    /**
     * Current working bitmap. It is replaced by ProcessChosenPhoto, ProcessPhotoTaken, onRotate
     * and onChoose, and the old one is recycled before replacement, so no view may still display
     * it afterwards.
     */
    private Bitmap the_image;
    private AddCaption addCaption;
    /**
     * 0 means the photo is not for an event; any other value creates tagsList, which otherwise
     * stays null.
     */
    private long loopId = 0;
    private String loopName;
    private ArrayList<Tag> tagsList;
    private RelativeLayout headerChoosePhoto;
    private RelativeLayout middleOverlayChoosePhoto;
    private PhotoView pinchImageView;
    /**
     * Set by correctCropArea once the letterboxed image is on the pinch view, so the layout
     * listeners do not redraw it again on later layout passes.
     */
    private boolean isCorrected;
    /**
     * headerHeight, pinchAreaWidth and pinchAreaHeight are all reset to 0 by showPhotoCrop;
     * correctCropArea places the image using them, so it waits until layout has filled them in.
     */
    private int headerHeight;
    private int pinchAreaWidth;
    private int pinchAreaHeight;
    private String path;
    private boolean showTags = false;
    private RelativeLayout choose_photo_layout;
    private TextView tagPeople;
    private long mLoggedUserId = -1;
    /**
     * Touch point on photoPreview saved before the friend picker opens; setFriendTagId uses it
     * when the picker returns with request code 7.
     */
    private float tXView = 0;
    private float tYView = 0;
    private CallbackManager callbackManager;
    private String mLayoutName = "";
    /**
     * Set once the path could be opened as a content URI; while it is true, ProcessChosenPhoto
     * skips decoding the path as a plain file.
     */
    private boolean loadFromUrl = false;
    /**
     * Updated by the PhotoView matrix listener; onChoose crops the visible area only when this is
     * true and otherwise keeps the whole decoded image.
     */
    private boolean hasDoneZoom = false;
    private boolean showPhotoCrop = false;
    private boolean showPhotoPreview = false;
    private boolean mShareToFacebook = false;
    private RelativeLayout middleWrapper;
    private LruBitmapCache mImageCache;
    private SensorManager mSensorManager;
    private Sensor mRotationSensor;
    /**
     * Sampling period in microseconds, as registerListener takes it.
     */
    private static final int SENSOR_DELAY = 500 * 1000; // 500ms
    private Bitmap lastPhotoThumbnail = null;
    /**
     * mCameraPhotoTaken makes onDone also save the shot to the gallery; goBack clears it when the
     * user returns to the camera.
     */
    private boolean mCameraPhotoTaken = false;
    /**
     * True from the picture callback until ProcessPhotoTaken finishes; while it is set, onDone
     * only records a pending tap in mDonePending.
     */
    private boolean mProcessingPhoto = false;
    private boolean mDonePending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // A fresh launch reads the caller's extras, while a recreation reads the same five keys
        // that onSaveInstanceState wrote, so both routes restore the same mode, path and event.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                // Without extras the mode and image path are unknown, so the activity closes
                // before any view setup.
                finish();
                return;
            }
            action = extras.getInt("CHOOSE_PHOTO_ACTION");
            path = extras.getString("IMAGE_FILE_PATH");
            cameraType = extras.getString("CAMERA_VIEW_TYPE");
            loopId = extras.getLong("EVENT_ID");
            loopName = extras.getString("EVENT_NAME_KEY");
        } else {
            action = savedInstanceState.getInt("CHOOSE_PHOTO_ACTION");
            path = savedInstanceState.getString("IMAGE_FILE_PATH");
            cameraType = savedInstanceState.getString("CAMERA_VIEW_TYPE");
            loopId = savedInstanceState.getLong("EVENT_ID");
            loopName = savedInstanceState.getString("EVENT_NAME_KEY");
        }


        mImageCache = ApplicationManager.getInstance().getLruImageCache();
        initFacebook();

        mLoggedUserId = SharedPreferencesManager.getUserId(getApplicationContext());

        // Tags exist only for an event; every later use of tagsList in setTagsOnPhoto,
        // openFriendsToTag and setFriendTagId depends on this list having been created here.
        if (loopId != 0) {
            tagsList = new ArrayList<>();
        }

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        cameraLayout = (RelativeLayout) findViewById(R.id.cameraLayout);
        photoLayout = (RelativeLayout) findViewById(R.id.photoLayout);
        postPhotoLayout = (RelativeLayout) findViewById(R.id.postPhotoLayout);
        choose_photo_layout = (RelativeLayout) findViewById(R.id.choose_photo_layout);

        shotEffectController = findViewById(R.id.shotEffectController);
        animSetTouchFocus = new AnimatorSet();
        // Shutter flash effect grown from 0 to 1 on shotEffectController; the takePhoto listener
        // starts it and its end callback takes the picture.
        anim = new ExpandAnimation(shotEffectController, 0, 1);
        anim.setDuration(100); // Anim time

        // check if we can use a sensor manager for rotation
        try {
            // If no rotation-vector sensor can be obtained or registered, the exception is
            // swallowed and onCreate continues; orientation then comes only from the
            // OrientationEventListener below.
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mRotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            mSensorManager.registerListener(this, mRotationSensor, SENSOR_DELAY);
        } catch (Exception e) {
            // this device does not have the required sensor we will use the
            // accelerometer instead
        }

        // Once this listener reports its first known angle, it unregisters the rotation-vector
        // listener and nulls mSensorManager, so from then on only this listener sets the camera
        // orientation. onStart enables it, and onPause disables it.
        orientation = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN)
                    return;
                if (mSensorManager != null) {
                    mSensorManager.unregisterListener(CameraActivity.this, mRotationSensor);
                    mSensorManager = null;
                }
                // Orientation is only pushed while the camera preview is shown; in crop mode,
                // onStart never enables this listener.
                if (cameraView.isShowing()) {
                    cameraView.setCameraOrientation(orientation);
                }
            }
        };

        // Camera mode builds the camera UI first, because initView assigns album and cameraView,
        // which the thumbnail task and the lifecycle methods use. initPhotoPreview must run before
        // setPhotoPreviewListners, which attaches to photoPreview.
        if (action == PICK_PHOTO_FROM_CAMERA) {
            initView();
            initPhotoPreview();
            setPhotoPreviewListners();
            new GetLastPhotoTaken(album.getWidth(), album.getHeight()).execute();
        } else {
            // Crop mode begins loading IMAGE_FILE_PATH straight away; the decoded bitmap arrives
            // later in ProcessChosenPhoto.onPostExecute.
            showPhotoCrop();
            initPhotoPreview();
            setPhotoPreviewListners();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // we don't want to do anything here.
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // we received a sensor event. it is a good practice to check
        // that we received the proper event
        if (event.sensor == mRotationSensor) {
            // The rotation-vector event may carry a fifth value, an accuracy estimate, after the
            // four quaternion components; only the first four go to update.
            if (event.values.length > 4) {
                float[] truncatedRotationVector = new float[4];
                System.arraycopy(event.values, 0, truncatedRotationVector, 0, 4);
                update(truncatedRotationVector);
            } else {
                update(event.values);
            }
        }
    }


    /**
     * Turns a rotation vector into a camera angle in degrees: the matrix is remapped with X and Z
     * so the phone is treated as held upright, getOrientation yields azimuth, pitch and roll in
     * radians, and the negated roll becomes the angle.
     */
    private void update(float[] vectors) {
        float[] rotationMatrix = new float[9];
        SensorManager.getRotationMatrixFromVector(rotationMatrix, vectors);
        int worldAxisX = SensorManager.AXIS_X;
        int worldAxisZ = SensorManager.AXIS_Z;
        float[] adjustedRotationMatrix = new float[9];
        SensorManager.remapCoordinateSystem(rotationMatrix, worldAxisX, worldAxisZ, adjustedRotationMatrix);
        float[] orientation = new float[3];
        SensorManager.getOrientation(adjustedRotationMatrix, orientation);
        // Roll lies between -π and π, so the negated value in degrees lies between -180 and 180.
        // For example, a roll of π/2 gives -90, which the loop below turns into 270, while a roll
        // of -π/2 gives 90 unchanged.
        double alpha = (Math.toDegrees(-orientation[2]));
        while (alpha < 0) {
            alpha += 360;
        }
        if (cameraView != null) {
            if (cameraView.isShowing()) {
                cameraView.setCameraOrientation((int) alpha);
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from being shown.
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Orientation tracking and the preview start one second after onStart, in camera mode, also
     * when a taken photo is on screen, since onPause stops them there too.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (action == PICK_PHOTO_FROM_CAMERA) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    orientation.enable();
                    cameraView.show();
                }
            }, 1000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // cameraView exists only in camera mode, which is why every lifecycle call on it is
        // guarded by the action check.
        if (action == PICK_PHOTO_FROM_CAMERA) {
            cameraView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (action == PICK_PHOTO_FROM_CAMERA) {
            cameraView.onPause();


            // Stops orientation callbacks while paused; onStart enables them again after its
            // one-second delay.
            orientation.disable();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (action == PICK_PHOTO_FROM_CAMERA) {
            cameraView.destroy();
        }
        // mSensorManager is already null here if the OrientationEventListener took over and
        // unregistered the sensor.
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this, mRotationSensor);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Work happens only while the live preview is active: the caption editor is hidden and the
        // rotation-vector listener is unregistered, though mSensorManager itself is kept.
        if (action == PICK_PHOTO_FROM_CAMERA && previewing) {
            if (addCaption != null) {
                addCaption.hide();
            }
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(this, mRotationSensor);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Checked in order: the preview reached through onChoose, the crop screen, the live
        // camera, then camera mode after a shot. After a camera shot, showPhotoPreview stays false
        // because only processImage sets it, and previewing is false, so Back lands in the
        // camera-mode branch.
        if (showPhotoPreview) {
            if (cameraType.equals(CAMERA_LOOP)) {
                // In event mode, a first Back closes an open caption editor and clears its text;
                // only a Back with the editor closed leaves the preview.
                if (addCaption != null) {
                    if (addCaption.isVisible()) {
                        addCaption.hide();
                        addCaption.resetText();
                    } else {
                        goBack();
                    }
                } else {
                    goBack();
                }
            } else {
                goBack();
            }
        } else if (showPhotoCrop) {
            // The crop layout is hidden before goBack, which in camera mode slides back to the
            // camera and otherwise finishes the activity.
            choose_photo_layout.setVisibility(View.GONE);
            goBack();
        } else if (previewing) {
            // While the live preview is showing there is nothing to undo, so the activity frees
            // its bitmaps and closes as cancelled.
            clearAndExit();
        } else if (action == PICK_PHOTO_FROM_CAMERA) {
            if (cameraType.equals(CAMERA_LOOP)) {
                if (addCaption != null) {
                    if (addCaption.isVisible()) {
                        addCaption.hide();
                        addCaption.resetText();
                    } else {
                        goBack();
                    }
                } else {
                    goBack();
                }
            } else {
                goBack();
            }
        } else {
            clearAndExit();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled. Each one is first passed to callbackManager so that
        // a Facebook login result reaches the callbacks registered in initFacebook.
        if (resultCode == RESULT_OK) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                // Request 1 comes from PickPhotoActivity, started by the album button; a non-empty
                // FILE_PICTURE_KEY becomes the new path and opens the crop screen.
                case 1:
                    if (data != null) {
                        if (!isFinishing()) {
                            Bundle res = data.getExtras();
                            if (res != null) {
                                path = res.getString("FILE_PICTURE_KEY");
                                System.out.println("pathpathpath" + path);
                                if (path != null) {
                                    if (!path.equals("")) {
                                        showPhotoCrop();
                                    }

                                }
                            }
                        }
                    }
                    break;
                case 7:
                    // Request 7 comes from the friend picker started by openFriendsToTag. A tag is
                    // added only when both a name and a non-zero id came back; getLong returns 0
                    // when friend_id is absent.
                    Bundle extras = data.getExtras();
                    Long friendId = extras.getLong("friend_id");
                    String friendName = extras.getString("friend_name", "");
                    if (!friendName.equals("") && friendId != 0) {
                        setFriendTagId(friendId, friendName);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys mirror the ones onCreate reads on recreation; tags, caption text, bitmaps and
        // screen flags are not saved.
        outState.putLong("EVENT_ID", loopId);
        outState.putString("EVENT_NAME_KEY", loopName);
        outState.putString("CAMERA_VIEW_TYPE", cameraType);
        outState.putInt("CHOOSE_PHOTO_ACTION", action);
        outState.putString("IMAGE_FILE_PATH", path);
    }


    /****************
     * ON CLICK EVENTS
     ***************/

    public void goBack(View v) {

        // Click entry point taking a View; the view itself is ignored.
        goBack();
    }

    /**
     * Undoes everything after the capture or crop step: screen flags, the pending Done tap, the
     * bitmap, the caption, the tags and the share choice. In camera mode it then slides back to
     * the live camera; otherwise it finishes as cancelled.
     */
    private void goBack() {
        showPhotoCrop = false;
        showPhotoPreview = false;
        mCameraPhotoTaken = false;
        mDonePending = false;
        // Both image views are detached before the bitmap is recycled, because a view that later
        // draws a recycled bitmap throws.
        if (the_image != null) {
            if (pinchImageView != null) {
                pinchImageView.setImageBitmap(null);
            }
            photoPreview.setImageBitmap(null);
            the_image.recycle();
            the_image = null;
        }
        if (addCaption != null) {
            addCaption.hide();
            addCaption.resetText();
        }
        if (text_add_caption != null) {
            text_add_caption.setText(getResources().getString(R.string.text_add_caption));
        }

        // With showTags false, setTagsOnPhoto removes every tag label from the container, and the
        // list is cleared just below.
        if (tagPeople != null) {
            showTags = false;
            tagPeople.setTextColor(getResources().getColor(R.color.text_grey_color));
            setTagsOnPhoto(photo_tags_container);
        }

        if (tagsList != null) {
            tagsList.clear();
        }
        if (facebook != null) {
            facebook.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_facebookcamerashare, null));
            mShareToFacebook = false;
        }

        // The showCameraPreview slide restarts the camera preview and sets previewing again when
        // its animation starts.
        if (action == PICK_PHOTO_FROM_CAMERA) {
            animSlideView(cameraLayout, postPhotoLayout, "showCameraPreview");
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_CANCELED);
            clear();
            finish();
        }
    }

    public void onDone(View v) {

        // A tap while the shot is still being processed waits for it: ProcessPhotoTaken calls
        // onDone again once its file is written.
        if (mProcessingPhoto) {
            mDonePending = true;
            return;
        }
        // In event mode an empty caption blocks completion with a warning and leaves the screen as
        // it is.
        if (cameraType.equals(CAMERA_LOOP) && addCaption != null && addCaption.getText().equals("")) {
            showSimpleInfoWarning("Please add a title to the photo.");
        } else {
            System.out.println("mCameraPhotoTakenmCameraPhotoTaken" + mCameraPhotoTaken);
            // A camera shot is also written to the gallery on a background thread, which reads
            // the_image; clear below frees other bitmaps but not the_image, so that bitmap stays
            // usable.
            if (mCameraPhotoTaken) {
                new SetLastPhotoTaken().execute();
            }
            // onChoose has already set a result; calling setPhotoPathToActivity again refreshes
            // the result with the caption, tags and share flag as they are now. With no file, the
            // result set earlier stands.
            if (photoFile != null) {
                setPhotoPathToActivity(String.valueOf(photoFile.getAbsoluteFile()));
            }
            clear();
            finish();
        }
    }

    public void onRotate(View v) {
        if (the_image != null) {

            // A positive angle turns the bitmap a quarter turn clockwise and swaps its sides, so
            // for example 800×600 becomes 600×800; correctCropArea then redraws it inside the crop
            // square.
            Matrix mtx = new Matrix();
            mtx.preRotate(90);
            Bitmap b = Bitmap.createBitmap(the_image, 0, 0, the_image.getWidth(), the_image.getHeight(), mtx, false);
            // The old bitmap can be recycled only after createBitmap has produced the rotated copy
            // from it.
            the_image.recycle();
            the_image = b;


            correctCropArea();
        }
    }

    /**
     * Toggles tag mode: on draws the saved labels and shows a hint to tap the photo, and off
     * removes all labels. While it is on, a touch on photoPreview opens the friend picker.
     */
    public void onTag(View v) {
        if (showTags) {
            showTags = false;
            tagPeople.setTextColor(getResources().getColor(R.color.text_grey_color));
            setTagsOnPhoto(photo_tags_container);
        } else {
            showTags = true;
            tagPeople.setTextColor(getResources().getColor(R.color.create_loop_blue));
            setTagsOnPhoto(photo_tags_container);
            Toast.makeText(this, R.string.tap_to_tag, Toast.LENGTH_LONG).show();
        }
    }

    public void onAddCaption(View v) {
        // addCaption is assigned only in event mode by initPhotoPreview, and the caption control
        // is only made visible there.
        addCaption.show();
    }

    public void onFacebook(View v) {
        // Acts as a toggle: with no token it starts a login, and with a token it logs out and
        // clears the share flag.
        isFacebookLoggedIn();
    }

    public void onCancel(View v) {
        // In camera mode, cancelling the crop returns to the live camera; in crop-only mode it
        // leaves the activity.
        if (action == PICK_PHOTO_FROM_CAMERA) {
            choose_photo_layout.setVisibility(View.GONE);
            goBack();
        } else {
            clearAndExit();
        }
    }

    public void onChoose(View v) {
        if (hasDoneZoom) {
            // After a zoom or pan, the_image becomes only the part inside the square crop overlay;
            // without one, the whole decoded image is used as it is.
            the_image = getCroppedImage();
            // The temp file is written before the result is set, so the result always points at an
            // existing file holding the bitmap about to be previewed.
            photoFile = ImageUtils.getTempPictureFile(getApplicationContext(), "tmp_profile_pic", the_image);
            if (action != PICK_PHOTO_FROM_CAMERA) {
                pinchImageView.setImageDrawable(null);
            }
            setPhotoPathToActivity(photoFile.getAbsolutePath());
            processImage(the_image);
        } else {
            photoFile = ImageUtils.getTempPictureFile(getApplicationContext(), "tmp_profile_pic", the_image);
            if (action != PICK_PHOTO_FROM_CAMERA) {
                pinchImageView.setImageDrawable(null);
            }
            setPhotoPathToActivity(photoFile.getAbsolutePath());
            processImage(the_image);
        }
    }


    /****************
     * GENERAL METHODS
     ***************/

    private void initFacebook() {
        // The SDK is initialised before the CallbackManager is created. The callbacks only switch
        // the share icon and mShareToFacebook, which setPhotoPathToActivity later passes on as
        // share_to_facebook.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        facebook.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_facebookcamerashare_h, null));
                        mShareToFacebook = true;
                    }

                    @Override
                    public void onCancel() {
                        facebook.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_facebookcamerashare, null));
                        mShareToFacebook = false;
                    }

                    @Override
                    public void onError(FacebookException error) {
                        facebook.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_facebookcamerashare, null));
                        mShareToFacebook = false;
                    }
                });
    }

    /**
     * Frees the preview's corrected and thumbnail bitmaps but leaves the_image, which
     * SetLastPhotoTaken may still be reading after onDone finishes.
     */
    private void clear() {
        photoPreview.setImageBitmap(null);
        if (corrected_image != null) {
            corrected_image.recycle();
            corrected_image = null;
        }
        if (lastPhotoThumbnail != null) {
            lastPhotoThumbnail.recycle();
            lastPhotoThumbnail = null;
        }
    }

    /**
     * Unlike clear, this frees the_image as well, because no background save runs on this path.
     */
    private void clearAndExit() {
        if (the_image != null) {
            the_image.recycle();
            the_image = null;
        }
        if (corrected_image != null) {
            corrected_image.recycle();
            corrected_image = null;
        }
        if (lastPhotoThumbnail != null) {
            lastPhotoThumbnail.recycle();
            lastPhotoThumbnail = null;
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    // MAIN METHODS

    private void showPhotoCrop() {
        // Entering the crop screen stops and hides any running camera preview first, so the camera
        // does not keep drawing under the crop layout.
        if (cameraView != null) {
            if (cameraView.getCamera() != null) {
                cameraView.getCamera().stopPreview();
                cameraView.hide();
            }
        }
        long startTime = System.nanoTime();

        showPhotoCrop = true;
        middleOverlayChoosePhoto = (RelativeLayout) findViewById(R.id.middleOverlayChoosePhoto);
        pinchImageView = (PhotoView) findViewById(R.id.pinchImage);
        p = new Paint();
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.FILL);
        isCorrected = false;
        // The measurements are reset so correctCropArea waits for fresh values from the layout
        // listeners for this image.
        headerHeight = 0;
        pinchAreaWidth = 0;
        pinchAreaHeight = 0;
        resetShotEffect();
        photoLayout.setVisibility(View.GONE);
        cameraLayout.setVisibility(View.GONE);
        choose_photo_layout.setVisibility(View.VISIBLE);
        choose_photo_layout.setAlpha(1);

        long stopTime = System.nanoTime();
        double elapsedTime = (stopTime - startTime) / 1000000000.0;

        System.out.println("11111 timeeeeeeeeeee: " + elapsedTime);
        startTime = System.nanoTime();

        loadImage();

        elapsedTime = (System.nanoTime() - startTime) / 1000000000.0;
        System.out.println("22222 timeeeeeeeeeee: " + elapsedTime);
        startTime = System.nanoTime();

        // Three events must all happen before the image can be letterboxed: this view's size, the
        // header height and the decoded bitmap. Whichever of this listener, the header listener or
        // ProcessChosenPhoto.onPostExecute comes last performs the correction.
        pinchImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (pinchAreaWidth == 0 && pinchImageView.getWidth() != 0) {
                    if (pinchAreaHeight == 0 && pinchImageView.getHeight() != 0) {
                        pinchAreaWidth = pinchImageView.getWidth();
                        pinchAreaHeight = pinchImageView.getHeight();
                        if (headerHeight != 0 && !isCorrected) {
                            if (mLayoutName.equals("crop_photo_user")) {
                                correctPhotoChooseSquareDimensions();
                            }
                            correctCropArea();
                        }
                    }
                }

            }
        });
        pinchImageView.requestLayout();

        headerChoosePhoto = (RelativeLayout) findViewById(R.id.headerChoosePhoto);
        // The first layout pass with a measured header stores its height and sizes the crop
        // square, which also corrects the image if the pinch area and bitmap are already known.
        headerChoosePhoto.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (headerHeight == 0) {
                    headerHeight = headerChoosePhoto.getMeasuredHeight();
                    correctPhotoChooseSquareDimensions();
                }
            }
        });

        // The zoom listener sets hasDoneZoom, which onChoose reads to decide whether to crop.
        setPhotoZoomHandler();

        elapsedTime = (System.nanoTime() - startTime) / 1000000000.0;
        System.out.println("22222 timeeeeeeeeeee: " + elapsedTime);


    }

    private void initPhotoPreview() {
        photoPreview = (ImageView) findViewById(R.id.photoPreview);
        photo_tags_container = (RelativeLayout) findViewById(R.id.photo_tags_container);
        photoPreviewScroll = (ScrollView) findViewById(R.id.photoPreviewScroll);
        // Scrolling is disabled so the square preview stays fixed while it is touched to place
        // tags.
        photoPreviewScroll.setEnabled(false);
        photoContainer = (RelativeLayout) findViewById(R.id.photoContainer);
        Button buttonDone = (Button) findViewById(R.id.buttonDone);

        text_add_caption = (TextView) findViewById(R.id.text_add_caption);
        tagPeople = (TextView) findViewById(R.id.tagPeople);
        facebook = (ImageView) findViewById(R.id.facebook);

        // Loop mode shows the caption and Facebook controls and gives buttonDone to AddCaption.
        // Other modes keep no tags, so they hide Tag people, and enable Done right away.
        if (cameraType.equals(CAMERA_LOOP)) {
            text_add_caption.setVisibility(View.VISIBLE);
            facebook.setVisibility(View.VISIBLE);
            addCaption = (AddCaption) findViewById(R.id.addCaption);
            addCaption.setup(postPhotoLayout, 0f, text_add_caption, buttonDone);
            addCaption.setCallback(new AddCaption.CaptionCallback() {
                @Override
                public void onDone(String text) {
                    // An empty caption keeps the editor open and shows the same warning that
                    // onDone uses.
                    if (text.length() > 0) {
                        addCaption.hide();
                    } else {
                        showSimpleInfoWarning("Please add a title to the photo.");
                    }
                }
            });

        } else {
            tagPeople.setVisibility(View.GONE);
            buttonDone.setEnabled(true);
            buttonDone.setTextColor(getResources().getColorStateList(R.color.create_loop_blue));
        }

    }

    private void initView() {
        // Sets up the live camera screen. The overlay layout listeners, the touch focus handler
        // and the buttons are wired here, and previewing is only set once everything is ready.
        cameraView = (CameraPreview) findViewById(R.id.cameraView);

        cameraTopOverlay = (RelativeLayout) findViewById(R.id.cameraTopOverlay);
        // The height is taken once, on the first layout with a non-zero value; the square
        // correction needs both this value and the bottom overlay's height.
        cameraTopOverlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (cameraTopHeight == 0) {
                    cameraTopHeight = cameraTopOverlay.getMeasuredHeight();
                    correctSquareDimensions();
                }
            }
        });

        TextView cameraTitle = (TextView) findViewById(R.id.cameraTitle);
        if (loopName != null) {
            cameraTitle.setText(loopName);
        }
        touchFocus = (ImageView) findViewById(R.id.touchFocus);

        gridOverlay = (CameraGridView) findViewById(R.id.gridOverlay);

        middleWrapper = (RelativeLayout) findViewById(R.id.middleWrapper);
        RelativeLayout middleOverlay = (RelativeLayout) findViewById(R.id.middleOverlay);
        middleOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only ACTION_DOWN starts a focus. A focus still running is cancelled first, then
                // a 200-pixel square centred on the touch is drawn as an indicator and sent to the
                // camera.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (cameraView.isMakingFocus()) {
                        cameraView.cancelMakingFocus();
                    }

                    float x = event.getX();
                    float y = event.getY();
                    Rect touchRect = new Rect(
                            (int) (x - 100),
                            (int) (y - 100),
                            (int) (x + 100),
                            (int) (y + 100));

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) touchFocus.getLayoutParams();
                    params.width = touchRect.width();
                    params.height = touchRect.height();

                    touchFocus.setLayoutParams(params);
                    touchFocus.setTranslationX(x - params.width / 2);
                    touchFocus.setTranslationY(y);

                    animateTouchFocusImage(touchFocus);

                    // map the touch area to the camera focus coordinates (-1000..1000)
                    final Rect targetFocusRect = new Rect(
                            touchRect.left * 2000 / cameraView.getWidth() - 1000,
                            touchRect.top * 2000 / cameraView.getHeight() - 1000,
                            touchRect.right * 2000 / cameraView.getWidth() - 1000,
                            touchRect.bottom * 2000 / cameraView.getHeight() - 1000);
                    cameraView.doTouchFocus(targetFocusRect);

                    // Each tap posts its own hide, so the indicator disappears one second after
                    // the latest tap's hide runs.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            touchFocus.setVisibility(View.GONE);

                        }
                    }, 1000);

                }
                // Returning false leaves the event unconsumed, and for ACTION_DOWN this also means
                // the listener gets no later events of that gesture.
                return false;
            }
        });

        cameraBottomOverlay = (RelativeLayout) findViewById(R.id.cameraBottomOverlay);

        cameraBottomOverlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (cameraBotHeight == 0) {
                    cameraBotHeight = cameraBottomOverlay.getMeasuredHeight();
                    correctSquareDimensions();
                }
            }
        });
        setListeners();

        previewing = true;
        resetShotEffect();
    }

    /**
     * method that force square dimensions
     */
    private void correctSquareDimensions() {
        /* if photo top and bottom container size has beed registered */
        /* force photo container to square dimensions */
        if (cameraBotHeight != 0 && cameraTopHeight != 0) {

            // For example, with a screen 1080 wide, a top overlay of 150 and a bottom overlay of
            // 300, the middle wrapper becomes 1080×1080, while the shot-effect parent and the grid
            // get a height of 1530, covering the top bar, the square and the bottom bar.
            int total_surface = screenWidth;

            RelativeLayout.LayoutParams middleWrapperParams = (RelativeLayout.LayoutParams)
                    middleWrapper.getLayoutParams();
            middleWrapperParams.width = screenWidth;
            middleWrapperParams.height = total_surface;
            middleWrapper.setLayoutParams(middleWrapperParams);
            total_surface = total_surface + cameraTopHeight + cameraBotHeight;

            LinearLayout overlay_shot = (LinearLayout) findViewById(R.id.shotEffectParent);
            ViewGroup.LayoutParams overlay_shotParams = overlay_shot.getLayoutParams();
            overlay_shotParams.width = screenWidth;
            overlay_shotParams.height = total_surface;
            overlay_shot.setLayoutParams(overlay_shotParams);

            gridOverlay.setViewHeight(total_surface);
        }
    }


    /**
     * method that force square dimensions
     */
    private void updateSquareDimensions() {
        /* force photo container to square dimensions */

        int total_surface = screenWidth;
        // The scroll view, image and container all become screenWidth squares, so the photo
        // container's width also equals its height. The tag code relies on this when it checks the
        // bottom edge against the width.
        RelativeLayout.LayoutParams footer_params = (RelativeLayout.LayoutParams) photoPreviewScroll.getLayoutParams();
        footer_params.width = screenWidth;
        footer_params.height = total_surface;
        photoPreviewScroll.setLayoutParams(footer_params);

        RelativeLayout.LayoutParams photoPreview_params = (RelativeLayout.LayoutParams) photoPreview.getLayoutParams();
        photoPreview_params.width = screenWidth;
        photoPreview_params.height = total_surface;
        photoPreview_params.setMargins(0, 0, 0, 0);
        photoPreview.setLayoutParams(photoPreview_params);
        // CENTER_INSIDE fits the whole bitmap in the square without cropping or enlarging it.
        photoPreview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        RelativeLayout.LayoutParams photoContainer_params = (RelativeLayout.LayoutParams) photoContainer.getLayoutParams();
        photoContainer_params.width = screenWidth;
        photoContainer_params.height = total_surface;
        photoContainer_params.setMargins(0, 0, 0, 0);
        photoContainer.setLayoutParams(photoContainer_params);
    }

    /**
     * listeners for camera activity
     */
    private void setListeners() {
        // Closing from the camera screen sets a cancelled result and finishes without freeing
        // bitmaps, unlike clearAndExit.
        ImageButton buttonStopCameraPreview = (ImageButton) findViewById(R.id.stopcamerapreview);
        buttonStopCameraPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // The album button opens PickPhotoActivity with request code 1, whose result
        // onActivityResult turns into the crop screen.
        album = (ImageView) findViewById(R.id.album);
        album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CameraActivity.this, PickPhotoActivity.class);
                startActivityForResult(i, 1);
                overridePendingTransition(R.anim.slide_up_dialog, R.anim.slide_out_down);
            }
        });
        ImageButton takePhoto = (ImageButton) findViewById(R.id.takePhoto);
        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The capture runs as a chain: the shutter animation start sizes the preview
                // square, and its end slides the preview in and takes the picture. The callback
                // stops the preview and decodes the shot on a background thread.
                if (previewing) {
                    if (anim != null) {
                        if (!anim_started) {
                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    anim_started = true;
                                    updateSquareDimensions();
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {

                                    animSlideView(cameraLayout, postPhotoLayout, "showPhotoPreview");

                                    cameraView.takePicture(null, null, null, new Camera.PictureCallback() {
                                        @Override
                                        public void onPictureTaken(byte[] data, Camera camera) {
                                            // The preview stays stopped until the slide back to
                                            // the camera restarts it. previewing is cleared here;
                                            // the lifecycle methods still release and reopen the
                                            // camera.
                                            camera.stopPreview();
                                            System.out.println("aaaaaaaaaaaaa" + Arrays.toString(data));
                                            // mProcessingPhoto is set before the task starts, so a
                                            // Done tap during processing is deferred. The task
                                            // gets a screenWidth square as its target and the
                                            // orientation at the moment of capture.
                                            mProcessingPhoto = true;
                                            new ProcessPhotoTaken(photoPreview, cameraView.getCurrentCameraId(),
                                                    screenWidth, screenWidth, cameraView.getCameraOrientation()).execute(data);
                                            previewing = false;
                                            anim_started = false;
                                            mCameraPhotoTaken = true;
                                        }
                                    });
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {

                                }
                            });
                            shotEffectController.startAnimation(anim);
                        }
                    }
                }
            }
        });

        flashButton = (ImageButton) findViewById(R.id.flash);
        // Without flash hardware, the button keeps no click listener and the flash stays at its
        // initial mode.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            flashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setFlash();
                }
            });
        }
        switchCamButton = (ImageButton) findViewById(R.id.switchCam);
        // The back camera is selected at setup; the switch button only gets a listener when there
        // is more than one camera.
        switchCamera(false);
        if (Camera.getNumberOfCameras() > 1) {
            switchCamButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchCamera(!frontCamera);
                }
            });
        }



        gridButton = (ImageButton) findViewById(R.id.grid);
        // The grid starts hidden, and each tap shows it if it is not currently visible and hides
        // it otherwise.
        switchGrid(false);
        gridButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchGrid(gridOverlay.getVisibility() != View.VISIBLE);
            }
        });
    }

    /**
     * listeners for photo preview event
     */
    private void setPhotoPreviewListners() {
        photoPreview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // In tag mode, the touch point is saved for setFriendTagId before the picker
                // opens. Returning false on ACTION_DOWN normally means one tap opens the picker
                // once.
                if (showTags) {
                    float x = event.getX();
                    float y = event.getY();
                    tXView = x;
                    tYView = y;
                    openFriendsToTag();
                }
                return false;
            }
        });
    }

    /**
     * set photo zoom handler in pinch image
     */
    private void setPhotoZoomHandler() {
        if (pinchImageView != null) {
            pinchImageView.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
                @Override
                public void onMatrixChanged(RectF rect) {
                    // Any displayed rectangle whose top-left corner is not exactly (0, 0) counts
                    // as zoomed or panned; moving the image back to the origin clears the flag.
                    hasDoneZoom = !(rect.left == 0 && rect.top == 0);
                }
            });
        }
    }

    /**
     * Makes the crop overlay a screenWidth square under the header. If the pinch area is already
     * measured and the image not yet placed, it also letterboxes the image.
     */
    private void correctPhotoChooseSquareDimensions() {
        if (headerHeight != 0) {
            int size = screenWidth;
            RelativeLayout.LayoutParams middleOverlayParams = (RelativeLayout.LayoutParams) middleOverlayChoosePhoto.getLayoutParams();
            middleOverlayParams.width = screenWidth;
            middleOverlayParams.height = size;
            middleOverlayParams.setMargins(0, 0, 0, 0);
            middleOverlayChoosePhoto.setLayoutParams(middleOverlayParams);

            if (pinchAreaWidth != 0 && pinchAreaHeight != 0 && !isCorrected) {
                correctCropArea();
            }
        }
    }

    /**
     * Letterboxes the_image into a bitmap the size of the pinch view: it shrinks the image to fit
     * a screenWidth square, keeping the aspect ratio, then centres it in that square below the
     * header. Images smaller than the square are never enlarged.
     */
    private void correctCropArea() {
        System.out.println("correctCropArea -----------------------");
        System.out.println("the_imagethe_imagethe_image: " + the_image);
        if (the_image != null) {
            isCorrected = true;
            Matrix matrix = new Matrix();
            float scalex = 1;
            float scaley = 1;
            if (the_image.getHeight() > screenWidth || the_image.getWidth() > screenWidth) {
                if (the_image.getWidth() > the_image.getHeight()) {
                    scalex = (float) screenWidth / the_image.getWidth();
                    scaley = scalex;
                } else if (the_image.getHeight() > the_image.getWidth()) {
                    scaley = (float) screenWidth / the_image.getHeight();
                    scalex = scaley;
                } else {
                    if (the_image.getHeight() > screenWidth || the_image.getWidth() > screenWidth) {
                        scaley = (float) screenWidth / the_image.getHeight();
                        scalex = scaley;
                    }
                }
            }
            // For example, with a 2000×1500 image and screenWidth 1080, the scale is 0.54, giving
            // 1080×810. With headerHeight 120, that is drawn at (0, 120 + 135 = 255). A 1500×2000
            // image becomes 810×1080 and is drawn at (135, 120).
            matrix.preScale(scalex, scaley);

            Bitmap scaled = Bitmap.createBitmap(the_image, 0, 0, the_image.getWidth(), the_image.getHeight(), matrix, false);

            // The canvas is filled black first, so the area outside the image shows as black bars
            // in the pinch view.
            corrected_image = Bitmap.createBitmap(pinchAreaWidth, pinchAreaHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas();
            canvas.setBitmap(corrected_image);
            Paint p = new Paint();
            p.setColor(Color.BLACK);
            canvas.drawRect(new Rect(0, 0, pinchAreaWidth, pinchAreaHeight), p);
            if (scaled.getHeight() < screenWidth) {
                int new_size = headerHeight + (screenWidth - scaled.getHeight()) / 2;
                int new_with = 0;
                if (scaled.getWidth() < screenWidth) {
                    new_with = (screenWidth - scaled.getWidth()) / 2;
                }
                canvas.drawBitmap(scaled, new_with, new_size, p);
            } else {
                canvas.drawBitmap(scaled, (screenWidth - scaled.getWidth()) / 2, headerHeight, p);
            }

            pinchImageView.setImageBitmap(corrected_image);

        }
    }

    /**
     * Decoding runs off the UI thread; the result reaches correctCropArea through
     * ProcessChosenPhoto.onPostExecute.
     */
    private void loadImage() {
        new ProcessChosenPhoto(screenWidth).execute(path);
    }

    /**
     * Renders the pinch view, including its current zoom and pan, into a bitmap of the view's own
     * size, so the crop that follows works in view pixels.
     */
    private Bitmap getCurrentDisplayedImage() {
        Bitmap result = Bitmap.createBitmap(pinchImageView.getWidth(), pinchImageView.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(result);
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.FILL);

        c.drawBitmap(result, pinchImageView.getMatrix(), p);
        pinchImageView.draw(c);

        return result;
    }


    /**
     * Maps the on-screen crop square into the captured view bitmap. The overlay position is taken
     * relative to the displayed image rect and scaled by the ratio of bitmap size to rect size.
     */
    private Bitmap getCroppedImage() {
        Bitmap mCurrentDisplayedBitmap = getCurrentDisplayedImage();

        Rect displayedImageRect = ImageViewUtil.getBitmapRectCenterInside(mCurrentDisplayedBitmap, pinchImageView);

        // Get the scale factor between the actual Bitmap dimensions and the displayed dimensions for width.
        float actualImageWidth = mCurrentDisplayedBitmap.getWidth();
        float displayedImageWidth = displayedImageRect.width();
        float scaleFactorWidth = actualImageWidth / displayedImageWidth;

        // Get the scale factor between the actual Bitmap dimensions and the displayed dimensions for height.
        float actualImageHeight = mCurrentDisplayedBitmap.getHeight();
        float displayedImageHeight = displayedImageRect.height();
        float scaleFactorHeight = actualImageHeight / displayedImageHeight;


        // For example, if the displayed rect covers the whole view, both factors are 1, and an
        // overlay at left 0 and top 120 that is 1080 wide yields the crop (0, 120, 1080, 1080) in
        // view pixels.
        float cropWindowX = middleOverlayChoosePhoto.getLeft() - displayedImageRect.left;
        float cropWindowY = middleOverlayChoosePhoto.getTop() - displayedImageRect.top;
        float cropWindowWidth = middleOverlayChoosePhoto.getWidth();
        float cropWindowHeight = middleOverlayChoosePhoto.getHeight();

        // Scale the crop window position to the actual size of the Bitmap.
        float actualCropX = cropWindowX * scaleFactorWidth;
        float actualCropY = cropWindowY * scaleFactorHeight;
        float actualCropWidth = cropWindowWidth * scaleFactorWidth;
        float actualCropHeight = cropWindowHeight * scaleFactorHeight;

        // Crop the subset from the original Bitmap.
        Bitmap croppedBitmap = Bitmap.createBitmap(mCurrentDisplayedBitmap,
                (int) actualCropX,
                (int) actualCropY,
                (int) actualCropWidth,
                (int) actualCropHeight);

        // The crop is copied onto a new black bitmap of the same size so the temporary crop can be
        // recycled.
        Bitmap newBitmap = Bitmap.createBitmap((int) actualCropWidth, (int) actualCropHeight, croppedBitmap.getConfig());

        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(croppedBitmap, 0, 0, p);

        croppedBitmap.recycle();

        return newBitmap;
    }

    /**
     * check if user is logged in facebook
     */
    private void isFacebookLoggedIn() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            // The login result returns through onActivityResult into callbackManager, and the
            // callbacks in initFacebook then set the icon and the share flag.
            LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList("public_profile"));
        } else {
            LoginManager.getInstance().logOut();
            facebook.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_facebookcamerashare, null));
            mShareToFacebook = false;
        }
    }


    /**
     * Place tags
     */
    private void setTagsOnPhoto(RelativeLayout layout) {
        // Tag positions are stored as fractions of the photo container, so they are multiplied
        // back by its visible size. For example, x = 0.25 in a 1080-wide container lands at 270.
        // An exception on one tag is logged and the remaining tags are still drawn.
        if (showTags) {
            int size = tagsList.size();
            for (int i = 0; i < size; i++) {
                try {
                    Tag tag = tagsList.get(i);
                    Rect rectf = new Rect();
                    photoContainer.getLocalVisibleRect(rectf);
                    int x = (int) (tag.x * rectf.right / 1.0);
                    int y = (int) (tag.y * rectf.bottom / 1.0);
                    View tagItem = addTagView(x, y, tag);
                    layout.addView(tagItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Turning tags off removes every label view, but the Tag objects stay in tagsList for
            // the next time tags are shown.
            layout.removeAllViews();
            layout.removeAllViewsInLayout();
        }

    }

    /**
     * Add tag view
     * @param x x position where tag must be placed
     * @param y y position where tag must be placed
     * @param tag Tag object
     * @return the view
     */
    private View addTagView(int x, int y, final Tag tag) {
        // Builds a 100dp × 40dp label centred on the point. It is first moved by a full width or
        // height when it would run past the right or bottom edge.
        View tag_item = View.inflate(this, R.layout.tag_item, null);
        try {
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                    getResources().getDisplayMetrics());
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                    getResources().getDisplayMetrics());
            final User user = tag.user;
            final User taggedUser = tag.taggedUser;
            final long userId = user.id;
            final long friendId = taggedUser.id;
            final String name = taggedUser.firstName + " " + taggedUser.lastName;
            int xView = photoContainer.getWidth();
            int yView = photoContainer.getWidth();
            // For example, at density 3 the label is 300×120. In a 1080 container, x = 900
            // overflows, so x becomes 600 and the left margin 600 − 150 = 450.
            if (x + width > xView) {
                x -= width;
            }
            if (y + height > yView) {
                y -= height;
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            params.height = height;
            params.leftMargin = x - (width / 2);
            params.topMargin = y - (height / 2);

            tag_item.setLayoutParams(params);
            final TextView tv = (TextView) tag_item.findViewById(R.id.tagName);
            tv.setText(name);
            final ImageView iv = (ImageView) tag_item.findViewById(R.id.tagRemoveButton);
            iv.setTag(friendId);

            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the user who created the tag can show or hide its remove button by
                    // tapping the name.
                    if (mLoggedUserId == userId) {
                        if (iv.getVisibility() == View.GONE) {
                            iv.setVisibility(View.VISIBLE);
                        } else {
                            iv.setVisibility(View.GONE);
                        }
                    }
                }
            });
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ((Long) view.getTag() != -1) {
                        photo_tags_container.removeView(tag_item);
                        // The label's own entry is removed, whatever was removed before it.
                        tagsList.remove(tag);
                    } else {
                        photo_tags_container.removeView(tag_item);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If anything above throws, the inflated view is still returned, without its placement or
        // listeners.
        return tag_item;
    }

    /**
     * get friends to tag list
     */
    private void openFriendsToTag() {

        // Sends the ids already tagged, as strings, to the friend picker, whose answer returns
        // through request code 7.
        Intent i = new Intent(this, MyFriendsToTagActivity.class);
        ArrayList<String> taggedIds = new ArrayList<>();
        for (int k = 0; k < tagsList.size(); k++) {
            taggedIds.add(String.valueOf(tagsList.get(k).taggedUser.id));
        }
        if (tagsList.size() == 0) {
            taggedIds.clear();
        }
        i.putExtra("tagged_id_users", taggedIds);
        startActivityForResult(i, 7);
    }

    /***
     * Set Friend tag Id
     * @param friendTagId id of the tagged friend
     * @param friendName name of the tagged friend
     */
    private void setFriendTagId(Long friendTagId, String friendName) {
        // The label is placed at the raw touch point, while the Tag keeps that point as fractions
        // of the container's visible rect. For example, a touch at (540, 270) in a 1080×1080
        // container is stored as (0.5, 0.25).
        View tagItem = addTagNewFriendView((int) tXView, (int) tYView, friendTagId, friendName);
        photo_tags_container.addView(tagItem);

        Rect rectf = new Rect();
        photoContainer.getLocalVisibleRect(rectf);
        float x = tXView / rectf.right;
        float y = tYView / rectf.bottom;

        Tag t = new Tag();
        t.user = new User();
        t.user.id = mLoggedUserId;
        t.taggedUser = new User();
        t.taggedUser.id = friendTagId;
        // The whole name returned by the picker goes into firstName with an empty lastName, so
        // addTagView later shows the name followed by a single space.
        t.taggedUser.firstName = friendName;
        t.taggedUser.lastName = "";
        t.x = x;
        t.y = y;
        tagsList.add(t);
    }

    /**
     * Add the tag view of a newly tagged friend
     * @param x x position where tag must be placed
     * @param y y position where tag must be placed
     * @param friendId id of the tagged friend
     * @param friendName name of the tagged friend
     * @return the view
     */
    private View addTagNewFriendView(int x, int y, Long friendId, String friendName ) {
        // Like addTagView, but for a tag just created by the current user. Tapping the name only
        // ever shows the remove button, and removal looks the Tag up by friend id.
        final long userId = mLoggedUserId;
        View tag_item = View.inflate(this, R.layout.tag_item, null);
        try {
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                    getResources().getDisplayMetrics());
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                    getResources().getDisplayMetrics());
            int xView = photoContainer.getWidth();
            int yView = photoContainer.getWidth();
            if (x + width > xView) {
                x -= width;
            }
            if (y + height > yView) {
                y -= height;
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            params.height = height;
            params.leftMargin = x - (width / 2);
            params.topMargin = y - (height / 2);

            tag_item.setLayoutParams(params);
            final TextView tv = (TextView) tag_item.findViewById(R.id.tagName);
            tv.setText(friendName);

            final ImageView iv = (ImageView) tag_item.findViewById(R.id.tagRemoveButton);
            iv.setTag(friendId);

            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mLoggedUserId == userId) {
                        iv.setVisibility(View.VISIBLE);
                    }
                }
            });
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag() instanceof Long) {
                        if ((Long) view.getTag() != -1) {
                            photo_tags_container.removeView(tag_item);
                            // The first Tag with this friend id is removed, so if the same friend
                            // was tagged twice, one entry remains and the loop stops at once.
                            for (Tag tag : tagsList) {
                                if (tag.taggedUser.id == friendId) {
                                    tagsList.remove(tag);
                                    break;
                                }
                            }
                        } else {
                            photo_tags_container.removeView(tag_item);
                        }
                    } else {
                        photo_tags_container.removeView(tag_item);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tag_item;
    }

    /**
     * Reset shot effect view
     */
    private void resetShotEffect() {
        // A weight of 0 collapses the shutter overlay inside its LinearLayout, so the camera or
        // photo below is visible.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) shotEffectController.getLayoutParams();
        params.weight = 0;
        shotEffectController.setLayoutParams(params);
    }

    /**
     * close shot effect view
     */
    private void closeShotEffect() {
        // A weight of 1 lets the shutter overlay take its full share of the parent, covering the
        // camera area as the preview slides in.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) shotEffectController.getLayoutParams();
        params.weight = 1;
        shotEffectController.setLayoutParams(params);
    }

    /**
     * sliding animation
     *
     * @param v1   View to slide from the left of the screen
     * @param v2   View to slide from the right of the screen
     * @param type type of animation
     */
    private void animSlideView(final View v1, final View v2, final String type) {

        // Slides v1 and v2 together in 500 ms. For showPhotoPreview, v1 moves from 0 to −width,
        // and v2 moves from width to 0 while fading in. For showCameraPreview, v1 returns from
        // −width to 0, and v2 moves from 0 to width while fading out.
        final int width = v1.getWidth();
        AnimatorSet animSlideToLeft = new AnimatorSet();
        AnimatorSet animSlideToRight = new AnimatorSet();

        float v1xFrom = 0;
        float v1xTo = 0;

        float v2xFrom = 0;
        float v2xTo = 0;

        float v2alphaFrom = 0;
        float v2alphaTo = 0;

        if (type.equals("showPhotoPreview")) {
            v1xFrom = -(width * 1f);
            v1xTo = width * 0f;

            v2xFrom = width * 1f;
            v2xTo = width * 0f;

            v2alphaFrom = 0f;
            v2alphaTo = 1f;
        }
        if (type.equals("showPhoto")) {

            v1xFrom = width * 0f;
            v1xTo = -(width * 1f);

            v2xFrom = width * 0f;
            v2xTo = width * 1f;

            v2alphaFrom = 1f;
            v2alphaTo = 0f;

        } else if (type.equals("showCameraPreview")) {
            v1xFrom = width * 0f;
            v1xTo = -(width * 1f);

            v2xFrom = width * 0f;
            v2xTo = width * 1f;

            v2alphaFrom = 1f;
            v2alphaTo = 0f;

        }

        // The arguments run from the To value to the From value. With width 1080 and
        // showPhotoPreview, x goes from 0 to −1080.
        ObjectAnimator slideLeft = ObjectAnimator.ofFloat(v1, "x", v1xTo, v1xFrom);
        ObjectAnimator alphaRight = ObjectAnimator.ofFloat(v2, "alpha", v2alphaFrom, v2alphaTo);

        ObjectAnimator slideRight = ObjectAnimator.ofFloat(v2, "x", v2xFrom, v2xTo);

        slideLeft.setInterpolator(new OvershootInterpolator());
        slideRight.setInterpolator(new OvershootInterpolator());

        animSlideToLeft.setDuration(500);
        animSlideToRight.setDuration(500);

        animSlideToLeft.playTogether(slideLeft);
        animSlideToLeft.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

                v1.setVisibility(View.VISIBLE);
                switch (type) {
                    case "showPhotoPreview":
                        // The preview slide covers the camera with the shutter overlay and makes
                        // photoLayout visible before it moves.
                        closeShotEffect();
                        photoLayout.setVisibility(View.VISIBLE);
                        break;
                    case "showPhoto":
                        break;
                    case "showCameraPreview":
                        // Returning to the camera re-arms the shutter, collapses the overlay and
                        // restarts the preview that the picture callback stopped.
                        previewing = true;
                        resetShotEffect();
                        if (cameraView != null) {
                            if (cameraView.getCamera() != null) {
                                cameraView.getCamera().startPreview();
                            }
                        }
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (type.equals("showCameraPreview")) {
                    photoLayout.setVisibility(View.GONE);
                } else if (type.equals("showPhoto")) {
                    resetShotEffect();
                    photoLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animSlideToRight.playTogether(slideRight, alphaRight);
        animSlideToRight.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

                v2.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // When the right-hand slide ends, the shutter overlay shrinks from 1 to 0 over 250
                // ms, revealing the new screen.
                Animation anim = new ExpandAnimation(shotEffectController, 1, 0);
                anim.setDuration(250);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                shotEffectController.startAnimation(anim);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animSlideToLeft.start();
        animSlideToRight.start();
    }

    /**
     * Animation
     * @param touchFocus the view to animate
     */
    private void animateTouchFocusImage(final ImageView touchFocus) {
        // A running focus animation is ended before restarting, so the indicator snaps back to
        // full size before the next pulse from 1.5× down to 1×.
        if (animSetTouchFocus.isRunning()) {
            animSetTouchFocus.end();
        }

        animSetTouchFocus.setDuration(200);

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(touchFocus, "scaleX", 1.5f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(touchFocus, "scaleY", 1.5f, 1f);
        animSetTouchFocus.setInterpolator(new AccelerateDecelerateInterpolator());

        animSetTouchFocus.playTogether(scaleX, scaleY);
        animSetTouchFocus.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                touchFocus.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animSetTouchFocus.start();
    }

    /**
     * cycle the flash mode (off -> on -> auto -> off)
     */
    private void setFlash() {
        // Each case swaps the icon and sends the next mode to the camera; an unknown value leaves
        // both unchanged.
        switch (flashMode) {
            case "auto":
                flashButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sh_flashing_auto_off, null));
                cameraView.setFlash("off");
                flashMode = "off";
                break;
            case "on":
                flashButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sh_flashing_auto, null));
                cameraView.setFlash("auto");
                flashMode = "auto";
                break;
            case "off":
                flashButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sh_flashing_on, null));
                cameraView.setFlash("on");
                flashMode = "on";
                break;
            default:
                break;
        }
    }

    /**
     * Activate switch camera (front/back)
     * @param isFront true to use the front camera
     */
    private void switchCamera(boolean isFront) {
        // The icon changes at once, but frontCamera changes only when cameraView reports a
        // successful switch, and the next tap asks for the opposite of the stored value.
        if (isFront) {
            switchCamButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sh_switch_camera_h, null));
        } else {
            switchCamButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sh_gray_switch_camera, null));
        }
        if (cameraView.switchCamera(isFront)) {
            frontCamera = isFront;
        }
    }

    /**
     * Activate grid on camera screen
     * @param enabled true to show the grid
     */
    private void switchGrid(boolean enabled) {
        if (enabled) {
            gridOverlay.setVisibility(View.VISIBLE);
            gridButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sh_camera_line_h, null));
        } else {
            gridOverlay.setVisibility(View.GONE);
            gridButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sh_gray_camera_line, null));
        }
    }

    /****************
     * POST PHOTO TAKEN EVENTS
     ***************/

    private void processImage(Bitmap bm) {
        // A null bitmap is ignored. Otherwise the preview screen is shown with Back routed through
        // goBack, and the bitmap is cached under "photo_taken".
        if (bm != null) {
            if (cameraView != null) {
                if (cameraView.getCamera() != null) {
                    cameraView.getCamera().stopPreview();
                }
            }
            showPhotoCrop = false;
            showPhotoPreview = true;

            updateSquareDimensions();

            photoPreview.setImageBitmap(bm);
            mImageCache.putBitmap("photo_taken", bm);
            animSlideView(choose_photo_layout, postPhotoLayout, "showPhotoPreview");
        }
    }

    /**
     * Sets an OK result carrying the file path and share flag, plus the caption in event mode and
     * the tags only when there are any. putExtra takes the ArrayList as a Serializable.
     */
    private void setPhotoPathToActivity(String filePath) {
        Intent i = new Intent();
        i.putExtra("FILE_PICTURE_KEY", filePath);
        i.putExtra("share_to_facebook", mShareToFacebook);
        if (addCaption != null) {
            i.putExtra("LOOP_CAPTION", addCaption.getText());
        }
        if (tagsList != null) {
            if (tagsList.size() > 0) {
                i.putExtra("Tags", tagsList);
            }
        }
        setResult(Activity.RESULT_OK, i);
    }


    /****************
     * ASYNC TASKS
     ***************/

    private class ProcessChosenPhoto extends AsyncTask<String, Void, Bitmap> {

        /**
         * Target width used for the sample size when decoding from a file path; the content-URI
         * route decodes at full size.
         */
        private final int width;

        public ProcessChosenPhoto(int width) {
            this.width = width;
        }

        /**
         * First tries the path as a content URI through the ContentResolver. A plain path that the
         * resolver cannot open throws, the exception is ignored, and the path is decoded as a
         * file, first reading only bounds and then sampling down towards a width × width box.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            Bitmap bm = null;
            try {
                InputStream is;
                is = getContentResolver().openInputStream(Uri.parse(params[0]));
                BufferedInputStream buf = new BufferedInputStream(is);
                loadFromUrl = true;

                options.inJustDecodeBounds = false;

                if (the_image != null) {
                    the_image.recycle();
                    the_image = null;
                }

                bm = BitmapFactory.decodeStream(buf, null, options);
                is.close();
                buf.close();
            } catch (Exception ignored) {

            }

            // not a content uri: decode it as a file path
            if (!loadFromUrl) {
                BitmapFactory.decodeFile(params[0], options);

                options.inSampleSize = ImageUtils.calculateInSampleSize(options, width, width);

                options.inJustDecodeBounds = false;


                if (the_image != null) {
                    the_image.recycle();
                    the_image = null;
                }

                bm = BitmapFactory.decodeFile(params[0], options);
            }

            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // A failed decode leaves the crop screen as cancel would, returning to the camera or
            // closing, and reports the error in a toast.
            if (result == null) {

                if (action == PICK_PHOTO_FROM_CAMERA) {
                    choose_photo_layout.setVisibility(View.GONE);
                    goBack();
                } else {
                    clearAndExit();
                }

                Toast.makeText(CameraActivity.this, R.string.error_processing_image, Toast.LENGTH_LONG).show();
            } else {
                isCorrected = false;
                the_image = result;
                System.out.println("headerHeight: " + headerHeight);
                System.out.println("pinchAreaWidth: " + pinchAreaWidth);
                System.out.println("pinchAreaHeight: " + pinchAreaHeight);

                // If layout has not finished yet, the layout listeners in showPhotoCrop perform
                // this correction when they fire.
                if (headerHeight != 0 && pinchAreaWidth != 0 && pinchAreaHeight != 0) {
                    correctCropArea();
                }

            }
        }
    }

    /**
     * Saves the captured JPEG bytes to a temp file, decodes them sampled down to about the screen
     * width, keeps a square of the shorter side and rotates it by the capture orientation. The
     * image view is held weakly so a finished task does not keep it alive.
     */
    private class ProcessPhotoTaken extends AsyncTask<byte[], Void, Integer> {
        private final WeakReference<ImageView> imageViewReference;
        private final int isFront;
        private final int height;
        private final int width;
        private final int cameraOrientation;

        public ProcessPhotoTaken(ImageView imageView, int isFront, int width, int height, int cameraOrientation) {
            imageViewReference = new WeakReference<>(imageView);
            this.isFront = isFront;
            this.height = height;
            this.width = width;
            this.cameraOrientation = cameraOrientation;
        }

        @Override
        protected Integer doInBackground(byte[]... params) {
            String path = "";
            String fileName = ("photo");

            path = ImageUtils.setTempTakenPhoto(CameraActivity.this, params[0], fileName);
            try {

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                BitmapFactory.decodeFile(path, options);

                // For example, a 4032×3024 shot with a 1080 target gets a sample size of 2 and
                // decodes to 2016×1512.
                options.inSampleSize = calculateInSampleSize(options, width, height);

                options.inJustDecodeBounds = false;
                options.inMutable = true;


                if (the_image != null) {
                    the_image.recycle();
                    the_image = null;
                }

                the_image = BitmapFactory.decodeFile(path, options);

                // crop to a square using the smaller side
                int w;
                int h;
                int w1;
                w = the_image.getWidth();
                h = the_image.getHeight();
                // The square is taken from the top-left corner at the shorter side. The 2016×1512
                // example becomes 1512×1512, which is then turned by cameraOrientation.
                if (w > h) {
                    w1 = h;
                    h = w1;
                    w = h;
                } else {
                    w1 = w;
                    h = w1;
                }
                Matrix mtx = new Matrix();
                if (cameraOrientation != 0) {
                    if (isFront == 1) {
                        mtx.preRotate(cameraOrientation);
                    } else {
                        mtx.preRotate(cameraOrientation);
                    }
                }

                the_image = Bitmap.createBitmap(the_image, 0, 0, w, h, mtx, false);

                return 1;
            } catch (Exception e) {
                e.printStackTrace(System.out);
                // A failed decode gives a null bitmap, whose getWidth throws, so any failure ends
                // up here as −1.
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The flag is cleared even on failure, so a Done tap during processing is replayed
            // below either way.
            mProcessingPhoto = false;
            if (result == 1) {
                try {
                    if (the_image != null) {
                        ImageView imageView = imageViewReference.get();
                        if (imageView != null) {
                            imageView.setImageBitmap(the_image);
                            // On success the preview shows the bitmap, a temp file is written for
                            // onDone and the cached "photo_taken" entry is replaced.
                            photoFile = ImageUtils.getTempPictureFile(getApplicationContext(), "tmp_profile_pic", the_image);
                            mImageCache.remove("temp_photo_taken");
                            mImageCache.remove("photo_taken");
                            mImageCache.putBitmap("photo_taken", the_image);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
            if (mDonePending) {
                mDonePending = false;
                // onDone ignores its view argument, so null is passed to replay the deferred tap.
                onDone(null);
            }
        }
    }

    /**
     * Loads a small thumbnail of the newest gallery image for the album button.
     */
    private class GetLastPhotoTaken extends AsyncTask<JSONObject, Void, Integer> {

        private final int width;
        private final int height;

        public GetLastPhotoTaken(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        protected Integer doInBackground(JSONObject... params) {
            try {
                String[] projection = new String[]{
                        MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                        MediaStore.Images.ImageColumns.DATE_TAKEN,
                        MediaStore.Images.ImageColumns.MIME_TYPE
                };
                // Rows are sorted by DATE_TAKEN, newest first; column 1 is DATA, the file path,
                // following the projection order.
                final Cursor cursor = getContentResolver()
                        .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
                                null, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
                if (cursor.moveToFirst()) {
                    String path = cursor.getString(1);
                    lastPhotoThumbnail = ImageUtils.doImageFileScaleCrop(path, width, height);
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
            // 1 is returned even when the query fails, so onPostExecute always sets the album
            // image, which is null if no thumbnail was made.
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == 1) {
                try {
                    album.setImageBitmap(lastPhotoThumbnail);
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
        }
    }

    private class SetLastPhotoTaken extends AsyncTask<JSONObject, Void, Integer> {

        @Override
        protected Integer doInBackground(JSONObject... params) {
            try {
                // Runs after onDone has finished the activity and reads the_image, which clear
                // leaves intact; failures are only logged.
                ImageUtils.saveBitmapOnGallery(getContentResolver(), the_image,
                        "", "");
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }
    }

    /***
     * Calculate sample size
     * @param options Bitmap options
     * @param reqWidth required width
     * @param reqHeight required height
     * @return the largest power of two sample size that keeps both sides above the required size
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Sample sizes only grow while both halved sides, divided by the current size, stay above
        // the request.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // For example, a 4000×3000 image with a 1080 request halves to 2000×1500; 2000 and
            // 1500 both exceed 1080, so the size becomes 2, and at 2 the halved sides are 1000 and
            // 750, so it stops. An image already within the request keeps 1.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
