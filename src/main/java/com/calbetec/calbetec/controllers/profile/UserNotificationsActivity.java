/*
 * Shows the signed-in user's notifications in a two-group expandable list and lets the user act on
 * them. onCreate hands an empty header list and child map to the adapter and starts a fetch;
 * GetUserNotifications posts the session id, parses the reply into a friend-request group and an
 * other-notifications group, refills those same collections in place and expands every group.
 * Adapter callbacks open profile, loop and discussion screens, or start background tasks that
 * accept or reject a friend request or follow or unfollow a loop. The callback paths start a task
 * only while its tracking field is null, and each task clears its field when it finishes. A
 * successful accept sets a RESULT_OK result carrying "added_friend".
 */
package com.calbetec.calbetec.controllers.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.diegocarloslima.fgelv.lib.FloatingGroupExpandableListView;
import com.diegocarloslima.fgelv.lib.WrapperExpandableListAdapter;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.adapters.ExpandableListAdapter;
import com.calbetec.calbetec.classes.FriendshipRequest;
import com.calbetec.calbetec.classes.Link;
import com.calbetec.calbetec.classes.NotificationRequest;
import com.calbetec.calbetec.classes.Photo;
import com.calbetec.calbetec.classes.Post;
import com.calbetec.calbetec.classes.User;
import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.controllers.LoopDetailsActivityNew;
import com.calbetec.calbetec.controllers.loop.LoopDiscussActivity;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.interfaces.ICallbackListener;
import com.calbetec.calbetec.utils.Constants;
import com.calbetec.calbetec.utils.Helper;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's callback interface so row actions such as follow, accept, reject and
 * opening a post come back to this activity.
 */
public class UserNotificationsActivity extends NotifiableActionBarActivity implements ExpandableListAdapter.AdapterCallback{
	private ExpandableListAdapter adapter;
	private FloatingGroupExpandableListView listViewEventRequests;
	private List<String> listDataHeader;
	/**
	 * Children keyed by the group title string, so each title in listDataHeader must match a key
	 * here for its rows to show.
	 */
	private HashMap<String, ArrayList<NotificationRequest>> listDataChild;
	/**
	 * The four task fields act as in-flight markers: non-null means a request of that kind is
	 * running, and the callback handlers skip new taps until onPostExecute sets the field back to
	 * null.
	 */
	private AcceptFriendInvitation acceptFriendRequest;
	private DeleteFriendInvitation deleteFriendRequest;
	private SetFollowLoop followRequest;
	private SetUnFollowLoop unfollowRequest;
	/**
	 * Becomes true after the first successful accept and is then written into the activity result.
	 */
	private boolean mAddFriend = false;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private ProgressBar progressBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_notifications);

		initBlueToolbar();
		setTitle(getResources().getString(R.string.text_notifications));	
		// Pull-to-refresh re-runs the same fetch used at start-up, and GetUserNotifications stops
		// the spinner when it completes.
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);;
		listViewEventRequests = (FloatingGroupExpandableListView) findViewById(R.id.list);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// These two collections are created empty and passed to the adapter once; later fetches
		// clear and refill them rather than replacing them, then notify the adapter.
		listDataHeader = new ArrayList<String>();
		listDataChild = new HashMap<String, ArrayList<NotificationRequest>>();
		adapter = new ExpandableListAdapter(UserNotificationsActivity.this,listDataHeader, listDataChild,R.layout.header_notification_list,R.layout.list_request_item_new);
		// The floating-group list view is given the adapter through the library's wrapper class.
		WrapperExpandableListAdapter wrapperAdapter = new WrapperExpandableListAdapter(adapter);
		listViewEventRequests.setAdapter(wrapperAdapter);
 		
		mSwipeRefreshLayout .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				populateView(true);		
			}
		});
		
		//Listener to callback actions
		adapter.setOnCallbackActions(new ICallbackListener() {
			@Override
			public void onImageProfileClick(long userId, String username, String profile_pic_url) {
				
			}

			@Override
			public void onEditComment(Object item) {
			}

			@Override
			public void onImageProfileClick(User user) {
				Helper.goToProfile(UserNotificationsActivity.this, user);
				
			}
		});
		
		// Nothing is kept in onSaveInstanceState, so a recreated activity rebuilds its list by
		// fetching again here.
		populateView(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating a menu resource, so the options menu has no items of its
		// own.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;
		int id = item.getItemId();
		switch (id) {
			// The toolbar's up/home button closes the screen.
			case android.R.id.home:
				finish();
				break;
			default:
				success = super.onOptionsItemSelected(item);
				break;
		}
		return success;
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
	
	/**
	 * Reads the NotificationRequest stored in the tapped view's tag and routes on its
	 * notificationType string; types not listed in the switch do nothing.
	 */
	public void photoAction(View v) {
		NotificationRequest notification = (NotificationRequest) v.getTag();
		
		switch (notification.notificationType) {
			case "requests":
				goToProfile(notification.id);
				break;
			case "favouritedPics":
				// Favourited pictures need a parsed photo object, while new tags use the top-level
				// photoId and only open when it is positive.
				if(notification.photo != null) {
					goToDisplayPhoto(notification.photo.id);
				}
				break;
			case "picturesNewTags":
				if(notification.photoId > 0 ) {
					goToDisplayPhoto(notification.photoId);
				}
				break;
			case "acceptedFriendshipRequests":
				goToProfile(notification.id);
				break;		
		}
		
	}
	
	/**
	 * The tag here must be a FriendshipRequest, not a NotificationRequest. The task is started
	 * without being stored in acceptFriendRequest, so goToAcceptFriendRequest's guard does not see
	 * it.
	 */
	public void acceptFriendInvitation (View v) {
		FriendshipRequest req = (FriendshipRequest) v.getTag();
		String postRequest = new PostRequest()
		.addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext()))
		.addPostEntity("userId", req.id)
		.getPost();
		new AcceptFriendInvitation().execute(postRequest);
	}
	
	public void noAcceptFriendInvitation (View v) {
		FriendshipRequest req = (FriendshipRequest) v.getTag();
		// Rejecting sends the other user's id under "friendId", whereas accepting sends it under
		// "userId".
		String postRequest = new PostRequest()
		.addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext()))
		.addPostEntity("friendId", req.id)
		.getPost();
		new DeleteFriendInvitation().execute(postRequest);
	}
	
	/**
	 * Called after the collections have been refilled. It notifies the adapter, then expands any
	 * group that is still collapsed, and finally swaps the progress bar for the list.
	 */
	private void updateList(boolean animate){
		adapter.notifyDataSetChanged();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			if(!listViewEventRequests.isGroupExpanded(i))
				listViewEventRequests.expandGroup(i, animate);
		}
		progressBar.setVisibility(View.GONE);
		listViewEventRequests.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Both callers pass true, so updateList receives animate = false and groups expand without
	 * animation.
	 */
	private void populateView(boolean restarted){
		String postRequest = new PostRequest()
		.addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext()))
		.getPost();
		// setRestarted returns the task itself, so the flag is set before execute starts it.
		new GetUserNotifications().setRestarted(restarted).execute(postRequest);
	}
	
	private void goToProfile(long id){
		Intent i = new Intent(this, UserProfile.class);
	    i.putExtra("USER_ID", id);
		startActivity(i);
	}
	
	/**
	 * Opens the discussion screen for a photo with COMMENT_TYPE 3, the same value onGoToPost uses
	 * for photo notifications, and slides the new screen in from the right.
	 */
	private void goToDisplayPhoto(long id){
		Intent i = new Intent(this, LoopDiscussActivity.class);
		i.putExtra("PHOTO_ID", id);
		i.putExtra("COMMENT_TYPE", 3);
		startActivity(i);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
	
	/** Loads the user's notifications */
	private class GetUserNotifications extends AsyncTask<String, Void, Integer> {
		/**
		 * Filled on the background thread and read in onPostExecute, which runs after
		 * doInBackground returns.
		 */
		private JSONResponse response;
		private boolean restarted;

		
		public GetUserNotifications() {
			this.restarted = false;
		}
		
		/**
		 * Accepts types 1 through 6 and 9 through 12. For example, a notification of type 7 or 8
		 * returns false and is left out of the list.
		 */
		private boolean checkIfIsValidType(int type) {
			if(type == 1 || 
					type == 6 ||
					type == 11 ||
					type == 12 ||
					type == 2 ||
					type == 3 ||
					type == 5 ||
					type == 4 ||
					type == 9 ||
					type == 10) {
						return true;
			}
			return false;
		}
		
		/**
		 * Builds one NotificationRequest per accepted JSON entry and stamps each with the group
		 * name passed in. The try wraps the whole loop, so one bad entry (for example a missing
		 * "type", or a user without "firstname") ends parsing there. Entries already parsed are
		 * returned and the rest are dropped.
		 */
		private ArrayList<NotificationRequest> processRequestList( 
				JSONArray request, String notificationType){
			
			ArrayList<NotificationRequest> notifications = new ArrayList<>();
			try {
				for(int i = 0; i < request.length(); i++){
					JSONObject notificationRequest = request.getJSONObject(i);
					if(checkIfIsValidType(notificationRequest.getInt("type"))) {
						NotificationRequest notification = new NotificationRequest();
						
						if(notificationRequest.has("id"))
							notification.id = notificationRequest.getInt("id");
						
						if(notificationRequest.has("date"))
							notification.date = notificationRequest.getLong("date");
						
						if(notificationRequest.has("newNotif"))
							notification.newNotif = notificationRequest.getBoolean("newNotif");
						
						if(notificationRequest.has("type"))
							notification.type = notificationRequest.getInt("type");
						
						// "user", "userInvited" and "lastCommenter1" all write notification.user
						// in that order, so when several are present the last one wins. For
						// example, an entry with both "user" and "lastCommenter1" ends up showing
						// the commenter.
						if(notificationRequest.has("user")) {
							JSONObject user = notificationRequest.getJSONObject("user");
							notification.user = new User();
							notification.user.id = user.getLong("id");
							notification.user.firstName = user.getString("firstname");
							notification.user.lastName = user.getString("lastname");
							
							if(user.has("profile_pic_url"))
								notification.user.profilePicURL = user.getString("profile_pic_url");
						}
						
						if(notificationRequest.has("taggedUser")) {
							JSONObject taggedUser = notificationRequest.getJSONObject("taggedUser");
							notification.taggedUser = new User();
							notification.taggedUser.id = taggedUser.getLong("id");
							notification.taggedUser.firstName = taggedUser.getString("firstname");
							notification.taggedUser.lastName = taggedUser.getString("lastname");
							
							if(taggedUser.has("profile_pic_url"))
								notification.taggedUser.profilePicURL = taggedUser.getString("profile_pic_url");
						}
						
						if(notificationRequest.has("userInvited")) {
							JSONObject user = notificationRequest.getJSONObject("userInvited");
							notification.user = new User();
							notification.user.id = user.getLong("id");
							notification.user.firstName = user.getString("firstname");
							notification.user.lastName = user.getString("lastname");
							
							if(user.has("profile_pic_url"))
								notification.user.profilePicURL = user.getString("profile_pic_url");
						}
						
						if(notificationRequest.has("lastCommenter1")) {
							JSONObject user = notificationRequest.getJSONObject("lastCommenter1");
							notification.user = new User();
							notification.user.id = user.getLong("id");
							notification.user.firstName = user.getString("firstname");
							notification.user.lastName = user.getString("lastname");
								
							if(user.has("profile_pic_url"))
								notification.user.profilePicURL = user.getString("profile_pic_url");
						}
						
						// If the photo carries both "picId" and "id", the later "id" read
						// overwrites the id.
						if(notificationRequest.has("photo")) {
							JSONObject photo = notificationRequest.getJSONObject("photo");
							notification.photo = new Photo();
							
							if(photo.has("picId"))
								notification.photo.id = photo.getLong("picId");
							
							if(photo.has("id"))
								notification.photo.id = photo.getLong("id");

							if(photo.has("url"))
								notification.photo.picturePath = photo.getString("url");
							
							if(photo.has("numberOfFlags"))
								notification.photo.numberOfFlags = photo.getString("numberOfFlags");
							
							if(photo.has("description"))
								notification.photo.description = photo.getString("description");
						}
						
						if(notificationRequest.has("post")) {
							JSONObject post = notificationRequest.getJSONObject("post");
							notification.post = new Post();
							
							// Unlike the optional fields around it, these three post keys are
							// required; a post object missing any of them throws and ends the
							// parse.
							notification.post.hasContent = post.getBoolean("hasContent");
							notification.post.title = post.getString("title");
							notification.post.postId = post.getLong("postId");
						}
						
						if(notificationRequest.has("link")) {
							 JSONObject link = notificationRequest.getJSONObject("link");
							 notification.link = new Link();
							 
							 notification.link.linkId = link.getLong("linkId");
							 
							 if(link.has("withPhoto"))
								notification.link.withPhoto = link.getBoolean("withPhoto");
							 
							 if(link.has("url_title"))
									notification.link.url_title = link.getString("url_title");
							 
							 if(link.has("url_image"))
								notification.link.url_image = link.getString("url_image");
						}
						
						// The event name can come from event.eventName, top-level "eventName" or
						// "LoopName", read in that order, so the last present one wins. The event
						// id is likewise overwritten by "loopId" when present.
						if(notificationRequest.has("event")) {
							 JSONObject event = notificationRequest.getJSONObject("event");
							 if(event.has("eventId"))
								notification.eventId = event.getLong("eventId");
							 if(event.has("eventName"))
								notification.eventName = event.getString("eventName");
							 if(event.has("eventPicture"))
								notification.eventPicture = event.getString("eventPicture");
							 if(event.has("isFollowed"))
								notification.isFollowed = event.getBoolean("isFollowed");
						}
						
						if(notificationRequest.has("eventName"))
							notification.eventName = notificationRequest.getString("eventName");
						
						if (notificationRequest.has("loopId"))
							notification.eventId = notificationRequest.getLong("loopId");
						
						if (notificationRequest.has("LoopName"))
							notification.eventName = notificationRequest.getString("LoopName");
						
						if(notificationRequest.has("url"))
							notification.url = notificationRequest.getString("url");
						
						if(notificationRequest.has("profile_pic_url"))
							notification.profilePicUrl = notificationRequest.getString("profile_pic_url");
						
						if(notificationRequest.has("profile_pic_id"))
							notification.profilePicId = notificationRequest.getString("profile_pic_id");
						
						if(notificationRequest.has("firstname"))
							notification.firstName = notificationRequest.getString("firstname");
						
						if(notificationRequest.has("lastname"))
							notification.lastName = notificationRequest.getString("lastname");
						
						if(notificationRequest.has("photoId"))
							notification.photoId = notificationRequest.getLong("photoId");
						
						// When both keys exist, "dateOfInvitation" replaces the value read from
						// "date".
						if(notificationRequest.has("dateOfInvitation"))
							notification.date = notificationRequest.getLong("dateOfInvitation");
							
						// The group name ("requests" or "otherNotifications") is what photoAction
						// and the accept/reject callbacks later compare against.
						notification.notificationType = notificationType;
						notifications.add(notification);	
					}	
				}
			} catch (JSONException e) {
				e.printStackTrace(System.out);
			}
			return notifications;
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			// Sends the session-id body built in populateView. doInBackground returns 1 on success
			// and -1 otherwise, and onPostExecute branches on that code.
			String url = Constants.USERS_URL.concat("/getUserNotifications");
			response = JSONResponse.post(url, params[0]);
			if(response.isSuccessfull())
					return 1;
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Skips all UI work once the task is cancelled or the activity is closing; in that
			// case the refresh spinner is left as is.
			if(isCancelled() || isFinishing())
				return;
			if (result == 1) {
				try {
					listDataHeader.clear();
					listDataChild.clear();
					// Told at once, as a reply without the lists below leaves them empty.
					adapter.notifyDataSetChanged();
					
					// Without a "notifications" object the lists stay empty and updateList is not
					// called, so the progress bar and list visibility are left as they were.
					if(response.getObjectResponse().has("notifications")) {
						JSONObject allNotifications = response.getObjectResponse().getJSONObject("notifications");
						
						// getJSONArray throws if either array is missing. The generic catch below
						// then hides the progress bar, leaving the groups empty.
						JSONArray friendRequests = allNotifications.getJSONArray("requests");
						JSONArray otherNotifications = allNotifications.getJSONArray("otherNotifications");
						
						// The friend-request group is added first, so when both groups exist it is
						// group 0 and the others are group 1. An empty array adds no group.
						if(friendRequests.length() > 0){
							String groupTitle = getResources().getString(R.string.text_friendship_requests_caps);
							ArrayList<NotificationRequest> notifications = processRequestList(friendRequests, "requests");
							listDataHeader.add(groupTitle);
							listDataChild.put(groupTitle, notifications);
						}
						if(otherNotifications.length() > 0){
							String groupTitle = getResources().getString(R.string.text_other_notifications_caps);
							ArrayList<NotificationRequest> notifications = processRequestList(otherNotifications, "otherNotifications");
							// Tells the adapter that the other-notifications group is the only
							// group when there are no friend requests.
							if(friendRequests.length() == 0)
								adapter.setOnlyOtherNotificationsItems(true);
							listDataHeader.add(groupTitle);
							listDataChild.put(groupTitle, notifications);
						}
						updateList(!this.restarted);
					}
					
				} catch (Exception e) {
					e.printStackTrace(System.out);
					progressBar.setVisibility(View.GONE);
				}
		
			} else {
				// Uses the server's generic message when one came back, otherwise the default
				// error string.
				showSimpleWarning(response.hasServerError() ? response.getError().getGenericMsg() : getString(R.string.err_default));
				progressBar.setVisibility(View.GONE);
			}
			// Reached on success, on failure and after a caught exception, so a pull-to-refresh
			// spinner always stops unless the early return above was taken.
			mSwipeRefreshLayout.setRefreshing(false);
		}
		
		public GetUserNotifications setRestarted(boolean restarted) {
			this.restarted = restarted;
			return this;
		}
	}

	/*On callback actions*/
	@Override
	public void onGoToLoop(long id) {
		 // Opens the loop details screen, passing the loop id as EVENT_ID.
		 Intent i = new Intent(this, LoopDetailsActivityNew.class);
		 i.putExtra("EVENT_ID", id);
		 startActivity(i);
	}

	@Override
	public boolean onDeleteItem(int position) {
		// Returning false reports to the adapter that no item was deleted here.
		return false;
	}

	/** Accepts a friendship request */
	private class AcceptFriendInvitation extends AsyncTask<String, Void, Integer> {
		private JSONResponse response;
		
		@Override
		protected Integer doInBackground(String... params) {
			String url = Constants.USERS_URL.concat("/addFriend");
			response = JSONResponse.post(url, params[0]);
			if(response.isSuccessfull())
				return 1;
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(isCancelled() || isFinishing())
				return;
			if (result == 1) {
				// Success marks a friend as added and refreshes the activity result at once, so
				// the result is already in place whenever the screen is closed.
				showSimpleInfoWarning("Friend request accepted");
				mAddFriend = true;
				setActivityResult();
			} else {
				showSimpleError(response.hasServerError() ? response.getError().getGenericMsg() : getString(R.string.err_default));
			}
			// Cleared on both success and failure so a later accept can run; the early return
			// above skips this, but only when the activity is finishing or the task was cancelled.
			acceptFriendRequest = null;
		}
	}
	
	/**Delete friend invitation **/
	private class DeleteFriendInvitation extends AsyncTask<String, Void, Integer> {
		private JSONResponse response;
		
		@Override
		protected Integer doInBackground(String... params) {
			String url = Constants.USERS_URL.concat("/deleteFriendInvitation");
			response = JSONResponse.post(url, params[0]);
			if(response.isSuccessfull())
				return 1;
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(isCancelled() || isFinishing())
				return;
			if (result == 1) {
				showSimpleWarning("Friend request canceled");
			} else {
				showSimpleError(response.hasServerError() ? response.getError().getGenericMsg() : getString(R.string.err_default));
			}
			// Cleared regardless of outcome so a later reject can run.
			deleteFriendRequest = null;
		}
	}
	
	/** Follows a loop; reverts the button on failure */
	private class SetFollowLoop extends AsyncTask<String, Void, Integer> {
		private JSONResponse response;
		/**
		 * The row's view holder is kept so a failed request can undo the optimistic change made in
		 * onFollowUnfollowCallback.
		 */
		private final ExpandableListAdapter.ViewHolder holder;

		public SetFollowLoop(ExpandableListAdapter.ViewHolder holder) {
			this.holder = holder;
		}
		@Override
		protected Integer doInBackground(String... params) {
			String url = Constants.EVENT_URL.concat("/followLoop");
			response = JSONResponse.newPost(url, params[0]);
			if(response.isSuccessfull())
					return 1;
			return -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(isCancelled() || isFinishing())
				return;
			try {
				// onFollowUnfollowCallback has already shown the loop as followed; on failure this
				// puts back isFollowed = false and the join label. Any exception while doing so is
				// swallowed.
				if (result != 1) {
					holder.mNotification.isFollowed = false;
					holder.mBtnJoinOrLeave.setText(getResources().getString(R.string.loop_join));
					showSimpleError(getResources().getString(R.string.text_error_join));
					
				} 
			} catch (Exception e) {
			}
			
			// Cleared whatever the result, which lets the next follow or unfollow tap start a
			// request.
			followRequest = null;
		}
	}
	
	/** Unfollows a loop; reverts the button on failure */
		private class SetUnFollowLoop extends AsyncTask<String, Void, Integer> {
			private JSONResponse response;
			private final ExpandableListAdapter.ViewHolder holder;

			public SetUnFollowLoop(ExpandableListAdapter.ViewHolder holder) {
				this.holder = holder;
			}
			@Override
			protected Integer doInBackground(String... params) {
				String url = Constants.EVENT_URL.concat("/unfollowLoop");
				response = JSONResponse.newPost(url, params[0]);
				if(response.isSuccessfull())
						return 1;
				return -1;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if(isCancelled() || isFinishing())
					return;
				try {
					// The mirror of SetFollowLoop: a failed unfollow restores isFollowed = true
					// and the unfollowing label, and reports the error with a toast.
					if (result != 1) {
						
						holder.mNotification.isFollowed = true;
						holder.mBtnJoinOrLeave.setText(getResources().getString(R.string.loop_unfollowing));
						showSimpleToast(getResources().getString(R.string.text_error_unfollow));
						
					} 
				} catch (Exception e) {
				}
				
				unfollowRequest = null;
			}
		}

	/*On callback actions*/
	@Override
	public void onFollowUnfollowCallback(ExpandableListAdapter.ViewHolder holder) {

		// Only type 2 notifications carry a follow button that this handler acts on; any other
		// type is ignored.
		if(holder.mNotification.type == 2) {
	
			// Follow and unfollow share one guard, so while either request is running further taps
			// are ignored.
			if(followRequest == null && unfollowRequest == null) {
				//If is followed want to unfollow
				String postRequest = new PostRequest()
				.addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext()))
				.addPostEntity("eventId",  holder.mNotification.eventId)
				.getPost();
				
				 // The label and flag change before the request is sent. For example, tapping a
				 // followed loop sets isFollowed = false and shows the join label at once; only if
				 // the unfollow fails does SetUnFollowLoop switch them back.
				 if(holder.mNotification.isFollowed){
					 
					 	holder.mNotification.isFollowed = false;
						holder.mBtnJoinOrLeave.setText(getResources().getString(R.string.loop_join));
						
						unfollowRequest = new SetUnFollowLoop(holder);
						unfollowRequest.execute(postRequest);
				 } else {
						holder.mBtnJoinOrLeave.setText(getResources().getString(R.string.loop_unfollowing));
						holder.mNotification.isFollowed = true;
					 
					 	followRequest = new SetFollowLoop(holder);
					 	followRequest.execute(postRequest);
				 }
			}			
		} 
	}

	@Override
	public void onRejectRequestback(ExpandableListAdapter.ViewHolder holder, int position) {
		// Accept and reject only apply to rows from the friend-request group; taps on other rows
		// are ignored.
		if(holder.mNotification.notificationType.equals("requests"))
			goToRejectFriendRequest(holder, position);
	}

	@Override
	public void onAcceptRequestback(ExpandableListAdapter.ViewHolder holder, int position) {
		if(holder.mNotification.notificationType.equals("requests"))
			goToAcceptFriendRequest(holder, position);
	}
	
	private void goToAcceptFriendRequest(final ExpandableListAdapter.ViewHolder holder, final int position) {
		// Runs only when no accept is in flight and the row has a parsed user whose id can be
		// sent.
		if(acceptFriendRequest == null && holder.mNotification.user != null) {
			String postRequest = new PostRequest()
			.addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext()))
			.addPostEntity("userId", holder.mNotification.user.id)
			.getPost();
			// The row is scheduled for removal before the request is sent, so it disappears
			// whatever the server replies; a failure only shows an error.
			animateAndRemoveItem(holder, position);
			acceptFriendRequest = new AcceptFriendInvitation();
			acceptFriendRequest.execute(postRequest);
		}
	}
	
	private void goToRejectFriendRequest(final ExpandableListAdapter.ViewHolder holder, final int position) {
		if(deleteFriendRequest == null && holder.mNotification.user != null) {
			String postRequest = new PostRequest()
			.addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext()))
			.addPostEntity("friendId", holder.mNotification.user.id)
			.getPost();
			// As with accepting, the row is removed whether or not the rejection succeeds.
			animateAndRemoveItem(holder, position);
			deleteFriendRequest = new DeleteFriendInvitation();
			deleteFriendRequest.execute(postRequest);
		}
	}	
	
	private void animateAndRemoveItem(final ExpandableListAdapter.ViewHolder holder,  final int position) {
		  // The Handler is created on the calling thread, here the UI thread from the adapter
		  // callback, so dismiss runs there 500 ms later. The delay gives the tap time to show
		  // before the row goes.
		  Handler handler = new Handler();
		  handler.postDelayed(new Runnable() {
		    public void run() {
		    	adapter.dismiss(holder, position);
		    }
		  }, 500);
	}
	

	@Override
	public void onGoToPost(int type, NotificationRequest mNotification) {
		// Maps the notification type to the id and COMMENT_TYPE the discussion screen expects. For
		// example, type 10 sends post.postId with COMMENT_TYPE 16, while types 3, 4 and 6 send
		// photo.id with COMMENT_TYPE 3. The matching link, post or photo object must have been
		// parsed for that row.
		Intent i = new Intent(getApplicationContext(), LoopDiscussActivity.class);
		switch (type) {
			case 9:
				i.putExtra("post_content_id", mNotification.link.linkId);
				i.putExtra("COMMENT_TYPE", 14);
				i.putExtra("notification_type", type);
				break;
			case 10:
				i.putExtra("post_content_id", mNotification.post.postId);
				i.putExtra("COMMENT_TYPE", 16);
				i.putExtra("notification_type", type);
				break;
			case 3:
				i.putExtra("post_content_id", mNotification.photo.id);
				i.putExtra("COMMENT_TYPE", 3);
				i.putExtra("notification_type", type);
				break;
			case 11:
				i.putExtra("post_content_id", mNotification.link.linkId);
				i.putExtra("COMMENT_TYPE", 14);
				i.putExtra("notification_type", type);
				break;
			case 4:
				i.putExtra("post_content_id", mNotification.photo.id);
				i.putExtra("COMMENT_TYPE", 3);
				i.putExtra("notification_type", type);
				break;
			case 12:
				i.putExtra("post_content_id", mNotification.post.postId);
				i.putExtra("COMMENT_TYPE", 16);
				i.putExtra("notification_type", type);
				break;
			case 6:
				i.putExtra("post_content_id", mNotification.photo.id);
				i.putExtra("COMMENT_TYPE", 3);
				i.putExtra("notification_type", type);
				break;
			// Any other type starts nothing, and the slide transition below is skipped as well.
			default:
				return;
		}
		startActivity(i);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}
	
	/**
	 * Sends RESULT_OK with the current mAddFriend value, so the calling screen learns whether any
	 * friend was added.
	 */
	private void setActivityResult() {
		Intent intent = new Intent();
		intent.putExtra("added_friend", mAddFriend);
		setResult(Activity.RESULT_OK, intent);
	}

}
