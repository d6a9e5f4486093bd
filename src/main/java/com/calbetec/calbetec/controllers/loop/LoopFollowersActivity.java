/*
 * Lists the members following one loop, a page at a time, with the count in the title; tapping a
 * row opens that user's profile. onCreate reads the loop id and count from the intent or saved
 * state, attaches an empty FriendAdapter and requests page 1. The endless scroll listener asks for
 * the next page only while no request runs and the adapter's last row is enabled. Each
 * GetLoopFollowers task appends the returned followers to the shared list, and an empty page turns
 * the last row off so scrolling stops loading.
 */
package com.calbetec.calbetec.controllers.loop;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.adapters.EndlessScrollArrayAdapter;
import com.calbetec.calbetec.adapters.FriendAdapter;
import com.calbetec.calbetec.classes.Friend;
import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.controllers.profile.UserProfile;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.utils.Constants;
import com.calbetec.calbetec.utils.EndlessScrollListener;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoopFollowersActivity extends NotifiableActionBarActivity {

	private FriendAdapter adapter;

	private ArrayList<Friend> friends;
	/**
	 * One-based page number sent to the server; raised before each extra load and lowered when
	 * that page comes back empty or fails, so the next load asks for the same number again.
	 */
	private int mPage = 1;

	private ListView listViewFriends;

	private ProgressBar progressBar;

	private long mLoopId;
	private long mLoopFollowersCount;

	/**
	 * Non-null while a page request runs; both the scroll listener and getLoopFolloers check it to
	 * avoid overlapping loads.
	 */
	private GetLoopFollowers search_task = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loop_followers_activity);

		// From Lollipop on, the window draws the status bar background itself, using the
		// transparent colour resource.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().setStatusBarColor(getResources().getColor(R.color.transparent_background));
		}

		// Missing extras leave the loop id and the count at zero.
		if (savedInstanceState == null) {
			if (getIntent().getExtras() != null) {
				if (getIntent().getExtras().containsKey("EVENT_ID")) {
					mLoopId = getIntent().getExtras().getLong("EVENT_ID");
				}
				if (getIntent().getExtras().containsKey("LOOP_FOLLOWERS_COUNT")) {
					mLoopFollowersCount = getIntent().getExtras().getLong("LOOP_FOLLOWERS_COUNT");
				}
			}
		} else {
			mLoopId = savedInstanceState.getLong("EVENT_ID");
			mLoopFollowersCount = savedInstanceState.getLong("LOOP_FOLLOWERS_COUNT");

		}

		initBlueToolbar();

		String followers_text = getResources().getString(R.string.text_memebers);
		String final_title;

		// A count of 1 gives "1 Member"; any other value, including 0, uses the string resource,
		// so 5 gives "5 " followed by that text.
		if (mLoopFollowersCount == 1) {
			final_title = (Long.toString(mLoopFollowersCount)).concat(" Member");
		} else {
			final_title = (Long.toString(mLoopFollowersCount)).concat(" ").concat(followers_text);
		}

		setTitle(final_title);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		listViewFriends = (ListView) findViewById(R.id.listViewFriends);
		listViewFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Intent i = new Intent(LoopFollowersActivity.this,
						UserProfile.class);
				// The user id comes from the holder that FriendAdapter stores as the row view's
				// tag.
				i.putExtra(
						"USER_ID",
						((FriendAdapter.FriendHolder) (view.getTag())).friend.id);
				startActivity(i);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
		listViewFriends.setOnScrollListener(new EndlessScrollListener() {
			@Override
			public void onLoadMore(int the_page, int totalItemsCount) {
				// The listener's own page argument is ignored; mPage is advanced only when idle
				// and while the adapter's last row is enabled.
				if (search_task == null) {
					if (listViewFriends.getAdapter() != null) {
						if (((EndlessScrollArrayAdapter) listViewFriends
								.getAdapter()).isLastRowEnabled()) {
							mPage++;
							getLoopFolloers();
						}
					}
				}
			}
		});
		friends = new ArrayList<Friend>();

		adapter = new FriendAdapter(this, R.layout.my_loop_followers_list_item,
				friends);
		listViewFriends.setAdapter(adapter);
		getLoopFolloers();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.loop_discuss_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status;

		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		switch (id) {
		case android.R.id.home:
			finish();

			status = true;
			break;
		default:
			status = super.onOptionsItemSelected(item);

			break;
		}

		return status;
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
		finish();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putLong("EVENT_ID", mLoopId);
		outState.putLong("LOOP_FOLLOWERS_COUNT", mLoopFollowersCount);
	}

	/**
	 * Back button click listener.
	 * @param v
	 */
	public void back(View v) {
		finish();
	}

	public void openUserProfile(View v)
    {
    }

	/**
	 * Get loop users.
	 */
	private void getLoopFolloers() {
		if (search_task == null) {
			// Request body: session id, the loop id sent as "eventId", and the current page.
			String postRequest = new PostRequest()
					.addPostEntity(
							"sessionId",
							SharedPreferencesManager
									.getSessionId(getApplicationContext()))
					.addPostEntity("eventId", mLoopId)
					.addPostEntity("page", mPage).getPost();

			search_task = new GetLoopFollowers();
			search_task.execute(postRequest);
		}
	}

	public class GetLoopFollowers extends AsyncTask<String, Void, Integer> {
		private JSONResponse response;

		@Override
		protected Integer doInBackground(String... params) {
			// 1 marks a successful response, -1 an exception or unsuccessful reply; onPostExecute
			// reads the data from the response field.
			int results = -1;

			try {
				response = JSONResponse.post(Constants.EVENT_URL
						+ "/getLoopFollowers", params[0]);
				if (response.isSuccessfull()) {
					results = 1;
				}
			} catch (Exception ex) {
				results = -1;
			}

			return results;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (result == 1) {
				try {
					JSONObject res = response.getObjectResponse();

					if (res.has("followers")) {
						JSONArray followers = res.getJSONArray("followers");
						// An empty page means there are no more followers: mPage steps back and
						// the loading row is turned off so the scroll listener stops asking.
						if (followers.length() == 0) {
							mPage--;
							adapter.enableLastRow(false);
						}
						for (int i = 0, l = followers.length(); i < l; i++) {
							JSONObject f = followers.getJSONObject(i);
							Friend friend = new Friend();
							// followerId and id both take the server's "id"; userRole and
							// userStars are optional and keep their defaults when absent.
							friend.followerId = f.getLong("id");

							friend.id = f.getLong("id");
							friend.name = f.getString("firstname").concat(" ")
									.concat(f.getString("lastname"));
							friend.imagePath = f.getString("profile_pic_url");
							friend.city = f.getString("city");
							friend.state = f.getString("state");
							friend.zipcode = f.getString("zipcode");
							
							if (f.has("userRole")) {
								friend.userRole = f.getInt("userRole");
							}
							if (f.has("userStars")) {
								friend.userStars = f.getInt("userStars");
							}
							
							friends.add(friend);
						}
                    }
                    // The adapter wraps the same friends list, so notifying it shows the appended
                    // rows; the spinner is replaced by the list after the first page.
                    adapter.notifyDataSetChanged();

                    progressBar.setVisibility(View.GONE);
                    listViewFriends.setVisibility(View.VISIBLE);
                } catch (JSONException e) {

                }
            } else {
                // A failed page is asked for again by the next load.
                mPage--;
            }

            // Clearing the task last lets the scroll listener request the next page.
            search_task = null;
        }
    }
}
