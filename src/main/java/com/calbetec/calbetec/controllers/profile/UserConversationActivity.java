/*
 * Shows the conversations of one user in a swipe-to-refresh list. A background task posts the
 * session id, the user id and page 1 to the server, and then rebuilds the shared conversations
 * list in reverse of the order in the response. Tapping a row opens that conversation's message
 * thread with request code 9778. The extras returned from the thread are used to update that row
 * through the adapter, and the whole list is reloaded if reading them throws. The one load task is
 * cancelled on stop or when a thread opens, and a flag records whether it was cut short so that
 * onRestart sends it again. The menu opens the friend list to start a new message.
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
import com.calbetec.calbetec.adapters.ConversationAdapter;
import com.calbetec.calbetec.classes.Conversation;
import com.calbetec.calbetec.classes.Message;
import com.calbetec.calbetec.classes.User;
import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.controllers.MyFriends;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.utils.Constants;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserConversationActivity extends NotifiableActionBarActivity {

	/**
	 * The user whose conversations are listed. It is set once in onCreate and saved across
	 * recreation.
	 */
	private long userId;
	private ArrayList<Conversation> conversations;
	private ConversationAdapter conversationAdapter;
	/**
	 * Holds the latest load started by getNewConversations. onStop and goToMessages cancel it and
	 * set it to null.
	 */
	private GetNewConversations get_conversations_task;
	private SwipeRefreshLayout swipeLayout;
	/**
	 * True when a load was cancelled before it finished. onRestart reads it once and then clears
	 * it.
	 */
	private boolean reloadOnRestart = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		initBlueToolbar();
		setTitle(getResources().getString(R.string.text_messages));

		// The user id is taken from the intent extra first, then from the saved state, then from
		// the id stored in preferences. If extras exist but have no USER_ID, the saved state is
		// used next.
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().get("USER_ID") != null) {
			userId = getIntent().getExtras().getLong("USER_ID");
		} else if (savedInstanceState != null) {
			userId = savedInstanceState.getLong("USER_ID");
		} else {
			userId = SharedPreferencesManager
					.getUserId(getApplicationContext());
		}

		// This list is shared by reference with the adapter. The load task clears and refills this
		// same list, so notifyDataSetChanged is enough to show the new rows.
		conversations = new ArrayList<Conversation>();

		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.commentsRefresh);
		ListView mConversations = (ListView) findViewById(R.id.list_all_messages_friends);
		conversationAdapter = new ConversationAdapter(this,
				R.layout.conversation_list_item, conversations);
		mConversations.setAdapter(conversationAdapter);
		mConversations.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// The row view's tag holds the ConversationHolder that openMessages reads.
				openMessages(arg1);
			}
		});

		// Set it to reload mode i.e. what is done if the user try to reload the
		// listView i.e. get new messages
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Load Data here
				if (conversationAdapter != null) {
					conversationAdapter.notifyDataSetChanged();
				}
				// The swipe indicator is turned off in onPostExecute, and only when the load was
				// not cancelled.
				getNewConversations();
			}
		});

		getNewConversations();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.user_profile_conversation, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean result = true;
		switch (id) {

		case R.id.action_create_message:
			newMessage();
			break;
		case android.R.id.home:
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
		// Saved so that a recreation without intent extras keeps the same user instead of falling
		// back to the stored id.
		outState.putLong("USER_ID", userId);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A cancelled AsyncTask gets no onPostExecute, so no views are touched after the activity
		// stops. A load still running is sent again in onRestart.
		if (get_conversations_task != null) {
			// A task still pending or running sets the flag to true. A finished task sets it to
			// false, so no extra reload is sent.
			reloadOnRestart = get_conversations_task.getStatus() != AsyncTask.Status.FINISHED;
			get_conversations_task.cancel(true);
			get_conversations_task = null;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (reloadOnRestart) {
			// The flag is cleared before the reload, so one interrupted load leads to only one new
			// request.
			reloadOnRestart = false;
			getNewConversations();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// This code matches the request code sent in goToMessages.
			case 9778:

				try {

					// A null data intent throws here, and the catch then reloads the whole list.
					Bundle b = data.getExtras();
					if (b != null) {
						boolean addedNewComment = b
								.getBoolean("added_new_comment");
						boolean removedLastComment = b
								.getBoolean("removed_last_comment");
						long id = b.getLong("message_id");
						Message m = b.getParcelable("latest_message");
						int ofNewMessages = b.getInt("#ofNewMessages");
						if (conversationAdapter != null) {
							conversationAdapter.updateLastMessage(id,
									addedNewComment, removedLastComment, m,
									ofNewMessages);
						}
					}
				} catch (Exception e) {
					// Do nothing. Just update the list
					getNewConversations();
				}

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

	public void openMessages(View v) {
		// Rows without a holder tag do nothing when tapped.
		if (v.getTag() != null) {
			goToMessages(((ConversationAdapter.ConversationHolder) v.getTag()).conversation);
		}
	}

	// @formatter:off
	/*********************************************************
	 * 
	 * UTILITY ROUTINES
	 * 
	 *********************************************************/
	// @formatter:on

	private void newMessage() {
		Intent i = new Intent(this, MyFriends.class);
		i.putExtra("my_Friends_action", 1);
		i.putExtra("USER_ID", userId);
		startActivity(i);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	private void goToMessages(Conversation c) {
		// A conversation with no otherUser object in the response cannot be opened.
		if (c.otherUser != null) {
			// Stops the pending load so it cannot rewrite the list while the thread is open. The
			// result handler updates the row on return, and a load cut short is sent again then.
			if (get_conversations_task != null) {
				reloadOnRestart = get_conversations_task.getStatus() != AsyncTask.Status.FINISHED;
				get_conversations_task.cancel(true);
				get_conversations_task = null;
			}
			Intent i = new Intent(this, UserMessagesActivity.class);
			i.putExtra("USER_ID", c.otherUser.id);
			i.putExtra("message_id", c.lastMessage.id);
			i.putExtra("#ofNewMessages", c.ofNewMessages);
			i.putExtra("Friend_Name", c.otherUser.firstName);
			startActivityForResult(i, 9778);
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}

	}

	// @formatter:off
	/*********************************************************
	 * 
	 * BACKGROUND HTTP REQUEST ROUTINES
	 * 
	 *********************************************************/
	// @formatter:on

	private void getNewConversations() {

		// Every load asks for page 1 with isUpdate false, and the result replaces the whole list.
		PostRequest postRequest = new PostRequest()
				.addPostEntity("sessionId",
						SharedPreferencesManager
								.getSessionId(getApplicationContext()))
				.addPostEntity("userId", userId)
				.addPostEntity("isUpdate", false).addPostEntity("page", 1);

		get_conversations_task = new GetNewConversations();
		get_conversations_task.execute(postRequest.getPost());
	}

	private class GetNewConversations extends AsyncTask<String, String, Integer> {

		private JSONResponse response;

		@Override
		protected Integer doInBackground(String... params) {
			// Returns 1 when the response reports success. It returns -1 on failure, on
			// cancellation or on any exception, and exceptions are swallowed here.
			int result = -1;
			try {
				response = JSONResponse.post(Constants.USERS_URL
						.concat("/getNewConversations"), params[0]);
				// The blocking post has already returned, so the check runs after the network
				// call. A cancelled task or a finishing activity drops the response.
				if (isCancelled() || UserConversationActivity.this.isFinishing()) {
					response.cancelRequest();
				} else {
					if (response.isSuccessfull()) {
						result = 1;
					}
				}
			} catch (Exception ex) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// This guard keeps the views from being touched after a cancellation or once the
			// activity is finishing.
			if (!isCancelled() && !UserConversationActivity.this.isFinishing()) {
				if (result == 1) {
					try {
						JSONArray conversationsResponse = response
								.getObjectResponse().getJSONArray(
										"conversations");
						// The list is cleared only after a successful reply. A failed load keeps
						// the old rows.
						conversations.clear();
						// We invert the order
						for (int i = conversationsResponse.length() - 1; i >= 0; i--) {
							JSONObject conversation = conversationsResponse
									.getJSONObject(i);
							Conversation c = new Conversation();
							c.ofNewMessages = conversation
									.getInt("#ofNewMessages");

							// lastMessage and otherUser are optional and are left unset when
							// missing. Inside them, every field is read with a getter that throws
							// if the key is absent.
							if (conversation.has("lastMessage")) {
								JSONObject lastMessage = conversation
										.getJSONObject("lastMessage");
								Message message = new Message();
								message.date = lastMessage.getLong("date");
								message.id = lastMessage.getLong("id");
								message.message = lastMessage
										.getString("message");

								if (lastMessage.has("sender")) {
									JSONObject sender = lastMessage
											.getJSONObject("sender");
									User user = new User();
									user.lastName = sender.getString("lastname");
									user.firstName = sender
											.getString("firstname");
									user.city = sender.getString("city");
									user.id = sender.getLong("id");
									user.profile_pic_url = sender
											.getString("profile_pic_url");
									user.profile_pic_id = sender
											.getLong("profile_pic_id");
									user.state = sender.getString("state");
									user.zipcode = sender.getString("zipcode");
									message.sender = user;
								}

								c.lastMessage = message;
							}

							if (conversation.has("otherUser")) {
								JSONObject otherUser = conversation
										.getJSONObject("otherUser");
								User user = new User();
								user.lastName = otherUser.getString("lastname");
								user.firstName = otherUser
										.getString("firstname");
								user.city = otherUser.getString("city");
								user.id = otherUser.getLong("id");
								user.profile_pic_url = otherUser
										.getString("profile_pic_url");
								user.profile_pic_id = otherUser
										.getLong("profile_pic_id");
								user.state = otherUser.getString("state");
								user.zipcode = otherUser.getString("zipcode");

								c.otherUser = user;
							}
							conversations.add(c);
						}

						conversationAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						// The rows read before the bad entry are shown.
						conversationAdapter.notifyDataSetChanged();
					}
				}
				// The indicator is stopped for both success and failure, but not for a cancelled
				// task.
				swipeLayout.setRefreshing(false);
			}
		}
	}
}
