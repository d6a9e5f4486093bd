/*
 * Shows the loops the user follows in a pull-to-refresh list and lets rows open details, toggle
 * following or fade out. A refresh, started by pulling or by updateTab, posts the session id to
 * the following-homepage endpoint in GetLoops. A non-empty Loops array goes to ProcessLoops, which
 * parses it off the main thread into Loop objects and replaces the contents of the loops list that
 * LoopsAdapter displays. The adapter reports row taps and follow toggles back through
 * AdapterCallback. The adapter exists only from initViews until onDestroyView, and clear needs it
 * present.
 */
package com.calbetec.calbetec.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.adapters.LoopsAdapter;
import com.calbetec.calbetec.classes.Loop;
import com.calbetec.calbetec.classes.User;
import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.controllers.ApplicationManager;
import com.calbetec.calbetec.controllers.LoopDetailsActivityNew;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.pulltorefresh.PullToRefreshBase;
import com.calbetec.calbetec.pulltorefresh.PullToRefreshListView;
import com.calbetec.calbetec.task.RequestFollowUnFollowTask;
import com.calbetec.calbetec.utils.Constants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoopFollowFragment extends Fragment implements LoopsAdapter.AdapterCallback{


    private PullToRefreshListView mListView;
    private static final String STATE_POSITION_INDEX = "state_position_index";
    private static final String STATE_POSITION_OFFSET = "state_position_offset";

	/**
	 * Static, so every instance of this fragment shares it and initViews reads whichever root was
	 * inflated last.
	 */
	private static View mRootView;
    private LoopsAdapter adapterPhotoLoop;
    /**
     * The same list object is handed to the adapter, so ProcessLoops edits it in place and then
     * notifies the adapter.
     */
    private ArrayList <Loop> loops;
    /**
     * One Animation object reused for every fade; initFadeOutAnim replaces its listener on each
     * call.
     */
    private Animation  fadeOutImage;

    public LoopFollowFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // Clears the window background of the whole host activity, not only this fragment's view.
        getActivity().getWindow().setBackgroundDrawable(null);
             
        mRootView = inflater.inflate(R.layout.fragment_loop_follow, container, false);
        fadeOutImage = AnimationUtils.loadAnimation(mRootView.getContext(), R.anim.image_fade_out);

        // A fresh list each time the view is created, before initViews gives it to a new adapter.
        loops = new ArrayList<>();
        initViews();

        // Restored after initViews because mListView is only looked up there.
        if(savedInstanceState != null){
            final int index = savedInstanceState.getInt(STATE_POSITION_INDEX);
            final int offset = savedInstanceState.getInt(STATE_POSITION_OFFSET);
            mListView.setSelectionFromTop(index,offset);
        }

        return mRootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops pending requests from the app-wide queue whenever the fragment pauses.
        ApplicationManager.getInstance().clearRequestQueue();
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The adapter is nulled so that initViews, whose guard skips setup while an adapter
        // exists, builds a new one for the next view.
        adapterPhotoLoop.clearCache();
        adapterPhotoLoop.clear();
        adapterPhotoLoop = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mListView != null) {
            // Saves the first visible row and its top edge in pixels; row 3 scrolled 40 px past
            // the top saves index 3 and offset -40, which setSelectionFromTop restores.
            int index = mListView.getFirstVisiblePosition();
            View topView = mListView.getChildAt(0);
            int offset = (topView == null) ? 0 : topView.getTop();
            outState.putInt(STATE_POSITION_INDEX, index);
            outState.putInt(STATE_POSITION_OFFSET, offset);
        }
    }

    private void initViews(){

        // Runs once per view: later calls, for example through initView, do nothing while the
        // adapter is set.
        if (mRootView != null && adapterPhotoLoop == null) {

            mListView = (PullToRefreshListView) mRootView.findViewById(R.id.followingListView);
            mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    getFollowEventsPhotos();
                }
            });

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Rows whose tag is null are ignored; only tagged rows carry the Loop to open.
                    if (view.getTag() != null) {
                    	LoopsAdapter.LoopHolder holder = (LoopsAdapter.LoopHolder)view.getTag();
                    	goToLoop(holder.loop, position);
                    }
                }

            });
             
            mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            adapterPhotoLoop = new LoopsAdapter(mRootView.getContext(), R.layout.gallery_image_item_follow_tab, loops, this);
            mListView.setAdapter(adapterPhotoLoop);
            mListView.setParallaxEffectOnScroll();
        }
    }

    /**
     * Starts the details screen from the host activity with request code 5090, so the result
     * reaches the activity's onActivityResult, not this fragment's; the list position travels as
     * listIndex.
     */
    private void goToLoop(Loop loop, int position) {

        Intent i = new Intent(getActivity(), LoopDetailsActivityNew.class);
        i.putExtra("loop_details", loop);
        i.putExtra("listIndex", position);

    	i.putExtra("fromHome",  true);

    	
    	getActivity().startActivityForResult(i, 5090);
    	getActivity().overridePendingTransition(R.anim.right_in, R.anim.left_out);
        
    }

    /**
     * Fades the row's inner layout and sets it to GONE when the animation ends; the item itself
     * stays in the adapter.
     */
    private void  initFadeOutAnim(int position){

        final RelativeLayout rl = (RelativeLayout)getViewByPosition(position, mListView).findViewById(R.id.loop_follow_layout);

         fadeOutImage.setAnimationListener(new Animation.AnimationListener() {
             @Override
             public void onAnimationStart(Animation animation) {
             }

             @Override
             public void onAnimationEnd(Animation animation) {
                 rl.setVisibility(View.GONE);
             }

             @Override
             public void onAnimationRepeat(Animation animation) {
             }
         });

         rl.startAnimation(fadeOutImage);


    }

    /**
     * Returns the on-screen child when the position is visible, else a detached view from the
     * adapter. With first visible position 5 and 4 children, positions 5 to 8 are visible and 7
     * maps to child 2; position 10 gets a new view that is not on screen.
     */
    private View getViewByPosition(int pos, PullToRefreshListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Does nothing unless attached, because the session id needs the activity; it always asks for
     * page 1.
     */
    private void getFollowEventsPhotos(){


        if(isAdded()) {

            String postRequest =
                    new PostRequest()
                            .addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getActivity().getApplicationContext()))
                            .addPostEntity("page", 1)
                            .getPost();

            new GetLoops().execute(postRequest);
        }



    }


    /**
     * The response is kept in a field so onPostExecute can read what doInBackground fetched.
     */
    private class GetLoops extends AsyncTask <String,Void,Integer>{
        private JSONResponse response;

        @Override
        protected Integer doInBackground(String... params) {

            response = JSONResponse.post(Constants.EVENT_URL.concat("/getFollowingHomepage"), params[0]);
            return response.isSuccessfull()? 1: -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // Stops the refresh spinner whatever the result; exceptions here are ignored.
            try {
                mListView.onRefreshComplete();
            }
            catch (Exception ex) {
            }

            // A failed request leaves the current rows untouched.
            if(result == 1) {
                try {
                    JSONObject obj = response.getObjectResponse();
                    // A present, non-empty Loops array is parsed in a second task; a missing or
                    // empty one empties the list and still adds the join footer.
                    if (obj.has("Loops") && obj.getJSONArray("Loops").length() > 0) {
                        if (loops == null)
                            loops = new ArrayList<>();
                        new ProcessLoops().execute(obj.getJSONArray("Loops"));
                    } else {
                        if(loops != null)
                            loops.clear();
                        if(adapterPhotoLoop != null)
                            adapterPhotoLoop.notifyDataSetChanged();
                        if(mListView != null)
                            mListView.addFooterViewJoin();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
    }

    /**
     * Builds one Loop per JSON object, copying only keys that are present, so absent ones keep the
     * Loop defaults.
     */
    private class ProcessLoops  extends  AsyncTask<JSONArray,Void,ArrayList<Loop>> {

        @Override
        protected ArrayList<Loop> doInBackground(JSONArray... params) {

            ArrayList <Loop>mloops = new ArrayList<>();

            // An exception in any entry ends parsing, yet the loops built before it are still
            // returned, so a bad entry cuts the list short rather than emptying it.
            try {
                JSONArray loopsArray = params[0];
                int lengthEvents = loopsArray.length();
                for (int i = 0; i < lengthEvents; i++) {

                    JSONObject theEvent = loopsArray.getJSONObject(i);
                    Loop loop = new Loop();
                    
                    if(theEvent.has("id"))
                        loop.id = theEvent.getLong("id");

                    if(theEvent.has("eventPictureId"))
                        loop.eventPictureId = theEvent.getLong("eventPictureId");
                    if(theEvent.has("eventPicture"))
                        loop.eventPicture = theEvent.getString("eventPicture");

                    if(theEvent.has("newPosts"))
                        loop.newPosts = theEvent.getInt("newPosts");

                    if(theEvent.has("canInvite"))
                        loop.canInvite = theEvent.getBoolean("canInvite");


                    // The key's presence alone sets the flag; its value is never read, so even
                    // false counts as true.
                    if(theEvent.has("favorite"))
                        loop.favorite = true;

                    if(theEvent.has("followed"))
                        loop.followed = true;

                    if(theEvent.has("categories")) {
                        loop.categories = new ArrayList<>();
                        JSONArray categories = theEvent.getJSONArray("categories");
                        // Only each category's name string is kept.
                        for (int j = 0; j < categories.length(); j++) {
                            loop.categories.add(categories.getJSONObject(j).getString("name"));
                        }
                    }

                    if(theEvent.has("name"))
                        loop.name = theEvent.getString("name");

                    if(theEvent.has("description"))
                        loop.description = theEvent.getString("description");

                    if(theEvent.has("creator") )
                    {
                        loop.creator = new User();
                        JSONObject loopCreator = theEvent.getJSONObject("creator");

                        if(loopCreator.has("id")) {
                            loop.creator.id = loopCreator.getLong("id");

                            // userStatus becomes 1 when the creator is the signed-in user and 0
                            // otherwise; it stays unset if the fragment has lost its activity.
                            if (getActivity() != null) {
                                loop.userStatus = (loop.creator.id == SharedPreferencesManager.getUserId(getActivity())) ? 1 : 0;
                            }
                        }
                        if(loopCreator.has("profile_pic_id"))
                            loop.creator.profile_pic_id = loopCreator.getLong("profile_pic_id");
                        if(loopCreator.has("profile_pic_category"))
                            loop.creator.profile_pic_category = loopCreator.getInt("profile_pic_category");
                        if(loopCreator.has("profile_pic_url"))
                            loop.creator.profile_pic_url = loopCreator.getString("profile_pic_url");
                        if(loopCreator.has("zipcode"))
                            loop.creator.zipcode = loopCreator.getString("zipcode");
                        if(loopCreator.has("state"))
                            loop.creator.state = loopCreator.getString("state");
                        if(loopCreator.has("firstname"))
                            loop.creator.firstName = loopCreator.getString("firstname");
                        if(loopCreator.has("lastname"))
                            loop.creator.lastName = loopCreator.getString("lastname");
                        if(loopCreator.has("city"))
                            loop.creator.city = loopCreator.getString("city");

                        if(loopCreator.has("userRole"))
                            loop.creator.userRole = loopCreator.getInt("userRole");
                        if(loopCreator.has("userStars"))
                            loop.creator.userStars = loopCreator.getInt("userStars");


                    }

                    if(theEvent.has("privacy"))
                        loop.privacy = theEvent.getString("privacy");

                    if(theEvent.has("invitePrivacy"))
                        loop.invitePrivacy = theEvent.getString("invitePrivacy");

                    if(theEvent.has("creationtime"))
                        loop.creationtime = theEvent.getLong("creationtime");

                    if(theEvent.has("mostRecentActivity"))
                        loop.mostRecentActivity = theEvent.getLong("mostRecentActivity");

                    if(theEvent.has("userStatus")) {
                    }

                    if(theEvent.has("totalNumberOfFollowers"))
                        loop.totalNumberOfFollowers = theEvent.getInt("totalNumberOfFollowers");

                    mloops.add(loop);
                }//end for
            }
            catch (Exception ex) {
            }

            return mloops;
        }


        @Override
        protected void onPostExecute(ArrayList<Loop> result)

        {

            // Replaces the contents of the list the adapter holds instead of assigning a new list,
            // so the notify shows the new rows.
            if(loops.size() > 0)
                loops.clear();
            loops.addAll(result);
            if(adapterPhotoLoop != null)
                adapterPhotoLoop.notifyDataSetChanged();
            mListView.addFooterViewJoin();

        }

    }

    /**
     * Public entry to the one-time view setup; a no-op once the adapter exists or before the root
     * view is inflated.
     */
    public void initView() {
        initViews();
    }

    // Fades out the item layout at the given list position.
    public void listPosition(int pos) {

        if (mListView != null && adapterPhotoLoop != null) {
            initFadeOutAnim(pos);
        }

    }

    /**
     * Refreshes from the server exactly as a pull does.
     */
    public void updateTab(){
        getFollowEventsPhotos();
    }


    /**
     * Needs the adapter, so it may only be called while the view exists.
     */
    public void clear(){
        adapterPhotoLoop.clearCache();
        adapterPhotoLoop.clear();
        loops.clear();
        adapterPhotoLoop.notifyDataSetChanged();
    }

    @Override
    public void onGoToLoop(Loop loop, int position) {
    	goToLoop(loop, position);
    }


	/**
	 * Toggles following for the tapped row; one of two request codes is picked from the current
	 * followed flag.
	 */
	@Override
	public void onFollowUnfollowCallback(final LoopsAdapter.LoopHolder holder) {
		String post = new PostRequest().addPostEntity("sessionId",
				SharedPreferencesManager.getSessionId(getActivity().getApplicationContext()))
				.addPostEntity("eventId", holder.loop.id)
				.getPost();
		RequestFollowUnFollowTask task = new RequestFollowUnFollowTask(holder.loop.followed ? 9879 : 9878);
		task.setAdapter(new RequestFollowUnFollowTask.RequestFollowUnFollowTaskAdapter() {
			@Override
			public void onSuccess() {
				// The local flag flips only after the server call succeeds, and the redraw then
				// shows the new state.
				holder.loop.followed = !holder.loop.followed;
				if (adapterPhotoLoop != null)
					adapterPhotoLoop.notifyDataSetChanged();
			}

			@Override
			public void onFail(String msg) {
				// The row is drawn again from the unchanged follow state.
				if (adapterPhotoLoop != null)
					adapterPhotoLoop.notifyDataSetChanged();
			}
		});
		task.execute(post);
	}

    /**
     * Synchronized on the fragment; removal goes through the adapter, then the join footer is
     * hidden once loops is empty.
     */
    public void unfollowAndRemoveFromList(int listIndex) {
		synchronized (this) {
			if (adapterPhotoLoop != null) {
				adapterPhotoLoop.removeItemFromList(listIndex);
			}
			if (loops.size() == 0)
				mListView.hideFooterViewJoin();
		}

	}

}
