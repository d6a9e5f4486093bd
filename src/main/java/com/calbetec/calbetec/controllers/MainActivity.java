/*
 * Home screen that first confirms the stored session, logs in again with the saved credentials
 * when the server reports it expired, and only then builds the navbar, search and followed-loops
 * list. While the screen is in front, a handler loop asks the server for notification counts every
 * 15 seconds to drive the profile badge. On each tick, while the device is unregistered and a
 * token exists, it also retries device-token registration. showErrorUi lays a touch-blocking
 * overlay over the content and either starts CheckSessionId at once or waits for a tap; that task
 * leads to setupUi, to Login or back to the overlay. setupUi creates the handler and, through
 * init, the search and badge views that later callbacks use, and results from the profile,
 * discover and search screens update the badge or reload the followed list.
 */
package com.calbetec.calbetec.controllers;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.User;
import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.controllers.login.LoginActivity;
import com.calbetec.calbetec.controllers.loop.LoopDiscussActivity;
import com.calbetec.calbetec.controllers.profile.UserProfile;
import com.calbetec.calbetec.fragments.LoopFollowFragment;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.utils.BadgeView;
import com.calbetec.calbetec.utils.Constants;
import com.calbetec.calbetec.utils.Helper;
import com.calbetec.calbetec.utils.ImageUtils;
import com.calbetec.calbetec.views.MySearchView;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

import io.branch.referral.Branch;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends NotifiableActionBarActivity {

	/**
	 * Static, so every instance shares it; setupUi sets it, and onResume and onActivityResult use
	 * it to reload or trim the followed list.
	 */
	private static LoopFollowFragment loopFollowFragment;

	/**
	 * Restored from saved state in onCreate; once true, the refresh loop stops calling
	 * checkDeviceId.
	 */
	private boolean isDeviceRegistered = false;
	/**
	 * notifications is the total shown on the badge and passed to the profile screen;
	 * mMessagesNotifications is the conversation count, filled only by DataRefresher.
	 */
	private int notifications = 0, mMessagesNotifications = 0;

	/**
	 * Static and read once in onCreate from preferences; goToProfile opens nothing while it is 0.
	 */
	private static Long mUserId;
	/**
	 * The refresh request in flight; onPause cancels it so its onPostExecute can't schedule
	 * another tick.
	 */
	private DataRefresher current_ref = null;
	/**
	 * Created only in setupUi, so null means the home screen has not been set up yet; onRestart
	 * and onResume test that.
	 */
	private Handler refresher;

	// Periodically refreshes the notification counters and registers the device if needed
	private Runnable timedTask = new Runnable() {

		@Override
		public void run() {
			// Each tick starts one DataRefresher, and that task's onPostExecute schedules the next
			// tick, so ticks never overlap: the next starts 15 seconds after the previous
			// response.
			dataRefresher();

			if (!isDeviceRegistered) {
				// checkDeviceId itself skips the call while an earlier check is still running.
				checkDeviceId();
			}
		}

	};

	/**
	 * Non-null only while a device check runs; checkDeviceId uses it to keep to one request at a
	 * time.
	 */
	private CheckDeviceId checkDeviceId_task = null;

	private RelativeLayout mNavbar;
	private ImageView mProfileImage;
	private int density;
	private BadgeView badge;

	private TextView mCancelSearch;

	/**
	 * Passed with the path and cache name to showProfilePic on each onResume; a request 11 result
	 * replaces all three, and onResume clears the path after use.
	 */
	private boolean mChangedProfilePhoto = true;
	private String mChangedProfilePath = "", mChangedProfileCacheName = "";


	private BroadcastReceiver mNewPushReceiver;

	/**
	 * Built in setupUi, registered for the local registrationComplete broadcast in onResume and
	 * unregistered in onPause.
	 */
	private BroadcastReceiver mRegistrationBroadcastReceiver;

	// - Search -
	private MySearchView mSearchLayout;
	private SearchView mSearchView;
	private AutoCompleteTextView mQueryTextView;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		System.out.println("DIMENTIONS");
		System.out.println("DIMENTIONS density: " + metrics.density);
		System.out.println("DIMENTIONS densityDpi: " + metrics.densityDpi);
		System.out.println("DIMENTIONS scaledDensity: " + metrics.scaledDensity);
		System.out.println("DIMENTIONS toString: " + metrics.toString());

		mUserId = SharedPreferencesManager.getUserId(getApplicationContext());
		// Truncated to a whole number, e.g. 2.625 becomes 2; setBadge multiplies it for the badge
		// margin.
		density = (int) getResources().getDisplayMetrics().density;

		if (savedInstanceState != null) {
			// Keeps a device already registered from being checked again after the activity is
			// recreated.
			isDeviceRegistered = savedInstanceState.getBoolean("isDeviceRegistered", false);
		}

		if (!Helper.isOnline(MainActivity.this)) {

			// Offline: show the tap-to-retry message without checking the session.
			showErrorUi(getString(R.string.msg_theres_no_internet), false);

		} else {

			if (ApplicationManager.getInstance().isLoggedIn()) {

				// Logged in: the overlay stays up while CheckSessionId confirms the session; the
				// message is not shown on this path.
				showErrorUi(getString(R.string.msg_theres_no_internet), true);

			} else if (!ApplicationManager.getInstance().isLoggedIn()) {

				// <<--- Go To Login Activity
				showAnonimous();

			} else {

				setupUi();

			}
		}

		try {
			// Best effort; any failure while clearing temp folders is ignored.
			ImageUtils.removeAllTempFolders();
		} catch (Exception e) {
		}

	}


	/**
	 * Opens the shared loop or post when Branch reports an auto deep-link launch and the intent
	 * extra io.branch.sdk.auto_linked is "true". A loop_id with stage share_loop opens the loop
	 * details screen; a post_id with one of the three share_post stages opens the discussion
	 * screen with a per-stage comment type and notification type.
	 */
	private void setBranchIODeepLinkLaunch() {

		if (Branch.isAutoDeepLinkLaunch(this)) {
			JSONObject sessionParams = Branch.getInstance().getLatestReferringParams();

			Bundle bundleExtras = getIntent().getExtras();

			// A missing extra gives null, which Boolean.parseBoolean turns into false, so nothing
			// opens.
			String auto_linked = bundleExtras.getString("io.branch.sdk.auto_linked");


			if (Boolean.parseBoolean(auto_linked) == true) {
				String stage = sessionParams.optString("~stage", "");
				String loopID = sessionParams.optString("loop_id", "");
				String postID = sessionParams.optString("post_id", "");

				// Empty ids, the optString defaults, open nothing; a non-empty id must be numeric
				// text, since Long.parseLong throws on anything else.
				if (!loopID.equals("") && stage.equals("share_loop")) {

					Intent i = new Intent(getApplicationContext(), LoopDetailsActivityNew.class);

					i.putExtra("EVENT_ID", Long.parseLong(loopID));
					startActivity(i);

				} else if (!postID.equals("")
						&& (stage.equals("share_post_photo") || stage.equals("share_post_text") || stage.equals("share_post_link"))) {

					Intent i = new Intent(getApplicationContext(), LoopDiscussActivity.class);

					i.putExtra("post_content_id", Long.parseLong(postID));

					// The default case can't be reached, because the branch above admits only
					// these three stages.
					switch (stage) {

					case "share_post_photo":
						i.putExtra("COMMENT_TYPE", 3);
						i.putExtra("notification_type", 40);
						break;

					case "share_post_text":
						i.putExtra("COMMENT_TYPE", 16);
						i.putExtra("notification_type", 80);
						break;

					case "share_post_link":
						i.putExtra("COMMENT_TYPE", 14);
						i.putExtra("notification_type", 70);
						break;

					default:
						break;
					}

					startActivity(i);

				}

			}
		}

	}


	// **************************** UI ****************************************

	private void setupUi() {
		// setupUi runs after each successful session check or login; the refresh loop, onResume
		// and onPause all use the Handler it creates here.
		refresher = new Handler();
		
		// Ties Branch sessions to the user's id as text; mUserId must be non-null here, because
		// Long.toString unboxes it.
		Branch.getInstance().setIdentity("".concat(Long.toString(mUserId)));
		
		setBranchIODeepLinkLaunch();

		try {
			// Any exception from the lookup or the refresh is ignored, so the rest of the setup
			// still runs.
			loopFollowFragment = ((LoopFollowFragment) getSupportFragmentManager().findFragmentById(R.id.mycommunitiesfragment));

			loopFollowFragment.updateTab();
		} catch (Exception e) {
		}

		// **************************** Show Content ************************************
		RelativeLayout layoutMainContent = (RelativeLayout) findViewById(R.id.layoutMainContent);
		if (layoutMainContent.getVisibility() != View.GONE) {
			// Hides the overlay that showErrorUi put over the content.
			layoutMainContent.setVisibility(View.GONE);
		}

		// ******************************************************************************

		mRegistrationBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Checks the device only once the token has been sent to the server; the receiver
				// starts listening when onResume registers it.
				boolean sentToken = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sentTokenToServer",
						false);

				if (sentToken) {
					checkDeviceId();
				}
			}
		};

		// **************************** Search ******************************************

		init();

		if (refresher != null) {
			// Starts the refresh loop at once; refresher was just created, so the check above
			// always passes here.
			refresher.post(timedTask);
		}

	}

	private void init() {
		// Binds the navbar views, keeps the SearchView expanded but unfocused, hooks it to the
		// full-screen search layout, styles its inner text view and builds the badge on the
		// profile picture.
		mNavbar = (RelativeLayout) findViewById(R.id.navbar);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mNavbar.setElevation(10);
		}

		mCancelSearch = (TextView) findViewById(R.id.cancel_search);
		mProfileImage = (ImageView) findViewById(R.id.imgNavProfilePic);

		mSearchView = (SearchView) findViewById(R.id.search_view);
		mSearchView.setQueryHint("Search Communities");
		// Expanded so the query field is always visible; focus is cleared right away so the field
		// doesn't start focused.
		mSearchView.onActionViewExpanded();
		mSearchView.clearFocus();

		mSearchLayout = (MySearchView) findViewById(R.id.search_view_full);

		mSearchLayout.init();
		mSearchLayout.setSearchView(mSearchView);
		// The search layout starts hidden and opens on the first touch or click.
		mSearchLayout.hide();

		// hack to change SearchView properties
		mQueryTextView = (AutoCompleteTextView) mSearchView.findViewById(R.id.search_src_text);

		// If the inner text view isn't found by that id, both the styling and the touch handler
		// are skipped.
		if (mQueryTextView != null) {
			mQueryTextView.setTextColor(ContextCompat.getColor(this, R.color.white));
			mQueryTextView.setPadding(2, 0, 0, 0);
			mQueryTextView.setHintTextColor(ContextCompat.getColorStateList(this, R.color.transparent_white));
			mQueryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

			mQueryTextView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// Opens search only on the first touch; returning false lets the text view
					// still handle the touch itself.
					if (!mSearchLayout.getIsSearchIsActive()) {
						mSearchLayout.show();
						toggleCancelSearch();

						v.requestFocus();

						mSearchView.onWindowFocusChanged(true);
						// Each search starts with an empty query, without submitting it.
						mSearchView.setQuery("", false);
					}

					return false;
				}
			});
		}

		RelativeLayout profilePicLayout = (RelativeLayout) findViewById(R.id.profilePicLayout);

		badge = new BadgeView(this, profilePicLayout);
		badge.setBadgePosition(1);
		// Starts at "0" because setBadge parses the current text as a number and accepts only
		// digits or "99+".
		badge.setText("0");
		badge.setBadgeBackgroundColor(ContextCompat.getColor(this, R.color.red));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			badge.setElevation(5);
		}

		// **************************** Listeners ****************************************
		initSearchListeners();

		mSearchView.setVisibility(View.VISIBLE);

	}

	private void initSearchListeners() {
		mSearchView.setOnQueryTextListener(mSearchListener);

		// Closing hides the layout and, through toggleCancelSearch, brings back the profile
		// picture and badge; false keeps the SearchView's own close handling.
		mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				mSearchLayout.hide();
				toggleCancelSearch();
				return false;
			}
		});
		mSearchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchLayout.show();
			}
		});

		mSearchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Clicks while search is already open do nothing.
				if (!mSearchLayout.getIsSearchIsActive()) {
					mSearchLayout.show();
					toggleCancelSearch();

					if (mQueryTextView != null) {
						mQueryTextView.requestFocus();
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null) {
							imm.showSoftInput(mQueryTextView, 0);
						}
					}
				}
			}
		});

	}

	// **************************** Android ****************************************

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("isDeviceRegistered", isDeviceRegistered);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returning false means no options menu is shown.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results count only when the screen returned RESULT_OK and the user is still logged in.
		if (resultCode == RESULT_OK) {
			boolean isLoginIn = ApplicationManager.getInstance().isLoggedIn();
			if (isLoginIn) {
				
				// 11 is the profile screen opened by goToProfile: it reports whether the picture
				// changed and the current notification count, e.g. 0 hides the badge and 4 sets
				// its text to "4".
				if (requestCode == 11) {
					if (data != null) {
						mChangedProfilePhoto = data.getBooleanExtra("changed_profile_picture", false);
						mChangedProfilePath = data.getStringExtra("chosen_photo_path");
						mChangedProfileCacheName = data.getStringExtra("chosen_photo_cache_name");

						notifications = data.getIntExtra("llNotifications", 0);

						if (badge != null) {
							if (notifications > 0) {
								// The text stays plain digits, which setBadge needs when it parses
								// it on the next refresh.
								badge.setText(String.valueOf(notifications));
							} else {
								badge.hide();
							}
						}

					}
				}

				// 5090 names a row of this list by index; only an unfollow (followStatus false)
				// removes the row, and a missing index (-1) does nothing.
				if (requestCode == 5090) {
					if (data != null) {
						int listIndex = data.getIntExtra("listIndex", -1);
						boolean followStatus = data.getBooleanExtra("followStatus", false);

						if (listIndex != -1) {
							if (followStatus == false) {
								try {
									if (loopFollowFragment != null) {
										loopFollowFragment.unfollowAndRemoveFromList(listIndex);
									}
								} catch (Exception e) {
								}
							}
						}

					}
				}

				// 7089 is the discover screen opened by goToDiscoverCommunities; any one of its
				// three signals reloads the followed list.
				if (requestCode == 7089) {
					if (data != null) {
						int listIndex = data.getIntExtra("listIndex", -1);
						boolean searchfollowStatus = data.getBooleanExtra("searchfollowStatus", false);
						boolean updateFollowUnfollow = data.getBooleanExtra("updateFollowUnfollow", false);

						// listIndex is a row of the Discover list, not of this one: the list is reloaded
						try {
							if ((listIndex != -1 || searchfollowStatus == true || updateFollowUnfollow == true) && loopFollowFragment != null) {
								loopFollowFragment.updateTab();
							}
						} catch (Exception e) {
						}


					}
				}


				// 5689 reloads the followed list only when the search reports a follow status of
				// true.
				if (requestCode == 5689) {
					if (data != null) {
						boolean mSearchLoopFollowStatus = data.getBooleanExtra("searchfollowStatus", false);

						if (mSearchLoopFollowStatus == true) {

							try {
								if (loopFollowFragment != null) {
									loopFollowFragment.updateTab();
								}
							} catch (Exception e) {
							}
						}

					}
				}

			}

		}

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back online after the app was opened offline: the session check that sets up home
		if (refresher == null && Helper.isOnline(MainActivity.this)) {
			showErrorUi(getString(R.string.msg_theres_no_internet), true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!Helper.isOnline(MainActivity.this)) {
			// Hands over to showErrorUi's session check, as onCreate does for a logged-in user.
			showErrorUi(getString(R.string.msg_theres_no_internet), true);

		} else {

			// **************************** Show Content ************************************
			RelativeLayout layoutMainContent = (RelativeLayout) findViewById(R.id.layoutMainContent);
			if (layoutMainContent.getVisibility() != View.GONE) {
				layoutMainContent.setVisibility(View.GONE);
			}

			// ******************************************************************************
			if (refresher != null) {
				// refresher is null until setupUi has run, so this restarts the loop only after a
				// pause; onPause stopped it.
				refresher.post(timedTask);
			}


			if (loopFollowFragment != null) {
				loopFollowFragment.updateTab();
			}


			if (mRegistrationBroadcastReceiver != null) {
				// Paired with the unregister in onPause, so the receiver only listens while this
				// screen is in front.
				LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
						new IntentFilter("registrationComplete"));
			}

			// **************************** Search ****************************************

			if (mSearchLayout != null) {
				if (!mSearchLayout.getIsSearchIsActive()) {
					// While search is open the profile picture is hidden, so it is refreshed only
					// with search closed; clearing the path means the next resume passes an empty
					// one unless a profile result sets it again.
					ApplicationManager.getInstance().showProfilePic(this, mChangedProfilePhoto, mChangedProfilePath, mChangedProfileCacheName);

					mChangedProfilePath = "";
				}
			}

		}

		try {
			// Pairs with clearRequestQueue in onStop and in the memory callbacks.
			ApplicationManager.getInstance().resetRequestQueue();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		if (mRegistrationBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
		}

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mNewPushReceiver);

		super.onPause();
		if (refresher != null) {
			// Stops both halves of the loop: the pending tick is removed and the running request
			// cancelled, so neither can post another tick.
			refresher.removeCallbacks(timedTask);
		}

		if (current_ref != null) {
			current_ref.cancel(true);
			current_ref = null;
		}

	}

	@Override
	protected void onStop() {
		super.onStop();

		try {
			// Pending network requests are dropped while the screen is hidden; onResume resets the
			// queue.
			ApplicationManager.getInstance().clearRequestQueue();
		} catch (Exception e) {
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			// Best effort; cleanup errors are ignored.
			ImageUtils.removeDataTempPictureFolder(getApplicationContext());

		} catch (Exception e) {
		}

	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public void onTrimMemory(int level) {
		try {
			super.onTrimMemory(level);
		} catch (Exception e) {
		}

		try {
			ApplicationManager.getInstance().clearRequestQueue();
		} catch (Exception e) {
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		try {
			ApplicationManager.getInstance().clearRequestQueue();
		} catch (Exception e) {
		}
	}

	@Override
	public void onBackPressed() {
		if (mSearchLayout != null) {
			// Back first closes an open search, with the same steps as onCancelSearch, and leaves
			// the screen only when no search is open.
			if (mSearchLayout.getIsSearchIsActive()) {
				mSearchLayout.hide();
				mSearchView.setQuery("", false);
				mSearchView.clearFocus();
				toggleCancelSearch();
			} else {
				finish();
			}
		} else {
			finish();
		}

	}

	public void goToProfile(View v) {
		if (mUserId != 0) {
			Intent i = new Intent(this, UserProfile.class);
			i.putExtra("USER_ID", mUserId);
			// Counters from the last refresh go to the profile screen; onActivityResult reads its
			// result under request 11.
			i.putExtra("MESSAGES_NOTIFICATIONS_COUNTER", mMessagesNotifications);
			i.putExtra("NOTIFICATIONS_COUNTER", notifications);

			i.putExtra("profile_picture_url", SharedPreferencesManager.getProfilePictureUrl(getApplicationContext()));
			i.putExtra("profile_first_name", SharedPreferencesManager.getFirstName(getApplicationContext()));
			i.putExtra("profile_last_name", SharedPreferencesManager.getLastName(getApplicationContext()));

			startActivityForResult(i, 11);

			overridePendingTransition(R.anim.right_in, R.anim.left_out);

		}

	}

	public void goToDiscoverCommunities(View v) {

		Intent i = new Intent(this, DiscoverCommunities.class);
		i.putExtra("USER_ID", mUserId);
		// The result is read under 7089 in onActivityResult.
		startActivityForResult(i, 7089);

		overridePendingTransition(R.anim.slide_up_dialog, R.anim.slide_out_down);
	}

	// **************************** Search ********************************************

	public void onCancelSearch(View v) {
		// Called from the cancel view; the same steps back takes with search open.
		mSearchLayout.hide();
		mSearchView.setQuery("", false);
		mSearchView.clearFocus();

		toggleCancelSearch();
	}

	/**
	 * Shows the full-screen overlay, which takes every touch. With checkSessionNow, a logged-in
	 * user gets CheckSessionId at once with text and spinner hidden, and a logged-out user goes to
	 * login. Otherwise msg and a tap-to-retry line are shown, and the tap decides the same way but
	 * shows the spinner while the check runs.
	 */
	private void showErrorUi(String msg, boolean checkSessionNow) {


		final RelativeLayout layoutMainContent = (RelativeLayout) findViewById(R.id.layoutMainContent);
		layoutMainContent.setVisibility(View.VISIBLE);

		// Swallow touches so the content underneath can't be used
		layoutMainContent.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		final TextView txtErrorMsg = (TextView) findViewById(R.id.txtErrorMsg);
		final ProgressBar progressSplash = (ProgressBar) findViewById(R.id.progressSplash);
		progressSplash.setVisibility(View.INVISIBLE);

		if (checkSessionNow == true) {

			if (ApplicationManager.getInstance().isLoggedIn()) {
				txtErrorMsg.setVisibility(View.INVISIBLE);
				progressSplash.setVisibility(View.INVISIBLE);

				new CheckSessionId(layoutMainContent).execute();

			} else {
				goToLoginActivity();
			}

		} else {
			// Html.fromHtml turns the <br> into a line break between the message and the retry
			// hint.
			txtErrorMsg.setText(Html.fromHtml(msg.concat("<br>").concat(
					getString(R.string.text_tap_here_to_try_again))));
			txtErrorMsg.setVisibility(View.VISIBLE);
			txtErrorMsg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (Helper.isOnline(MainActivity.this)) {

						if (ApplicationManager.getInstance().isLoggedIn()) {
							txtErrorMsg.setVisibility(View.INVISIBLE);
							progressSplash.setVisibility(View.VISIBLE);

							new CheckSessionId(layoutMainContent).execute();

						} else {
							goToLoginActivity();
						}

					} else {

						txtErrorMsg.setVisibility(View.INVISIBLE);
						progressSplash.setVisibility(View.VISIBLE);

						// Still offline: the check fails and brings the message back to tap again
						new CheckSessionId(layoutMainContent).execute();

					}

				}
			});
		}
	}

	private void goToLoginActivity() {

		// finish comes before the login screen starts, so this screen leaves the back stack.
		finish();
		Intent i = new Intent(MainActivity.this, LoginActivity.class);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		startActivity(i);

	}

	/**
	 * Same as goToLoginActivity without the fade; onCreate uses it when the user is not logged in.
	 */
	private void showAnonimous() {

		finish();
		Intent i = new Intent(MainActivity.this, LoginActivity.class);
		startActivity(i);

	}

	// **************************** Communication ****************************************

	private void checkDeviceId() {
		// With a check already running, or with an empty token, this does nothing; the next tick
		// or a registrationComplete broadcast tries again.
		if (checkDeviceId_task == null) {
			String token = ApplicationManager.getInstance().getToken();
			if (!token.equals("")) {
				final String query = new PostRequest()
						.addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext()))
						.addPostEntity("token", token)
						.addPostEntity("platform", 2).getPost();

				checkDeviceId_task = new CheckDeviceId();
				checkDeviceId_task.execute(query);
			}
		}
	}

	private void dataRefresher() {
		final String query = new PostRequest()
				.addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext())).getPost();

		// Replaces current_ref, so onPause always cancels the latest request.
		current_ref = new DataRefresher();
		current_ref.execute(query);
	}

	/**
	 * Confirms the stored session by asking for the notification count, the same call the refresh
	 * loop makes. It maps the answer to 1 for valid, 2 for expired and -1 for any other failure or
	 * exception, and hides the overlay it was given once setup succeeds.
	 */
	private class CheckSessionId extends AsyncTask<JSONObject, Void, Integer> {

		private RelativeLayout layoutMainContent;

		public CheckSessionId(RelativeLayout layoutMainContent) {
			this.layoutMainContent = layoutMainContent;
		}

		@Override
		protected Integer doInBackground(JSONObject... params) {
			try {
				final String query = new PostRequest()
						.addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext())).getPost();

				JSONResponse response = JSONResponse.post(Constants.USERS_URL.concat("/getUserNotificationsCount"), query);

				// Error code 1 means the session has expired
				if (response.hasServerError()) {
					if (response.getError().getCode() == 1) {
						return 2;
					}
				}

				return response.isSuccessfull() ? 1 : -1;
			} catch (Exception e) {
				return -1;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 1) {
				// 1: build the home screen and drop the overlay.
				setupUi();
				layoutMainContent.setVisibility(View.GONE);

				ApplicationManager.getInstance().showProfilePic(MainActivity.this, true);
			} else if (result == 2) {
				// 2: log in again with the stored email and password plus the device token, so an
				// expired session is renewed without the login screen.
				final String query = new PostRequest().addPostEntity("password",
						SharedPreferencesManager.getProfilePassword(getApplicationContext()))
						.addPostEntity("email", SharedPreferencesManager.getProfileUsername(getApplicationContext()))
						.addPostEntity("token", ApplicationManager.getInstance().getToken())
						.addPostEntity("platform", 2).getPost();

				new Login(layoutMainContent, SharedPreferencesManager.getProfilePassword(getApplicationContext())).execute(query);
			} else {
				// Any other result shows the tap-to-retry message.
				showErrorUi(getString(R.string.msg_theres_no_internet), false);
			}
		}

	}

	/**
	 * Sends the device token with the session id; success marks the device registered. Either way
	 * the guard field is cleared so a later tick may try again.
	 */
	private class CheckDeviceId extends AsyncTask<String, Void, Integer> {

		private JSONResponse response;

		@Override
		protected Integer doInBackground(String... params) {
			response = JSONResponse.post(Constants.USERS_URL.concat("/checkDeviceId"), params[0]);
			return response.isSuccessfull() ? 1 : -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 1) {
				isDeviceRegistered = true;
			}
			checkDeviceId_task = null;
		}

	}

	/**
	 * One tick of the notification poll; onPostExecute reads the counts and schedules the next
	 * tick.
	 */
	private class DataRefresher extends AsyncTask<String, Void, Integer> {

		private JSONResponse response;

		@Override
		protected Integer doInBackground(String... params) {
			this.response = JSONResponse.post(Constants.USERS_URL.concat("/getUserNotificationsCount"), params[0]);
			return this.response.isSuccessfull() ? 1 : -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// A cancelled task stops the loop: it neither updates the badge nor schedules another
			// tick.
			if (!this.isCancelled()) {
				if (result == 1) {
					JSONObject root = this.response.getObjectResponse();
					try {
						// e.g. #total 12 and #ofConversations 3 give a badge of 12 and a messages
						// counter of 3 for the profile screen; a missing key hides the badge.
						notifications = root.getInt("#total");
						mMessagesNotifications = root.getInt("#ofConversations");

						setBadge();

					} catch (JSONException e) {
						badge.hide();
					}
				} else {
					badge.hide();
				}
				// Next tick 15 seconds after this response, whether or not it succeeded.
				refresher.postDelayed(timedTask, 15000L);
			}
		}

	}

	/**
	 * Shows notifications on the badge unless search is open or the count is 0, and caps the text
	 * at "99+". The text from before the update is read back as a number, with "99+" taken as 99.
	 */
	private void setBadge() {
		String text = badge.getText().toString();
		int currentValue;

		if (text.equals("99+")) {
			currentValue = 99;
		} else {
			currentValue = Integer.parseInt(text);
		}

		if (notifications > 0 && !mSearchLayout.getIsSearchIsActive()) {
			if (notifications > 99) {
				// The horizontal margin shrinks as digits grow: with density 3, a count of 7 gives
				// 30, 42 gives 15 and 150 gives 3; the other value stays 10.
				badge.setBadgeMargin(density, 10);
				badge.setText("99+");
			} else {
				if (notifications > 9) {
					badge.setBadgeMargin(5 * density, 10);
				} else {
					badge.setBadgeMargin(10 * density, 10);
				}
				badge.setText(String.valueOf(notifications));
			}

			// The condition reduces to currentValue < notifications, true for 3 to 5 but not for 5
			// to 3; from "99+", any count above 99 passes true.
			badge.show((currentValue != notifications && currentValue < notifications));
		} else {
			badge.hide();
		}
	}

	/**
	 * Matches the navbar to the search state: while search is open, the cancel text replaces the
	 * profile picture and badge; when it closes, the picture returns and setBadge redraws the
	 * badge from the last counts.
	 */
	private void toggleCancelSearch() {
		if (mSearchLayout.getIsSearchIsActive()) {
			mCancelSearch.setVisibility(View.VISIBLE);

			mProfileImage.setVisibility(View.GONE);
			badge.hide();
		} else {
			mCancelSearch.setVisibility(View.GONE);
			mProfileImage.setVisibility(View.VISIBLE);

			setBadge();
		}
	}

	/**
	 * Forwards text changes and submits to the search layout; returning true tells the SearchView
	 * the listener handled them.
	 */
	private SearchView.OnQueryTextListener mSearchListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String s) {
			if (mSearchLayout != null) {
				mSearchLayout.onQueryTextSubmit(s);
			}

			return true;
		}

		@Override
		public boolean onQueryTextChange(String s) {
			if (mSearchLayout != null) {
				mSearchLayout.onQueryTextChange(s);
			}

			return true;
		}
	};

	/**
	 * Logs in again with the stored credentials after CheckSessionId finds the session expired. On
	 * success it rebuilds the stored user from the reply, required fields first and optional ones
	 * only when present, then sets up the home screen. Any failure, including a missing required
	 * field, sends the user to the login screen.
	 */
	private class Login extends AsyncTask<String, Void, Integer> {

		private JSONResponse response = null;
		private JSONObject user;

		private RelativeLayout layoutMainContent;
		/**
		 * Taken from the caller because the stored user keeps it; the reply is not read for it.
		 */
		private final String password;

		public Login(RelativeLayout layoutMainContent, String pass) {
			this.layoutMainContent = layoutMainContent;
			this.password = pass;
		}

		@Override
		protected Integer doInBackground(String... params) {
			response = JSONResponse.post(Constants.SESSION_URL.concat("/login"), params[0]);

			return response.isSuccessfull() ? 1 : -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result == 1) {
				try {
					user = response.getObjectResponse().getJSONObject("user");
					User loggedUser = new User();
					loggedUser.sessionId = response.getObjectResponse().getString("sessionId");
					loggedUser.id = user.getLong("id");
					loggedUser.email = user.getString("email");
					loggedUser.password = password;
					// The reply's relative picture path is joined to a fixed base address.
					loggedUser.profilePicURL = "http://static.app.example/".concat(user.getString("profile_pic_url"));

					if (user.has("verified")) {
						loggedUser.verified = user.getBoolean("verified");
					}
					if (user.has("active")) {
						loggedUser.active = user.getBoolean("active");
					}
					if (user.has("lastname")) {
						loggedUser.lastName = user.getString("lastname");
					}
					if (user.has("firstname")) {
						loggedUser.firstName = user.getString("firstname");
					}
					if (user.has("lastphotochange")) {
						loggedUser.lastphotochange = user.getLong("lastphotochange");
					}
					if (user.has("phone")) {
						loggedUser.phone = user.getString("phone");
					}
					if (user.has("countryCode")) {
						loggedUser.countryCode = user.getString("countryCode");
					}

					Branch.getInstance().setIdentity("".concat(Long.toString(loggedUser.id)));
					// Stored before setupUi, so the refresh loop that setupUi starts sends the new
					// session id.
					SharedPreferencesManager.storeCredentials(getApplicationContext(), loggedUser);

					setupUi();

					layoutMainContent.setVisibility(View.GONE);

				} catch (JSONException e) {
					e.printStackTrace(System.out);
					// A malformed reply clears the saved preferences, so the login screen starts
					// fresh.
					SharedPreferencesManager.clearPreferences(getApplicationContext());
					goToLoginActivity();
				}

			} else {
				goToLoginActivity();
			}
		}

	}



}
