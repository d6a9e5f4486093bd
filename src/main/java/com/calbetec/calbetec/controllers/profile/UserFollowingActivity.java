/*
 * Lists the loops a user follows, one page at a time, with swipe-to-refresh and endless scrolling.
 * Each page is fetched by a GetFollowers task that posts the session id, the page number and, when
 * known, the user id. The loops it returns are appended to followedLoops, which the adapter shows.
 * search_task also serves as a busy flag: a request starts only while it is null, and
 * onPostExecute clears it. Opening a loop uses request code 5690, and the returned follow status
 * is passed with the row index to the adapter. Leaving by back, home or goBack sets a result
 * holding the number of loops now in the list.
 */
package com.calbetec.calbetec.controllers.profile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.adapters.EndlessScrollArrayAdapter;
import com.calbetec.calbetec.adapters.FollowingAdapter;
import com.calbetec.calbetec.classes.Loop;
import com.calbetec.calbetec.classes.User;
import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.controllers.LoopDetailsActivityNew;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.utils.Constants;
import com.calbetec.calbetec.utils.EndlessScrollListener;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFollowingActivity extends NotifiableActionBarActivity {

	/**
	 * -1 means no user id was given. In that case the request carries no userId field.
	 */
	private long mUserId = -1;
	/**
	 * Stays 0 unless it is passed in. It is copied into every loop that is parsed.
	 */
	private int mUserRole;

	/**
	 * The last page requested, counting from 1. It is rolled back when that page fails or comes
	 * back empty.
	 */
	private int page = 1;
	private ListView listFollowing;
	/**
	 * Not null while a request is in flight. getFollowers and onLoadMore do nothing until it is
	 * null again.
	 */
	private GetFollowers search_task = null;
	private ArrayList<Loop> followedLoops;
	private FollowingAdapter adapter;
	private SwipeRefreshLayout swipeLayout;

	// @formatter:off
	/*********************************************************
	 * 
	 * ACTIVITY LIFECYCLE ROUTINES
	 * 
	 *********************************************************/
	// @formatter:on

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_following);

		// The saved state is read only when the intent carries no extras at all. Extras that lack
		// a key leave that field at its default.
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("USER_ID")) {
				mUserId = getIntent().getExtras().getLong("USER_ID");
			}
			if (getIntent().getExtras().containsKey("userRole")) {
				mUserRole = getIntent().getExtras().getInt("userRole");
			}
		} else if (savedInstanceState != null) {
			mUserId = savedInstanceState.getLong("USER_ID");
			mUserRole = savedInstanceState.getInt("userRole");
		}
		initBlueToolbar();

		setTitle(getResources().getString(R.string.loop_following));
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
		listFollowing = (ListView) findViewById(R.id.scrollViewFollowingList);
		listFollowing.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				final View clicked = arg1;
				final int index = arg2;
				Intent i = new Intent(UserFollowingActivity.this,
						LoopDetailsActivityNew.class);
				// The holder's loop and the row position go to the details screen. The position
				// comes back as listIndex in onActivityResult.
				FollowingAdapter.LoopHolder h = (FollowingAdapter.LoopHolder) clicked
						.getTag();
				Loop loop = h.loop;
				i.putExtra("loop_details", loop);
				i.putExtra("listIndex", index);
				startActivityForResult(i, 5690);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
		listFollowing.setOnScrollListener(new EndlessScrollListener() {
			@Override
			public void onLoadMore(int the_page, int totalItemsCount) {
				// Triggered only when new data needs to be appended to
				// the list
				if (search_task == null) {
					if (listFollowing.getAdapter() != null) {
						// This assumes the adapter is an EndlessScrollArrayAdapter. After an empty
						// page its last row is turned off, and scrolling then stops asking for
						// more.
						if (((EndlessScrollArrayAdapter) listFollowing
								.getAdapter()).isLastRowEnabled()) {
							// The page is advanced before the request and stepped back if that
							// page returns no loops or fails.
							page++;
							// For example, page 2 becomes 3. If page 3 is empty or fails,
							// onPostExecute sets it back to 2.
							getFollowers();
						}
					}
				}
			}
		});
		followedLoops = new ArrayList<Loop>();
		adapter = new FollowingAdapter(this, R.layout.my_following_list_item,
				followedLoops);
		listFollowing.setAdapter(adapter);

		// Set it to reload mode i.e. what is done if the user try to reload the
		// listView i.e. get new events
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Load Data here. A next-page request still running is dropped, so page 1 is
				// sent and its late rows cannot fill the cleared list.
				if (search_task != null) {
					search_task.cancel(true);
					search_task = null;
				}
				// The page, the list and the adapter are reset together before the first page is
				// requested again.
				page = 1;
				followedLoops.clear();
				adapter.notifyDataSetChanged();
				getFollowers();
			}
		});

		getFollowers();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The result is set before finish, so the caller receives the count.
		updateNumFollowedLoopsOnActivity();
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu resource is inflated here.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		boolean result = true;
		switch (id) {
		case android.R.id.home:
			updateNumFollowedLoopsOnActivity();
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("USER_ID", mUserId);
		outState.putInt("userRole", mUserRole);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The data intent is checked for null before any extra is read.
		if (resultCode == RESULT_OK && data != null) {
			switch (requestCode) {

			case 5690:
				// A missing listIndex gives -1, and the adapter is then left unchanged.
				int list_index = data.getIntExtra("listIndex", -1);
				final boolean followStatus = data.getBooleanExtra(
						"followStatus", false);
				if (list_index != -1) {
					if (adapter != null) {
						adapter.removeOnUnfollowLoop(list_index, followStatus);
					}
				}
				break;
			default:
				break;
			}
		}
	}

	// @formatter:off
	/*********************************************************
	 * 
	 * CLICK LISTENER ROUTINES
	 * 
	 *********************************************************/
	// @formatter:on

	public void goBack(View v) {
		updateNumFollowedLoopsOnActivity();
		finish();
	}

	// @formatter:off
	/*********************************************************
	 * 
	 * UTILITY ROUTINES
	 * 
	 *********************************************************/
	// @formatter:on

	private void updateNumFollowedLoopsOnActivity() {
		Intent returnIntent = new Intent();
		// The count is the size of the list of loops loaded so far, not a total from the server.
		returnIntent.putExtra("following_loops_counter",
				followedLoops.size());
		setResult(RESULT_OK, returnIntent);
	}

	// @formatter:off
	/*********************************************************
	 * 
	 * BACKGROUND HTTP REQUEST ROUTINES
	 * 
	 *********************************************************/
	// @formatter:on

	private void getFollowers() {
		// This returns without doing anything while a request is running, so at most one page is
		// loaded at a time.
		if (search_task == null) {
			PostRequest postRequest = new PostRequest()
					.addPostEntity(
							"sessionId",
							SharedPreferencesManager
									.getSessionId(getApplicationContext()))
					.addPostEntity("page", page);

			if (mUserId != -1) {
				postRequest.addPostEntity("userId", mUserId);
			}

			search_task = new GetFollowers();
			search_task.execute(postRequest.getPost());
		}
	}

	public class GetFollowers extends AsyncTask<String, Void, Integer> {

		private JSONResponse response;

		@Override
		protected Integer doInBackground(String... params) {
			int result = -1;
			// Returns 1 only when the response reports success, and -1 otherwise.
			response = JSONResponse.post(Constants.EVENT_URL
					.concat("/getFollowedLoops"), params[0]);
			if (response.isSuccessfull()) {
				result = 1;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// A cancelled task changes nothing here. onRefresh has already set search_task to null
			// before starting its own request.
			if (!isCancelled() && !UserFollowingActivity.this.isFinishing()) {
				if (result == 1) {
					try {
						JSONArray jsLoops = response.getObjectResponse()
								.getJSONArray("Loops");
						// An empty page rolls the page back. For example, page 4 becomes 3 again,
						// and the last row is turned off so scrolling stops requesting.
						if (jsLoops.length() == 0) {
							page--;
							adapter.enableLastRow(false);
						}
						int length = jsLoops.length();
						for (int i = 0; i < length; i++) {

							JSONObject theLoop = jsLoops.getJSONObject(i);
							Loop loop = new Loop();

							if (theLoop.has("id")) {
								loop.id = theLoop.getLong("id");
							}

							if (theLoop.has("eventPictureId")) {
								loop.eventPictureId = theLoop
										.getLong("eventPictureId");
							}

							if (theLoop.has("eventPicture")) {
								loop.eventPicture = theLoop
										.getString("eventPicture");
							}

							if (theLoop.has("newPosts")) {
								loop.newPosts = theLoop.getInt("newPosts");
							}
							if (theLoop.has("canInvite")) {
								loop.canInvite = theLoop.getBoolean("canInvite");
							}

							// favorite and followed are set to true whenever the key is present.
							// The value in the JSON is not read.
							if (theLoop.has("favorite")) {
								loop.favorite = true;
							}

							if (theLoop.has("followed")) {
								loop.followed = true;
							}

							// Each category entry is an object, and only its name is kept.
							if (theLoop.has("categories")) {
								loop.categories = new ArrayList<String>();
								JSONArray categories = theLoop
										.getJSONArray("categories");
								for (int k = 0; k < categories.length(); k++) {
									loop.categories.add(categories
											.getJSONObject(k).getString("name"));
								}
							}

							if (theLoop.has("name")) {
								loop.name = theLoop.getString("name");
							}

							if (theLoop.has("description")) {
								loop.description = theLoop
										.getString("description");
							}

							if (theLoop.has("creator")) {
								loop.creator = new User();
								JSONObject loopCreator = theLoop
										.getJSONObject("creator");

								if (loopCreator.has("id")) {
									loop.creator.id = loopCreator.getLong("id");
								}

								if (loopCreator.has("profile_pic_id")) {
									loop.creator.profile_pic_id = loopCreator
											.getLong("profile_pic_id");
								}

								if (loopCreator.has("profile_pic_category")) {
									loop.creator.profile_pic_category = loopCreator
											.getInt("profile_pic_category");
								}

								if (loopCreator.has("profile_pic_url")) {
									loop.creator.profile_pic_url = loopCreator
											.getString("profile_pic_url");
								}

								if (loopCreator.has("zipcode")) {
									loop.creator.zipcode = loopCreator
											.getString("zipcode");
								}

								if (loopCreator.has("state")) {
									loop.creator.state = loopCreator
											.getString("state");
								}

								if (loopCreator.has("firstname")) {
									loop.creator.firstName = loopCreator
											.getString("firstname");
								}

								if (loopCreator.has("lastname")) {
									loop.creator.lastName = loopCreator
											.getString("lastname");
								}

								if (loopCreator.has("city")) {
									loop.creator.city = loopCreator
											.getString("city");
								}
							}

							if (theLoop.has("privacy")) {
								loop.privacy = theLoop.getString("privacy");

							}
							if (theLoop.has("invitePrivacy")) {
								loop.invitePrivacy = theLoop
										.getString("invitePrivacy");
							}

							if (theLoop.has("creationtime")) {
								loop.creationtime = theLoop
										.getLong("creationtime");
							}

							if (theLoop.has("userStatus")) {
								loop.userStatus = theLoop.getInt("userStatus");
							}

							if (theLoop.has("totalNumberOfFollowers")) {
								loop.totalNumberOfFollowers = theLoop
										.getInt("totalNumberOfFollowers");
							}

							// The role comes from the intent, not from the JSON, so every loop
							// gets the same value.
							loop.userRole = mUserRole;

							if (theLoop.has("userStars")) {
								loop.userStars = theLoop.getInt("userStars");
							}

							followedLoops.add(loop);
						}
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
					}

				} else {
					// A failed request rolls the page back, so the next scroll asks for the same
					// page again.
					page--;
				}
				// Clearing the task here lets the next getFollowers call or scroll start a new
				// request.
				search_task = null;
				swipeLayout.setRefreshing(false);
			}
		}
	}

}
