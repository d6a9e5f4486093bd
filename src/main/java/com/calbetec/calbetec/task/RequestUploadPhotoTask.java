/*
 * Uploads a photo in the background to either the event photo endpoint or the profile photo
 * endpoint, chosen by a code. It sends params[0] and params[1] through JSONResponse.newPost with a
 * fixed timeout. On success it passes the server's "success", "msg" and "url" fields to the
 * callback. Otherwise it reports a failure message, which is the server's generic error text when
 * a response exists and a fixed connection message otherwise.
 */
package com.calbetec.calbetec.task;

import android.content.Context;
import android.os.AsyncTask;

import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.utils.Constants;

import org.json.JSONObject;

public class RequestUploadPhotoTask extends AsyncTask<String, Void, Integer> {

    private static final int TIMEOUT = 45000;
    public static final int DEFAULT_TIMEOUT = 45000;

    private static final String UPLOAD_PHOTO_TO_LOOP_URL = Constants.EVENT_URL.concat("/uploadPhotoToLoop");
    private static final String UPLOAD_PHOTO_TO_PROFILE_URL = Constants.USERS_URL.concat("/uploadProfilePhoto");

    private String msg = "Couldn\\'t connect to server";
    /**
     * Stays empty for any photoType other than 9880 or 9881.
     */
    private String request = "";
    private JSONResponse response;
    private RequestUploadPhotoTaskCallback requestUploadPhotoTaskCallback;

    public RequestUploadPhotoTask(Context context, int photoType){
        switch (photoType)
        {
            case 9880:request = UPLOAD_PHOTO_TO_LOOP_URL; break;
            case 9881:request = UPLOAD_PHOTO_TO_PROFILE_URL; break;
        }
    }

    @Override
    protected Integer doInBackground(String... params) {

        try {

            // Needs at least two params, otherwise the index throws, the catch absorbs it, and the
            // task reports failure.
            response = JSONResponse.newPost(request, params[0], params[1], TIMEOUT);

            if (response.isSuccessfull()) return 1;

        } catch (Exception e) {}
        return -1;
    }


    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        if (result == 1) {

            try {

                JSONObject res = response.getObjectResponse();
                // If any of the three keys is missing or has the wrong type, this throws and the
                // catch reports onFail with the default message.
                if (requestUploadPhotoTaskCallback != null)
                    requestUploadPhotoTaskCallback.onSuccess
                            (res.getBoolean("success")
                                    ,res.getString("msg")
                                    ,res.getString("url"));

            } catch (Exception e) {

                if (requestUploadPhotoTaskCallback != null)
                    requestUploadPhotoTaskCallback.onFail(msg);
            }
        }
        else {
            // response is null when newPost threw, and then the default message is kept.
            if (response != null)
            {
                if (response.hasServerError() || !response.isSuccessfull())
                    msg = response.getError().getGenericMsg();
            }

            if (requestUploadPhotoTaskCallback != null)
                requestUploadPhotoTaskCallback.onFail(msg);
        }
    }

    public void setAdapter(RequestUploadPhotoTaskCallback requestUploadPhotoTaskCallback) {
        this.requestUploadPhotoTaskCallback = requestUploadPhotoTaskCallback;
    }

    public void updateProgress(int progress){}


    public interface RequestUploadPhotoTaskCallback {
        void onSuccess(boolean success, String msg, String url);
        void onFail(String msg);
    }
}
