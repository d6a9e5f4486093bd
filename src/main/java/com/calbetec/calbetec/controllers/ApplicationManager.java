/*
 * Application subclass that stores itself in a static instance during onCreate. On startup it sets
 * up crash reporting, an LRU bitmap cache, push registration, Branch and an activity lifecycle
 * handler, in that order. It lazily builds a Volley queue that Glide uses for GlideUrl loads and
 * can tear down and restart it. It also answers session and connectivity checks, moves between
 * login, home and logout screens, and fills the navigation drawer's profile image from a local
 * file or, failing that, from the network.
 */
package com.calbetec.calbetec.controllers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.bumptech.glide.integration.volley.VolleyUrlLoader;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.makeramen.RoundedImageView;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.MyLifecycleHandler;
import com.calbetec.calbetec.controllers.login.LoginActivity;
import com.calbetec.calbetec.gcm.RegistrationIntentService;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.utils.ImageUtils;
import com.calbetec.calbetec.utils.LruBitmapCache;
import com.calbetec.calbetec.utils.StringUtils;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

import java.io.InputStream;

public class ApplicationManager extends Application {

	public final static String TAG = ApplicationManager.class.getSimpleName();

	private static final String PROFILE_FILE_PICTURE_KEY = "PROFILE_FILE_PICTURE_KEY";
	public static final String PROFILE_PICTURE_FILE_NAME = "tmp_profile_pic.jpg";
	public static final String PROFILE_PICTURE_KEY = "PROFILE_PIC";
	public static final String USERNAME_KEY = "USER_NAME";
	public static final String SESSION_ID_KEY = "SESSION_ID";
	public static final String PASSWORD_KEY = "PASS";
	public static final String COUNTRY_CODE = "COUNTRY_CODE";
	public static final String ZIPCODE_ID_KEY = "ZIPCODE_ID_KEY";
	public static final long NO_EVENT = 0;

	private long checkedEventId = NO_EVENT;
    private boolean accessToContacts = false;
    private static final String PERMISSION_TO_ACCESS_CONTACTS = "PERMISSION_TO_ACCESS_CONTACTS";

	private static final String LOGGED_USER_ID = "LOGGED_USER_ID";
    private static final String VERIFIED_ACCOUNT = "VERIFIED_ACCOUNT";

	private RelativeLayout loopDialogView = null;
	private LinearLayout loopDialogMask = null;
	private Boolean isDialogLoopOpen = false;
	
	private Bitmap profilePicture;
	/**
	 * Null until onCreate runs, so getInstance returns null before the application object is
	 * created.
	 */
	private static ApplicationManager instance = null;
	
	public static final int SCREEN_DENSITY_XHIGH = 320;
	public static final int SCREEN_DENSITY_HIGH = 240;
	public static final int SCREEN_DENSITY_MEDIUM = 160;
	public static final int SCREEN_DENSITY_LOW = 120;
	
	private ImageLoader mImageLoader;
	private LruBitmapCache mImageCache;
	private RequestQueue mRequestQueue;
	private VolleyUrlLoader.Factory mUrlLoaderFactory;
	private String profilePictureFilePath;

	private Typeface droidSans;
	private Typeface robotoThin;
	private Typeface droidSansBold;
	private Typeface leagueGothic;
	private boolean verifiedAccountStatus;

	// Google project id
    private String SENDER_ID = "YOUR_SENDER_ID";
    private String PRODUCTION_SENDER_ID = "YOUR_PRODUCTION_SENDER_ID";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String PROPERTY_REG_ID = "registration_id";
    private GoogleCloudMessaging gcm;
    private String regid;
    public static final String EXTRA_MESSAGE = "message";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private boolean activityVisible = false;
    private String mToken = "";
	
    @Override
	public void onCreate() {
		super.onCreate();
        // Crash reporting startup errors are swallowed so that app startup continues.
        try{
            Fabric.with(this, new Crashlytics());
        }catch(Exception e){
        }
		instance = this;
		// The cache lives for the whole process; onLowMemory empties it but never recreates it.
		mImageCache = new LruBitmapCache(LruBitmapCache.getDefaultLruCacheSize());

        try{
            // A failure while checking Play Services or starting the registration service is
            // printed and does not stop onCreate.
            iniPushNotifications();
        }catch(Exception e){
            e.printStackTrace(System.out);
        }

		Branch.getAutoInstance(this);
        // The visibility and foreground queries below only delegate to this handler's static
        // state, so they depend on this registration.
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
	@Override
	public void onLowMemory() {
	    super.onLowMemory();
	    Log.e("APPLICATION MANAGER", "LOW MEMORY!!");
	    mImageCache.evictAll();
	}
	
	public LruBitmapCache getLruImageCache() {
        return this.mImageCache;
	}
	
	public static ApplicationManager getInstance() {
		return instance;
	}
	
	/**
	 * Builds the queue once; later calls do nothing while mRequestQueue is set. Disabling
	 * http.keepAlive is a process-wide system property. Registering the Volley factory makes Glide
	 * fetch GlideUrl models through this queue.
	 */
	public void setRequestQueue(){
	    if (mRequestQueue == null) {
	    	System.setProperty("http.keepAlive", "false");
	    	mRequestQueue = Volley.newRequestQueue(getApplicationContext());
	    	mUrlLoaderFactory = new VolleyUrlLoader.Factory(mRequestQueue);
	    	Glide.get(getApplicationContext()).register(GlideUrl.class, InputStream.class, mUrlLoaderFactory);
	    }
	}
	
	/**
	 * clearRequestQueue tears down the loader factory but leaves mRequestQueue set, so after the
	 * first call this restarts the existing queue rather than building a new one.
	 */
	public void resetRequestQueue(){
		clearRequestQueue();
	    if (mRequestQueue == null) {
	    	setRequestQueue();
	    }
	    mRequestQueue.start();
	}
	
	
	/**
	 * Each step has its own try so a teardown failure does not skip clearing Glide's memory cache.
	 * Raising the memory category lets Glide use a larger share of memory afterwards.
	 */
	public void clearRequestQueue(){
	    try{
		    if (mUrlLoaderFactory != null){
		    	mUrlLoaderFactory.teardown();
		    }
	    }catch(Exception e){
	    	e.printStackTrace(System.out);
	    }
	    try{
		    Glide.get(getApplicationContext()).clearMemory();
		    Glide.get(getApplicationContext()).setMemoryCategory(MemoryCategory.HIGH);
	    }catch(Exception e){
	    	e.printStackTrace(System.out);
	    }

	}
	
	public static boolean isApplicationVisible() {
		return MyLifecycleHandler.isApplicationVisible();
	}

	public static boolean isApplicationInForeground() {
	    return MyLifecycleHandler.isApplicationInForeground();
	}
	
	/**
	 * Logged in means a non-empty session id is stored; logout clears it by wiping the
	 * preferences.
	 */
	public boolean isLoggedIn(){
		return !StringUtils.isEmpty(SharedPreferencesManager.getSessionId(this.getApplicationContext()));
	}
	
	public void goToLogin(Context context){
		Intent i = new Intent(context, LoginActivity.class);
		// CLEAR_TOP finishes any activities above an existing LoginActivity in the task instead of
		// stacking a second one.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("IS_FORCED_LOGIN", true);
		context.startActivity(i);
	}

    public void goToHome(Context context, boolean isFromRegister){
        Intent i = new Intent(context, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }


    public boolean isOnline() { 
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Also returns true while a network is still connecting, so a true result does not
        // guarantee a usable connection yet.
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    public Typeface getDroidSans() {
		return droidSans;
	}

	public Typeface getDroidSansBold() {
		return droidSansBold;
	}

	public Typeface getLeagueGothic() {
		return leagueGothic;
	}

    public void logout(Activity context) {
	    // Wiping preferences removes the session id, so isLoggedIn returns false from here on.
	    SharedPreferencesManager.clearPreferences(getApplicationContext());
	    profilePicture = null;
	    try{
            // Failures while deleting temporary pictures are ignored so logout still reaches the
            // navigation below.
            ImageUtils.removeDataTempPictureFolder(context);
        }catch (Exception e){
        }
        Intent i = new Intent(context, MainActivity.class);
		// NEW_TASK together with CLEAR_TOP restarts the flow at MainActivity, dropping activities
		// above it.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
    }

    /**
     * Network fallback used when no local bitmap could be shown: Glide loads the resized stored
     * URL as a 90 by 90 bitmap, caching the source on disk, and only then makes the image visible.
     * An empty URL skips loading.
     */
    private void getProfilePhoto(final RoundedImageView image, Activity context) {
        String userProfileUrlPic = ImageUtils.getResizedPath(SharedPreferencesManager.
                getProfilePictureUrl(getApplicationContext()), 3);
        try {
            if (!userProfileUrlPic.equals("")) {
			    Glide.with(context)
                        .load(userProfileUrlPic)
                        .asBitmap()
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(new SimpleTarget<Bitmap>(90, 90) {
                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                image.setImageBitmap(resource);
                                image.setVisibility(View.VISIBLE);
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

    }

    private void processProfilePic(Activity context, boolean checkIfIsDifferent, String path, String cache_name){
        // Does nothing unless a session exists and the activity is alive and not finishing.
        if(isLoggedIn() && context != null && !context.isFinishing()) {
                                Bitmap bm = null;
                                boolean getPhoto = false;
                                RoundedImageView image = (RoundedImageView) context.findViewById(R.id.imgNavProfilePic);
                                // Derives a cache key from the stored URL by removing the fixed
                                // host prefix, ".jpg" and every slash; for example the prefix
                                // followed by "ab/cd.jpg" becomes "abcd".
                                String mProfileImageUrl = SharedPreferencesManager.getProfilePictureUrl(getApplicationContext()).replace("http://static.cdn.example/", "").replace(".jpg", "").replace("/", "");
                                boolean processImage = true;
                                if (mProfileImageUrl != null && cache_name != null) {
                                    // A non-empty cache_name different from the key replaces it
                                    // and is read through getTempPictureFile. Otherwise a
                                    // non-empty, non-http path different from the key is read
                                    // through getProfileCachePictureFile. With both empty, as in
                                    // the two-argument overload, the derived key is read through
                                    // getTempPictureFile.
                                    if (!mProfileImageUrl.equals(cache_name) && !cache_name.equals("")) {
                                        mProfileImageUrl = cache_name;
                                        processImage = true;
                                    } else if (!mProfileImageUrl.equals(path)
                                            && (!path.equals("")) && (!path.startsWith("http://"))) {
                                        processImage = false;
                                        mProfileImageUrl = path;
                                    }
                                }
                                // Leaves a GONE image hidden and makes an INVISIBLE one visible.
                                if (image.getVisibility() != View.GONE) {
                                    image.setVisibility(View.VISIBLE);
                                }
                                try {

                                    int w = image.getWidth();
                                    int h = image.getHeight();
                                    // Before layout, width and height read 0, so 180 pixels is
                                    // used for each to size the decoded bitmap.
                                    if (w == 0) w = 180;
                                    if (h == 0) h = 180;
                                    if (processImage) {
                                        bm = ImageUtils.getTempPictureFile(context, true, "", mProfileImageUrl, w, h);
                                    } else {
                                        bm = ImageUtils.getProfileCachePictureFile(context, mProfileImageUrl, w, h);
                                    }
                                    if (bm != null) {
                                        // The tag records which key the shown bitmap came from.
                                        image.setTag(mProfileImageUrl);
                                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        image.setImageBitmap(bm);
                                        image.setVisibility(View.VISIBLE);
                                        getPhoto = true;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace(System.out);
                                }
                                // Reached when the local lookup returned null or threw, so the
                                // network load is attempted instead.
                                if (!getPhoto) {
                                    getProfilePhoto(image, context);
                                }
            }
        }

    public void showProfilePic(Activity context, boolean checkIfIsDifferent, String path, String cache_name){
        processProfilePic(context, checkIfIsDifferent, path, cache_name);
    }

    public void showProfilePic(Activity context, boolean checkIfIsDifferent){
        // Empty path and cache name make processProfilePic use the key derived from the stored
        // profile URL.
        processProfilePic(context, checkIfIsDifferent, "", "");
    }

    //NOTIFICATIONS CODE
    private boolean checkPlayServices() {
        // Returns true only for SUCCESS; for an error the user can fix, a system notification is
        // shown, and otherwise only a log line is written.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        boolean isSuccess;
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.showErrorNotification(resultCode, this);
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            isSuccess = false;
        }else{
            isSuccess = true;
        }
        return isSuccess;
    }

    private void iniPushNotifications() {
        // checkPlayServices runs here for the log and again for the condition below, so an error
        // notification can be posted on both calls.
        Log.i(TAG, "checkPlayServices()." + checkPlayServices());
        // Check device for Play Services APK.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, com.calbetec.calbetec.gcm.RegistrationIntentService.class);
            // Lets the intent reach components of packages in the stopped state.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            startService(intent);
        }
    }

    public String getToken(){
        // Re-reads the "deviceToken" preference on every call, giving "" when none is stored, and
        // keeps the result in mToken.
        mToken = PreferenceManager.getDefaultSharedPreferences(this).getString("deviceToken", "");
        return mToken;
    }

}
