/*
 * Lets the user pick one friend to tag. It fetches the signed-in user's friends, hides anyone
 * whose id arrived in tagged_id_users, and returns the chosen friend's id and name as the activity
 * result. onCreate reads the extras and starts GetFriends, whose onPostExecute fills the list the
 * adapter shows. Tapping a row finishes with RESULT_OK; submit finishes with RESULT_CANCELED.
 */
package com.calbetec.calbetec.controllers;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.adapters.FriendAdapter;
import com.calbetec.calbetec.classes.Friend;
import com.calbetec.calbetec.classes.Like;
import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.controllers.profile.UserProfile;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.utils.Constants;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFriendsToTagActivity extends NotifiableActionBarActivity {

    private ListView listViewLikes;
    static final int PICK_FRIEND_ID = 1;

    /**
     * Set to true on the background thread when the request starts, and cleared in onPostExecute.
     */
    private boolean isLoading = false;

    private ArrayList<Friend> friends;
    private FriendAdapter adapter;
    /**
     * Ids of users already tagged, kept as strings and parsed with Long.parseLong for comparison.
     */
    private ArrayList<String> taggedIds;

    private long mUserId = -1;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_friends_to_tag);

        mUserId = SharedPreferencesManager.getUserId(this.getApplicationContext());

        Bundle extras = getIntent().getExtras();

        if(extras != null) {
            taggedIds = extras.getStringArrayList("tagged_id_users");
        } else {
            taggedIds = new ArrayList<String>();
        }

        listViewLikes = (ListView) findViewById(R.id.listViewLikes);
        listViewLikes = (ListView) findViewById(R.id.listViewLikes);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        friends = new ArrayList<Friend>();
        adapter = new FriendAdapter(this, R.layout.my_friends_list_item, friends);
        listViewLikes.setAdapter(adapter);

        listViewLikes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's item at the tapped position is the Friend itself, so no view tag
                // is needed here.
                Friend friend = (Friend)parent.getItemAtPosition(position);
                setChoosenUser(friend);
            }

        });

        getFriends();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.likes_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Packs friend_id and friend_name into the result intent for the caller's onActivityResult,
     * then closes the screen.
     */
    public void setChoosenUser(Friend friend){
        Bundle conData = new Bundle();
        conData.putLong("friend_id", friend.id);
        conData.putString("friend_name", friend.name);
        Intent intent = new Intent();
        intent.putExtras(conData);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void submit(View v) {
        // Leaves without a choice; the caller sees RESULT_CANCELED with no extras.
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    public void showUserProfile(View v) {

        // Expects the tapped view's tag to hold a Like, whose id opens that user's profile.
        Like like = (Like)v.getTag();

        Intent i = new Intent(this, UserProfile.class);
        i.putExtra("USER_ID", like.id);
        startActivity(i);
    }

    public void goBack(View v) {
        finish();
    }

    private void getFriends() {
        // Posts the session id and the signed-in user's id to the getFriends endpoint.
        String postRequest = new PostRequest().addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext())).addPostEntity("userId", mUserId).getPost();
        new GetFriends().execute(postRequest);
    }

    private class GetFriends extends AsyncTask<String, Void, Integer> {

        private JSONResponse response;

        public GetFriends() {
        }

        @Override
        protected Integer doInBackground(String... params) {
            isLoading = true;

            response = JSONResponse.newPost(Constants.USERS_URL.concat("/getFriends"), params[0]);
            return response.isSuccessfull() ? 1 : -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            isLoading = false;
            if(result == 1) {
                try {
                    JSONArray jsFriends = response.getObjectResponse().getJSONArray("friends");
                    int size = jsFriends.length();

                    // Each friend is compared with every tagged id. For example, with taggedIds
                    // ["12", "40"] and friends 12 and 13, only 13 is listed.
                    for(int i = 0; i < size; i ++) {
                        boolean found_id = false;
                        JSONObject f = jsFriends.getJSONObject(i);

                        // Skip friends that are already tagged
                        for(int j = 0; j < taggedIds.size(); j ++) {
                            if(f.getLong("id") == Long.parseLong(taggedIds.get(j))) {
                                found_id = true;
                                break;
                            }
                        }

                        if(!found_id) {
                            // Only the combined name, picture, city and state are filled;
                            // setChoosenUser later reads the id and name.
                            Friend friend = new Friend();

                            friend.id = f.getLong("id");
                            friend.name = f.getString("firstname").concat(" ").concat(f.getString("lastname"));
                            friend.imagePath = f.getString("profile_pic_url");
                            friend.city = f.getString("city");
                            friend.state = f.getString("state");

                            friends.add(friend);
                        }
                    }

                    adapter.notifyDataSetChanged();
                    // The toast shows when the reply had no friends or when every friend was
                    // already tagged.
                    if(friends.size() == 0) {
                        Toast.makeText(MyFriendsToTagActivity.this, R.string.text_no_friends_to_tag, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The spinner is hidden on every outcome.
            progressBar.setVisibility(View.GONE);
        }
    }

}
