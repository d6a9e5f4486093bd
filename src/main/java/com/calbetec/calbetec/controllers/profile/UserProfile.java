/*
 * Shows a user's profile screen, either the signed-in user's own profile or another user's, chosen
 * by comparing a USER_ID intent extra with the stored user id. onCreate restores the name and
 * picture key from saved state, intent extras or shared preferences and shows any cached picture
 * bitmaps, then asks the server for the full profile. GetMyProfile parses the reply into
 * mMyUserProfile and fills the texts, counters, picture and friendship action; for one's own
 * profile it also fetches the settings. While one's own profile is resumed, a Handler loop polls
 * notification counts through DataRefresher, which posts the next poll after each reply. Child
 * screens are opened for results, and each request code decides how counters, texts, settings or
 * friendship state are updated; closeActivity returns the collected changes to the caller.
 */
package com.calbetec.calbetec.controllers.profile;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.github.fabtransitionactivity.SheetLayout;
import com.makeramen.RoundedImageView;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.MyUserProfile;
import com.calbetec.calbetec.classes.TextViewRobotoLight;
import com.calbetec.calbetec.classes.UserProfilePicture;
import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.controllers.ApplicationManager;
import com.calbetec.calbetec.controllers.CameraActivity;
import com.calbetec.calbetec.controllers.CameraActivity2;
import com.calbetec.calbetec.controllers.MyFriends;
import com.calbetec.calbetec.controllers.PhotoCategories;
import com.calbetec.calbetec.controllers.PickPhotoActivity;
import com.calbetec.calbetec.controllers.loop.LoopDiscussActivity;
import com.calbetec.calbetec.controllers.loop.LoopWebBrowserActivity;
import com.calbetec.calbetec.dialogs.CreateLoopDialog;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.utils.BadgeView;
import com.calbetec.calbetec.utils.CircleTransform;
import com.calbetec.calbetec.utils.Constants;
import com.calbetec.calbetec.utils.DateUtils;
import com.calbetec.calbetec.utils.Helper;
import com.calbetec.calbetec.utils.ImageUtils;
import com.calbetec.calbetec.utils.LruBitmapCache;
import com.calbetec.calbetec.utils.StringUtils;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile extends NotifiableActionBarActivity implements View.OnClickListener {

    /**
     * Delay in milliseconds between notification polls: a reply handled at time t schedules the
     * next poll at t + 15000 ms, so polls are spaced from the end of one reply rather than on a
     * fixed clock.
     */
    private static final int REFRESH_DELAY = 15000; // 15S

    private int heightPixels;
    /**
     * Screen width in pixels, read in onCreate; setProfilePictures and the upload path use it as
     * the header picture's target width and, times 0.4, as the header height when the view has not
     * been measured yet.
     */
    private static int widthPixels;
    /**
     * Display density cast to int, so a fractional density such as 2.75 becomes 2; only badge
     * margins are scaled by it.
     */
    private int density;
    private int scaledDensity;
    /**
     * 125 dp converted to pixels in onCreate; used as the square size of the round picture
     * download when imgProfile still reports a width or height of 0.
     */
    private static int small_box_image_size;
    private LinearLayout mUserCommuntiesBox;
    private RoundedImageView mUserCommuntiesCircle;
    /**
     * True when the shown user is the signed-in user. checkProfileType sets it before initUi in
     * onCreate and again in every onResume; listeners, visible buttons, menu items, polling and
     * the requests sent all branch on it.
     */
    private static boolean myProfile;
    /**
     * Stays null until onCreate reads a name; onMessages opens a message thread for another user's
     * profile only when it is non-null.
     */
    private String firstName = null;
    private Snackbar mSnackBar;
    private View mSeparator1;
    private View mSeparator2;

    private TextView txtUserName;
    private TextView txtUserLocation;

    private SheetLayout mSheetLayout;
    private TextViewRobotoLight mProfileAction;
    private ImageButton mFabEdit;
    private ImageButton mFabSettings;
    private ImageButton mBtnUserBioEdit;
    private ImageButton mBtnUserProfileSettings;

    private RoundedImageView imgProfile;
    private ImageView profile_user_big_photo;
    private ImageView mAdmiBadge;
    private ImageView mEditPhotoImage;
    private TextView mTxtUserSite;
    private TextView mTxtUserBioText;

    private LinearLayout mUserFriendsBox;
    private RoundedImageView mUserFriendsCircle;
    private TextView mTxtFriendsCounter;

    private LinearLayout mUserPhotosBox;
    private RoundedImageView mUserPhotosCircle;
    private TextView mTxtPhotosCounter;

    private TextView mTxtCommunitiesCounter;

    private RelativeLayout mUserBioBox;
    private LinearLayout mUserCountersBox;
    private FloatingActionButton mFab;
    private LinearLayout mContentUserprofileLayout;

    /**
     * The notification poll now running, or null. onPause and openChoosePhotoActivity cancel and
     * clear it; a cancelled AsyncTask skips onPostExecute, so it schedules no further poll.
     */
    private DataRefresher current_ref = null;

    /**
     * Created in onCreate on the main thread, so timedTask and the delayed re-posts from
     * DataRefresher run on the UI thread.
     */
    private Handler refresher;
    /**
     * Set true when a new picture is handed to processImageUri and back to false once the upload
     * reply carries the new picture path.
     */
    boolean image_updated = false;
    /**
     * Non-null while a suspend request is in flight; suspendUser ignores further menu taps until
     * the task's onPostExecute clears it.
     */
    private SuspendUser suspenduser_task;

    /**
     * One run starts one DataRefresher. DataRefresher.onPostExecute posts this runnable again
     * after REFRESH_DELAY, which forms the polling loop that onResume starts and onPause breaks.
     */
    private Runnable timedTask = new Runnable() {
        @Override
        public void run() {

            dataRefresher();
        }
    };

    /**
     * Last known loop and photo counts. setProfileCounters sets both from the server; results from
     * the following and photo screens may only lower them, and a successful upload raises the
     * photo count by one.
     */
    private int loops_currentsize = 0;
    private int photos_currentsize = 0;
    /**
     * Options menu saved in onCreateOptionsMenu; it is null until then, so toggleMenuItem and
     * activateSuspendUserAction do nothing if they run earlier.
     */
    private Menu menu;


    /**
     * Count bubbles attached to the profile action text and to the messages text; both are built
     * in initUi and start hidden.
     */
    private BadgeView badge;
    private BadgeView badgeMessages;

    /**
     * Total notification count. When read from the intent it includes conversations, which
     * initNotificationsCounter subtracts; DataRefresher overwrites it with each server reply, and
     * closeActivity returns it as "llNotifications".
     */
    private int mAllNotifications = 0;
    /**
     * Non-null while a friend request or unfriend request is in flight; addFriend and removeFriend
     * do nothing until the task's onPostExecute clears it.
     */
    private AddFriend addFriend;
    private Unfriend unFriend;

    /**
     * Non-null while a flag request is in flight, so repeated confirmations send one request at a
     * time.
     */
    private SendFlag sendFlag;
    /**
     * Id of the profile picture, 1 until a profile reply sets it. getPicture treats 1 as having no
     * picture and offers only camera and gallery; openDiscussProfileImage passes it as PHOTO_ID.
     */
    private long profilePhotoId = 1;

    /**
     * Key for the locally cached picture files. onCreate and setUserDataAndOptions strip the host
     * prefix, ".jpg" and every "/" from it; after an upload it briefly holds the raw path from the
     * server.
     */
    private String mProfileImageUrl = "";
    private LruBitmapCache mImageCache;
    /**
     * True once the header shows a blurred picture from the local cache or a freshly blurred one;
     * setProfilePictures returns early while it is true, unless setUserDataAndOptions clears it
     * because the server's picture differs.
     */
    private boolean mImageProfileSet = false;
    private String lastName = "";
    private String mUsername = "";
    /**
     * Set when a new picture is uploaded; closeActivity returns it, together with the chosen file
     * path below, to the caller.
     */
    private boolean mChangedProfilePicture = false;
    private String mChosenPhotoPath = "";
    private boolean mIsStopped = false;
    private GetMyProfile getMyProfile;
    private int mUserRole;
    /**
     * Cache name of the saved picture, set by SavePhotoProfile for one's own profile and returned
     * by closeActivity.
     */
    private String mChosenCachePhotoName = "";
    private UserProfilePicture mUserProfilePicture;
    /**
     * True after the layout listener has resized the content area once; clearing it, as a bio edit
     * does, lets the next layout pass resize again for the new bio height.
     */
    private boolean mCheckedCountersSize = false;
    /**
     * Set by setBio; the layout listener waits for it so the resize uses the bio box height with
     * its text.
     */
    private boolean loadedBioText = false;
    /**
     * Set only after a successful AddFriend or Unfriend; closeActivity reports both flags to the
     * caller.
     */
    private boolean mAddFriend = false;
    private boolean mRemoveFriend = false;

    /**
     * Parsed profile of the shown user, restored from the "my_profile" parcel and replaced by each
     * GetMyProfile reply. Many click handlers dereference it, so they expect a profile to have
     * been loaded or restored.
     */
    private MyUserProfile mMyUserProfile;
    /**
     * Id of the shown user, set by checkProfileType and sent with the profile, friendship, flag
     * and poll requests.
     */
    private long userId;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters: checkProfileType must run before initUi, which wires views by
        // myProfile, and initUi must run before the picture and badge code, which use the views
        // and BadgeViews it creates.
        super.onCreate(savedInstanceState);

        refresher = new Handler();

        setContentView(R.layout.user_profile_new);

        widthPixels = this.getResources().getDisplayMetrics().widthPixels;
        heightPixels = this.getResources().getDisplayMetrics().heightPixels;

        density = (int) this.getResources().getDisplayMetrics().density;
        scaledDensity = (int) this.getResources().getDisplayMetrics().scaledDensity;

        mImageCache = ApplicationManager.getInstance().getLruImageCache();

        // 125 dp in pixels; for example at density 3.0 this is 375.
        small_box_image_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125, this.getResources().getDisplayMetrics());

        Bundle bundle;

        // After recreation the saved state wins over the intent extras, so the profile parcelled
        // in onSaveInstanceState is used again.
        if (savedInstanceState == null)
            bundle = getIntent().getExtras();
        else
            bundle = savedInstanceState;

        if (bundle != null) {

            mMyUserProfile = bundle.getParcelable("my_profile");
        }

        checkProfileType();

        initUi();

        // Name and picture come from the same source order: saved state, then intent extras, then
        // shared preferences for one's own stored values.
        if (savedInstanceState != null) {
            mProfileImageUrl = savedInstanceState.getString("profile_picture_url", "");
            firstName = savedInstanceState.getString("profile_first_name", "");
            lastName = savedInstanceState.getString("profile_last_name", "");
            mUsername = savedInstanceState.getString("profile_username", "");
        } else if (getIntent().getExtras() != null) {
            mProfileImageUrl = getIntent().getExtras().getString("profile_picture_url", "");
            firstName = getIntent().getExtras().getString("profile_first_name", "");
            lastName = getIntent().getExtras().getString("profile_last_name", "");
            mUsername = getIntent().getExtras().getString("profile_username", "");
        } else {
            // No extras at all: the stored values are used and the username is left empty, so
            // setProfileUsername builds the name from first and last name.
            mProfileImageUrl = SharedPreferencesManager.getProfilePictureUrl(getApplicationContext());
            firstName = SharedPreferencesManager.getFirstName(getApplicationContext());
            lastName = SharedPreferencesManager.getLastName(getApplicationContext());
            mUsername = "";
        }

        // A non-empty username is shown as it is; otherwise the shown name is first name, a space
        // and last name.
        setProfileUsername(mUsername, firstName, lastName);

        mUserProfilePicture = new UserProfilePicture();

        if (!mProfileImageUrl.equals("")) {

            // Turns the picture path into a cache key: the host prefix, ".jpg" and every "/" are
            // removed, so a path such as "users/12/abc.jpg" becomes "users12abc".
            mProfileImageUrl = mProfileImageUrl.replace("http://static.app.example/", "");
            mProfileImageUrl = mProfileImageUrl.replace(".jpg", "").replace("/", "");

            // Cached pictures are looked up by own-or-other profile, key and variant; the last
            // argument picks the plain (false) or blurred (true) bitmap.
            Bitmap cached_bitmap = ImageUtils.getUserProfileTempPicture(this, myProfile, mProfileImageUrl, false);

            if (cached_bitmap != null) {
                imgProfile.setImageBitmap(cached_bitmap);
            }

            Bitmap cached_blur_bitmap = ImageUtils.getUserProfileTempPicture(this, myProfile, mProfileImageUrl, true);

            // A cached blurred bitmap is shown directly and marks the header as set, so
            // setProfilePictures will not download it again.
            if (cached_blur_bitmap != null) {
                System.out.println("EXISTS BLUR ->>> LOADING");
                mImageProfileSet = true;
                profile_user_big_photo.setImageBitmap(cached_blur_bitmap);
                profile_user_big_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else if (cached_bitmap != null) {

                // Only the plain bitmap is cached: it is blurred now, shown, and both bitmaps are
                // saved in the background so the next visit finds the blurred one.
                System.out.println("NO BLUR ->>> REBUILDING");
                UserProfilePicture.with(this).applyBlurEffect(cached_bitmap).into(profile_user_big_photo);
                Bitmap bm = UserProfilePicture.getBlurBitmap();
                mImageProfileSet = true;
                new SavePhotoProfile(mUserProfilePicture, myProfile, mProfileImageUrl).execute(cached_bitmap, bm);
            }
        }

        // Runs after initUi because the BadgeViews it updates are created there.
        initNotificationsCounter();

        initToolbar();

        // Starts the server load; the reply fills the screen in setUserDataAndOptions.
        // checkProfile below runs now and, for another user's profile, again after the reply,
        // since the options menu may not exist yet at this point.
        getProfile();

        checkProfile();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // myProfile is checked again before deciding whether to poll; for one's own profile the
        // first poll is posted at once and later polls follow REFRESH_DELAY.
        checkProfileType();

        mIsStopped = false;

        if (myProfile)
            refresher.post(timedTask);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the loop in both places it can be: the pending runnable is removed and a poll in
        // flight is cancelled, so nothing re-posts timedTask while paused.
        refresher.removeCallbacks(timedTask);

        if (current_ref != null) {
            current_ref.cancel(true);
            current_ref = null;
        }
    }

    @Override
    public void onBackPressed() {

        // closeActivity only sets the result; it must run before finish so the caller receives it.
        closeActivity();

        finish();
    }

    @Override
    public void onStop() {
        super.onStop();

        mIsStopped = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The parsed profile, name and picture are saved. The activity reads them back from the
        // saved state bundle in onCreate.
        outState.putParcelable("my_profile", mMyUserProfile);
        outState.putString("profile_picture_url", mProfileImageUrl);
        outState.putString("profile_first_name", firstName);
        outState.putString("profile_last_name", lastName);
        outState.putString("profile_username", mUsername);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Saved so that later menu changes (flag and suspend items) can find their items.
        this.menu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        int id = item.getItemId();

        // The home button behaves like back, flag asks for confirmation first, and suspend sends
        // its request at once.
        switch (id) {
            case android.R.id.home:
                goBack(null);
                break;
            case R.id.action_flag:
                goToFlagUser(null);
                break;
            case R.id.action_suspend_user:
                suspendUser();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK replies are handled. Codes: 0 camera or crop screen, 1 gallery picker,
        // 2305 following list, 2205 photos, 2505 notifications or friends, 8765 bio editor, 8766
        // settings.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Both showCamera and choosePhoto use code 0; the returned file path becomes the
                // new profile picture through processImageUri.
                case 0:
                    String path = data.getExtras().getString("FILE_PICTURE_KEY");
                    processImageUri(path);
                    break;
                // The picker returns a file path, which is passed to the camera screen with action
                // 3110; that screen's reply comes back here as code 0.
                case 1:
                    if (data != null && !isFinishing()) {
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            path = bundle.getString("FILE_PICTURE_KEY");

                            if (path != null && !path.equals(""))
                                choosePhoto(3110, path);
                        }
                    }
                    break;
                case 2305: {

                    if (data != null && !isFinishing() && data.hasExtra("following_loops_counter")) {

                        // The counter is only ever lowered from this result, and nothing is done
                        // while the counter text is still empty. The number shown is compared,
                        // not the text, which may read "1k+".
                        if (!mTxtCommunitiesCounter.getText().toString().equals("")) {
                            // The current count is the default, so a missing extra changes
                            // nothing; for example with 12 shown, a returned 10 shows "10" while a
                            // returned 15 is ignored.
                            int loops_newsize = data.getIntExtra("following_loops_counter", loops_currentsize);

                            if (loops_newsize < loops_currentsize) {
                                loops_currentsize = loops_newsize;
                                mTxtCommunitiesCounter.setText(String.valueOf(loops_newsize));
                            }
                        }
                    }
                    break;
                }
                case 2205:
                    if (data != null && !isFinishing() && data.hasExtra("photos")) {

                        String lastPhotoUrlDeleted = data.getStringExtra("lastPhotoUrlDeleted");

                        // If the photo deleted last was the current profile picture, both images
                        // are cleared and the edit hint is shown again. Both are server paths.
                        if (mMyUserProfile != null && lastPhotoUrlDeleted.equals(mMyUserProfile.profile_pic_url)) {
                            imgProfile.setImageDrawable(null);
                            profile_user_big_photo.setImageDrawable(null);

                            mEditPhotoImage.setVisibility(View.VISIBLE);
                        }

                        // Counts above 999 are shown in whole thousands; for example 1500 shown
                        // and 1200 returned stores 1200 and shows "1k+".
                        int photos_newsize = data.getIntExtra("photos", photos_currentsize);

                        if (photos_newsize < photos_currentsize) {
                            photos_currentsize = photos_newsize;
                            if (photos_newsize > 999) {
                                int num = photos_newsize / 1000;
                                mTxtPhotosCounter.setText(Integer.toString(num).concat("k+"));
                            } else {
                                mTxtPhotosCounter.setText(String.valueOf(photos_newsize));
                            }
                        }
                    }
                    // falls through to also refresh the friendship state
                case 2505: {
                    if (data != null && !isFinishing()) {
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            // The fields mAddFriend and mRemoveFriend that closeActivity reports
                            // back are set only by AddFriend and Unfriend.
                            boolean addedFriend = bundle.getBoolean("added_friend");
                            boolean removedFriend = bundle.getBoolean("removed_friend");

                            if (addedFriend || removedFriend)
                                getProfile();
                        }
                    }
                    break;
                }
                case 8765:
                    if (data != null && !isFinishing()) {
                        Bundle bundle = data.getExtras();

                        if (bundle != null) {

                            String _firstName = bundle.getString("profile_first_name", "");
                            String _lastName = bundle.getString("profile_last_name", "");
                            String _location = bundle.getString("profile_location", "");
                            String _website = bundle.getString("profile_website", "");
                            String _bio = bundle.getString("profile_bio", "");

                            // Each returned field is compared with the loaded profile and only
                            // changed ones are stored and redrawn; a changed bio also clears
                            // mCheckedCountersSize so the layout listener resizes the content for
                            // the new bio height.
                            if (mMyUserProfile != null) {

                                if (!mMyUserProfile.firstname.equals(_firstName)) {
                                    mMyUserProfile.firstname = _firstName;
                                    // An empty username makes setProfileUsername rebuild the shown
                                    // name from the updated first and last name.
                                    setProfileUsername("", mMyUserProfile.firstname, mMyUserProfile.lastname);
                                }

                                if (!mMyUserProfile.lastname.equals(_lastName)) {
                                    mMyUserProfile.lastname = _lastName;
                                    setProfileUsername("", mMyUserProfile.firstname, mMyUserProfile.lastname);
                                }

                                if (!mMyUserProfile.userInfoLocation.equals(_location)) {
                                    mMyUserProfile.userInfoLocation = _location;
                                    setLocation(mMyUserProfile.userInfoLocation);
                                }

                                if (!mMyUserProfile.userInfoWebsite.equals(_website)) {
                                    mMyUserProfile.userInfoWebsite = _website;
                                    setWebsite(mMyUserProfile.userInfoWebsite);
                                }

                                if (!mMyUserProfile.userInfoBio.equals(_bio)) {
                                    mMyUserProfile.userInfoBio = _bio;
                                    setBio(mMyUserProfile.userInfoBio);
                                    mCheckedCountersSize = false;
                                }
                            }
                        }
                    }
                    break;
                // The settings screen returns the whole set; a missing boolean becomes false, and
                // a non-empty email is also written to shared preferences.
                case 8766:
                    if (data != null && !isFinishing()) {
                        Bundle bundle = data.getExtras();
                        if (bundle != null && mMyUserProfile != null) {
                            mMyUserProfile.email = bundle.getString("SETTINGS_EMAIL", "");

                            if (!mMyUserProfile.email.equals(""))
                                SharedPreferencesManager.setEmail(this, mMyUserProfile.email);

                            mMyUserProfile.messageNotifications = bundle.getBoolean("SETTINGS_PUSH_MESSAGES", false);
                            mMyUserProfile.commentNotifications = bundle.getBoolean("SETTINGS_PUSH_COMMENTS", false);
                            mMyUserProfile.friendNotifications = bundle.getBoolean("SETTINGS_PUSH_FRIENDS", false);
                            mMyUserProfile.loopNotifications = bundle.getBoolean("SETTINGS_PUSH_LOOPS", false);
                            mMyUserProfile.upvoteNotifications = bundle.getBoolean("SETTINGS_PUSH_UPVOTES", false);
                            mMyUserProfile.newsletterMails = bundle.getBoolean("SETTINGS_EMAIL_NEWSLETTERS", false);
                            mMyUserProfile.accountRelatedMails = bundle.getBoolean("SETTINGS_EMAIL_NOTIFICATIONS", false);
                        }
                    }

                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 145 and 150 match the Helper.isRequestGranted calls in getPicture; once granted,
        // the gallery or camera step that the user picked is opened here.
        switch (requestCode) {
            case 145: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    openChoosePhotoActivity();
                }
                break;
            }
            case 150: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    showCamera(3109, "");
                }
                break;
            }
            default:
                break;
        }
    }

    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel; for example 10 dp at density
        // 2.625 is 26.25 + 0.5 = 26.75, giving 26.
        return (int) (dp * scale + 0.5f);
    }

    private void initUi() {

        txtUserName = (TextView) findViewById(R.id.lblFriendName);
        txtUserLocation = (TextView) findViewById(R.id.txtUserLocation);
        profile_user_big_photo = (ImageView) findViewById(R.id.profile_user_big_photo);


        imgProfile = (RoundedImageView) findViewById(R.id.imgUserProfile);

        // Views found by id are null-checked where the layout might lack them; the texts and
        // buttons used below are not.
        if (imgProfile != null) {
            imgProfile.setOnClickListener(this);
        }

        TextViewRobotoLight mMessages = (TextViewRobotoLight) findViewById(R.id.messages);
        if (mMessages != null) {
            mMessages.setOnClickListener(this);
        }

        mProfileAction = (TextViewRobotoLight) findViewById(R.id.profile_action);
        if (mProfileAction != null) {
            mProfileAction.setOnClickListener(this);
        }

        mSeparator1 = findViewById(R.id.separator1);
        mSeparator2 = findViewById(R.id.separator2);

        mContentUserprofileLayout = (LinearLayout) findViewById(R.id.content_userprofile_layout);

        mTxtUserSite = (TextView) findViewById(R.id.txtUserSite);
        mTxtUserBioText = (TextView) findViewById(R.id.txtUserBioText);

        mFabEdit = (ImageButton) findViewById(R.id.fab_edit);
        mFabSettings = (ImageButton) findViewById(R.id.fab_settings);

        mUserCommuntiesBox = (LinearLayout) findViewById(R.id.user_communties_box_text);
        mUserCommuntiesCircle = (RoundedImageView) findViewById(R.id.communities_circle);
        mTxtCommunitiesCounter = (TextView) findViewById(R.id.communities_circle_counter);

        mUserFriendsBox = (LinearLayout) findViewById(R.id.friends_circle_counter_text);
        mUserFriendsCircle = (RoundedImageView) findViewById(R.id.friends_circle);
        mTxtFriendsCounter = (TextView) findViewById(R.id.friends_circle_counter);

        mUserPhotosBox = (LinearLayout) findViewById(R.id.photos_circle_counter_text);
        mUserPhotosCircle = (RoundedImageView) findViewById(R.id.photos_circle);
        mTxtPhotosCounter = (TextView) findViewById(R.id.photos_circle_counter);

        mUserBioBox = (RelativeLayout) findViewById(R.id.user_bio_box);

        if (mContentUserprofileLayout != null) {

            // Runs after every layout pass but acts once: when the bio box has a height, the bio
            // text is set and no resize has been done yet, the content area height becomes screen
            // height minus the status bar and 165 dp.
            mContentUserprofileLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    int size = mUserBioBox.getHeight();

                    System.out.println("heightPixels: " + heightPixels);
                    System.out.println("size: " + size);

                    if (size > 0 && !mCheckedCountersSize && loadedBioText) {

                        int view_height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 165, getResources().getDisplayMetrics());
                        // For example heightPixels 1920, a status bar of 72 px and 165 dp at
                        // density 3.0 (495 px) give 1920 - 567 = 1353.
                        int height = heightPixels - (getStatusBarHeight() + view_height);

                        ViewGroup.LayoutParams params = mContentUserprofileLayout.getLayoutParams();
                        params.height = height;
                        mContentUserprofileLayout.setLayoutParams(params);

                        mCheckedCountersSize = true;
                    }
                }
            });
        }

        // On one's own profile the name, location, website and bio open the bio editor and use
        // pressed-state colours; the edit and settings buttons are shown, and the floating button
        // opens the create-loop dialog.
        if (myProfile) {
            txtUserName.setOnClickListener(this);
            txtUserName.setTextColor(ContextCompat.getColorStateList(this, R.color.text_selector_black_v2_color));

            txtUserLocation.setOnClickListener(this);
            txtUserLocation.setTextColor(ContextCompat.getColorStateList(this, R.color.text_selector_grey_v3_color));

            mTxtUserSite.setOnClickListener(this);
            mTxtUserSite.setTextColor(ContextCompat.getColorStateList(this, R.color.text_selector_grey_light_color));

            mTxtUserBioText.setOnClickListener(this);
            mTxtUserBioText.setTextColor(ContextCompat.getColorStateList(this, R.color.text_selector_grey_light_color));

            mFabSettings.setVisibility(View.VISIBLE);
            mFabEdit.setVisibility(View.VISIBLE);

            // Creating a loop starts from one's own profile.
            mFab = (FloatingActionButton) findViewById(R.id.fab);
            mFab.setVisibility(View.VISIBLE);
            mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new CreateLoopDialog().show(getSupportFragmentManager(), CreateLoopDialog.TAG);
                }
            });
        } else {
            // On another user's profile only the website stays clickable; onClick then opens it in
            // the in-app browser, and the edit button is removed.
            mTxtUserSite.setOnClickListener(this);
            mTxtUserSite.setTextColor(ContextCompat.getColorStateList(this, R.color.text_selector_grey_light_color));

            mFabEdit.setVisibility(View.GONE);
        }

        mEditPhotoImage = (ImageView) findViewById(R.id.user_profile_edit_photo);
        if (mEditPhotoImage != null) {
            mEditPhotoImage.setOnClickListener(this);
        }

        mAdmiBadge = (ImageView) findViewById(R.id.admin_badge);

        // Both badges start hidden; only initNotificationsCounter and DataRefresher show them, and
        // only for positive counts.
        badgeMessages = new BadgeView(this, mMessages);
        badgeMessages.setBadgePosition(1);
        badgeMessages.setBadgeBackgroundColor(ContextCompat.getColor(this, R.color.red));
        badgeMessages.setBadgeMargin(density * 10, 10);
        badgeMessages.hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            badgeMessages.setElevation(5);
        }

        badge = new BadgeView(this, mProfileAction);
        badge.setBadgePosition(1);
        badge.setBadgeBackgroundColor(ContextCompat.getColor(this, R.color.red));
        // The horizontal margin grows on denser screens: density 3 gives 20 * 3 = 60, density 2
        // gives 15 * 2 = 30.
        badge.setBadgeMargin(((density > 2) ? 20 : 15) * density, 10);
        badge.hide();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            badge.setElevation(5);
        }
    }

    /**
     * Counts come from the intent extras, 0 when absent. The profile badge shows notifications
     * minus conversations, so 120 total and 5 conversations show "99+" there and "5" on the
     * messages badge.
     */
    private void initNotificationsCounter() {
        mAllNotifications = 0;
        int conversations = 0;
        if (getIntent().getExtras() != null) {
            conversations = getIntent().getExtras().getInt("MESSAGES_NOTIFICATIONS_COUNTER", 0);
            mAllNotifications = getIntent().getExtras().getInt("NOTIFICATIONS_COUNTER", 0);
        }

        badge.hide();
        badgeMessages.hide();

        // Any count above 99 is shown as "99+"; a badge with a count of 0 or less stays hidden.
        if (mAllNotifications - conversations > 0) {
            if ((mAllNotifications - conversations) > 99) {
                badge.setText("99+");
            } else {
                badge.setText(String.valueOf(mAllNotifications - conversations));
            }

            badge.show();
        }

        if (conversations > 0) {
            if (conversations > 99) {
                badgeMessages.setText("99+");
            } else {
                badgeMessages.setText(String.valueOf(conversations));
            }

            badgeMessages.show();
        }
    }

    private void toggleMenuItem(int id, boolean status) {
        // Does nothing before the options menu exists or when the item is not in it.
        if (menu != null) {
            MenuItem menuitem = menu.findItem(id);
            if (menuitem != null) {
                menuitem.setVisible(status);
            }
        }
    }

    private void activateSuspendUserAction() {
        if (menu != null) {
            MenuItem menuitem = menu.findItem(R.id.action_suspend_user);
            System.out.println("aaaaaaaaa" + menuitem);
            // The suspend item is only made visible, never hidden, and only on another user's
            // profile.
            if (menuitem != null && !myProfile) {
                menuitem.setVisible(true);
            }
        }
    }

    @Override
    public void onClick(View view) {

        // The website opens the bio editor on one's own profile and the in-app browser for another
        // user; the picture and the edit-photo hint both go to changeProfilePic.
        switch (view.getId()) {
            case R.id.lblFriendName:
                goToEditBio(view);
                break;
            case R.id.txtUserLocation:
                goToEditBio(view);
                break;
            case R.id.txtUserSite:
                if (myProfile)
                    goToEditBio(view);
                else
                    openBrowser(mMyUserProfile.userInfoWebsite);
                break;
            case R.id.txtUserBioText:
                goToEditBio(view);
                break;
            case R.id.imgUserProfile:
            case R.id.user_profile_edit_photo:
                changeProfilePic(view);
                break;
            case R.id.messages:
                onMessages(view);
                break;
            case R.id.profile_action:
                goToRequests(view);
                break;
            default:
                break;
        }
    }

    private void checkProfileType() {
        // Starts as true; only a USER_ID extra that differs from the stored user id makes it
        // false. In the else branch userId is set to the stored id, so the comparison is equal and
        // myProfile stays true; if neither branch runs, userId keeps its value.
        myProfile = true;

        if (getIntent().getExtras() != null && getIntent().getExtras().get("USER_ID") != null) {

            userId = getIntent().getExtras().getLong("USER_ID");

            if (userId != SharedPreferencesManager.getUserId(getApplicationContext()))
                myProfile = false;
        } else if (ApplicationManager.getInstance() != null) {
            userId = SharedPreferencesManager.getUserId(getApplicationContext());

            if (userId != SharedPreferencesManager.getUserId(getApplicationContext()))
                myProfile = false;
        }
    }

    private void checkProfile() {

        if (myProfile) {
            toggleMenuItem(R.id.action_flag, false);
            setAction(R.string.text_notifications, R.drawable.profile_notification_selector);
        } else {
            toggleMenuItem(R.id.action_flag, true);
            mEditPhotoImage.setVisibility(View.GONE);
        }

        // The suspend item is offered only when the stored user id equals 271 and the profile
        // belongs to someone else.
        if (SharedPreferencesManager.getUserId(this) == 271) {
            if (!myProfile)
                activateSuspendUserAction();
        }
    }

    private void openDiscussProfileImage() {
        // Opens the discussion for the current profile picture, with comment type 3 and PHOTO_ID
        // taken from profilePhotoId.
        Intent i = new Intent(getApplicationContext(), LoopDiscussActivity.class);
        i.putExtra("PHOTO_ID", profilePhotoId);
        i.putExtra("COMMENT_TYPE", 3);
        startActivityForResult(i, 2105);
    }

    private void openBrowser(String url) {
        Intent i = new Intent(this, LoopWebBrowserActivity.class);
        // The shown user's name is the page title, the address is both subtitle and URL, and -1 is
        // passed as the post id.
        i.putExtra("post_link_title", mMyUserProfile.getName());
        i.putExtra("post_link_subtitle", url);
        i.putExtra("post_link_url", url);
        i.putExtra("post_link_id", -1);
        startActivity(i);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    public void changeProfilePic(View v) {
        // On one's own profile a tap changes the picture; on another user's it opens the picture's
        // discussion.
        if (myProfile) {
            getPicture();
        } else {
            openDiscussProfileImage();
        }
    }

    public void goToRequests(View v) {
        System.out.println("goToRequestsgoToRequests");
        // One's own profile opens the notifications screen for result 2505. For another user
        // relationshipStatus picks the action: 0 and 5 send a friend request, 1 removes the
        // friend, 3 relabels the action as pending approval, and any other value does nothing.
        if (myProfile) {

            Intent i = new Intent(this, UserNotificationsActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivityForResult(i, 2505);

        } else {
            switch (mMyUserProfile.relationshipStatus) {
                case 0:
                    addFriend(v);
                    break;
                case 1:
                    removeFriend(v);
                    break;
                case 3:
                    setAction(R.string.text_pending_approval, R.drawable.profile_remove_friend_selector);
                    break;
                case 5:
                    addFriend(v);
                    break;
                default:
                    break;
            }
        }
    }

    public void addFriend(View v) {
        // Sends only when the profile allows a request and none is in flight; success reloads the
        // profile so the action label follows the new status.
        if (mMyUserProfile.canRequestFriendship() && addFriend == null) {

            String postRequest = new PostRequest()
                    .addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext()))
                    .addPostEntity("userId", userId)
                    .addPostEntity("myProfile", myProfile)
                    .getPost();
            addFriend = new AddFriend();
            addFriend.execute(postRequest);
        }

    }

    public void removeFriend(View v) {
        // Sends at once without asking; only one request runs at a time.
        if (unFriend == null) {
            String postRequest = new PostRequest()
                    .addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext()))
                    .addPostEntity("friendId", userId)
                    .getPost();
            unFriend = new Unfriend();
            unFriend.execute(postRequest);
        }
    }

    public void goToFlagUser(View v) {
        // Only the positive button sends the flag; cancelling just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(UserProfile.this);
        builder.setMessage(R.string.text_flag_profile)
                .setPositiveButton(R.string.text_flag, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendFlagUser();
                    }
                })
                .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                });

        builder.show();
    }

    public void goToFriends(View v) {
        // The friends list for userId is opened for result 2505 in both cases, so a friendship
        // change made there reloads this profile.
        if (myProfile) {
            Intent i = new Intent(this, MyFriends.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("USER_ID", userId);
            startActivityForResult(i, 2505);
        } else {
            Intent i = new Intent(this, MyFriends.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("USER_ID", userId);
            startActivityForResult(i, 2505);
        }
    }

    public void goToFollowing(View v) {
        // Only one's own following list is opened for result 2305, which may lower the loop
        // counter; another user's list is opened without a result.
        if (myProfile) {
            Intent i = new Intent(this, UserFollowingActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("userRole", mMyUserProfile.userRole);
            startActivityForResult(i, 2305);
        } else {
            Intent i = new Intent(this, UserFollowingActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("USER_ID", userId);
            i.putExtra("userRole", mMyUserProfile.userRole);
            startActivity(i);
        }
    }

    public void goToPhotos(View v) {
        // Only one's own photos are opened for result 2205, which may lower the photo counter or
        // clear a deleted profile picture.
        if (myProfile) {
            Intent i = new Intent(this, PhotoCategories.class);
            i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            i.putExtra("USER_ID", userId);
            startActivityForResult(i, 2205);
        } else {
            Intent i = new Intent(this, PhotoCategories.class);
            i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            i.putExtra("USER_ID", userId);
            startActivity(i);
        }
    }

    public void goBack(View v) {

        closeActivity();

        finish();
    }

    public void onMessages(View v) {

        // One's own profile opens the conversation list; for another user a message thread opens
        // only when both are friends and a first name is known, otherwise nothing happens.
        if (myProfile) {
            Intent i = new Intent(this, UserConversationActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            i.putExtra("USER_ID", userId);
            startActivity(i);
        } else if (firstName != null) {
            if (mMyUserProfile.isFriend()) {
                Intent i = new Intent(this, UserMessagesActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                i.putExtra("USER_ID", userId);
                i.putExtra("Friend_Name", mMyUserProfile.firstname);
                i.putExtra("USER_ID", userId);
                startActivity(i);
            }
        }
    }

    public void onProfileAction(View v) {
        System.out.println("onProfileActiononProfileAction: " + v);
        goToRequests(v);
    }

    public void getPicture() {

        // Item positions follow the arrays: 0 camera, 1 gallery, 2 the picture's discussion, which
        // only the list for a user with a picture contains. When permission is missing here,
        // onRequestPermissionsResult opens the step for the same code once granted.
        DialogInterface.OnClickListener hasPhotoEvent = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    if (Helper.isRequestGranted(UserProfile.this, 150)) {
                        showCamera(3109, "");
                    }
                } else if (which == 1) {
                    if (Helper.isRequestGranted(UserProfile.this, 145)) {
                        openChoosePhotoActivity();
                    }
                } else if (which == 2) {
                    openDiscussProfileImage();
                }
            }
        };

        DialogInterface.OnClickListener hasNoPhotoEvent = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    if (Helper.isRequestGranted(UserProfile.this, 150)) {
                        showCamera(3109, "");
                    }
                } else if (which == 1) {
                    if (Helper.isRequestGranted(UserProfile.this, 145)) {
                        openChoosePhotoActivity();
                    }
                }
            }
        };

        // profilePhotoId still 1 means no picture, so the shorter list without the discussion item
        // is shown.
        if (profilePhotoId != 1) {
            new AlertDialog.Builder(this).setTitle(R.string.text_pick_image_source).setItems(R.array.image_picker_items_hasphoto, hasPhotoEvent).create().show();
        } else {
            new AlertDialog.Builder(this).setTitle(R.string.text_pick_image_source).setItems(R.array.image_picker_items_nophoto, hasNoPhotoEvent).create().show();
        }
    }

    public void goToEditBio(View v) {
        // Only one's own profile can be edited; the current values go to the editor and changes
        // come back as result 8765.
        if (myProfile) {
            Intent i = new Intent(this, UserBio.class);
            i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            i.putExtra("profile_first_name", mMyUserProfile.firstname);
            i.putExtra("profile_last_name", mMyUserProfile.lastname);
            i.putExtra("profile_location", mMyUserProfile.userInfoLocation);
            i.putExtra("profile_website", mMyUserProfile.userInfoWebsite);
            i.putExtra("profile_bio", mMyUserProfile.userInfoBio);
            i.putExtra("profile_registrationdate", mMyUserProfile.registrationDate);
            startActivityForResult(i, 8765);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    }

    public void goToSettings(View v) {
        goToSettings();
    }

    private void openChoosePhotoActivity() {

        // Polling stops while the picker is open; onResume starts it again on return.
        refresher.removeCallbacks(timedTask);

        if (current_ref != null) {
            current_ref.cancel(true);
            current_ref = null;
        }

        Intent i = new Intent(this, PickPhotoActivity.class);
        startActivityForResult(i, 1);
        overridePendingTransition(R.anim.slide_up_dialog, R.anim.slide_out_down);
    }

    private void showCamera(int action, String path) {

        // Camera screen with action 3109; an optional file path is added only when non-empty, and
        // the result returns as code 0.
        Intent i = new Intent(this, CameraActivity2.class);
        i.putExtra("CAMERA_VIEW_TYPE", "CAMERA_PROFILE");
        i.putExtra("CHOOSE_PHOTO_ACTION", action);

        if (!path.equals("")) {
            i.putExtra("IMAGE_FILE_PATH", path);
        }

        startActivityForResult(i, 0);
    }

    private void choosePhoto(int action, String path) {
        // Same extras as showCamera but on the other camera screen, used with a picked file and
        // action 3110.
        Intent i = new Intent(this, CameraActivity.class);
        i.putExtra("CAMERA_VIEW_TYPE", "CAMERA_PROFILE");
        i.putExtra("CHOOSE_PHOTO_ACTION", action);

        if (!path.equals("")) {
            i.putExtra("IMAGE_FILE_PATH", path);
        }

        startActivityForResult(i, 0);
    }

    private void goToSettings() {
        // Nothing happens until a profile is loaded; the current settings are passed in and result
        // 8766 writes the returned values back.
        if (mMyUserProfile != null) {
            Intent i = new Intent(this, UserSettings.class);
            i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            i.putExtra("SETTINGS_EMAIL", mMyUserProfile.email); //email
            i.putExtra("SETTINGS_PUSH_MESSAGES", mMyUserProfile.messageNotifications); //messageNotifications
            i.putExtra("SETTINGS_PUSH_COMMENTS", mMyUserProfile.commentNotifications); //commentNotifications
            i.putExtra("SETTINGS_PUSH_FRIENDS", mMyUserProfile.friendNotifications); //friendNotifications
            i.putExtra("SETTINGS_PUSH_LOOPS", mMyUserProfile.loopNotifications); //loopNotifications
            i.putExtra("SETTINGS_PUSH_UPVOTES", mMyUserProfile.upvoteNotifications); //upvoteNotifications
            i.putExtra("SETTINGS_EMAIL_NEWSLETTERS", mMyUserProfile.newsletterMails);
            i.putExtra("SETTINGS_EMAIL_NOTIFICATIONS", mMyUserProfile.accountRelatedMails);
            startActivityForResult(i, 8766);
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
    }

    private void closeActivity() {

        // Collects notification count, picture change and friendship changes for the caller; it
        // only sets the result, and each caller calls finish afterwards.
        Intent i = new Intent();
        i.putExtra("llNotifications", mAllNotifications);
        i.putExtra("changed_profile_picture", mChangedProfilePicture);
        i.putExtra("chosen_photo_path", mChosenPhotoPath);
        i.putExtra("chosen_photo_cache_name", mChosenCachePhotoName);
        i.putExtra("added_friend", mAddFriend);
        i.putExtra("removed_friend", mRemoveFriend);

        setResult(RESULT_OK, i);
    }

    private void processImageUri(final String path) {
        System.out.println("pathpathpath" + path);
        // A null path is stored but starts nothing else.
        this.mChosenPhotoPath = path;

        if (path != null) {
            // The old cached pictures are removed first so a later visit does not show them; the
            // cached "photo_taken" bitmap is shown at once and the upload runs in parallel.
            ImageUtils.removeTempPictureFolder(this, myProfile);

            new SetPhotoTaken(profile_user_big_photo, imgProfile).execute("photo_taken");
            image_updated = true;
            mChangedProfilePicture = true;
            new UploadProfilePicture().execute(path);
        }
    }

    private void drawFriendStatus() {
        // Uses the same status codes as goToRequests: 0 add, 1 unfriend, 3 pending, 5 confirm;
        // other values leave the action as it was.
        switch (mMyUserProfile.relationshipStatus) {
            case 0:
                setAction(R.string.text_add_friend, R.drawable.profile_add_friend_selector);
                break;
            case 1:
                setAction(R.string.text_unfriend, R.drawable.profile_remove_friend_selector);
                break;
            case 3:
                setAction(R.string.text_pending_approval, R.drawable.profile_pending_friend_selector);
                break;
            case 5:
                setAction(R.string.text_confirm_friend, R.drawable.profile_confirm_friend_selector);
                break;
            default:
                break;
        }
    }

    private void setAction(int string, int icon) {
        mProfileAction.setText(getResources().getString(string));
        // The icon is placed above the text as the top compound drawable, at its intrinsic size.
        mProfileAction.setCompoundDrawablesWithIntrinsicBounds(null,
                ResourcesCompat.getDrawable(getResources(), icon, null), null, null);
        mProfileAction.requestLayout();
    }

    private void sendEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Suggest a Community");
        startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    private void getProfile() {
        // Each call starts a new GetMyProfile and replaces the field; any earlier task keeps
        // running and its reply is applied too.
        String postRequest = new PostRequest()
                .addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext()))
                .addPostEntity("userId", userId)
                .addPostEntity("myProfile", myProfile)
                .getPost();
        getMyProfile = new GetMyProfile();
        getMyProfile.execute(postRequest);
    }

    private void getSettings() {

        String postRequest = new PostRequest()
                .addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext()))
                .getPost();
        new GetSettings().execute(postRequest);
    }


    private void dataRefresher() {

        final String postRequest = new PostRequest()
                .addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext()))
                .addPostEntity("userId", userId)
                .getPost();

        // Kept in current_ref so onPause and openChoosePhotoActivity can cancel it.
        current_ref = new DataRefresher();
        current_ref.execute(postRequest);
    }

    private void sendFlagUser() {
        if (sendFlag == null) {
            String url = Constants.USERS_URL.concat("/flagUser");

            // Sent as a profile flag with type 1; only one flag request runs at a time.
            String postRequest = new PostRequest()
                    .addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext()))
                    .addPostEntity("userId", userId)
                    .addPostEntity("description", "profile")
                    .addPostEntity("type", 1)
                    .getPost();

            sendFlag = new SendFlag(url);
            sendFlag.execute(postRequest);
        }
    }

    private void suspendUser() {

        if (suspenduser_task == null) {

            // Uses the id from the loaded profile, not userId, so it needs mMyUserProfile to be
            // set.
            String postRequest = new PostRequest()
                    .addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext()))
                    .addPostEntity("userId", mMyUserProfile.id)
                    .getPost();

            suspenduser_task = new SuspendUser();
            suspenduser_task.execute(postRequest);
        }
    }

    private void setLocation(String location) {
        // One's own location is always shown, with a prompt when empty; another user's location is
        // hidden when empty.
        int visible = View.GONE;
        if (myProfile) {
            if (StringUtils.isEmpty(location)) {
                location = "Add your Location";
            }
            visible = View.VISIBLE;
        } else {
            if (!StringUtils.isEmpty(location)) {
                visible = View.VISIBLE;
            }
        }

        txtUserLocation.setText(location);
        txtUserLocation.setVisibility(visible);
    }

    private void setWebsite(String website) {
        int visible = View.GONE;
        // Grey is used for the prompt and blue for a real address; both separators follow the
        // website's visibility.
        ColorStateList color = ContextCompat.getColorStateList(this, R.color.text_selector_grey_light_color);
        if (myProfile) {
            if (StringUtils.isEmpty(website)) {
                website = "Add your Webpage";
            } else {
                color = ContextCompat.getColorStateList(this, R.color.userprofile_options_selector_blue);
            }
            visible = View.VISIBLE;
        } else {
            if (!StringUtils.isEmpty(website)) {
                visible = View.VISIBLE;
                color = ContextCompat.getColorStateList(this, R.color.userprofile_options_selector_blue);
            }
        }

        mTxtUserSite.setText(website);
        mTxtUserSite.setVisibility(visible);

        mTxtUserSite.setTextColor(color);

        mSeparator1.setVisibility(visible);
        mSeparator2.setVisibility(visible);
    }

    private void setBio(String bio) {

        int visible = View.GONE;

        int gravity = Gravity.CENTER_VERTICAL;


        ColorStateList color = ContextCompat.getColorStateList(this, R.color.text_selector_black_v2_color);

        // One's own empty bio becomes a grey, left-aligned prompt. Another user's empty bio
        // becomes a sentence built from the name and the short registration date; in both cases
        // the bio is shown.
        if (myProfile) {
            if (StringUtils.isEmpty(bio)) {
                bio = "Add your Bio";

                color = ContextCompat.getColorStateList(this, R.color.text_selector_grey_light_color);
                gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            }

            visible = View.VISIBLE;
        } else {
            if (StringUtils.isEmpty(bio)) {
                String date = DateUtils.getDisplayDateShort(mMyUserProfile.registrationDate);

                bio = "Hi, I am ".concat(mMyUserProfile.firstname).concat(" ").concat(mMyUserProfile.lastname).concat(" and I joined CalbeTec on ");
                bio = bio.concat(date).concat(". I am working hard to finish writing the world's best bio! Stay tuned.");
            }

            visible = View.VISIBLE;
        }

        mTxtUserBioText.setTextColor(color);
        mTxtUserBioText.setGravity(gravity);
        mTxtUserBioText.setText(bio);
        mTxtUserBioText.setVisibility(visible);

        // Lets the layout listener perform its one resize now that the bio text is set.
        loadedBioText = true;
    }

    private void setProfileCounters(int checkins, int photos, int friends) {

        loops_currentsize = checkins;
        photos_currentsize = photos;

        // Counts above 999 are shown in whole thousands with "k+", for example 2750 becomes "2k+";
        // zero or negative counts show "0".
        if (checkins > 0) {
            if (checkins > 999) {
                int num = checkins / 1000;
                mTxtCommunitiesCounter.setText(Integer.toString(num).concat("k+"));
            } else {
                mTxtCommunitiesCounter.setText("".concat(String.valueOf(checkins)));
            }
        } else {
            mTxtCommunitiesCounter.setText("0");
        }

        if (photos > 0) {
            if (photos > 999) {
                int num = photos / 1000;
                mTxtPhotosCounter.setText(Integer.toString(num).concat("k+"));
            } else {
                mTxtPhotosCounter.setText(String.valueOf(photos));
            }
        } else {
            mTxtPhotosCounter.setText("0");
        }

        if (friends > 0) {
            if (friends > 999) {
                int num = friends / 1000;
                mTxtFriendsCounter.setText(Integer.toString(num).concat("k+"));
            } else {
                mTxtFriendsCounter.setText(String.valueOf(friends));
            }
        } else {
            mTxtFriendsCounter.setText("0");
        }

        // The counter views are faded to full opacity once their values are set.
        mUserCommuntiesBox.animate().alpha(1f).start();
        mUserCommuntiesCircle.animate().alpha(1f).start();
        mTxtCommunitiesCounter.animate().alpha(1f).start();

        mUserFriendsBox.animate().alpha(1f).start();
        mUserFriendsCircle.animate().alpha(1f).start();
        mTxtFriendsCounter.animate().alpha(1f).start();

        mUserPhotosBox.animate().alpha(1f).start();
        mUserPhotosCircle.animate().alpha(1f).start();
        mTxtPhotosCounter.animate().alpha(1f).start();

        // The counts are also stored in shared preferences.
        SharedPreferencesManager.setProfileCounters(getApplicationContext(), checkins, photos, friends);
    }

    private void setProfilePictures(final String profile_pic_url) {

        // Skipped while a cached header is shown; otherwise two resized versions of the same
        // picture are downloaded, one for the round image and one for the blurred header.
        if (!mImageProfileSet) {
            profile_user_big_photo.setBackgroundColor(Color.parseColor("#11000000"));

            mEditPhotoImage.setVisibility(View.GONE);

            // Resize variant 2 is loaded for the round image and variant 1 for the header.
            String userProfileUrlPic = "http://static.app.example/".concat(ImageUtils.getResizedPath(profile_pic_url, 2));

            // Falls back to the 125 dp square when the round view has not been measured yet.
            int width_image = imgProfile.getWidth();
            int height_image = imgProfile.getHeight();
            if (width_image == 0 || height_image == 0) {
                width_image = small_box_image_size;
                height_image = small_box_image_size;
            }

            // Glide caches the source download on disk, centre-crops it and cuts it to a circle
            // before it is set on imgProfile.
            Glide.with(getApplicationContext())
                    .load(userProfileUrlPic)
                    .asBitmap()
                    .centerCrop()
                    .transform(new CircleTransform(getApplicationContext()))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(new SimpleTarget<Bitmap>(width_image, height_image) {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            imgProfile.setImageBitmap(resource);
                        }
                    });


            String userBigProfileUrlPic = "http://static.app.example/".concat(ImageUtils.getResizedPath(profile_pic_url, 1));

            // Falls back to 0.4 times the screen width when the header is not measured; for
            // example 1080 px gives 432.
            int big_image_size = profile_user_big_photo.getHeight();
            if (big_image_size == 0) {
                big_image_size = (int) (widthPixels * 0.4f);
            }

            Glide.with(getApplicationContext())
                    .load(userBigProfileUrlPic)
                    .asBitmap()
                    .centerCrop()
                    .into(new SimpleTarget<Bitmap>(widthPixels, big_image_size) {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                            // The header shows the blurred bitmap, and both plain and blurred
                            // bitmaps are saved so the next onCreate can show them from the cache.
                            UserProfilePicture.with(UserProfile.this).applyBlurEffect(resource).into(profile_user_big_photo);
                            Bitmap bm = UserProfilePicture.getBlurBitmap();
                            new SavePhotoProfile(mUserProfilePicture, myProfile, profile_pic_url).execute(resource, bm);
                        }
                    });
        }
    }

    private void setProfileUsername(String username, String firstName, String lastName) {
        // A non-empty username is shown as it is. Otherwise mUsername is rebuilt as "first last"
        // when both parts are non-null, else its previous value is shown; the view is looked up
        // again if the field is still null.
        if (!username.equals("")) {

            if (txtUserName == null)
                txtUserName = (TextView) findViewById(R.id.lblFriendName);

            if (txtUserName != null)
                txtUserName.setText(username);
        } else {

            if (firstName != null && lastName != null) {
                this.mUsername = firstName.concat(" ").concat(lastName);
            }

            if (txtUserName == null)
                txtUserName = (TextView) findViewById(R.id.lblFriendName);

            if (txtUserName != null)
                txtUserName.setText(mUsername);
        }
    }

    private void setUserRole(int userRole) {

        // The admin badge is hidden first and shown only for role 2.
        mAdmiBadge.setVisibility(View.GONE);

        if (userRole == 2)
            mAdmiBadge.setVisibility(View.VISIBLE);
    }


    /**
     * Posts to getUserProfile in the background and returns 1 or -1. On success the reply is
     * parsed and applied; a failure shows the server's message or the default error.
     */
    private class GetMyProfile extends AsyncTask<String, Void, Integer> {
        private JSONResponse response;

        @Override
        protected Integer doInBackground(String... params) {

            String url = Constants.USERS_URL.concat("/getUserProfile");

            response = JSONResponse.post(url, params[0]);

            if (response.isSuccessfull()) {
                return 1;
            } else {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // A cancelled task or a finishing screen ignores the reply.
            if (!isCancelled() && !isFinishing()) {

                if (result == 1) {
                    JSONObject root = response.getObjectResponse();
                    try {
                        mMyUserProfile = populateUserProfile(root);

                        setUserDataAndOptions();
                    } catch (Exception ex) {
                    }
                } else {
                    String msg = getString(R.string.err_default);

                    if (response != null && response.hasServerError()) {
                        msg = response.getError().getGenericMsg();
                    }

                    showSimpleWarning(msg);
                }
            }
        }

        private void setUserDataAndOptions() {
            // Applies the profile in a fixed order: name, role badge, pictures, picture id,
            // location, website, bio and counters, then the branch below.
            if (mMyUserProfile != null) {

                setProfileUsername("", mMyUserProfile.firstname, mMyUserProfile.lastname);
                setUserRole(mMyUserProfile.userRole);
                setProfilePictures(mMyUserProfile.profile_pic_url);

                profilePhotoId = mMyUserProfile.profile_pic_id;

                setLocation(mMyUserProfile.userInfoLocation);
                setWebsite(mMyUserProfile.userInfoWebsite);
                setBio(mMyUserProfile.userInfoBio);

                setProfileCounters(mMyUserProfile.numOfFollowedLoops, mMyUserProfile.numOfPictures, mMyUserProfile.numOfFriends);

                // For another user the menu and friendship action are redrawn; for one's own
                // profile the edit button fades in, the cached picture key is compared with the
                // server path, and the settings are fetched.
                if (!myProfile) {
                    checkProfile();
                    drawFriendStatus();
                } else {
                    mFabEdit.animate().alpha(1f).start();

                    mProfileImageUrl = mProfileImageUrl.replace("http://static.app.example/", "");
                    mProfileImageUrl = mProfileImageUrl.replace(".jpg", "").replace("/", "");

                    // now comparing profile pictures
                    if (UserProfilePicture.shouldReloadImage(mProfileImageUrl, mMyUserProfile.profile_pic_url)) {
                        // Clearing the flag makes setProfilePictures download the new picture
                        // instead of returning early.
                        mImageProfileSet = false;
                        setProfilePictures(mMyUserProfile.profile_pic_url);
                    }

                    getSettings();
                }
            }
        }

        /**
         * Copies each field only when its key is present, so absent ones keep MyUserProfile's
         * defaults. A JSONException, for example when "user" is missing, is printed and the partly
         * filled profile is returned.
         */
        private MyUserProfile populateUserProfile(JSONObject obj) {
            MyUserProfile profile = new MyUserProfile();

            try {
                JSONObject user = obj.getJSONObject("user");

                if (user.has("id"))
                    profile.id = user.getLong("id");

                if (user.has("profile_pic_id"))
                    profile.profile_pic_id = user.getLong("profile_pic_id");

                if (user.has("firstname"))
                    profile.firstname = user.getString("firstname");

                if (user.has("lastname"))
                    profile.lastname = user.getString("lastname");

                if (user.has("zipcode"))
                    profile.zipcode = user.getString("zipcode");

                if (user.has("userRole"))
                    profile.userRole = user.getInt("userRole");

                if (user.has("profile_pic_url"))
                    profile.profile_pic_url = user.getString("profile_pic_url");

                if (user.has("registrationDate")) {
                    profile.registrationDate = user.getLong("registrationDate");
                }

                if (obj.has("userInfo")) {
                    JSONObject userInfo = obj.getJSONObject("userInfo");

                    if (userInfo.has("location"))
                        profile.userInfoLocation = userInfo.getString("location");

                    if (userInfo.has("website"))
                        profile.userInfoWebsite = userInfo.getString("website");

                    // Read after "website", so "webpage" wins when the reply has both keys.
                    if (userInfo.has("webpage"))
                        profile.userInfoWebsite = userInfo.getString("webpage");

                    if (userInfo.has("bio"))
                        profile.userInfoBio = userInfo.getString("bio");
                }

                if (obj.has("#ofFollowedLoops"))
                    profile.numOfFollowedLoops = obj.getInt("#ofFollowedLoops");

                if (obj.has("#ofPictures"))
                    profile.numOfPictures = obj.getInt("#ofPictures");

                if (obj.has("#ofFriends"))
                    profile.numOfFriends = obj.getInt("#ofFriends");

                if (obj.has("relationshipStatus"))
                    profile.relationshipStatus = obj.getInt("relationshipStatus");

            } catch (JSONException ex) {
                ex.printStackTrace(System.out);
            }

            return profile;
        }
    }


    /**
     * Fetches the signed-in user's email, push and mail settings into mMyUserProfile.
     */
    private class GetSettings extends AsyncTask<String, Void, Integer> {


        private JSONResponse response;

        @Override
        protected Integer doInBackground(String... params) {
            // Any exception while posting counts as failure (-1).
            try {
                String url = Constants.USERS_URL.concat("/getUserSettings");

                response = JSONResponse.newPost(url, params[0]);

                if (response.isSuccessfull()) {
                    return 1;
                } else {
                    return -1;
                }
            } catch (Exception ex) {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (!isCancelled() && !isFinishing()) {

                try {
                    // Every key is required: a missing one throws, the exception is swallowed, and
                    // the fields assigned before it keep their new values while the rest keep
                    // their old ones.
                    if (result == 1) {

                        JSONObject root = response.getObjectResponse();
                        JSONObject settingJSON = root.getJSONObject("settingJson");

                        String email = settingJSON.getString("email");

                        mMyUserProfile.email = email;

                        JSONObject pushSettingsJson = settingJSON.getJSONObject("pushSettings");

                        boolean messageNotifications = pushSettingsJson.getBoolean("messageNotifications");
                        boolean commentNotifications = pushSettingsJson.getBoolean("commentNotifications");
                        boolean friendNotifications = pushSettingsJson.getBoolean("friendNotifications");
                        boolean loopNotifications = pushSettingsJson.getBoolean("loopNotifications");
                        boolean upvoteNotifications = pushSettingsJson.getBoolean("upvoteNotifications");

                        mMyUserProfile.messageNotifications = messageNotifications;
                        mMyUserProfile.commentNotifications = commentNotifications;
                        mMyUserProfile.friendNotifications = friendNotifications;
                        mMyUserProfile.loopNotifications = loopNotifications;
                        mMyUserProfile.upvoteNotifications = upvoteNotifications;

                        JSONObject mailingSettingsJson = settingJSON.getJSONObject("mailingSettings");

                        boolean newsletterMails = mailingSettingsJson.getBoolean("newsletterMails");
                        boolean accountRelatedMails = mailingSettingsJson.getBoolean("accountRelatedMails");

                        mMyUserProfile.newsletterMails = newsletterMails;
                        mMyUserProfile.accountRelatedMails = accountRelatedMails;
                    }
                } catch (Exception ex) {

                }
            }
        }
    }

    /**
     * Posts a suspend request for the shown user and shows a toast with the outcome.
     */
    private class SuspendUser extends AsyncTask<String, Void, Integer> {

        private String url = Constants.USERS_URL.concat("/suspendUser");

        private JSONResponse response;

        @Override
        protected Integer doInBackground(String... params) {
            response = JSONResponse.newPost(url, params[0]);

            if (response.isSuccessfull()) {
                return 1;
            } else {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (!isCancelled() && !isFinishing()) {
                if (result == 1) {
                    Toast.makeText(UserProfile.this, R.string.text_user_suspended, Toast.LENGTH_SHORT).show();
                } else {

                    String msg = getString(R.string.err_default);

                    if (response != null && response.hasServerError()) {
                        msg = response.getError().getGenericMsg();
                    }

                    Toast.makeText(UserProfile.this, msg, Toast.LENGTH_SHORT).show();
                }

                // Cleared only when the reply is handled, so a cancelled task leaves suspendUser
                // blocked for this screen.
                suspenduser_task = null;
            }
        }
    }

    /**
     * Posts a flag request to the URL given at construction and shows a toast with the outcome.
     */
    private class SendFlag extends AsyncTask<String, Void, Integer> {

        private String url;
        private JSONResponse response;

        public SendFlag(String url) {
            this.url = url;
        }

        @Override
        protected Integer doInBackground(String... params) {

            response = JSONResponse.newPost(url, params[0]);

            if (response.isSuccessfull()) {
                return 1;
            } else {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (!isCancelled() && !isFinishing()) {
                if (result == 1) {

                    Toast.makeText(UserProfile.this, R.string.text_flag_submitted, Toast.LENGTH_SHORT).show();

                } else {

                    String msg = getString(R.string.err_default);

                    if (response != null && response.hasServerError()) {
                        msg = response.getError().getGenericMsg();
                    }

                    Toast.makeText(UserProfile.this, msg, Toast.LENGTH_SHORT).show();
                }

                // Cleared only when the reply is handled, which allows the next flag.
                sendFlag = null;
            }
        }
    }

    /**
     * Posts an unfriend request; success reloads the profile and marks the change for
     * closeActivity, while failure is silent.
     */
    private class Unfriend extends AsyncTask<String, Void, Integer> {

        private String url = Constants.USERS_URL.concat("/Unfriend");
        private JSONResponse response;

        @Override
        protected Integer doInBackground(String... params) {

            response = JSONResponse.newPost(url, params[0]);

            if (response.isSuccessfull()) {
                return 1;
            } else {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (!isCancelled() && !isFinishing()) {
                // The reload redraws the friendship action from the new status.
                if (result == 1) {
                    getProfile();
                    mRemoveFriend = true;
                }

                unFriend = null;
            }
        }
    }

    /**
     * Posts a friend request; success reloads the profile and marks the change for closeActivity,
     * while failure is silent.
     */
    private class AddFriend extends AsyncTask<String, Void, Integer> {

        private String url = Constants.USERS_URL.concat("/addFriend");
        private JSONResponse response;

        @Override
        protected Integer doInBackground(String... params) {

            response = JSONResponse.newPost(url, params[0]);

            if (response.isSuccessfull()) {
                return 1;
            } else {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (!isCancelled() && !isFinishing()) {
                // The reload redraws the friendship action from the new status.
                if (result == 1) {
                    getProfile();
                    mAddFriend = true;
                }

                addFriend = null;
            }
        }
    }

    /**
     * Saves a plain and an optional blurred bitmap to the temp picture store for the given profile
     * and key; afterwards it drops the "photo_taken" entry from the image cache and, for one's own
     * profile, stores the new picture path.
     */
    private class SavePhotoProfile extends AsyncTask<Bitmap, Void, String> {

        private final boolean myProfile;
        private final UserProfilePicture mUserProfilePicture;
        private final String mProfileImageUrl;
        private final int widthPixels;
        private final int heightPixels;

        /**
         * Used after an upload; this constructor leaves the UserProfilePicture null.
         */
        public SavePhotoProfile(boolean myProfile, String mProfileImageUrl, int widthPixels, int heightPixels) {
            this.myProfile = myProfile;
            this.mProfileImageUrl = mProfileImageUrl;
            this.mUserProfilePicture = null;
            this.widthPixels = widthPixels;
            this.heightPixels = heightPixels;
        }

        public SavePhotoProfile(UserProfilePicture userProfilePicture, boolean myProfile, String mProfileImageUrl) {
            this.myProfile = myProfile;
            this.mProfileImageUrl = mProfileImageUrl;
            this.mUserProfilePicture = userProfilePicture;
            widthPixels = 0;
            heightPixels = 0;
        }

        @Override
        protected String doInBackground(Bitmap... params) {

            Bitmap firstBitmap = null;
            Bitmap secondBitmap = null;

            try {

                // One bitmap saves only the plain picture; two save the plain and the blurred one,
                // in that order.
                if (params != null && params.length == 1) {
                    firstBitmap = params[0];
                } else if (params != null && params.length == 2) {
                    firstBitmap = params[0];
                    secondBitmap = params[1];
                }

                // The file key is the picture key with a leading ".".
                ImageUtils.setUserProfileTempPictures(mUserProfilePicture, UserProfile.this, myProfile, ".".concat(mProfileImageUrl), firstBitmap, secondBitmap);
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The taken photo is dropped from the shared image cache once it has been saved.
            if (mImageCache != null)
                mImageCache.remove("photo_taken");

            // For one's own profile the cache name is recorded for closeActivity and the prefixed
            // path is stored as the profile picture in shared preferences.
            if (myProfile) {
                mChosenCachePhotoName = mProfileImageUrl.replace(".jpg", "").replace("/", "");

                String newPhotoPath = "http://static.app.example/".concat(mProfileImageUrl);

                SharedPreferencesManager.setProfilePictureUrl(getApplicationContext(), newPhotoPath);
            }
        }
    }

    /**
     * Loads the "photo_taken" bitmap from the shared image cache in the background and puts it
     * into the header and round views, which are held weakly so a finished screen can be
     * collected.
     */
    private class SetPhotoTaken extends AsyncTask<String, Void, Bitmap> {

        private WeakReference<ImageView> image1 = null;
        private WeakReference<RoundedImageView> image2 = null;

        public SetPhotoTaken(ImageView img1, RoundedImageView img2) {
            image1 = new WeakReference<ImageView>(img1);
            image2 = new WeakReference<RoundedImageView>(img2);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap result = null;

            try {
                // Returns null when the cache has no such bitmap or reading it fails;
                // onPostExecute then changes nothing.
                result = mImageCache.getBitmap(params[0]);
            } catch (Exception ex) {
                ex.printStackTrace(System.out);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            // The edit-photo hint is hidden and both views get the new bitmap only when a bitmap
            // was found and the screen is still active.
            if (!isCancelled() && !isFinishing() && result != null) {
                try {
                    if (mEditPhotoImage.getVisibility() == View.VISIBLE) {
                        mEditPhotoImage.setVisibility(View.GONE);
                    }

                    ImageView imageView1 = image1.get();
                    RoundedImageView imageView2 = image2.get();

                    imageView1.setImageDrawable(null);
                    imageView1.setImageBitmap(result);

                    imageView2.setImageDrawable(null);
                    imageView2.setImageBitmap(result);
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                }
            }
        }
    }

    /**
     * Uploads the file at the given path with the session id; on success it reloads the profile,
     * raises the photo counter and caches the new picture under its server path.
     */
    private class UploadProfilePicture extends AsyncTask<String, Void, Integer> {

        JSONResponse response;

        @Override
        protected Integer doInBackground(String... params) {

            String url = Constants.USERS_URL.concat("/uploadProfilePhoto");

            String postRequest = new PostRequest()
                    .addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext()))
                    .getPost();

            // The file path is sent along with the post body, and 11000 is passed as the last
            // argument.
            response = JSONResponse.newPost(url, postRequest, params[0], 11000);
            if (response.isSuccessfull()) {

                return 1;
            } else {

                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            super.onPostExecute(result);

            // The outcome is handled even if the task was cancelled or the screen is finishing.
            if (result == 1) {
                try {

                    getProfile();

                    if (response.getObjectResponse().has("profile_pic_url")) {

                        image_updated = false;

                        if (mEditPhotoImage.getVisibility() == View.VISIBLE) {
                            mEditPhotoImage.setVisibility(View.GONE);
                        }

                        // Raises the stored count by one before showing it; for example 999
                        // becomes 1000 and shows "1k+".
                        int photos = ++photos_currentsize;
                        if (photos > 999) {
                            int num = photos / 1000;
                            mTxtPhotosCounter.setText(Integer.toString(num).concat("k+"));
                        } else {
                            mTxtPhotosCounter.setText(String.valueOf(photos));
                        }

                        // The raw server path is kept as the key for SavePhotoProfile, and the
                        // prefixed path is stored in shared preferences.
                        mProfileImageUrl = response.getObjectResponse().getString("profile_pic_url");
                        String newPhotoPath = "http://static.app.example/".concat(mProfileImageUrl);

                        SharedPreferencesManager.setProfilePictureUrl(getApplicationContext(), newPhotoPath);
                        mChangedProfilePicture = true;

                        int big_image_size = profile_user_big_photo.getHeight();
                        if (big_image_size == 0) {
                            big_image_size = (int) (widthPixels * 0.4f);
                        }

                        // Saves the taken photo from the image cache under the new key; that
                        // task's onPostExecute then removes it from the cache.
                        new SavePhotoProfile(myProfile, mProfileImageUrl, widthPixels, big_image_size)
                                .execute(mImageCache.getBitmap("photo_taken"));
                    }
                } catch (JSONException e) {
                }
            } else {

                // On failure a warning shows the server's message, or an empty text when there is
                // none; nothing is shown when there is no response at all.
                String msg = "";

                if (response != null) {

                    if (response.hasServerError()) {
                        msg = response.getError().getGenericMsg();
                    }

                    showSimpleWarning(msg);
                }
            }
        }
    }

    /**
     * Fetches the notification and conversation counts for the badges and keeps the polling loop
     * going.
     */
    private class DataRefresher extends AsyncTask<String, Void, Integer> {

        private JSONResponse response;

        @Override
        protected Integer doInBackground(String... params) {

            String url = Constants.USERS_URL.concat("/getUserNotificationsCount");

            response = JSONResponse.newPost(url, params[0]);

            // A null response counts as failure, so onPostExecute still reschedules the next poll.
            if (response == null) {
                return -1;
            }

            if (response.isSuccessfull()) {
                return 1;
            } else {
                return -1;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (!isCancelled() && !isFinishing()) {
                if (result == 1) {
                    JSONObject root = response.getObjectResponse();

                    try {
                        int conversations = root.getInt("#ofConversations");
                        // Here the notifications badge shows the server's number as given, without
                        // subtracting conversations; counts above 99 show "99+".
                        mAllNotifications = root.getInt("#ofNotifications");

                        badge.hide();
                        badgeMessages.hide();

                        if (mAllNotifications > 0) {
                            if (mAllNotifications > 99) {
                                badge.setText("99+");
                            } else {
                                badge.setText(String.valueOf(mAllNotifications));
                            }

                            badge.show();
                        }

                        if (conversations > 0) {
                            if (conversations > 99) {
                                badgeMessages.setText("99+");
                            } else {
                                badgeMessages.setText(String.valueOf(conversations));
                            }

                            badgeMessages.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The next poll is posted after success or failure, but only when the task was not
                // cancelled and the screen is not finishing, which ends the loop.
                refresher.postDelayed(timedTask, REFRESH_DELAY);
            }
        }
    }
}
