/*
 * Provides an in-layout search panel with two tabs, loops and people, that lists remembered
 * queries while the query text is empty and paged server results after a submit. The host calls
 * init once, then setSearchView, and forwards the SearchView's text-change and submit callbacks to
 * onQueryTextChange and onQueryTextSubmit, which do nothing until init has run. A submit normally
 * moves the query to the front of that tab's history, stored in SharedPreferences under indexed
 * keys, and starts a GetEvents or GetPeople task through makeRequest. Scrolling to the end raises
 * the shared page counter and fetches the next page, while an empty or failed page rolls the
 * counter back and turns paging off.
 */
package com.calbetec.calbetec.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.adapters.EndlessScrollArrayAdapter;
import com.calbetec.calbetec.adapters.FriendAdapter;
import com.calbetec.calbetec.adapters.LoopSearchAdapter;
import com.calbetec.calbetec.classes.Friend;
import com.calbetec.calbetec.classes.Loop;
import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.controllers.LoopDetailsActivityNew;
import com.calbetec.calbetec.controllers.profile.UserProfile;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.utils.Constants;
import com.calbetec.calbetec.utils.EndlessScrollListener;
import com.calbetec.calbetec.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySearchView extends RelativeLayout {

    /**
     * Loop results adapter backed by mListLoops; GetEvents appends to that list and then notifies
     * this adapter.
     */
    private LoopSearchAdapter adapter;
    private ArrayList<Loop> mListLoops;
    /**
     * Backing list of peopleAdapter; GetPeople appends parsed people here.
     */
    private ArrayList<Friend> tempFriends;
    private FriendAdapter peopleAdapter;
    /**
     * The search task in flight, or null. listScroll pages only while it is null, makeRequest
     * cancels any earlier task before replacing it, and onPostExecute of a task that was not
     * cancelled sets it back to null.
     */
    private AsyncTask<PostRequest, Void, Integer> search_task;
    private SearchView mSearchView;
    private ProgressBar mSearchProgressBar;
    private String mSearchTypePeople;
    private String mSearchTypeLoop;
    /**
     * Holds one of the two tab strings read from resources. Every branch compares it with equals,
     * so a value that matches neither tab makes those branches do nothing.
     */
    private String searchWho;
    private ListView mSearchList;
    private TextView mSearchRecentHistoryText;
    private Button mPeopleButton;
    private Button mLoopButton;
    private View btnLoopSelectedView;
    private View btnPeopleSelectedView;
    /**
     * History for each tab, newest first. The history adapter wraps these lists directly, so
     * changes appear after notifyDataSetChanged without building a new adapter.
     */
    private ArrayList<String> recentSearchLoops;
    private ArrayList<String> recentSearchPeople;
    /**
     * Built by getLoops or getPeople just before makeRequest hands it to the new task.
     */
    private PostRequest requestParams;
    /**
     * One-shot flag set by switchSearchType. The next onQueryTextSubmit reads it, skips the
     * history update and resets it to false.
     */
    private boolean searchSubmitIgnoreHistory;
    /**
     * Paging hints from the loop endpoint (changeQuery, jumps, referencePage). They are added to
     * every later page request of the same search and dropped when a fresh search starts.
     */
    private HashMap<String, String> searchLoopsExtraParams = new HashMap<>();
    /**
     * 1-based page of the current search: reset to 1 on submit, raised by listScroll, lowered
     * again when a page comes back empty or fails.
     */
    private int page = 1;
    /**
     * Last text received by onQueryTextChange; switchSearchType submits it again so the newly
     * selected tab searches the same words.
     */
    private String searchText = "";
    /**
     * Guards the public query callbacks so they do nothing before the views are inflated.
     */
    private boolean mInit = false;
    /**
     * Current history adapter; switchRecentSearchHistory replaces it, and the submit and clear
     * paths notify whichever one is installed.
     */
    private CustomListViewAdapter mListViewAdapter;

    private AdapterView.OnItemClickListener mListOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row's tag decides what a click does, so one listener serves history rows and
            // both kinds of result rows.
            listItemClick(view);
        }
    };

    private EndlessScrollListener mListEndlessScrollListener = new EndlessScrollListener() {
        @Override
        public void onLoadMore(int the_page, int totalItemsCount) {
            // The listener's own page arguments are ignored; paging uses the page field.
            listScroll();
        }
    };

    private View.OnClickListener switchSearchTypeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switchSearchType(v);
        }
    };

    /**
     * None of the constructors inflates anything; the layout and adapters exist only after init.
     */
    public MySearchView(Context context) {
        super(context);
    }

    public MySearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Inflates and wires the panel once; later calls are ignored through mInit, so listeners and
     * adapters are not created twice. The loop tab is the starting state: white loop button text,
     * searchWho set to loops, and the history adapter over the loop history.
     */
    public void init() {
        if (!mInit) {

            View root = LayoutInflater.from(getContext()).inflate(R.layout.search_view_layout, this, true);
            mSearchTypeLoop = getResources().getString(R.string.text_loop_search);
            mSearchTypePeople = getResources().getString(R.string.text_people_search);
            searchWho = mSearchTypeLoop;
            mSearchList = (ListView) root.findViewById(R.id.search_list);
            mSearchList.setOnItemClickListener(mListOnItemClickListener);
            mSearchList.setOnScrollListener(mListEndlessScrollListener);
            mSearchRecentHistoryText = (TextView) root.findViewById(R.id.searchRecentHistoryText);
            mLoopButton = (Button) root.findViewById(R.id.btnLoop);
            mLoopButton.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            mPeopleButton = (Button) root.findViewById(R.id.btnPeople);
            mLoopButton.setOnClickListener(switchSearchTypeListener);
            mPeopleButton.setOnClickListener(switchSearchTypeListener);
            // Histories are loaded before the history adapter is built so the list opens showing
            // the stored loop queries.
            recentSearchLoops = getSharedPreferenceArray("recentSearchLoops");
            recentSearchPeople = getSharedPreferenceArray("recentSearchPeople");

            btnLoopSelectedView = root.findViewById(R.id.btnLoopSelectedView);
            btnPeopleSelectedView = root.findViewById(R.id.btnPeopleSelectedView);
            mListViewAdapter = new CustomListViewAdapter(getContext(), 0, recentSearchLoops);
            mSearchList.setAdapter(mListViewAdapter);

            tempFriends = new ArrayList<>();
            mListLoops = new ArrayList<>();
            adapter = new LoopSearchAdapter(getContext(), R.layout.search_loops_list_item, mListLoops);
            peopleAdapter = new FriendAdapter(getContext(), R.layout.search_people_list_item, tempFriends);
            // The loop adapter's last row stays off until makeRequest turns it on for a fresh
            // search, so listScroll cannot page before any results exist.
            adapter.enableLastRow(false);

            mInit = true;
        }
    }

    /**
     * Active means VISIBLE; both INVISIBLE and GONE count as inactive.
     */
    public boolean getIsSearchIsActive() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Only a GONE panel is shown; an INVISIBLE one stays as it is.
     */
    public void show() {
        if (getVisibility() == View.GONE) {
            this.setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (getVisibility() == View.VISIBLE) {
            this.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the first non-null SearchView; later calls are ignored. It must be set before a
     * submit, a history click or a scroll, since those paths call it.
     */
    public void setSearchView(SearchView searchView) {
        if (mSearchView == null) {
            this.mSearchView = searchView;
        }
    }

    /**
     * Non-empty text is only stored; a search runs on submit. For empty text after a search, the
     * history label is GONE (the submit hid it), so the results adapter is detached and both
     * result lists are emptied before switchRecentSearchHistory installs the tab's history. If the
     * label is already visible, only the history adapter is rebuilt.
     */
    public void onQueryTextChange(String newText) {
        if (mInit) {
            searchText = newText;
            if (TextUtils.isEmpty(newText)) {
                if (mSearchRecentHistoryText.getVisibility() == View.GONE) {
                    mSearchRecentHistoryText.setVisibility(View.VISIBLE);
                    mSearchList.setVisibility(View.VISIBLE);
                    // The list is detached before its backing lists are emptied, so it never shows
                    // a results adapter over cleared data.
                    mSearchList.setAdapter(null);

                    if (tempFriends != null) {
                        tempFriends.clear();
                    }

                    if (tempFriends != null) {
                        mListLoops.clear();
                    }
                }
                // display the history only if query string is empty
                switchRecentSearchHistory();
            }
        }
    }

    /**
     * Runs a fresh search for the current tab: page goes back to 1, the query goes into history
     * unless the one-shot flag is set, the results adapter is attached and emptied, and the
     * request is sent with is_clear true.
     */
    public void onQueryTextSubmit(String query) {
        if (mInit) {
            // hide the recent search history view
            mSearchRecentHistoryText.setVisibility(View.GONE);
            if (searchWho.equals(mSearchTypeLoop)) {

                page = 1;
                if (!searchSubmitIgnoreHistory) {
                    //Add query to History
                    int index = recentSearchLoops.indexOf(query);
                    if (index > -1)
                        recentSearchLoops.remove(index);
                    recentSearchLoops.add(0, query);
                    saveSharedPreferenceArray("recentSearchLoops", recentSearchLoops);
                    mListViewAdapter.notifyDataSetChanged();
                } else {
                    searchSubmitIgnoreHistory = false;
                }
                // The results adapter is attached before it is emptied. getLoops with is_clear
                // true sends no page field on this first request.
                mSearchList.setAdapter(adapter);
                adapter.clear();
                adapter.notifyDataSetChanged();
                getLoops(query, true);
            } else if (searchWho.equals(mSearchTypePeople)) {
                page = 1;
                if (!searchSubmitIgnoreHistory) {
                    //Add query to history
                    int index = recentSearchPeople.indexOf(query);
                    if (index > -1)
                        recentSearchPeople.remove(index);
                    recentSearchPeople.add(0, query);
                    saveSharedPreferenceArray("recentSearchPeople", recentSearchPeople);
                    mListViewAdapter.notifyDataSetChanged();
                } else {
                    searchSubmitIgnoreHistory = false;
                }

                // Same sequence as the loop branch, but getPeople always sends the page field,
                // here 1.
                mSearchList.setAdapter(peopleAdapter);
                peopleAdapter.clear();
                peopleAdapter.notifyDataSetChanged();
                getPeople(query, true);
            }

            // Hides the keyboard using the SearchView's window token, which needs setSearchView to
            // have been called.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        }
    }

    /**
     * Writes the list as keys tag[0], tag[1], and so on. It first removes the old keys from tag[0]
     * up to the first missing index, then puts one key per element, so shrinking three stored
     * entries to one leaves only tag[0]. getSharedPreferenceArray depends on these keys forming an
     * unbroken run from 0.
     */
    private void saveSharedPreferenceArray(String tag, List<String> array) {
        SharedPreferences prefs = SharedPreferencesManager.getSharedPreferences(getContext().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        int count = 0;

        while (prefs.getString(tag + "[" + count + "]", null) != null) {
            editor.remove(tag + "[" + count + "]");
            count++;
        }

        for (int i = 0; i < array.size(); i++) {
            editor.putString(tag + "[" + i + "]", array.get(i));
        }

        editor.apply();
    }

    /**
     * Reads tag[0], tag[1], and so on until the first missing index, so a gap ends the list; if
     * tag[0] is absent the result is empty.
     */
    private ArrayList<String> getSharedPreferenceArray(String tag) {
        ArrayList<String> result = new ArrayList<>();
        SharedPreferences prefs = SharedPreferencesManager.getSharedPreferences(getContext().getApplicationContext());
        int count = 0;

        while (prefs.getString(tag + "[" + count + "]", null) != null) {
            result.add(prefs.getString(tag + "[" + count + "]", null));
            count++;
        }

        return result;
    }

    /**
     * Rows are told apart by the holder class in their tag. A result row acts only when its type
     * matches the current tab, so a row of the other type does nothing.
     */
    private void listItemClick(View view) {
        if (view.getTag() != null) {
            if (view.getTag() instanceof CustomListViewAdapter.ViewHolder) {
                CustomListViewAdapter.ViewHolder viewHolder = (CustomListViewAdapter.ViewHolder) view.getTag();

                // The clear row empties and saves the current tab's history. Because the adapter
                // wraps that same list, its count drops to 0 and the clear row goes away too.
                if (viewHolder.clearOption) {
                    // Clear search history
                    if (searchWho.equals(mSearchTypeLoop)) {
                        //Clear recent searched events
                        recentSearchLoops.clear();
                        saveSharedPreferenceArray("recentSearchLoops", recentSearchLoops);
                    } else if (searchWho.equals(mSearchTypePeople)) {
                        // Clear recent search of people
                        recentSearchPeople.clear();
                        saveSharedPreferenceArray("recentSearchPeople", recentSearchPeople);
                    }
                    mListViewAdapter.notifyDataSetChanged();
                } else {
                    //Submit search
                    mSearchView.setQuery(viewHolder.item, true);
                }
            } else if (view.getTag() instanceof FriendAdapter.FriendHolder) {
                if (searchWho.equals(mSearchTypePeople)) {
                    FriendAdapter.FriendHolder friendHolder = (FriendAdapter.FriendHolder) view.getTag();
                    //Open user profile
                    Intent i = new Intent(getContext(), UserProfile.class);
                    // The profile screen receives the user's id under the USER_ID extra.
                    i.putExtra("USER_ID", friendHolder.friend.id);
                    getContext().startActivity(i);
                }
            } else if (view.getTag() instanceof LoopSearchAdapter.LoopHolder) {
                if (searchWho.equals(mSearchTypeLoop)) {
                    LoopSearchAdapter.LoopHolder loopHolder = (LoopSearchAdapter.LoopHolder) view.getTag();
                    if (loopHolder != null) {
                        // The casts require the view's context to be an Activity. The same request
                        // code is sent as an extra and used for startActivityForResult, and the
                        // transition animation is applied right after the start.
                        Intent i = new Intent(getContext(), LoopDetailsActivityNew.class);
                        i.putExtra("EVENT_ID", loopHolder.loop.id);
                        i.putExtra("event_request_code", 5689);
                        ((Activity) getContext()).startActivityForResult(i, 5689);
                        ((Activity) getContext()).overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                }
            }
        }
    }

    private void listScroll() {
        // load the next page only if no request is running and the last row is enabled
        if (search_task == null) {
            if (mSearchList.getAdapter() != null) {
                if (mSearchList.getAdapter() instanceof EndlessScrollArrayAdapter) {
                    if (((EndlessScrollArrayAdapter) mSearchList.getAdapter()).isLastRowEnabled()) {
                        page++;
                        if (searchWho.equals(mSearchTypeLoop) && mListLoops.size() > 0) {
                            // The query is read from the SearchView rather than searchText, so the
                            // next page uses whatever text is in the box. Example: page 2 becomes
                            // 3 and is requested; if it comes back empty, GetEvents sets it back
                            // to 2.
                            getLoops(mSearchView.getQuery().toString(), false);
                        } else if (searchWho.equals(mSearchTypePeople) && tempFriends.size() > 0) {
                            getPeople(mSearchView.getQuery().toString(), false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Both cases mirror each other: restyle the two buttons and markers, set searchWho, empty the
     * result lists, attach the new tab's results adapter, then submit searchText again for that
     * tab.
     */
    private void switchSearchType(View v) {
        switch (v.getId()) {
            case R.id.btnLoop:

                // setBackground exists only from API 16 (JELLY_BEAN), so older devices clear the
                // other button's background with setBackgroundDrawable.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mPeopleButton.setBackgroundDrawable(null);
                } else {
                    mPeopleButton.setBackground(null);
                }
                mLoopButton.setTextColor(getResources().getColor(R.color.white));
                mPeopleButton.setTextColor(getResources().getColor(R.color.text_selector_grey_dark_color));
                searchWho = getResources().getString(R.string.text_loop_search);
                btnLoopSelectedView.setVisibility(VISIBLE);
                btnPeopleSelectedView.setVisibility(INVISIBLE);
                // Both branches empty the loop list and the people adapter, so no results from the
                // old tab carry over.
                if (mListLoops != null) {
                    mListLoops.clear();
                }
                mSearchList.setAdapter(adapter);
                if (peopleAdapter != null) {
                    peopleAdapter.clear();
                    peopleAdapter.notifyDataSetChanged();
                }
                // The flag is set before the query is re-submitted, so that the next
                // onQueryTextSubmit does not push the query into history again. The search then
                // reruns for the newly selected tab. Blank text is not re-submitted: no flag.
                searchSubmitIgnoreHistory = TextUtils.getTrimmedLength(searchText) > 0;
                mSearchView.setQuery(searchText, true);
                // Blank text starts no search, so the tab's history is shown directly instead.
                if (searchText == null || searchText.isEmpty())
                    switchRecentSearchHistory();
                break;
            case R.id.btnPeople:

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mLoopButton.setBackgroundDrawable(null);
                } else {
                    mLoopButton.setBackground(null);
                }
                mPeopleButton.setTextColor(getResources().getColor(R.color.white));
                mLoopButton.setTextColor(getResources().getColor(R.color.text_selector_grey_dark_color));
                searchWho = getResources().getString(R.string.text_people_search);
                btnLoopSelectedView.setVisibility(INVISIBLE);
                btnPeopleSelectedView.setVisibility(VISIBLE);
                if (mListLoops != null) {
                    mListLoops.clear();
                }
                mSearchList.setAdapter(peopleAdapter);
                if (peopleAdapter != null) {
                    peopleAdapter.clear();
                    peopleAdapter.notifyDataSetChanged();
                }
                searchSubmitIgnoreHistory = TextUtils.getTrimmedLength(searchText) > 0;
                mSearchView.setQuery(searchText, true);
                if (searchText == null || searchText.isEmpty())
                    switchRecentSearchHistory();
                break;
        }
    }

    /**
     * Turns off paging on the results adapter being replaced, so a late scroll cannot fetch
     * another page, then installs a new history adapter over the current tab's list. Reassigning
     * mListViewAdapter keeps later notify calls aimed at the adapter on screen.
     */
    private void switchRecentSearchHistory() {
        if (mSearchList.getAdapter() != null)
            if (mSearchList.getAdapter() instanceof EndlessScrollArrayAdapter)
                ((EndlessScrollArrayAdapter) mSearchList.getAdapter()).enableLastRow(false);

        if (searchWho.equals(mSearchTypeLoop)) {
            mListViewAdapter = new CustomListViewAdapter(getContext(), 0, recentSearchLoops);
            mSearchList.setAdapter(mListViewAdapter);
        } else if (searchWho.equals(mSearchTypePeople)) {
            mListViewAdapter = new CustomListViewAdapter(getContext(), 0, recentSearchPeople);
            mSearchList.setAdapter(mListViewAdapter);
        }
    }

    private void removeFooterView() {
    }

    private boolean areAllItemsVisible() {
        int visibleEntries = 0;
        for (int i = 0; i <= mSearchList.getLastVisiblePosition(); i++) {
            if (mSearchList.getChildAt(i) != null) {
                visibleEntries++;
            }
        }
        return (visibleEntries - 1 > 0) && (visibleEntries - 1 == adapter.getCount());
    }

    /**
     * Cancels any running task so that only the newest request's result is applied; a cancelled
     * task skips its onPostExecute work.
     */
    private void makeRequest(String searchWho, boolean is_clear) {
        if (search_task != null) {
            search_task.cancel(true);
        }

        if (searchWho.equals(mSearchTypeLoop)) {
            // A fresh search empties the old results and turns the last row on, which lets
            // listScroll fetch further pages.
            if (is_clear) {
                mListLoops.clear();
                adapter.enableLastRow(true);
            }
            search_task = new GetEvents(is_clear);
            search_task.execute(requestParams);

        } else if (searchWho.equals(mSearchTypePeople)) {

            if (is_clear) {
                tempFriends.clear();
                peopleAdapter.enableLastRow(true);
            }

            search_task = new GetPeople(is_clear);
            search_task.execute(requestParams);
        }
    }

    /**
     * The first request carries no page field; later pages send the current counter.
     */
    private void getLoops(String query, boolean is_clear) {
        requestParams = new PostRequest()
                .addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getContext().getApplicationContext()))
                .addPostEntity("name", query);

        if (!is_clear) {
            requestParams.addPostEntity("page", page);
        }
        makeRequest(searchWho, is_clear);
    }

    /**
     * Unlike getLoops, the page field is always sent, so a fresh search sends page 1.
     */
    private void getPeople(String people_name, boolean is_clear) {
        requestParams = new PostRequest()
                .addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getContext().getApplicationContext()))
                .addPostEntity("name", people_name)
                .addPostEntity("page", page);

        makeRequest(searchWho, is_clear);
    }

    /**
     * Fetches one page of loops; the work runs on a background thread and the parsing and list
     * updates in onPostExecute.
     */
    private class GetEvents extends AsyncTask<PostRequest, Void, Integer> {
        private JSONResponse response;
        private String url = Constants.EVENT_URL.concat("/getLoops");
        boolean is_clear = false;

        public GetEvents(boolean is_clear) {
            this.is_clear = is_clear;
        }

        @Override
        protected Integer doInBackground(PostRequest... params) {
            Logger.info(is_clear, "is_clearis_clearis_clear");
            // A fresh search drops the hints from the previous search; otherwise the hints from
            // earlier pages are added to this request.
            if (is_clear) {
                searchLoopsExtraParams.clear();
            }

            System.out.println(searchLoopsExtraParams);

            for (String key : searchLoopsExtraParams.keySet()) {
                Logger.info(key, "searchLoopsExtraParams");
                params[0].addPostEntity(key, searchLoopsExtraParams.get(key));
            }

            // Blocking POST on the background thread; the result is 1 on success and -1 on
            // failure, and onPostExecute branches on it.
            response = JSONResponse.post(url, params[0].getPost());
            System.out.println(response.getObjectResponse());
            return response.isSuccessfull() ? 1 : -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // A cancelled task leaves search_task alone, since makeRequest has already stored its
            // replacement there.
            if (!isCancelled()) {
                if (result == 1) {

                    JSONObject obj = response.getObjectResponse();
                    try {
                        Logger.info(is_clear, "onPostExecute is_clear");
                        Logger.info(obj.optBoolean("changeQuery"), "onPostExecute changeQuery");
                        // Hints are stored only when changeQuery is true; when it is false, hints
                        // saved from earlier pages stay in use.
                        if (obj.optBoolean("changeQuery")) {
                            searchLoopsExtraParams.put("changeQuery", String.valueOf(obj.optBoolean("changeQuery")));
                            searchLoopsExtraParams.put("jumps", String.valueOf(obj.optInt("jumps")));
                            searchLoopsExtraParams.put("referencePage", String.valueOf(obj.optInt("referencePage")));
                        }

                        // A missing or empty events array counts as the end of the results.
                        if (obj.has("events") && obj.getJSONArray("events").length() > 0) {
                            ArrayList<Loop> tmpLoops = new ArrayList<>();
                            JSONArray loops = obj.getJSONArray("events");
                            int j = loops.length();
                            for (int i = 0; i < j; i++) {
                                JSONObject l = loops.getJSONObject(i);
                                Loop loop = new Loop();
                                // Each getter throws when its field is missing; the catch below
                                // then drops the whole page, because nothing is added until the
                                // loop finishes.
                                loop.id = l.getLong("id");
                                loop.name = l.getString("name");
                                loop.eventPicture = l.getString("eventPicture");
                                loop.starttime = l.getLong("starttime");
                                loop.itsPlace = l.getBoolean("itsPlace");
                                loop.eventPicture = l.getString("eventPicture");
                                tmpLoops.add(loop);
                            }
                            // The page is appended only after every entry has parsed, so the list
                            // never shows half a page.
                            synchronized (this) {
                                mListLoops.addAll(tmpLoops);
                                adapter.notifyDataSetChanged();
                            }

                        } else {

                            // Undoes the increment from listScroll and stops paging. Traced: page
                            // 1 empty with no loops becomes 0 and shows the no-loops toast; page 3
                            // empty becomes 2 and shows no-more; page 2 empty becomes 1, and with
                            // loops already listed no toast appears because 1 is not above 1.
                            page--;
                            adapter.enableLastRow(false);

                            if (mListLoops.size() > 0) {
                                if (page > 1)
                                    Toast.makeText(getContext(), getResources().getString(R.string.text_search_no_more_loops), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getContext(), getResources().getString(R.string.text_search_no_loops), Toast.LENGTH_SHORT).show();
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed page is not posted again: paging stops as on an empty page.
                    page = page - 1;
                    adapter.enableLastRow(false);
                    adapter.notifyDataSetChanged();
                }

                // Clearing the task lets listScroll request the next page.
                search_task = null;

                // A fresh search scrolls the list back to the top.
                if (is_clear)
                    mSearchList.setSelection(0);

            }
        }
    }

    /**
     * Fetches one page of people the same way as GetEvents, without the extra paging hints.
     */
    private class GetPeople extends AsyncTask<PostRequest, Void, Integer> {

        JSONResponse response;
        String url = Constants.USERS_URL.concat("/getPeopleByName");
        boolean is_clear = false;

        public GetPeople(boolean is_clear) {
            this.is_clear = is_clear;
        }

        @Override
        protected Integer doInBackground(PostRequest... params) {
            response = JSONResponse.post(url, params[0].getPost());
            System.out.println(response.getObjectResponse());
            return response.isSuccessfull() ? 1 : -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (!isCancelled()) {
                if (result == 1) {
                    JSONObject obj = response.getObjectResponse();
                    ArrayList<Friend> tmpFriends = new ArrayList<>();
                    try {
                        JSONArray people = obj.getJSONArray("people");
                        // An empty page rolls the counter back, stops paging and picks the toast
                        // by whether people are already listed; the loop below then adds nothing.
                        if (people.length() == 0) {
                            page--;
                            peopleAdapter.enableLastRow(false);
                            if (tempFriends.size() > 0)
                                Toast.makeText(getContext(), getResources().getString(R.string.text_search_no_more_people), Toast.LENGTH_SHORT).show();
                            else
                                Toast.makeText(getContext(), getResources().getString(R.string.text_search_no_people), Toast.LENGTH_SHORT).show();
                            peopleAdapter.notifyDataSetChanged();
                        }
                        for (int i = 0; i < people.length(); i++) {
                            JSONObject people_user = people.getJSONObject(i);
                            Friend friend = new Friend();
                            // A missing field throws JSONException; since addAll runs after the
                            // loop, one bad entry drops the whole page.
                            friend.id = people_user.getInt("id");
                            friend.name = people_user.getString("firstname") + " " + people_user.getString("lastname");
                            friend.imagePath = people_user.getString("profile_pic_url");
                            friend.city = people_user.getString("city");
                            // isFriend is stored as relationshipState 1 (friend) or 0.
                            friend.relationshipState = people_user.getBoolean("isFriend") ? 1 : 0;
                            friend.state = people_user.getString("state");
                            tmpFriends.add(friend);
                        }

                        synchronized (this) {
                            tempFriends.addAll(tmpFriends);
                            peopleAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A failed request rolls the counter back and stops paging, the same as an
                    // empty page.
                    page = page - 1;
                    peopleAdapter.enableLastRow(false);
                    peopleAdapter.notifyDataSetChanged();
                }

                search_task = null;

                if (is_clear)
                    mSearchList.setSelection(0);
            }
        }
    }

    /**
     * History list adapter: one row per stored query plus a trailing clear-history row.
     */
    private class CustomListViewAdapter extends ArrayAdapter<String> {

        Context context;
        List<String> items;
        private final LayoutInflater mInflater;

        public CustomListViewAdapter(Context context, int resourceId,
                                     List<String> items) {
            super(context, resourceId, items);
            this.context = context;
            this.items = items;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Adds one row for the clear option only when history exists: 3 queries give a count
            // of 4 with the clear row at position 3, and an empty list gives 0, so no clear row is
            // shown.
            return items == null || items.size() == 0 ? 0 : items.size() + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Positions past the last entry can only be the clear row. It is inflated fresh every
            // time and tagged with clearOption = true, which is how listItemClick tells it apart
            // from a query row; a query row never reuses it.
            if (position < items.size()) {
                String rowItem = getItem(position);

                ViewHolder holder;

                if (convertView == null || ((ViewHolder) convertView.getTag()).clearOption) {
                    convertView = mInflater.inflate(R.layout.search_recent_list_item, null);
                    holder = new ViewHolder();
                    holder.txtTitle = (TextView) convertView.findViewById(R.id.search_recent_title);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                holder.txtTitle.setText(rowItem);
                holder.item = rowItem;
                holder.clearOption = false;
            } else {
                convertView = mInflater.inflate(R.layout.search_clear_history, null);
                ViewHolder holder = new ViewHolder();
                holder.item = "";
                holder.clearOption = true;
                convertView.setTag(holder);

            }

            return convertView;
        }

        /**
         * Row tag read by listItemClick: item is the query submitted on click and clearOption
         * marks the clear row. The clear row never sets txtTitle.
         */
        private class ViewHolder {
            public TextView txtTitle;
            public String item;
            public boolean clearOption;
        }
    }
}
