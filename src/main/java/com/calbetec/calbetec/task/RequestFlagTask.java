/*
 * Posts a flag request in the background and reports the result on the main thread: the server's
 * boolean "success" field through onSuccess, or onFail. The endpoint is the users flag path plus
 * the suffix given to the constructor, and the body is params[0]. Register the callback with
 * setAdapter before executing the task.
 */
package com.calbetec.calbetec.task;

import android.os.AsyncTask;

import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.utils.Constants;

public class RequestFlagTask extends AsyncTask<String, Void, Integer> {

    private static final String FLAG_URL = Constants.USERS_URL.concat("/flag");

    private String request = FLAG_URL;
    private JSONResponse response;
    private RequestFlagTaskCallback requestFlagTaskCallback = null;

    public RequestFlagTask(String url){
        // The given string is appended as is, with no separator inserted.
        request = request.concat(url);
    }


    @Override
    protected Integer doInBackground(String... params) {

        try {

            // If no params are passed, this throws. The catch turns that into the failure result
            // -1.
            response = JSONResponse.post(request, params[0]);

            if (response.isSuccessfull()) return 1;
        } catch (Exception e) {}
        return -1;
    }


    @Override
    protected void onPostExecute(Integer result) {

        if (result == 1) {

            try {
                // A "success" field that is missing or not a boolean throws here, and the catch
                // reports it through onFail.
                if (this.requestFlagTaskCallback != null)
                    requestFlagTaskCallback.onSuccess(this.response.getObjectResponse().getBoolean("success"));

            } catch (Exception e) {

                if (this.requestFlagTaskCallback != null)
                    requestFlagTaskCallback.onFail();
            }
        }
        else if (this.requestFlagTaskCallback != null)
            requestFlagTaskCallback.onFail();
    }

    public void setAdapter(RequestFlagTaskCallback requestFlagTaskCallback) {
        this.requestFlagTaskCallback = requestFlagTaskCallback;
    }

    public interface RequestFlagTaskCallback {
        void onSuccess(boolean success);
        void onFail();
    }
}
