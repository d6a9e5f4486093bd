/*
 * Shows a list of people in one of two modes: a user's friends, fetched from the users service, or
 * the people who liked a photo, link or post, fetched from the event service. onCreate reads the
 * intent extras to choose the mode and target id, sets the title, wires the list and
 * swipe-to-refresh, and starts the first fetch; a swipe runs the same fetch again. Each background
 * task refills the shared friends list that the FriendAdapter displays and then notifies the
 * adapter on the main thread. The search menu filters that adapter in place. Tapping a row opens a
 * message screen or a profile, and friend changes reported back by the profile are passed on as
 * this screen's own result.
 */
package com.calbetec.calbetec.controllers;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.adapters.FriendAdapter;
import com.calbetec.calbetec.classes.Friend;
import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.controllers.profile.UserMessagesActivity;
import com.calbetec.calbetec.controllers.profile.UserProfile;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.utils.Constants;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFriends extends NotifiableActionBarActivity {

    private ListView listViewFriends;
    private FriendAdapter adapter;
    private ArrayList<Friend> friends;
    /**
     * -1 means no USER_ID extra arrived; every fetch decision tests this field, and -1 selects the
     * likes list.
     */
    private long userId = -1;
    private boolean isSearching = false;
    /**
     * picId, linkId and postId stay -1 unless their extra is present; getLikes sends only the
     * first one set, in that order.
     */
    private long picId = -1;
    private long linkId = -1;
    private long postId = -1;
    private SwipeRefreshLayout swipeLayout;
    private ProgressBar progressBar;
    /**
     * Receives a copy of the rows loaded by GetLikes.
     */
    private ArrayList<Friend> allFriends;
    private MenuItem searchmenu;
    /**
     * A value of 1 makes a row tap open messages; any other value, including the default 0, opens
     * the profile.
     */
    private int mFriendsAction;
    private SearchView mSearchView;
    /**
     * The account whose friends are requested. It is set only for the other-user and own-friends
     * branches in onCreate, so with a photo id it keeps its default 0.
     */
    private long mUserId;
    /**
     * Selects the likes endpoint in GetLikes: 4 for a photo, 7 for a link, 8 for a post.
     */
    private int postType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_friends);

        if(getIntent().getExtras() != null) {
            //Retrieves the userId
            if(getIntent().getExtras().containsKey("USER_ID")) {
                userId = getIntent().getExtras().getLong("USER_ID");
            }
            if(getIntent().getExtras().containsKey("my_Friends_action")) {
                mFriendsAction = getIntent().getExtras().getInt("my_Friends_action");
            }
            if(getIntent().getExtras().containsKey("PHOTO_ID")) {
                picId = getIntent().getExtras().getLong("PHOTO_ID");
            }
            if(getIntent().getExtras().containsKey("post_link_id")) {
                linkId = getIntent().getExtras().getLong("post_link_id");
            }
            if(getIntent().getExtras().containsKey("loop_post_id_key")) {
                postId = getIntent().getExtras().getLong("loop_post_id_key");
            }
            if(getIntent().getExtras().containsKey("loop_post_type")) {
                postType = getIntent().getExtras().getInt("loop_post_type");
            }
        }

        initBlueToolbar();


        //Are you browsing you friends, or a friends
        if(userId > -1 && userId != SharedPreferencesManager.getUserId(getApplicationContext())) {
            mUserId = userId;
            setTitle(getResources().getString(R.string.title_activity_friends));
        } else {
            if(picId != -1) {
                setTitle(getResources().getString(R.string.text_like_plural));
            } else {
                mUserId = SharedPreferencesManager.getUserId(getApplicationContext());
                setTitle(getResources().getString(R.string.text_my_friends));
            }
        }

        friends = new ArrayList<Friend>();
        allFriends = new ArrayList<Friend>();
        swipeLayout = (SwipeRefreshLayout)findViewById(R.id.refresh);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        listViewFriends = (ListView) findViewById(R.id.listViewFriends);
        adapter = new FriendAdapter(this, R.layout.my_friends_list_item, friends);
        listViewFriends.setAdapter(adapter);
        listViewFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                // The tapped row's FriendHolder is read from the view tag to get its Friend.
                if(mFriendsAction == 1) {
                    Intent i = new Intent(MyFriends.this, UserMessagesActivity.class);
                    i.putExtra("USER_ID", ((FriendAdapter.FriendHolder) view.getTag()).friend.id);
                    i.putExtra("Friend_Name", ((FriendAdapter.FriendHolder)view.getTag()).friend.name);
                    startActivity(i);
                } else {
                    Intent i = new Intent(MyFriends.this, UserProfile.class);
                    FriendAdapter.FriendHolder f = (FriendAdapter.FriendHolder)view.getTag();
                    i.putExtra("USER_ID", f.friend.id);
                    i.putExtra("profile_picture_url", f.friend.imagePath);
                    i.putExtra("profile_first_name", f.friend.firstname);
                    i.putExtra("profile_last_name", f.friend.lastname);
                    // Request code 2505 is the one onActivityResult checks for friend changes.
                    startActivityForResult(i, 2505);
                }
            }
        });

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh repeats whichever fetch onCreate chose, because both places test
                // userId against -1.
                if(userId!= -1){
                    getFriends();
                }else{
                    getLikes();
                }
            }
        });

        // A photo id forces postType 4 and overrides any loop_post_type extra, so the
        // favorited-photo endpoint is used.
        if(picId != -1) {
            postType = 4;
        }

        // Example: an intent carrying only PHOTO_ID leaves userId at -1, so getLikes posts picId
        // and the list shows who favorited that photo.
        if(userId != -1) {
            getFriends();
        }else {
            getLikes();
        }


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
    public void onBackPressed(){
        // While search is open, back clears the query, collapses the search view and restores the
        // full list instead of leaving the screen.
        if(isSearching) {
            isSearching = false;
            mSearchView.setQuery("",false);
            mSearchView.setIconified(true);
            mSearchView.clearFocus();
            MenuItemCompat.collapseActionView(searchmenu);
            resetSearchState();
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // searchmenu and mSearchView are assigned only here. onBackPressed uses them when
        // isSearching is true, and only the search click listener registered here sets that flag.
        getMenuInflater().inflate(R.menu.my_friends, menu);
        SearchManager searchManager =
                (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        searchmenu = menu.findItem(R.id.search);
        mSearchView = (SearchView)searchmenu.getActionView();
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setIconified(true);
        mSearchView.setQueryHint("Search Friends");
        mSearchView.clearFocus();
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setOnQueryTextListener(onQueryTextListener);
        mSearchView.setOnSearchClickListener(onClickListener);

        MenuItemCompat.OnActionExpandListener expandListener = new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                resetSearchState();
                return true;
            }

        };
        // Collapsing the action view restores the unfiltered list whether it is closed from the
        // toolbar or by back.
        MenuItemCompat.setOnActionExpandListener(searchmenu, expandListener);

        return true;
    }


    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tapping the search icon recolors the toolbar white and marks search as open, so the
            // next back press closes the search first.
            NotifiableActionBarActivity.colorizeToolbar(getToolbar(), getResources().getColor(R.color.white), MyFriends.this);
            isSearching = true;
        }
    };

    private android.support.v7.widget.SearchView.OnQueryTextListener onQueryTextListener = new android.support.v7.widget.SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            adapter.getFilter().filter(query);
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            adapter.getFilter().filter(newText);
            return true;
        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            // The home/up button closes the screen directly, even during a search.
            case android.R.id.home:
                this.finish();
                return true;
            default:
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode) {
            case 2505:
                if(resultCode == RESULT_OK){
                    // A missing key reads as false, and the result is passed on to this screen's
                    // own caller. A friends list is fetched again only when a friend was added or
                    // removed; a likes list stays as it is.
                    if(data != null && !isFinishing()) {
                        Bundle bundle = data.getExtras();
                        if(bundle != null) {
                            boolean mAddFriend = bundle.getBoolean("added_friend");
                            boolean mRemoveFriend = bundle.getBoolean("removed_friend");
                            setActivityResult(mAddFriend, mRemoveFriend);
                            if((mAddFriend || mRemoveFriend) && userId != -1) {
                                getFriends();
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * An empty filter string lets every row through again. The search flag is cleared afterwards,
     * so back will finish the screen.
     */
    private void resetSearchState() {
        synchronized (this) {
            adapter.getFilter().filter("");
            adapter.notifyDataSetChanged();
        }

        isSearching = false;
    }

    /**
     * addedFriend is sent as added_friend and removedFriend as removed_friend, the same keys read
     * from the profile result.
     */
    private void setActivityResult(boolean addedFriend, boolean removedFriend) {
        // This only sets the result; the caller receives it when this screen finishes.
        Intent i = new Intent();
        i.putExtra("added_friend", addedFriend);
        i.putExtra("removed_friend", removedFriend);
        this.setResult(RESULT_OK, i);
    }

    private void getFriends() {
        // Posts the session id and mUserId to getUserFriends; GetFriends parses the reply on the
        // main thread.
        String postRequest = new PostRequest().addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext())).addPostEntity("userId", mUserId).getPost();
        new GetFriends().execute(postRequest);
    }

    private void getLikes() {
        // Only one target id is sent: picId, then linkId, then postId. If none is set, only the
        // session id goes out.
        PostRequest postRequest = new PostRequest().addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext()));
        if(picId != -1) {
            postRequest.addPostEntity("picId", picId);
        } else if(linkId != -1) {
            postRequest.addPostEntity("linkId", linkId);
        }else if(postId != -1) {
            postRequest.addPostEntity("postId", postId);
        }

        new GetLikes(postType).execute(postRequest.getPost());
    }

    /**
     * The endpoint is chosen once, in the constructor, from postType: 4 for photo favorites, 7 for
     * link likes and 8 for post likes.
     */
    private class GetLikes extends AsyncTask<String, Void, Integer> {

        private JSONResponse response;
        private String url;
        public GetLikes(int postType) {
            if(postType == 4) {
                url = "/getPeopleWhoFavoritedPic";
            } else if(postType == 7) {
                url = "/getLikedListForLink";
            } else if(postType == 8) {
                url = "/getLikedListForPost";
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // The request is skipped while the activity is finishing. An exception or an
                // unsuccessful reply yields -1, so onPostExecute parses only on 1.
                if(!isFinishing()) {
                    response = JSONResponse.post(Constants.EVENT_URL.concat(url), params[0]);
                    return response.isSuccessfull() ? 1 : -1;
                }
            } catch (Exception e) {}

            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if(result == 1) {
                try {
                    JSONObject res = response.getObjectResponse();
                    synchronized (this) {
                        // Both lists are emptied before the refill, so a refresh replaces the rows
                        // instead of appending to them.
                        friends.clear();
                        allFriends.clear();
                    }

                    // A reply lists people under usersWhoFavorited or under usersList, each with
                    // the same fields; if neither key is present, the list stays empty.
                    if(res.has("usersWhoFavorited")) {
                        JSONArray likesResponse = res.getJSONArray("usersWhoFavorited");
                        int size = likesResponse.length();

                        for(int i = 0; i < size; i ++) {
                            JSONObject f = (JSONObject)likesResponse.get(i);

                            Friend friend = new Friend();

                            friend.id = f.getLong("id");
                            // The display name joins firstname and lastname with one space; for
                            // example, first and last become "first last".
                            friend.name = f.getString("firstname").concat(" ").concat(f.getString("lastname"));
                            friend.firstname = f.getString("firstname");
                            friend.lastname = f.getString("lastname");
                            friend.imagePath = f.getString("profile_pic_url");

                            friends.add(friend);
                        }
                    } else if(res.has("usersList")) {
                        JSONArray likesResponse = res.getJSONArray("usersList");
                        int size = likesResponse.length();

                        for(int i = 0; i < size; i ++) {
                            JSONObject f = (JSONObject)likesResponse.get(i);

                            Friend friend = new Friend();

                            friend.id = f.getLong("id");
                            friend.firstname = f.getString("firstname");
                            friend.lastname = f.getString("lastname");
                            friend.name = f.getString("firstname").concat(" ").concat(f.getString("lastname"));

                            friend.imagePath = f.getString("profile_pic_url");

                            friends.add(friend);
                        }
                    }

                    allFriends.addAll(friends);

                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    listViewFriends.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The spinner and refresh indicator are stopped on every outcome, failure included.
            progressBar.setVisibility(View.GONE);
            swipeLayout.setRefreshing(false);
        }
    }

    private class GetFriends extends AsyncTask<String, Void, Integer> {

        private JSONResponse response;

        @Override
        protected Integer doInBackground(String... params) {
            try {
                if(!isFinishing()) {
                    response = JSONResponse.post(Constants.USERS_URL.concat("/getUserFriends"), params[0]);
                    return response.isSuccessfull() ? 1 : -1;
                }
            } catch (Exception e) {
                
            }

            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if(result == 1) {
                try {
                    // Rows are built in friendsList and added only after the whole array parses,
                    // so a JSONException leaves friends empty rather than half filled.
                    JSONArray jsFriends = response.getObjectResponse().getJSONArray("friends");
                    friends.clear();
                    ArrayList<Friend> friendsList = new ArrayList<Friend>();
                    int length = jsFriends.length();

                    for (int i = 0; i < length; i++) {
                        JSONObject f = jsFriends.getJSONObject(i);

                        Friend friend = new Friend();

                        friend.id = f.getLong("id");
                        friend.name = f.getString("firstname").concat(" ").concat(f.getString("lastname"));
                        friend.firstname = f.getString("firstname");
                        friend.lastname = f.getString("lastname");
                        friend.imagePath = f.getString("profile_pic_url");
                        friend.city = f.getString("city");
                        friend.state = f.getString("state");

                        // isFriend is optional. When present, canInvite is set to its inverse;
                        // otherwise both keep the Friend defaults.
                        if (f.has("isFriend")) {
                            friend.isFriend = f.getBoolean("isFriend");
                            friend.canInvite = !friend.isFriend;
                        }

                        friendsList.add(friend);
                    }

                    friends.addAll(friendsList);
                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.GONE);
                    listViewFriends.setVisibility(View.VISIBLE);
                } catch (JSONException e) {
                    e.printStackTrace(System.out);
                }
            }
            // Only the refresh indicator is stopped here; the progress bar is hidden on the
            // success path above.
            swipeLayout.setRefreshing(false);
        }

    }
}
