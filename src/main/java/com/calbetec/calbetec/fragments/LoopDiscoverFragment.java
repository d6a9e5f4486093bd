/*
 * Shows a discover feed made of a featured-loop header overlay above a paged, pull-to-refresh list
 * of loops for the selected category tab. When the view is created, it requests the feature loop
 * (category 101, page 1) and the first page of either category 100 or 0, chosen by a per-user
 * preference. Replies come back through AsyncTasks whose onPostExecute runs on the main thread and
 * fills the shared loops list behind LoopsAdapter. mPage is the next page to ask for, mLatestPage
 * the last page loaded, and isLoadingMoreLoops and mIsRequesting gate further loads. Scroll
 * callbacks slide the header up until the tabs pin, header touches are forwarded to the list, and
 * only one follow/unfollow request runs at a time.
 */
package com.calbetec.calbetec.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.adapters.LoopsAdapter;
import com.calbetec.calbetec.classes.Loop;
import com.calbetec.calbetec.classes.TabPageIndicator;
import com.calbetec.calbetec.classes.User;
import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.controllers.LoopDetailsActivityNew;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.pulltorefresh.PullToRefreshBase;
import com.calbetec.calbetec.pulltorefresh.PullToRefreshListView;
import com.calbetec.calbetec.task.RequestFollowUnFollowTask;
import com.calbetec.calbetec.utils.Constants;
import com.calbetec.calbetec.utils.ImageUtils;
import com.wnafee.vector.MorphButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoopDiscoverFragment extends Fragment
        implements LoopsAdapter.AdapterCallback,
        ObservableScrollViewCallbacks, View.OnClickListener, View.OnTouchListener,
        TabPageIndicator.OnTabListener, PullToRefreshBase.OnRefreshListener<ListView>,
        AdapterView.OnItemClickListener, PullToRefreshListView.OnLastItem {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_POSITION_INDEX = "state_position_index";
    private static final String STATE_POSITION_OFFSET = "state_position_offset";
    private static final String STATE_POSITION_PAGE = "state_position_page";
    /**
     * Next page to request, starting at 1; updateListForNextCall increments it after a reply with
     * items, and the task's clear steps it back for an empty reply in the current category.
     */
    private int mPage = 1;
    /**
     * Last page that loaded items; loadMore only asks while mPage > mLatestPage. Example: page 3
     * loads, so mLatestPage = 3 and mPage = 4; if page 4 comes back empty, clear drops mPage to 3
     * and loadMore stops requesting.
     */
    private int mLatestPage = 0;
    /**
     * loops.size() taken just before a reply is merged; updateListForNextCall compares it with the
     * new size to decide whether the adapter must redraw.
     */
    private int mActualLoopSize;
    private int mIndex = 0;
    /**
     * Category currently shown; sent with each list request and compared with each task's own
     * categoryId so replies for a tab no longer shown are dropped. getFeaturedLoopAndOtherLoops
     * overwrites the initial value with 100 or 0.
     */
    private int mCategoryId = 101;
    /**
     * Backing list handed to LoopsAdapter; the same instance is cleared and refilled across tabs
     * and pages rather than replaced. Whenever it is empty and a reply has items, a blank Loop is
     * put at index 0 before them.
     */
    private ArrayList<Loop> loops;

    /**
     * True while a page load or a refresh is under way, so loadMore does not start a second one;
     * the task's success and failure paths reset it.
     */
    private boolean isLoadingMoreLoops = false;
    private PullToRefreshListView mListView;
    private TabPageIndicator mTabPageIndicator;
    /**
     * Adapter over loops; onDestroyView sets it to null, which is why later callbacks check it
     * before use.
     */
    private static LoopsAdapter adapterPhotoLoop;
    private static View mRootView;

    /**
     * Host activity cast in onAttach; stays unset if the activity does not implement
     * FragmentCallback.
     */
    private FragmentCallback mFragmentCallback;
    private ImageView mFeatureImage;
    private TextView mFeatureTitle;
    private TextView mFeatureName;
    /**
     * Header container, sized to mFeatureRowSize, handed to the list with setOverlay and
     * translated in onScrollChanged.
     */
    private RelativeLayout mOverlayView;
    /**
     * Starts as a blank Loop and is replaced by each GetFeatureLoop reply; onClick opens it with
     * list index -1.
     */
    private Loop mFeatureLoop;
    /**
     * 35% of screen height in pixels, used both for the overlay height and by the adapter.
     * Example: a 1920 px tall screen gives (int)(1920 * 0.35) = 672.
     */
    private int mFeatureRowSize;
    /**
     * Whether the overlay has already been pinned at its final offset, so that scrolling further
     * does not keep resetting its translation.
     */
    private boolean mIsNavTabsMenuOnTop = false;
    private int screenHeight;
    private int screenWidth;
    /**
     * Non-null while a follow/unfollow request is pending; onFollowUnfollowCallback ignores taps
     * until onSuccess, onFail or onResume set it back to null.
     */
    private RequestFollowUnFollowTask request_follow_unfollow;
    /**
     * Main-thread Handler used to post timedTask after a tab is reselected.
     */
    private Handler refresher;
    // FOLLOWS-UNFOLLOWS UI
    private Drawable mBorderWhiteThin;
    /**
     * Button backgrounds applied to the follow button before its request is sent, picked from the
     * button's current morph state.
     */
    private Drawable mBorderBlueThin;
    // SCROLL VIEW LISTENER FIELDS
    private int mScrollY;
    /**
     * Preference key with the current user id appended, so each user on the device has a separate
     * editor-picks flag.
     */
    private String mSharedStringToGet;
    private SharedPreferences shared;
    /**
     * Per-user key for whether the follow/unfollow help text is still shown.
     */
    private String mFollowUnfollowTextHelper;
    private boolean mFollowUnfollowTextHelperToUser;
    /**
     * Read once in onCreate; getFeaturedLoopAndOtherLoops writes false to the preference, so
     * category 100 opens only on a user's first view, while this session keeps true.
     */
    private boolean showEditorPicksToUser = true;
    /**
     * True from getLoopsByCategory until the task finishes; timedTask reads it to decide whether
     * the loading row shows.
     */
    private boolean mIsRequesting = false;
    /**
     * Set when a MOVE on the header was forwarded to the list, so the matching UP is forwarded and
     * consumed too.
     */
    private boolean mActionMove = false;

    /**
     * Contract the host activity may implement; onAttach obtains it by casting the activity.
     */
    public interface FragmentCallback {
        void onFollowLoop();
        void onUpdateFollowUnfollowLoops();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation, restores the page and category; a bundle without "categoryId" yields 0.
        if(savedInstanceState != null) {
            int index = savedInstanceState.getInt(STATE_POSITION_INDEX);
            int offset = savedInstanceState.getInt(STATE_POSITION_OFFSET);
            mCategoryId = savedInstanceState.getInt("categoryId", 0);
            if(mListView != null) {
                if(loops != null) {
                    if(index < loops.size()) mListView.setSelectionFromTop(index, offset);
                }
            }
            mPage = savedInstanceState.getInt(STATE_POSITION_PAGE);
        }
        // The no-argument Handler binds to the calling thread's looper, which is the main thread
        // in onCreate.
        refresher = new Handler();
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        loops = new ArrayList<>();
        mFeatureLoop = new Loop();
        float featureRatio = 0.35f;
        // Example: 1920 px high gives a 672 px feature row.
        mFeatureRowSize = (int) (screenHeight * featureRatio);
        mBorderWhiteThin = ResourcesCompat.getDrawable(
                getResources(), R.drawable.round_border_white_thin, null);
        mBorderBlueThin = ResourcesCompat.getDrawable(
                getResources(), R.drawable.round_border_blue_thin, null);
        // Both per-user flags live in the same private preferences file.
        shared = getActivity().getSharedPreferences("show_editors_picks", Context.MODE_PRIVATE);
        mSharedStringToGet = "show_editor_picks_" + Long.toString(
                SharedPreferencesManager.getUserId(getActivity().getApplicationContext()));
        mFollowUnfollowTextHelper = "show_follow_unfollow_text_helper_" +
                Long.toString(SharedPreferencesManager.getUserId(getActivity().getApplicationContext()));
        // Both flags default to true when the key is missing, so a new user starts with editor
        // picks and the help text on.
        showEditorPicksToUser = shared.getBoolean(mSharedStringToGet, true);
        mFollowUnfollowTextHelperToUser = shared.getBoolean(mFollowUnfollowTextHelper, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mOverlayView = (RelativeLayout) view.findViewById(R.id.overlay);
        // The overlay height is set to mFeatureRowSize here, the same value given to the adapter
        // below, so the header and the row the adapter sizes match.
        ViewGroup.LayoutParams params = mOverlayView.getLayoutParams();
        params.height = mFeatureRowSize;
        mOverlayView.setLayoutParams(params);
        mFeatureImage = (ImageView) view.findViewById(R.id.feature_image);
        mFeatureName = (TextView) view.findViewById(R.id.feature_name);
        mFeatureTitle = (TextView) view.findViewById(R.id.feature_title);
        // All three header views open the feature loop on click and pass their touches through
        // onTouch, so a drag that starts on the header still scrolls the list.
        mFeatureImage.setOnClickListener(this);
        mFeatureName.setOnClickListener(this);
        mFeatureTitle.setOnClickListener(this);
        mFeatureImage.setOnTouchListener(this);
        mFeatureName.setOnTouchListener(this);
        mFeatureTitle.setOnTouchListener(this);
        mListView = (PullToRefreshListView) view.findViewById(R.id.discoverListView);

        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        mListView.setScrollViewCallbacks(this);
        mListView.setOnRefreshListener(this);
        mListView.setOnItemClickListener(this);
        mListView.addOnLastItem(this);
        mListView.setOverlay(mOverlayView);

        mTabPageIndicator = (TabPageIndicator) view.findViewById(R.id.tabindicator);
        // The tab strip is laid out for the screen width and told whether the editor-picks tab is
        // included.
        mTabPageIndicator.init(screenWidth, showEditorPicksToUser);
        mTabPageIndicator.setOnTabListener(this);
        // The adapter wraps the same loops list the tasks fill, so adding to loops and notifying
        // the adapter is how rows appear.
        adapterPhotoLoop = new LoopsAdapter(getContext(),
                R.layout.gallery_image_item_discover_tab_new, loops, this);
        adapterPhotoLoop.setIsDiscoverTab(true);
        adapterPhotoLoop.setFeatureRowSize(mFeatureRowSize);
        adapterPhotoLoop.setActiveFollowUnfollowHelpText(mFollowUnfollowTextHelperToUser);
        mListView.setAdapter(adapterPhotoLoop);

        // Starts the feature and first-page requests only once the list and tabs exist, because
        // the replies write into them.
        getFeaturedLoopAndOtherLoops();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dropping a leftover reference means a later follow tap is not ignored if the earlier
        // request never called back.
        if(request_follow_unfollow != null) request_follow_unfollow = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement FragmentCallback makes the cast throw; the exception
            // is swallowed and the field keeps its previous value, null on first attach.
            mFragmentCallback = (FragmentCallback) getActivity();
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the first visible row and its pixel offset from the top (for example -40 when that
        // row is partly scrolled off) plus the page, only when the list exists; the category is
        // saved in any case.
        if (mListView != null) {
            int index = mListView.getFirstVisiblePosition();
            View topView = mListView.getChildAt(0);
            int offset = (topView == null) ? 0 : topView.getTop();
            outState.putInt(STATE_POSITION_INDEX, index);
            outState.putInt(STATE_POSITION_OFFSET, offset);
            outState.putInt(STATE_POSITION_PAGE, mPage);
        }
        outState.putInt("categoryId", mCategoryId);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Releases the adapter's cache and data; after the field is nulled, callbacks that check
        // for null skip their adapter updates.
        if(adapterPhotoLoop != null) {
            adapterPhotoLoop.clearCache();
            adapterPhotoLoop.clear();
            adapterPhotoLoop = null;
        }
        super.onDestroyView();
    }

    /**
     * Applies a follow state to the row at listIndex, the same index goToLoop puts in the intent.
     */
    public void updateDiscoverListIndex(int listIndex, boolean followStatus) {
        if(adapterPhotoLoop != null) adapterPhotoLoop.updateLoopFollowStatus(listIndex, followStatus);
    }

    /**
     * Empties the adapter and its cache without resetting mPage or the category.
     */
    public void clearList() {
        if(adapterPhotoLoop != null) {
            adapterPhotoLoop.clearCache();
            adapterPhotoLoop.clear();
        }
    }

    public void updateTab() {
        // Page 1 makes the reply replace the current list instead of appending to it.
        mPage = 1;
        getLoopsByCategory(mCategoryId);
    }

    /**
     * Clears the ListView
     */
    public void clear() {
        // Records the list's last index, then empties loops, resets paging and clears the adapter,
        // notifying before and after so the view never binds stale rows.
        mIndex = mListView.getLastIndex();
        loops.clear();
        mPage = 1;
        adapterPhotoLoop.notifyDataSetChanged();
        adapterPhotoLoop.clearCache();
        adapterPhotoLoop.clear();
        adapterPhotoLoop.notifyDataSetChanged();
    }

    /**
     * Adds the loading row
     */
    private void addLoadingRow() {
        mListView.addLoadingRow();
    }

    /**
     * Removes the loading row
     */
    private void removeLoadingRow() {
        mListView.removeLoadingRow();
    }

    /**
     * Starts the Loop Details Activity
     * @param loop the loop
     * @param position the listview position
     */
    private void goToLoop(Loop loop, int position) {
        // The loop travels as the "loop_details" extra with its list index (-1 for the feature
        // loop). Starting through the activity means the activity, not this fragment, receives the
        // result for request code 5090.
        Intent i = new Intent(getActivity(), LoopDetailsActivityNew.class);
        i.putExtra("loop_details", loop);
        i.putExtra("listIndex", position);
        getActivity().startActivityForResult(i, 5090);
        getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Gets the feature loop
     */
    private void getFeatureLoop() {
        // The feature request always uses category 101 and page 1, whatever tab is selected; the
        // first loop in its reply becomes the header.
        String post = new PostRequest()
                .addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getActivity()))
                .addPostEntity("categoryId", 101)
                .addPostEntity("page", 1)
                .getPost();

        new GetFeatureLoop().execute(post);
    }

    /**
     * Requests the current page of loops of the given category
     */
    private void getLoopsByCategory(final int categoryId) {
        if(loops != null) {
            // An empty list with mPage above 1, for example after clear(), restarts paging from
            // page 1.
            if(loops.size() == 0 && mPage > 1) mPage = 1;
        }
        String post = new PostRequest()
                .addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getActivity()))
                .addPostEntity("categoryId", categoryId)
                .addPostEntity("page", mPage)
                .getPost();

        // Set before the task starts so timedTask, running 250 ms later, can see a request is
        // still pending.
        mIsRequesting = true;
        // The task keeps the category it was made for, so onPostExecute can recognise a reply for
        // a tab no longer shown.
        new GetLoopsByCategory(categoryId).execute(post);
    }

    /**
     * The loop shown in the header is kept as mFeatureName's tag; the image and text are reloaded
     * only when no tag exists yet or the new loop's id differs, so a refresh returning the same id
     * leaves the header untouched even if its name changed.
     */
    private void setFeatureLoop() {
        if(mFeatureLoop != null) {
            if(mFeatureName.getTag() == null) {
                String path = "http://static.loopsite.example/" + mFeatureLoop.eventPicture;
                path = ImageUtils.getResizedPath(path, 1);
                // Glide keeps the source image on disk, center-crops it into the header and shows
                // a 10% thumbnail while the full image loads.
                Glide
                        .with(getActivity())
                        .load(path)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .atMost()
                        .centerCrop()
                        .thumbnail(0.1f)
                        .into(mFeatureImage);
                mFeatureName.setText(mFeatureLoop.name);
                mFeatureName.setTag(mFeatureLoop);
                mOverlayView.setVisibility(View.VISIBLE);
                mFeatureName.setVisibility(View.VISIBLE);
                mFeatureTitle.setVisibility(View.VISIBLE);
            } else {
                Loop tmpLoop = (Loop) mFeatureName.getTag();
                // Equal ids skip the reload entirely.
                if(tmpLoop.id != mFeatureLoop.id) {
                    String path = "http://static.loopsite.example/" + mFeatureLoop.eventPicture;
                    path = ImageUtils.getResizedPath(path, 1);
                    Glide
                            .with(getActivity())
                            .load(path)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .atMost()
                            .centerCrop()
                            .thumbnail(0.1f)
                            .into(mFeatureImage);
                    mFeatureName.setText(mFeatureLoop.name);
                    mFeatureName.setTag(mFeatureLoop);
                    mOverlayView.setVisibility(View.VISIBLE);
                    mFeatureName.setVisibility(View.VISIBLE);
                    mFeatureTitle.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Example: on a user's first view the preference is true, so category 100 loads and false is
     * written; on the next onCreate it reads false, so category 0 loads and tab 1 is selected. The
     * two conditions exclude each other, so exactly one branch runs.
     */
    private void getFeaturedLoopAndOtherLoops() {
        getFeatureLoop();
        mCategoryId = 0;
        if(showEditorPicksToUser) {
            mCategoryId = 100;
            SharedPreferences.Editor editor = shared.edit();
            editor.putBoolean(mSharedStringToGet, false);
            editor.apply();
        }
        if(!showEditorPicksToUser) {
            mCategoryId = 0;
            // When editor picks are not shown, the list starts on tab 1 (Recently Added).
            mTabPageIndicator.setCurrentTab(1);
        }
        getLoopsByCategory(mCategoryId);
    }

    @Override
    public void onGoToLoop(Loop loop, int position) {
        goToLoop(loop, position);
    }

    /**
     * AsyncTask for retrieving the loops of a category from a JSON web service
     */
    private class GetLoopsByCategory extends AsyncTask<String, Void, Integer> {
        private JSONResponse response;
        /**
         * Item count of the latest reply; clear uses it to decide whether the adapter needs a
         * redraw.
         */
        private int mActualRequestLoopsSize;
        final int categoryId;

        public GetLoopsByCategory(int categoryId) {
            this.categoryId = categoryId;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Runs off the main thread; params[0] is the encoded post body built by
            // getLoopsByCategory.
            response = JSONResponse.post(Constants.EVENT_URL + "/getLoopsByCategory", params[0]);
            return response.isSuccessfull() ? 1 : -1;
        }

        /**
         * Success path: releases both load flags, redraws only if loops grew, then records the
         * page. Example: after page 2 loads, mLatestPage = 2 and mPage = 3.
         */
        private void updateListForNextCall() {
            isLoadingMoreLoops = false;
            removeLoadingRow();
            if(mActualLoopSize != loops.size() && adapterPhotoLoop != null) {
                adapterPhotoLoop.setNewItemsToBeAdded(true);
                adapterPhotoLoop.notifyDataSetChanged();
            }
            mLatestPage = mPage;
            mPage++;
            mIsRequesting = false;
        }

        /**
         * This runs for every failed, empty, unrecognised or stale response and for parse
         * exceptions. It releases isLoadingMoreLoops and mIsRequesting so loadMore and the
         * loading-row timer can act again. A response of the current category steps mPage back
         * to the page last loaded, so loadMore stops asking; a stale one leaves mPage to the
         * request of the category now shown.
         */
        private void clear() {
            if(categoryId == mCategoryId) mPage --;
            isLoadingMoreLoops = false;
            removeLoadingRow();

            // Only a reply that had items (a stale one) triggers a redraw here; an empty reply
            // changes nothing on screen.
            if(mActualRequestLoopsSize != 0 && adapterPhotoLoop != null) {
                adapterPhotoLoop.setNewItemsToBeAdded(false);
                adapterPhotoLoop.notifyDataSetChanged();
            }
            mIsRequesting = false;
        }

        /**
         * Maps each JSON object to a Loop, setting only the keys present, and appends it. A value
         * of the wrong type throws JSONException, which reaches the catch in onPostExecute and
         * runs clear, keeping the loops parsed before it.
         */
        private void processResponse(JSONArray obj) throws JSONException{
            int lengthEvents = obj.length();
            if(lengthEvents > 0) {
                if(loops.size() == 0) {
                    Loop loop = new Loop();
                    loops.add(loop);
                }
            }
            for (int i = 0; i < lengthEvents; i++) {
                JSONObject theEvent = obj.getJSONObject(i);
                Loop loop = new Loop();
                if(theEvent.has("id")) loop.id = theEvent.getLong("id");
                if(theEvent.has("eventPictureId")) loop.eventPictureId = theEvent.getLong("eventPictureId");
                if(theEvent.has("eventPicture")) loop.eventPicture = theEvent.getString("eventPicture");
                if(theEvent.has("newPosts")) loop.newPosts = theEvent.getInt("newPosts");
                if(theEvent.has("canInvite")) loop.canInvite = theEvent.getBoolean("canInvite");
                if(theEvent.has("favorite")) loop.favorite = theEvent.getBoolean("favorite");
                if(theEvent.has("followed")) loop.followed = theEvent.getBoolean("followed");
                if(theEvent.has("featured")) loop.featured = theEvent.getBoolean("featured");
                if(theEvent.has("categories")) {
                    loop.categories = new ArrayList<>();
                    JSONArray categories = theEvent.getJSONArray("categories");
                    // Each category object contributes only its "name" string.
                    for(int j = 0; j < categories.length(); j++) {
                        String category = categories.getJSONObject(j).getString("name");
                        loop.categories.add(category);
                    }
                }
                // mCategoryId equals the task's categoryId here, since processResponse runs only
                // when they match.
                loop.categoryId = mCategoryId;
                if(theEvent.has("name")) loop.name = theEvent.getString("name");
                if(theEvent.has("description")) loop.description = theEvent.getString("description");
                if(theEvent.has("followersCount")) loop.totalNumberOfFollowers = theEvent.getLong("followersCount");
                if(theEvent.has("creator")) {
                    loop.creator = new User();
                    JSONObject loopCreator = theEvent.getJSONObject("creator");
                    if(loopCreator.has("id")) {
                        loop.creator.id = loopCreator.getLong("id");
                        // userStatus is 1 when the current user created the loop, else 0; a
                        // "userStatus" key in the reply overrides it below.
                        loop.userStatus = loop.creator.id == SharedPreferencesManager
                                .getUserId(getActivity().getApplicationContext()) ?
                                1 : 0;
                    }
                    if (loopCreator.has("profile_pic_id"))
                        loop.creator.profile_pic_id = loopCreator.getLong("profile_pic_id");
                    if (loopCreator.has("profile_pic_category"))
                        loop.creator.profile_pic_category = loopCreator.getInt("profile_pic_category");
                    if(loopCreator.has("profile_pic_url"))
                        loop.creator.profile_pic_url = loopCreator.getString("profile_pic_url");
                    if(loopCreator.has("zipcode")) loop.creator.zipcode = loopCreator.getString("zipcode");
                    if(loopCreator.has("state")) loop.creator.state = loopCreator.getString("state");
                    if(loopCreator.has("firstname"))
                        loop.creator.firstName = loopCreator.getString("firstname");
                    if(loopCreator.has("lastname")) loop.creator.lastName = loopCreator.getString("lastname");
                    if(loopCreator.has("city")) loop.creator.city = loopCreator.getString("city");
                }
                if(theEvent.has("privacy")) loop.privacy = theEvent.getString("privacy");
                if(theEvent.has("invitePrivacy")) loop.invitePrivacy = theEvent.getString("invitePrivacy");
                if(theEvent.has("creationtime")) loop.creationtime = theEvent.getLong("creationtime");
                if(theEvent.has("mostRecentActivity")) loop.mostRecentActivity = theEvent.getLong("mostRecentActivity");
                if(theEvent.has("userStatus")) loop.userStatus = theEvent.getInt("userStatus");
                // When both "followersCount" and "totalNumberOfFollowers" are present, the latter,
                // read as an int, wins because it is applied last.
                if(theEvent.has("totalNumberOfFollowers")) loop.totalNumberOfFollowers = theEvent.getInt("totalNumberOfFollowers");
                loops.add(loop);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Ends the pull-to-refresh indicator first, whatever the outcome of the reply.
            mListView.onRefreshComplete();
            try {
                if (result == 1) {
                JSONObject obj = response.getObjectResponse();
                try {
                    // Reset so a reply with neither list key counts as having no items in clear.
                    mActualRequestLoopsSize = 0;
                    if(obj.has("Loops")) {
                        JSONArray objs = obj.getJSONArray("Loops");
                        mActualLoopSize = loops.size();
                        mActualRequestLoopsSize = objs.length();
                        // A page-1 reply replaces the list: loops and the adapter data are emptied
                        // before parsing, even when the reply then proves stale or empty. Example:
                        // refresh with 30 rows and 20 new items gives 21 rows, the blank first row
                        // plus 20, and since 21 differs from 30 the adapter redraws.
                        if (mPage == 1 && loops.size() > 0) {
                            loops.clear();
                            synchronized(this) {
                                loops.clear();
                                adapterPhotoLoop.getData().clear();
                                adapterPhotoLoop.notifyDataSetInvalidated();
                            }
                        }
                        if(objs.length() > 0) {
                            // A reply for a category no longer selected is discarded through
                            // clear.
                            if(categoryId == mCategoryId) {
                                processResponse(objs);
                                updateListForNextCall();
                            } else {
                                clear();
                            }
                        } else {
                            clear();
                        }
                    } else if(obj.has("loops")) {
                        JSONArray objs = obj.getJSONArray("loops");
                        mActualRequestLoopsSize = objs.length();
                        mActualLoopSize = loops.size();
                        if (mPage == 1 && loops.size() > 0) {
                            synchronized(this) {
                                loops.clear();
                                adapterPhotoLoop.getData().clear();
                                adapterPhotoLoop.notifyDataSetInvalidated();
                            }
                        }
                        if(objs.length() > 0) {
                            if(categoryId == mCategoryId) {
                                processResponse(objs);
                                updateListForNextCall();
                            } else {
                                clear();
                            }
                        } else {
                            clear();
                        }
                    } else {
                        clear();
                    }
                } catch (Exception e) {
                    clear();
                }
                } else {
                    clear();
                }
            } catch (Exception e) {
                clear();
            }
        }
    }

    /**
     * AsyncTask for retrieving the feature loop from a JSON web service
     */
    private class GetFeatureLoop extends AsyncTask<String, Void, Integer> {
        /**
         * Posts to the same endpoint as the list task but keeps only the first loop, with a subset
         * of its fields.
         */
        private JSONResponse response;

        @Override
        protected Integer doInBackground(String... params) {
            response = JSONResponse.post(Constants.EVENT_URL + "/getLoopsByCategory", params[0]);
            return response.isSuccessfull() ? 1 : -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            try {
                if (result == 1) {
                JSONObject obj = response.getObjectResponse();
                try {
                    if(obj.has("loops")) {
                        // This local array named loops hides the fragment's loops field within
                        // this block.
                        JSONArray loops = obj.getJSONArray("loops");
                        if(loops.length() > 0) {
                            JSONObject theEvent = loops.getJSONObject(0);
                            // Each reply fills a new Loop, so setFeatureLoop sees a changed id. On
                            // an empty array or an exception, the previous feature stays on screen.
                            mFeatureLoop = new Loop();
                            if(theEvent.has("id")) mFeatureLoop.id = theEvent.getLong("id");
                            if(theEvent.has("eventPictureId")) mFeatureLoop.eventPictureId = theEvent.getLong("eventPictureId");
                            if(theEvent.has("eventPicture")) mFeatureLoop.eventPicture = theEvent.getString("eventPicture");
                            if(theEvent.has("newPosts")) mFeatureLoop.newPosts = theEvent.getInt("newPosts");
                            if(theEvent.has("canInvite")) mFeatureLoop.canInvite = theEvent.getBoolean("canInvite");
                            if(theEvent.has("favorite")) mFeatureLoop.favorite = theEvent.getBoolean("favorite");
                            if(theEvent.has("followed")) mFeatureLoop.followed = theEvent.getBoolean("followed");
                            if(theEvent.has("featured")) mFeatureLoop.featured = theEvent.getBoolean("featured");
                            if(theEvent.has("categories")) {
                                mFeatureLoop.categories = new ArrayList<>();
                                JSONArray categories = theEvent.getJSONArray("categories");
                                for(int j = 0; j < categories.length(); j++) {
                                    String category = categories.getJSONObject(j).getString("name");
                                    mFeatureLoop.categories.add(category);
                                }
                            }
                            if(theEvent.has("name")) mFeatureLoop.name = theEvent.getString("name");
                            if(theEvent.has("description")) mFeatureLoop.description = theEvent.getString("description");
                            // Pushes the new loop into the header, which reloads only if the id
                            // changed.
                            setFeatureLoop();
                        }
                    }
                } catch (Exception e) {
                    // Parse errors are printed and the header keeps what it showed.
                    e.printStackTrace(System.out);
                }
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
    }

    /**
     * Posted 250 ms after a tab is reselected: shows the loading row if the request is still
     * pending then, otherwise removes it, so quick replies show no loading row.
     */
    private Runnable timedTask = new Runnable(){

        @Override
        public void run() {
            if(mIsRequesting) {
                addLoadingRow();
            } else {
                removeLoadingRow();
            }
        }};

    /**
     * Follow-unfollow a loop
     * @param holder the loop holder
     */
    @Override
    public void onFollowUnfollowCallback(final LoopsAdapter.LoopHolder holder) {
        // Taps arriving while a request is pending are ignored.
        if(request_follow_unfollow == null) {
            String post = new PostRequest().addPostEntity("sessionId",
                    SharedPreferencesManager.getSessionId(getActivity().getApplicationContext()))
                    .addPostEntity("eventId", holder.loop.id)
                    .getPost();
            // The background is chosen from the button's current morph state: blue for END, white
            // otherwise.
            if(holder.btnFollowUnfollow.getState() == MorphButton.MorphState.END) {
                holder.btnFollowUnfollow.setBackgroundDrawable(mBorderBlueThin);
            } else {
                holder.btnFollowUnfollow.setBackgroundDrawable(mBorderWhiteThin);
            }
            // The action code passed to the task depends on whether the loop is currently
            // followed: 9879 if so, 9878 if not.
            int actionToExecute = holder.loop.followed ? 9879 : 9878;
            request_follow_unfollow = new RequestFollowUnFollowTask(actionToExecute);
            request_follow_unfollow.execute(post);
            request_follow_unfollow.setAdapter(new RequestFollowUnFollowTask.RequestFollowUnFollowTaskAdapter() {
                @Override
                public void onSuccess() {
                    // Success flips the followed flag. The first successful follow also turns the
                    // help text off in the adapter and in preferences, while it is still on.
                    if(holder.loop.followed) {
                        holder.loop.followed = false;
                        if(adapterPhotoLoop != null) {
                            adapterPhotoLoop.setNewItemsToBeAdded(false);
                            adapterPhotoLoop.notifyDataSetChanged();
                        }
                    } else {
                        holder.loop.followed = true;
                        if (mFollowUnfollowTextHelperToUser && adapterPhotoLoop != null) {
                            adapterPhotoLoop.setActiveFollowUnfollowHelpText(false);
                            SharedPreferences.Editor editor = shared.edit();
                            editor.putBoolean(mFollowUnfollowTextHelper, false);
                            editor.apply();
                            adapterPhotoLoop.setNewItemsToBeAdded(false);
                            adapterPhotoLoop.notifyDataSetChanged();
                        }
                    }
                    request_follow_unfollow = null;
                }

                @Override
                public void onFail(String msg) {
                    // REACT UI BACK
                    if(holder.loop.followed) {
                        holder.loop.followed = true;
                        holder.btnFollowUnfollow.setState(MorphButton.MorphState.END);
                        if(adapterPhotoLoop != null) {
                            adapterPhotoLoop.setNewItemsToBeAdded(false);
                            adapterPhotoLoop.notifyDataSetChanged();
                        }
                    } else {
                        holder.loop.followed = false;
                        holder.btnFollowUnfollow.setState(MorphButton.MorphState.START);
                        if(adapterPhotoLoop != null) {
                            adapterPhotoLoop.setNewItemsToBeAdded(false);
                            adapterPhotoLoop.notifyDataSetChanged();
                        }
                    }
                    // Clears the pending marker so the next tap can send a request.
                    request_follow_unfollow = null;
                }
            });
        }
    }

    // SCROLL VIEW LISTENER INTERFACE
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Rows bound while scrolling are bound with the new-items flag off.
        if(adapterPhotoLoop != null) adapterPhotoLoop.setNewItemsToBeAdded(false);

        mScrollY = scrollY;
        // Slides the overlay up with the list until its tabs reach the top, then pins it. Example:
        // overlay 672 px and tabs 120 px give offset 552. scrollY 300 gives translation -300,
        // clamped to between -672 and 0. scrollY 600 pins it once at -552, keeping the tabs
        // visible. Scrolling back to 552 or less makes it follow again.
        if (mScrollY >= 0) {
            // Changing the position of the overlay
            int navTabsMenuTransitionY = mOverlayView.getHeight() ;
            int navTabsHeight = mTabPageIndicator.getHeight();
            int finalNavTabBeginOffset = navTabsMenuTransitionY - navTabsHeight;
            if (mScrollY <= finalNavTabBeginOffset) {
                mIsNavTabsMenuOnTop = false;
                mOverlayView.setTranslationY(ScrollUtils.getFloat(-scrollY,
                        -mOverlayView.getHeight(), 0));
            } else {
                if (!mIsNavTabsMenuOnTop) {
                    mIsNavTabsMenuOnTop = true;
                    mOverlayView.setTranslationY(ScrollUtils.getFloat(
                            -(finalNavTabBeginOffset),
                            -mOverlayView.getHeight(), 0));
                }
            }
        }
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    @Override
    public void onClick(View view) {
        // Any of the three header views opens the feature loop, with -1 as the list index.
        goToLoop(mFeatureLoop, -1);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Forwards header touches to the list so drags scroll it. DOWN is passed on when the list
        // intercepts it, and false is returned so a tap can still click. MOVE is always consumed.
        // UP is forwarded and consumed only after a forwarded move, which stops a drag from also
        // firing onClick.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                boolean processedDown = mListView.onInterceptTouchEvent(motionEvent);
                if(processedDown) {
                    mListView.onTouchEvent(motionEvent);
                }
                if(mActionMove) mActionMove = false;
                break;
            case MotionEvent.ACTION_MOVE:
                boolean processedMove = mListView.onInterceptTouchEvent(motionEvent);
                if(processedMove) {
                    mListView.onTouchEvent(motionEvent);
                    mActionMove = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if(mActionMove) {
                    mListView.onTouchEvent(motionEvent);
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public void onScrollChanged(TabPageIndicator scrollView, int x, int y, int oldX, int oldY) {
    }

    @Override
    public void onEndScroll(int position, int categoryId) {
        // Switching tabs loads page 1 of the new category; the old rows are replaced when the
        // reply arrives, and late replies for the previous tab are dropped by the category check.
        mPage = 1;
        mCategoryId = categoryId;
        getLoopsByCategory(mCategoryId);
    }

    @Override
    public void onTabReselected(int position, int categoryId) {
        // Reselecting empties the list at once, schedules the loading-row check and then requests
        // page 1.
        mPage = 1;
        mCategoryId = categoryId;
        if(loops.size() > 0) {
            loops.clear();
            if(adapterPhotoLoop != null) {
                synchronized(this) {
                    loops.clear();
                    adapterPhotoLoop.getData().clear();
                    adapterPhotoLoop.notifyDataSetInvalidated();
                }
            }
        }
        if(refresher != null) {
            refresher.postDelayed(timedTask, 250);
        }
        getLoopsByCategory(mCategoryId);
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // Flagging a load in progress keeps loadMore from starting a page request during the
        // refresh; the feature loop is refetched as well.
        mPage = 1;
        isLoadingMoreLoops = true;
        getFeatureLoop();
        getLoopsByCategory(mCategoryId);
    }

    /**
     * Handles the click event on each listview item
     * @param adapterView the adapter view
     * @param view the view
     * @param position the position
     * @param id the id
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Rows whose view carries no holder tag are ignored.
        LoopsAdapter.LoopHolder holder = (LoopsAdapter.LoopHolder) view.getTag();
        if(holder != null) {
            Loop loop = holder.loop;
            goToLoop(loop, position);
        }
    }

    /**
     * Loads more loops when the scroll reaches the bottom of the list
     * @param isLastItem true if the current scroll reached the bottom, false otherwise
     * @param totalItemsCount the latest total items count to fire the loadMore event
     */
    @Override
    public void loadMore(boolean isLastItem, int totalItemsCount) {
        // Example: with mPage = 4 and mLatestPage = 3, reaching the bottom adds the loading row
        // and requests page 4. After an empty page, mPage equals mLatestPage and nothing is
        // requested.
        if(isLastItem) {
            if (!isLoadingMoreLoops) {
                isLoadingMoreLoops = true;
                if (mPage > mLatestPage) {
                    addLoadingRow();
                    getLoopsByCategory(mCategoryId);
                }
            }
        }
    }
}
