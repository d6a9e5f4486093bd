/*
 * Lets the user crop a photo, preview it with an optional caption and a Facebook-share choice, and
 * then returns the saved file's path to the caller. The crop fragment comes first. onChoose swaps
 * in the preview on the back stack, crops the bitmap and saves it on a background task. onDone
 * finishes with the path, caption and share flag in the result Intent. mSavingPhoto and
 * mDonePending order the save and the done tap: a tap made during the save is replayed when the
 * save ends. showPreviewPhoto decides which toolbar menu is inflated and what back does.
 */
package com.calbetec.calbetec.controllers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.fragments.PhotoChooseCropFragment;
import com.calbetec.calbetec.fragments.PhotoChoosePreviewFragment;
import com.calbetec.calbetec.interfaces.ILifecyclerListener;
import com.calbetec.calbetec.utils.ImageUtils;
import com.calbetec.calbetec.utils.LruBitmapCache;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

import java.io.File;
import java.util.Collections;

public class PhotoChooseActivity extends NotifiableActionBarActivity implements ILifecyclerListener {

    /**
     * path is handed to both fragments and is replaced when request code 1 returns; cameraType
     * decides whether onDone demands a caption, which it does for "CAMERA_LOOP".
     */
    private String path,cameraType;
    /**
     * The file produced by SetLastPhotoTaken; its absolute path becomes the FILE_PICTURE_KEY
     * result.
     */
    private File mPhotoFile;
    private String loopName;
    private long loopId;

    private PhotoChoosePreviewFragment mPreviewPhotoFragment;
    /**
     * True while the preview fragment is shown; it selects the menu in onCreateOptionsMenu and
     * whether back returns to cropping or exits.
     */
    private boolean showPreviewPhoto;
    private PhotoChooseCropFragment mChoosePhotoCropFragment;
    private Bitmap mChosenBitmapPhoto;
    private LruBitmapCache mImageCache;
    /**
     * Sent back as share_to_facebook; it changes only in the login callbacks and when logging out.
     */
    private boolean mShareToFacebook = false;
    private Button mbuttonDone;
    private int action;
    /**
     * mSavingPhoto is true from onChoose until SetLastPhotoTaken's onPostExecute; mDonePending
     * records a done tap made in that window.
     */
    private boolean mSavingPhoto;
    private boolean mDonePending;

    /**
     * Created in initFacebook; it receives the successful activity results that belong to the
     * login flow.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_photo);

        // Missing extras leave action and loopId at 0 and the three strings null.
        if (getIntent().getExtras()!=null){
            action = getIntent().getExtras().getInt("CHOOSE_PHOTO_ACTION");
            path = getIntent().getExtras().getString("IMAGE_FILE_PATH");
            cameraType = getIntent().getExtras().getString("CAMERA_VIEW_TYPE");
            loopId = getIntent().getExtras().getLong("EVENT_ID");
            loopName = getIntent().getExtras().getString("EVENT_NAME_KEY");
        }
        // Shared bitmap cache from the application singleton; SetLastPhotoTaken stores the cropped
        // photo in it under "photo_taken".
        mImageCache = ApplicationManager.getInstance().getLruImageCache();

        createToolbar();

        // For action 3109 no crop fragment is added here, so onChoose and onRotate do nothing and
        // onCancel does not exit.
        if (action!= 3109){
            initChooseCropPhotoFragment();
        }
    }


    /**
     * Runs on each Facebook tap, creating a new CallbackManager and registering the login
     * callbacks with it. Every outcome toggles the preview's Facebook control, and only success
     * turns sharing on.
     */
    private void initFacebook(){
        //Facebook
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (mPreviewPhotoFragment != null){
                    mPreviewPhotoFragment.toggleFacebook();
                }
                mShareToFacebook = true;
            }

            @Override
            public void onCancel() {
                if (mPreviewPhotoFragment != null){
                    mPreviewPhotoFragment.toggleFacebook();
                }
                mShareToFacebook = false;
            }

            @Override
            public void onError(FacebookException exception) {
                if (mPreviewPhotoFragment != null){
                    mPreviewPhotoFragment.toggleFacebook();
                }
                mShareToFacebook = false;
            }
        });
    }


    /**
     * Shows the crop fragment as the container's first fragment, kept off the back stack, so back
     * from it goes to clearAndExit.
     */
    private void initChooseCropPhotoFragment(){
        FragmentManager sfm = getSupportFragmentManager();
        try{
            // If the lookup or the cast throws, the field keeps its earlier value, null on first
            // creation, so a new fragment is added below.
            mChoosePhotoCropFragment = (PhotoChooseCropFragment)sfm.findFragmentByTag("choosePhotoCropFragment");
        }catch(Exception ignore){
        }

        // A fragment already registered under the tag, as after recreation, is reused instead of
        // adding a second one.
        if (mChoosePhotoCropFragment == null){
            mChoosePhotoCropFragment  = PhotoChooseCropFragment.create(path,loopId,loopName);
            sfm.beginTransaction()
                    .add(R.id.container,
                            mChoosePhotoCropFragment,
                            "choosePhotoCropFragment")
                    .disallowAddToBackStack()
                    .commit();
        }
        initToolbar(false,"",0);
    }

    /**
     * Replaces the crop fragment with the preview and records the swap on the back stack, so
     * popBackStack in backOrExit brings the crop fragment back.
     */
    private void initPreviewPhotoFragment(){
        FragmentManager sfm = getSupportFragmentManager();
        mPreviewPhotoFragment = (PhotoChoosePreviewFragment) sfm.findFragmentByTag("previewPhotoFragment");

        if (mPreviewPhotoFragment == null ){
            mPreviewPhotoFragment  = PhotoChoosePreviewFragment.create(cameraType,path,loopId,loopName);
            sfm.beginTransaction()
                    .setCustomAnimations(R.anim.fragment_enter,R.anim.fragment_exit,R.anim.fragment_pop_enter,R.anim.fragment_pop_exit)
                    .replace(R.id.container,
                            mPreviewPhotoFragment,
                            "previewPhotoFragment")
                    .addToBackStack(null)
                    .commit();
        }

        showPreviewPhoto = true;
        initToolbar(true,"",0);
        // Rebuilds the toolbar menu so that onCreateOptionsMenu inflates the preview menu with its
        // done button.
        invalidateOptionsMenu();
        if (mbuttonDone != null)
            mbuttonDone.setTextColor(ContextCompat.getColorStateList(this, R.color.create_loop_blue));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In preview mode the done item gets a custom action view whose button calls onDone and
        // starts grey; otherwise the crop menu is inflated.
        if (showPreviewPhoto){
            getMenuInflater().inflate(R.menu.photo_preview_menu, menu);
            MenuItem item = menu.findItem(R.id.action_done);

            item.setActionView(R.layout.item_av);
            mbuttonDone = (Button) item.getActionView().findViewById(R.id.text_done);
            mbuttonDone.setOnClickListener(onClickListener);
            System.out.println("------------ btnbtnbtn"+mbuttonDone);
            if (mbuttonDone != null)
                mbuttonDone.setTextColor(ContextCompat.getColorStateList(this, R.color.loop_feed_text_light_grey_color));

        }else{
            getMenuInflater().inflate(R.menu.photo_choose_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home follows the same path as the back key; super is called for every item, whichever
        // case ran.
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                backOrExit();
                break;
            case R.id.action_rotate:
                onRotate();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Disabling the button first stops further taps on it from calling onDone again.
            v.setEnabled(false);
            onDone();
        }
    };


    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onReady() {
        // Gives the cropped bitmap to the preview once the preview reports ready; nothing happens
        // while either one is still null.
        if (mPreviewPhotoFragment != null && mChosenBitmapPhoto != null)
            mPreviewPhotoFragment.setPhoto(mChosenBitmapPhoto);
    }

    @Override
    public void onClose(String where) {
        // Called when the caption editor closes; it shows again the done button that onAddCaption
        // hid.
        if ( where.equals("close_add_caption")){
            if (mbuttonDone != null){
                mbuttonDone.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        backOrExit();
    }

    /**
     * From the preview it closes the caption editor, toggles the Facebook control, pops back to
     * the crop fragment and restores the crop menu; from cropping it cancels and exits.
     */
    private void backOrExit(){
        if (showPreviewPhoto){
            if (mPreviewPhotoFragment != null){
                mPreviewPhotoFragment.closeAddCaption();
                mPreviewPhotoFragment.toggleFacebook();
            }

            Fragment fragment = getSupportFragmentManager().findFragmentByTag("previewPhotoFragment");
            if (fragment != null) {
                getSupportFragmentManager().popBackStack();
            }
            showPreviewPhoto = false;
            initToolbar(false,"",0);
            invalidateOptionsMenu();
            // Inflates the crop menu into the toolbar's menu straight away, next to the
            // invalidation above.
            onCreateOptionsMenu(getToolbar().getMenu());
        }else{
            clearAndExit();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled, both the forwarding to the Facebook callback
        // manager and request code 1.
        if (resultCode == Activity.RESULT_OK) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
            switch (requestCode){
                case 1:
                    Uri mImageCaptureUri = data.getData();
                    // The returned content URI is turned into a file path, and the URI string is
                    // used when ImageUtils.getPath gives null.
                    path = ImageUtils.getPath(this, mImageCaptureUri);
                    if (path == null)
                        path = mImageCaptureUri.toString();

                    break;
            }

        }
    }

    private void clearAndExit(){
        if (mChoosePhotoCropFragment != null)
            mChoosePhotoCropFragment.clearBitmaps();

        // Cancels with no result data. finish only schedules the close, so the fragment removals
        // below still run, and any exception from them is ignored.
        setResult(Activity.RESULT_CANCELED);
        finish();

        FragmentManager fm = getSupportFragmentManager();

        try{
            Fragment  fragment = getSupportFragmentManager().findFragmentByTag("previewPhotoFragment");
            if (fragment != null) {
                fm.beginTransaction().remove(fragment).commit();
            }

            fragment = getSupportFragmentManager().findFragmentByTag("choosePhotoCropFragment");
            if (fragment!=null)
                fm.beginTransaction().remove(fragment).commit();
        }catch(Exception ignore){
        }
    }

    /**
     * Each call replaces the previous result, so the last call before the activity ends decides
     * what the caller gets. The caption is added only when a preview fragment exists.
     */
    private void setPhotoPathToActivity(String path) {
        Intent i = new Intent();
        i.putExtra("FILE_PICTURE_KEY", path);
        i.putExtra("share_to_facebook",mShareToFacebook);
        if (mPreviewPhotoFragment!=null){
            String caption = mPreviewPhotoFragment.getCaption();
            i.putExtra("LOOP_CAPTION",caption);
        }
        setResult(Activity.RESULT_OK, i);
    }

    private void onRotate(){
        if (mChoosePhotoCropFragment != null){
            mChoosePhotoCropFragment.rotatePhoto();
        }
    }

    private void onDone(){
        // A tap while the chosen photo's file is still being written waits for it:
        // SetLastPhotoTaken calls onDone again once it is done.
        if (mSavingPhoto){
            mDonePending = true;
            return;
        }
        // In "CAMERA_LOOP" mode an empty caption shows a warning and keeps the activity open;
        // otherwise both branches finish the same way.
        if (cameraType.equals("CAMERA_LOOP")){
            if (mPreviewPhotoFragment!=null && mPreviewPhotoFragment.getCaption().equals("")){
                showSimpleInfoWarning("Please add a title to the photo.");
            }else{
                System.out.println("mPhotoFilemPhotoFile" + mPhotoFile);
                // With no saved file no new result is set here, so the caller gets whatever result
                // was set last.
                if (mPhotoFile!= null){
                    setPhotoPathToActivity(mPhotoFile.getAbsoluteFile().toString());
                }
                if (mChoosePhotoCropFragment!=null)
                    mChoosePhotoCropFragment.clearBitmaps();
                finish();
            }
        }else{
            System.out.println("mPhotoFilemPhotoFile" + mPhotoFile);
            if (mPhotoFile!= null){
                setPhotoPathToActivity(mPhotoFile.getAbsoluteFile().toString());
            }
            if (mChoosePhotoCropFragment!=null)
                mChoosePhotoCropFragment.clearBitmaps();
            finish();

        }
    }

    /**
     * Without an access token this starts a read-permission login, whose outcome reaches
     * initFacebook's callbacks through onActivityResult; with a token it logs out and turns
     * sharing off.
     */
    private void isFacebookLoggedIn(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken==null) {
            LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList("public_profile"));
        }else{
            LoginManager.getInstance().logOut();
            if (mPreviewPhotoFragment != null){
                mPreviewPhotoFragment.toggleFacebook();
            }
            mShareToFacebook = false;
        }

    }

    /**
     * Passes the cropped bitmap to ImageUtils.getTempPictureFile off the main thread and caches
     * it. It returns false if the activity is finishing or any step throws.
     */
    private class SetLastPhotoTaken extends AsyncTask<Bitmap, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Bitmap... params) {
            try{
                if (isFinishing()){
                    return false;
                }

                if (params[0] != null){
                    mPhotoFile =  ImageUtils.getTempPictureFile(getApplicationContext(), "tmp_profile_pic",params[0]);
                }
                if (mImageCache != null ){
                    mImageCache.putBitmap("photo_taken", params[0]);
                }
                return true;
            }catch (Exception e){
                e.printStackTrace(System.out);
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isComplete) {
            super.onPostExecute(isComplete);
            // onPostExecute runs on the main thread, as onDone's taps do, so clearing the flag and
            // replaying a deferred tap happen in order.
            mSavingPhoto = false;
            if (isComplete){
                // A successful save sets the file path as the result even before done is tapped.
                setPhotoPathToActivity(mPhotoFile.getAbsolutePath());
            }
            if (mDonePending){
                mDonePending = false;
                onDone();
            }
        }
    }

    /**
     * Cancel exits for every action except 3109.
     */
    public void onCancel(View view){
        if (action != 3109){
            clearAndExit();
        }
    }

    /**
     * The preview is shown before cropping. mSavingPhoto is set before the task starts, so a done
     * tap in between is deferred instead of finishing without a file.
     */
    public void onChoose(View view){
        if (mChoosePhotoCropFragment != null){
            initPreviewPhotoFragment();
            mChosenBitmapPhoto = mChoosePhotoCropFragment.cropAndChoosePhoto();
            mSavingPhoto = true;
            new SetLastPhotoTaken().execute(mChosenBitmapPhoto );
        }
    }

    /**
     * The done button is hidden while the caption editor is open and is handed to the preview
     * fragment; onClose shows it again.
     */
    public void onAddCaption(View view){
        if (mPreviewPhotoFragment != null){

            if (mbuttonDone != null){
                mbuttonDone.setVisibility(View.INVISIBLE);
            }

            mPreviewPhotoFragment.showAddCaption(mbuttonDone);
        }
    }

    /**
     * Each tap sets up the login callbacks again, then logs in or out depending on the current
     * token.
     */
    public void onFacebook(View view){
        initFacebook();
        isFacebookLoggedIn();
    }

}
