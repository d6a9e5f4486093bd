/*
 * Shows the users tagged in an item, received as a parcelable "Tags" list in the launching
 * intent's extras, as rows of a FriendAdapter list. onCreate sets up the list, adapter and search
 * view first and only then calls displayFriendsTagged, which turns each Tag's taggedUser into a
 * Friend. The adapter shows the shared friends list, and allFriends keeps a full copy of it.
 * Typing in the search view filters through the adapter's filter. Closing the search, or pressing
 * back while searching, refills friends from allFriends. Tapping a row opens UserProfile for that
 * row's user id.
 */
package com.calbetec.calbetec.controllers;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.adapters.FriendAdapter;
import com.calbetec.calbetec.classes.Friend;
import com.calbetec.calbetec.classes.Tag;
import com.calbetec.calbetec.classes.User;
import com.calbetec.calbetec.controllers.profile.UserProfile;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

import java.util.ArrayList;

public class TaggedUsersActivity extends NotifiableActionBarActivity {

    private ImageView imgNavProfilePicCircle;

    //List friends
    private ArrayList<Friend> friends;
    /**
     * Full copy of the rows built by displayFriendsTagged, used to refill friends after a search
     * ends.
     */
    private ArrayList<Friend> allFriends;
    /**
     * Backed by the friends list itself, so the code changes that list and then calls
     * notifyDataSetChanged instead of building a new adapter.
     */
    private FriendAdapter adapter;
    private ListView listViewFriends;
    private TextWatcher watcher;
    /**
     * userId stays -1 when the intent has no USER_ID extra.
     */
    private long userId = -1, mUserId;
    private SearchView txtSearchFriends;
    /**
     * Set when the search icon is clicked and cleared on close; onBackPressed reads it to choose
     * between ending the search and leaving the screen.
     */
    private boolean isSearching = false;


    private ArrayList<Tag> tags;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tagged_users);

        // With no extras, tags stays null and displayFriendsTagged leaves the list empty.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("USER_ID")) {
                userId = getIntent().getExtras().getLong("USER_ID");
            }
            try {

                // Any exception here is only printed, so tags can still be null afterwards.
                tags = getIntent().getExtras().getParcelableArrayList("Tags");
                System.out.println("tagstagstagstags" + tags);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        listViewFriends = (ListView) findViewById(R.id.listViewFriends);
        listViewFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                Intent i = new Intent(TaggedUsersActivity.this, UserProfile.class);
                // The id comes from the holder stored on the clicked row view, not from the
                // position, so it matches the row on screen even in a filtered list.
                i.putExtra("USER_ID", ((FriendAdapter.FriendHolder) arg1.getTag()).friend.id );
                startActivity(i);
            }
        });

        // List de amigos
        friends = new ArrayList<>();
        allFriends = new ArrayList<>();
        adapter = new FriendAdapter(this, R.layout.my_friends_list_item, friends);
        listViewFriends.setAdapter(adapter);

        //Creamos objeto para filtrado en view
        watcher = new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
                System.out.println("FILTER: " + s);
            }
        };

        txtSearchFriends = (SearchView) findViewById(R.id.txtSearchFriends);
        txtSearchFriends.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit and each text change both go to the adapter's filter; returning true
                // marks the query as handled.
                adapter.getFilter().filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
                return true;
            }
        });

        txtSearchFriends.setOnSearchClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isSearching = true;
            }
        });
        txtSearchFriends.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                synchronized (this) {
                    friends.clear();
                    friends.addAll(allFriends);
                    adapter.notifyDataSetChanged();
                }
                isSearching = false;
                // Returning false lets the SearchView run its default close behaviour after the
                // list has been refilled.
                return false;
            }
        });

        // Must run after friends, allFriends and the adapter exist, because it fills and refreshes
        // them.
        displayFriendsTagged();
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

        // While searching, back clears the query, collapses the view and restores the full list
        // instead of closing the screen.
        if (isSearching) {
            isSearching = false;
            txtSearchFriends.setQuery("", false);
            txtSearchFriends.setIconified(true);
            synchronized (this) {
                friends.clear();
                friends.addAll(allFriends);
                adapter.notifyDataSetChanged();
            }
        } else {
            finish();
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
        }
    }


    public void back(View v) {
        finish();
    }


    public void openUserProfile(View v) {
    }

    public void displayFriendsTagged() {
        // A null or empty tags list leaves the current rows unchanged.
        if (tags != null && tags.size() > 0) {
            try {
                friends.clear();
                for (Tag tag : tags) {
                    System.out.println("aaaaaaaaaaaaaaaaa" + tag);
                    Friend friend = new Friend();
                    User taggedUser = tag.taggedUser;
                    friend.id = taggedUser.id;
                    // Name is first and last name joined by a space, e.g. "Ana" and "Ruiz" give
                    // "Ana Ruiz"; a null part shows up as "null" through string concatenation.
                    friend.name = taggedUser.firstName + " " + taggedUser.lastName;
                    friend.imagePath = taggedUser.profile_pic_url;
                    friend.city = taggedUser.city;
                    friend.state = taggedUser.state;
                    friends.add(friend);
                }
                // Keep the full list so it can be restored after a search
                allFriends.clear();
                allFriends.addAll(friends);
            } catch (Exception e) {
                e.printStackTrace();
            }
            adapter.notifyDataSetChanged();
        }
    }
}
