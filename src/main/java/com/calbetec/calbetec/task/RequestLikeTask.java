/*
 * Sends a like or unlike for a photo, link or post by posting params[0] to an endpoint chosen from
 * a type code. One constructor takes a bare type and only reports the outcome. The other takes a
 * Post, and on completion also updates that Post's isLiked flag, its likesCount and the up-vote
 * icon on the given view. updatePost applies the server's count on success, and updatedPostReverse
 * flips the like state and icon on any failure. The callback, set through setAdapter, receives the
 * count or a failure.
 */
package com.calbetec.calbetec.task;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.TextView;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.Post;
import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.utils.Constants;

import org.json.JSONException;

public class RequestLikeTask extends AsyncTask<String, Void, Integer> {

    private static final String LIKE_UNLIKE_PHOTO_URL = Constants.USERS_URL.concat("/setFavoritePhoto");
    private static final String LIKE_UNLIKE_LINK_URL = Constants.EVENT_URL.concat("/likeUnlikeLink");
    private static final String LIKE_UNLIKE_POST_URL = Constants.EVENT_URL.concat("/likeUnlikePost");

    private String request = LIKE_UNLIKE_PHOTO_URL;

    private RequestLikeTaskAdapter requestLikeTaskAdapter = null;
    private JSONResponse response;
    /**
     * These drawables are static, so the first constructor call loads them from its context and
     * every later instance, and every view they are set on, shares the same Drawable objects.
     */
    private static Drawable upVoteBlue;
    private static Drawable upVoteGrey;
    /**
     * Must be a TextView whenever post is set, because both update methods cast it.
     */
    private View v;
    private Post post;

    public RequestLikeTask(Context context, View v, int loopType){
        upVoteBlue = upVoteBlue == null
                ? ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_triangle_up, null)
                : upVoteBlue;
        upVoteGrey = upVoteGrey == null
                ? ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_triangle_up_dark_grey, null)
                : upVoteGrey;
        this.v = v;
        switch (loopType)
        {
            // This constructor maps the photo endpoint from code 2, while the Post constructor
            // maps it from code 4. Any unmatched code keeps the photo endpoint.
            case 2: request = LIKE_UNLIKE_PHOTO_URL;break;
            case 7: request = LIKE_UNLIKE_LINK_URL;break;
            case 8: request = LIKE_UNLIKE_POST_URL;break;
        }
    }

    public RequestLikeTask(Context context, View v, Post post){
        upVoteBlue = upVoteBlue == null
                ? ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_triangle_up, null)
                : upVoteBlue;
        upVoteGrey = upVoteGrey == null
                ? ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_triangle_up_dark_grey, null)
                : upVoteGrey;
        this.v = v;
        this.post = post;
        switch (post.type)
        {
            case 4: request = LIKE_UNLIKE_PHOTO_URL;break;
            case 7: request = LIKE_UNLIKE_LINK_URL;break;
            case 8: request = LIKE_UNLIKE_POST_URL;break;
        }
    }

    @Override
    protected Integer doInBackground(String... params) {

        try {

            response = JSONResponse.post(request, params[0]);
            // When the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so
            // this only ends the background work early.
            if (isCancelled()) return -1;

            if (response.isSuccessfull()) return 1;
        } catch (Exception e) {}
        return -1;
    }


    @Override
    protected void onPostExecute(Integer result) {

        if (result == 1) {
            try {

                // Success is decided by the presence of the "success" key, not by its value, so
                // {"success":false} still takes this branch.
                if (response.getObjectResponse().has("success"))
                {
                    // Stays -1 when "#ofFavorites" is absent. In that case onSuccess receives -1
                    // and the post is left untouched.
                    long numOfFavorites = -1;
                    if(response.getObjectResponse().has("#ofFavorites")) {
                        numOfFavorites = response.getObjectResponse().getLong("#ofFavorites");
                        if (post != null)
                            updatePost(numOfFavorites);
                    }

                    if (requestLikeTaskAdapter != null)
                        requestLikeTaskAdapter.onSuccess(numOfFavorites);
                }
                else {
                    if (post != null)
                        updatedPostReverse();

                    if (requestLikeTaskAdapter != null)
                        requestLikeTaskAdapter.onFail();
                }
            } catch (JSONException e) {
                // Thrown when "#ofFavorites" is not a number, or when the response body is not a
                // JSON object. The post is then flipped back, just as in the failure branch.
                e.printStackTrace();
                if (post != null)
                    updatedPostReverse();
                if (requestLikeTaskAdapter != null)
                    requestLikeTaskAdapter.onFail();
            }
        } else {
            if (post != null)
                updatedPostReverse();

            if (requestLikeTaskAdapter != null)
                requestLikeTaskAdapter.onFail();
        }
    }

    /**
     * Makes the icon match the current isLiked value (blue when liked, grey when not), keeps
     * isLiked as it is, and replaces likesCount with the server's count.
     */
    private void updatePost(long numOfFavorites)
    {
        if (post.isLiked) {
            ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(null, upVoteBlue, null, null);
            post.isLiked = true;
        }
        else {
            ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(null, upVoteGrey, null, null);
            post.isLiked = false;
        }

        post.likesCount = numOfFavorites;
    }

    /**
     * Flips isLiked and swaps the icon to match the new state.
     */
    private void updatedPostReverse()
    {
        if (post.isLiked)
        {
            ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(null, upVoteGrey, null, null);
            post.isLiked = false;
            // Decrements only when the count is above 1, so 5 becomes 4 but 1 stays 1. The
            // unliked-to-liked branch never increments.
            if (post.likesCount > 1) post.likesCount -= 1;
        }
        else
        {
            ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(null, upVoteBlue, null, null);
            post.isLiked = true;
        }

    }

    public void setAdapter(RequestLikeTaskAdapter requestLikeTaskAdapter) {
        this.requestLikeTaskAdapter = requestLikeTaskAdapter;
    }

    public interface RequestLikeTaskAdapter {
        void onSuccess(long likeCount);
        void onFail();
    }
}
