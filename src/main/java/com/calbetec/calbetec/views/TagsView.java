/*
 * Overlays a zoomable photo with name labels for its tags and lets the user add and remove tags.
 * init must run first: it supplies the image, its PhotoViewAttacher, the tag list, the visibility
 * flag and the user and picture ids. While tags are shown, zooming is turned off and each tag's
 * relative x,y is scaled to this view's visible rect to place a label. A touch release opens the
 * friend picker with request code 6. The host passes the result Intent to onActivityResult, which
 * adds a label at the touch point and posts the relative position. Removal posts to a second
 * endpoint; both requests run as AsyncTasks.
 */
package com.calbetec.calbetec.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.Tag;
import com.calbetec.calbetec.classes.User;
import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.controllers.MyFriendsToTagActivity;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.utils.Constants;
import com.calbetec.calbetec.utils.PostHelperContent;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

public class TagsView extends RelativeLayout {
    /**
     * The caller's list is kept by reference; adds and removals here change it, and getTags
     * returns it.
     */
    private ArrayList<Tag> tagsList;
    private long mLoggedUserId;
    private long mPictureId;

    /**
     * Ids of tagged users as strings. It is rebuilt whenever labels are placed and updated on add
     * and remove, then passed to the friend picker.
     */
    private ArrayList<String> taggedIds;

    private ImageView mZoomImage;

    /**
     * Visibility property
     */
    private boolean showTags = false;

    /**
     * Last touch-up position in the touched view's coordinates; setFriendTagId uses it to place
     * and post a new tag.
     */
    private float tXView;
    private float tYView;
    /**
     * Height of this container read from the layout pass; 0 means it has not been measured yet.
     */
    private int mTagsContainer_height;
    /**
     * Set once the deferred placement in onClick has run, so later layout passes don't add the
     * labels again.
     */
    private boolean mTagsContainer_height_value;
    private PhotoViewAttacher mAttacher;

    /**
     * None of the constructors set up state; init must be called before any other method, or
     * tagsList and taggedIds stay null.
     */
    public TagsView(Context context) {
        super(context);
    }

    public TagsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Replaces taggedIds with an empty list; it is filled when the labels are placed.
     */
    public void init(ImageView zoomImage, PhotoViewAttacher mAttacher,
                     ArrayList<Tag> tagsList, boolean showTags, long loggedUserID, long pictureID) {

        this.mAttacher = mAttacher;
        this.mZoomImage = zoomImage;

        this.taggedIds = new ArrayList<>();
        this.tagsList = tagsList;
        this.showTags = showTags;
        this.mLoggedUserId = loggedUserID;
        this.mPictureId = pictureID;
    }


    /*
    Change the visibility status of the tags
     */
    public void toggleTagsVisibility(boolean status) {

        // Hiding restores zooming and removes every label. Showing disables zooming so taps can
        // place tags, then adds the labels.
        this.showTags = status;

        if (!showTags) {

            showTags = false;
            setVisibility(View.GONE);

            if (mAttacher != null) {
                mAttacher.setZoomable(true);
            }
        } else {

            //Configurations
            showTags = true;

            if (mAttacher != null)
                mAttacher.setZoomable(false);

            setVisibility(View.VISIBLE);
        }

        setTagsOnPhoto();
    }

    /**
     * Meant to be wired as the click handler of the tag toggle button: v must be an ImageView,
     * whose icon is swapped to match the new state.
     */
    public void onClick(View v) {
        ImageView view = (ImageView) v;
        if (showTags) {
            showTags = false;
            setVisibility(View.GONE);

            if (mAttacher != null) {
                mAttacher.setZoomable(true);
            }

            view.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_tag_shnewwhite, null));
            setTagsOnPhoto();
        } else {
            showTags = true;
            if (mAttacher != null)
                mAttacher.setZoomable(false);

            setVisibility(View.VISIBLE);

            // Container not measured yet: place the tags once it has a height
            if (mTagsContainer_height == 0) {
                // The listener is never removed, so it runs on every later layout. The flag below
                // limits it to one setTagsOnPhoto call.
                getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mTagsContainer_height = getHeight();
                        if (mTagsContainer_height != 0 && !mTagsContainer_height_value) {
                            mTagsContainer_height_value = true;
                            setTagsOnPhoto();
                        }
                    }
                });
            } else {
                setTagsOnPhoto();
            }

            view.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_tag_newselected, null));
            // Shown only when tagging is switched on.
            Toast.makeText(getContext(), R.string.tap_to_tag, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Wired by the host as a touch listener. Only ACTION_UP while tags are shown starts tagging.
     * Returning false leaves the event unconsumed, so other handlers still receive the gesture.
     */
    public boolean onTouch(View v, MotionEvent event) {
        System.out.println("event.getAction()" + event.getAction());
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                //change the coordinates
                if (showTags) {

                    float x = event.getX();
                    float y = event.getY();

                    // change the coordinate values
                    this.tXView = x;
                    this.tYView = y;
                    openFriendsToTag();
                }
                break;
            default:
                break;
        }
        return false;
    }


    /**
     * Returns the visibility of tags and tag button
     *
     * @return boolean
     */
    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }


    public void onActivityResult(Intent data) {

        // getLong returns 0 when "friend_id" is absent, which the check below treats as no
        // selection.
        Bundle mUserData = data.getExtras();
        Long mTaggedFriendId = mUserData.getLong("friend_id");
        String user_name = mUserData.getString("friend_name");

        // A missing or empty name, or id 0, is ignored; no label is added and nothing is posted.
        if(user_name != null && !user_name.equals("") && mTaggedFriendId != 0) {
            setFriendTagId(mTaggedFriendId, user_name);
        }

    }

    public void setPhotoViewAttacher(PhotoViewAttacher attacher) {
        mAttacher = attacher;
    }


    /*
    ========================================
	Private Methods
	========================================
	*/

    private void addTag(View viewTaged, long userId, long picId, float x, float y) {

        // x and y here are fractions of the view size, not pixels (see setFriendTagId). The
        // session id is read from shared preferences.
        String mPost = new PostRequest()
                .addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getContext().getApplicationContext()))
                .addPostEntity("userId", userId)
                .addPostEntity("picId", picId)
                .addPostEntity("x", x)
                .addPostEntity("y", y)
                .getPost();

        AddTag addTag = new AddTag(viewTaged);
        addTag.execute(mPost);

    }

    /**
     * launches the new Activity
     */
    private void openFriendsToTag() {

        // The hosting Context must be an Activity, or the cast throws ClassCastException. The host
        // must route results for request code 6 to onActivityResult.
        Intent i = new Intent(getContext(), MyFriendsToTagActivity.class);
        i.putExtra("tagged_id_users", taggedIds);
        ((Activity)getContext()).startActivityForResult(i, 6);
    }

    // ------Posts tagging----//
    private void setTagsOnPhoto() {

        if (this.showTags) {
            // tagsList must be non-null here; size() is outside the try below.
            int size = tagsList.size();
            taggedIds.clear();

            // Each tag sits in its own try, so a tag whose fields throw is skipped and the rest
            // are still placed.
            for (int i = 0; i < size; i++) {
                try {
                    Tag tag = tagsList.get(i);
                    taggedIds.add("" + tag.taggedUser.id);
                    Rect rectf = new Rect();
                    this.getLocalVisibleRect(rectf);

                    int x;
                    int y;

                    // tag.x and tag.y are fractions of the visible width and height. For example,
                    // x 0.5 with rect.right 800 gives 400, and the label is passed 60 px to the
                    // left, at 340.
                    x = (int) ((tag.x * rectf.right) / 1.0);
                    y = (int) ((tag.y * rectf.bottom) / 1.0);

                    View tagItem = addTagView(x - 60, y, tag);
                    addView(tagItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Hiding drops every label view; they are rebuilt from tagsList the next time tags are
            // shown.
            this.removeAllViews();
            this.removeAllViewsInLayout();
        }

    }

    private View addTagView(int x, int y, final Tag tag) {

        final View tag_item = View.inflate(getContext(), R.layout.tag_item, null);


        try {

            // Fixed 40dp by 100dp label box. At density 3 this is 120 by 300 px.
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getContext().getResources().getDisplayMetrics());
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getContext().getResources().getDisplayMetrics());

            final User user = tag.user;
            final User taggedUser = tag.taggedUser;

            final long userId = user.id;
            final long friendId = taggedUser.id;


            String name = taggedUser.firstName + " " + taggedUser.lastName;
            int xView = mZoomImage.getWidth();
            int yView = mZoomImage.getHeight();
            // Flips the label to the other side of the point when it would overflow the image.
            // With image width 1080, width 300 px and x 900, 900+300 > 1080, so x becomes 600; the
            // same rule applies vertically with the height.
            x = (x + width) > xView ? x - width : x;
            y = (y + height) > yView ? y - height : y;

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.height = height;
            params.leftMargin = x;
            params.topMargin = y;

            tag_item.setLayoutParams(params);

            TextView tv = (TextView) tag_item.findViewById(R.id.tagName);
            tv.setText(name);

            final ImageView iv = (ImageView) tag_item.findViewById(R.id.tagRemoveButton);

            // The remove button carries the tagged user's id (autoboxed to Long); its click
            // handler reads it back.
            iv.setTag(friendId);

            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Only the user who created the tag (tag.user) can reveal or hide the remove
                    // button.
                    if (mLoggedUserId == userId) {
                        if (iv.getVisibility() == View.GONE)
                            iv.setVisibility(View.VISIBLE);
                        else
                            iv.setVisibility(View.GONE);
                    }

                }
            });

            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    long tagId = (Long) view.getTag();
                    // A tag of -1 only drops the label. Otherwise the label's own list entry is
                    // removed, and the removal is sent to the server.
                    if (tagId != -1) {
                        removeView(tag_item);
                        // Removes this exact Tag object from the shared list before the server
                        // call.
                        tagsList.remove(tag);
                        RemoveTag(view, tagId, mPictureId);
                    } else {
                        removeView(tag_item);
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }

        return tag_item;
    }

    private View addTagNewFriendView(int x, int y, final Long friendId, String friendName) {

        final View tag_item = View.inflate(getContext(), R.layout.tag_item, null);

        try {


            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getContext().getResources().getDisplayMetrics());
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getContext().getResources().getDisplayMetrics());

            int xView = mZoomImage.getWidth();
            int yView = mZoomImage.getHeight();
            x = (x + width) > xView ? x - width : x;
            y = (y + height) > yView ? y - height : y;

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.height = height;
            params.leftMargin = x;
            params.topMargin = y;

            tag_item.setLayoutParams(params);

            // Captured from the logged user, so the check below passes unless init later changes
            // mLoggedUserId. Unlike addTagView, a click only shows the button and never hides it.
            final long userId = mLoggedUserId;

            TextView tv = (TextView) tag_item.findViewById(R.id.tagName);
            tv.setText(friendName);

            final ImageView iv = (ImageView) tag_item.findViewById(R.id.tagRemoveButton);
            iv.setTag(friendId);

            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (mLoggedUserId == userId) {
                        iv.setVisibility(View.VISIBLE);
                    }
                }
            });

            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A non-Long tag or -1 only drops the label. Otherwise the list entry of this
                    // friend is removed, and the removal is sent.
                    if (view.getTag() instanceof Long) {

                        long tagId = (Long) view.getTag();
                        if (tagId != -1) {
                            removeView(tag_item);

                            // Removes the first tag for this friend. The break is required,
                            // because continuing a for-each after remove would throw
                            // ConcurrentModificationException. The new tag may not be in the list
                            // if AddTag has not succeeded yet.
                            for (Tag tag : tagsList) {
                                if (tag.taggedUser.id == tagId) {
                                    tagsList.remove(tag);
                                    break;
                                }
                            }
                            RemoveTag(view, tagId, mPictureId);
                        } else {
                            removeView(tag_item);
                        }
                    } else {
                        removeView(tag_item);
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }

        return tag_item;
    }

    private void RemoveTag(View viewTaged, long userId, long picId) {

        // The "userId" field carries the tagged user's id, taken from the remove button's tag.
        // The picker may offer that user again.
        taggedIds.remove(String.valueOf(userId));
        // The label is already gone before this request is sent.
        String post = new PostRequest()
                .addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getContext().getApplicationContext()))
                .addPostEntity("userId", userId)
                .addPostEntity("picId", picId)
                .getPost();

        RemoveTag mRemove = new RemoveTag(viewTaged);
        mRemove.execute(post);

    }

    /**
     * set the new tagged Friend ID
     *
     * @param friendTagId
     */
    private void setFriendTagId(Long friendTagId, String friendName) {

        // The label is placed at the raw touch pixels, with the same edge flipping as other
        // labels.
        View tagItem = addTagNewFriendView((int) tXView, (int) tYView, friendTagId, friendName);
        addView(tagItem);

        Rect rectf = new Rect();
        this.getLocalVisibleRect(rectf);

        float x;
        float y;

        // Converts pixels to fractions for the server, the inverse of the scaling in
        // setTagsOnPhoto: a touch at 540 in a view 1080 wide gives 0.5.
        x = tXView / rectf.right;
        y = tYView / rectf.bottom;

        addTag(tagItem, friendTagId, mPictureId, x, y);
    }

    public ArrayList<Tag> getTags() {

        // The live list, not a copy: it includes tags confirmed by AddTag and lacks removed ones.
        return tagsList;

    }

    /**
     * Posts a new tag. doInBackground returns 1 on a successful response and -1 on failure or any
     * exception, which is swallowed. onPostExecute runs on the UI thread.
     */
    private class AddTag extends AsyncTask<String, Void, Integer> {

        private View tagView;
        private JSONResponse response;

        public AddTag(View view) {
            tagView = view;
        }

        @Override
        protected Integer doInBackground(String... param) {
            try {

                // param[0] is the form body built by PostRequest in addTag.
                response = JSONResponse.post(Constants.USERS_URL.concat("/tagPicture"), param[0]);

                if (response.isSuccessfull()) {
                    return 1;
                }
            } catch (Exception e) {
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 1) {
                try {

                    // Builds a Tag from the server's "tag" object; a missing field throws
                    // JSONException, and then the tag is not recorded.
                    JSONObject mTag = this.response.getObjectResponse().getJSONObject("tag");

                    Tag tag = new Tag();
                    tag.id = mTag.getLong("id");
                    tag.date = mTag.getLong("date");
                    tag.x = mTag.getDouble("x");
                    tag.y = mTag.getDouble("y");
                    tag.user = PostHelperContent.getPostUser(mTag.getJSONObject("user"));
                    tag.taggedUser = PostHelperContent.getPostUser(mTag.getJSONObject("taggedUser"));


                    System.out.println("cmt.user" + tag.user);
                    System.out.println("cmt.taggedUser" + tag.taggedUser);

                    TagsView.this.taggedIds.add("" + tag.taggedUser.id);

                    // Guards against init having been given a null list.
                    if (tagsList == null)
                        tagsList = new ArrayList<Tag>();

                    TagsView.this.tagsList.add(tag);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Posts a tag removal with the same 1 / -1 result convention as AddTag.
     */
    private class RemoveTag extends AsyncTask<String, Void, Integer> {

        private View tagView;
        private JSONResponse response;

        public RemoveTag(View view) {
            tagView = view;
        }

        @Override
        protected Integer doInBackground(String... param) {
            try {

                response = JSONResponse.post(Constants.USERS_URL.concat("/removeTag"), param[0]);

                if (response.isSuccessfull()) {
                    return 1;
                }
            } catch (Exception e) {
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Nothing is done with the result; the label and list entry were removed before the
            // request was sent.
            if (result == 1) {

            }
        }
    }
}
