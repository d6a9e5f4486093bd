/*
 * Follows or unfollows in the background by posting params[0] to an endpoint chosen by a type
 * code. On the main thread it calls onSuccess, or calls onFail with a message. That message is the
 * server's generic error text when the response carries a server error, and a fixed connection
 * message otherwise. The callback is optional and is set through setAdapter.
 */
package com.calbetec.calbetec.task;

import android.os.AsyncTask;

import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.utils.Constants;

public class RequestFollowUnFollowTask extends AsyncTask<String, Void, Integer> {
    private static final String FOLLOW_URL = Constants.EVENT_URL.concat("/followLoop");
    private static final String UNFOLLOW_URL = Constants.EVENT_URL.concat("/unfollowLoop");

    private final int type;
    /**
     * Any type other than 9878 or 9879 keeps this follow endpoint.
     */
    private String request = FOLLOW_URL;
    private JSONResponse response;
    private RequestFollowUnFollowTaskAdapter requestFollowUnFollowTaskAdapter;

    public RequestFollowUnFollowTask(int type){
        this.type = type;
        switch (type)
        {
            case 9878:request = FOLLOW_URL; break;
            case 9879:request = UNFOLLOW_URL; break;
        }
    }

    @Override
    protected Integer doInBackground(String... params) {

        try {

            response = JSONResponse.post(request, params[0]);

            if (response.isSuccessfull()) return 1;
        } catch (Exception e) {}
        return -1;
    }

    @Override
    protected void onPostExecute(Integer result) {

        // Used as is when the post threw before a response was assigned, or when a response failed
        // without a server error.
        String msg = "Couldn\\'t connect to server";
        if (result == 1)
        {
            if (this.requestFollowUnFollowTaskAdapter != null)
                requestFollowUnFollowTaskAdapter.onSuccess();

        }
        else {
            // response is null when JSONResponse.post threw, so it is checked before use.
            if (this.response != null && this.response.hasServerError())
                msg = this.response.getError().getGenericMsg();

            if (this.requestFollowUnFollowTaskAdapter != null)
                requestFollowUnFollowTaskAdapter.onFail(msg);
        }


    }

    public void setAdapter(RequestFollowUnFollowTaskAdapter requestFollowUnFollowTaskAdapter) {
        this.requestFollowUnFollowTaskAdapter = requestFollowUnFollowTaskAdapter;
    }

    public interface RequestFollowUnFollowTaskAdapter {
        void onSuccess();
        void onFail(String msg);
    }
}
