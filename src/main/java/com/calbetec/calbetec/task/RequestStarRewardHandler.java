/*
 * Static entry points for star rewards, reminders and ignoring stars. Each one builds a form body
 * with the stored session id and the event id, plus an optional field, then starts a
 * RewardStarHandler that posts it to the event path for that action. The methods return as soon as
 * the task starts, and the result arrives later on the main thread through the given callback.
 * Because they call AsyncTask.execute, they must be called from the main thread.
 */
package com.calbetec.calbetec.task;

import android.content.Context;
import android.os.AsyncTask;

import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.utils.Constants;

public class RequestStarRewardHandler {

    public static void addStar(Context context, long eventId, int star, RequestTaskCallback requestTaskCallback) {
        RewardStarHandler requestTask = new RewardStarHandler("addStar", requestTaskCallback);
        requestTask.execute(createPost(context, eventId, star));
    }

    /**
     * The isRemindMe flag is sent under the key "ignored".
     */
    public static void activateReminder(Context context, long eventId, boolean isRemindMe, RequestTaskCallback requestTaskCallback) {
        RewardStarHandler requestTask = new RewardStarHandler("activateReminder", requestTaskCallback);
        requestTask.execute(createPost(context, eventId, isRemindMe));
    }

    public static void ignoreStars(Context context, long eventId, RequestTaskCallback requestTaskCallback) {
        RewardStarHandler requestTask = new RewardStarHandler("ignoreStars", requestTaskCallback);
        requestTask.execute(createPost(context, eventId));
    }


    /**
     * Argument types pick the overload: (id) for ignoreStars, (id, boolean) for activateReminder
     * and (id, int) for addStar. The session id is read through the application context.
     */
    private static String createPost(Context context, long eventId)
    {
        return new PostRequest()
                .addPostEntity("sessionId", SharedPreferencesManager.getSessionId(context.getApplicationContext()))
                .addPostEntity("eventId", eventId)
                .getPost();
    }

    private static String createPost(Context context, long eventId, boolean isRemindMe)
    {
        return new PostRequest()
                .addPostEntity("sessionId", SharedPreferencesManager.getSessionId(context.getApplicationContext()))
                .addPostEntity("eventId", eventId)
                .addPostEntity("ignored", isRemindMe)
                .getPost();
    }

    private static String createPost(Context context, long eventId, int eventStars)
    {
        return new PostRequest()
                .addPostEntity("sessionId", SharedPreferencesManager.getSessionId(context.getApplicationContext()))
                .addPostEntity("eventId", eventId)
                .addPostEntity("userStars", eventStars)
                .getPost();
    }

    public interface RequestTaskCallback {
        void onSuccess();
        void onFail();
    }

    /**
     * Static nested class, so it holds no reference to the handler class. Like any AsyncTask, each
     * instance can be executed once, which is why each call creates a new one.
     */
    private static class RewardStarHandler extends AsyncTask<String, Void, Integer> {

        private String url = "";
        private JSONResponse response;
        /**
         * Each handler reports to the callback it was constructed with.
         */
        private RequestTaskCallback requestTaskCallback;

        public RewardStarHandler(String urlExtension, RequestTaskCallback requestTaskCallback){
            this.requestTaskCallback = requestTaskCallback;
            // For example, "addStar" produces EVENT_URL + "/addStar".
            url = Constants.EVENT_URL.concat("/").concat(urlExtension);
        }

        @Override
        protected Integer doInBackground(String... params) {

            try {

                response = JSONResponse.newPost(url, params[0]);

                // Any exception, including a missing params[0], leads to -1 and then onFail.
                if (response.isSuccessfull()) return 1;
            } catch (Exception e) {}
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (result == 1) {
                if (this.requestTaskCallback != null)
                    this.requestTaskCallback.onSuccess();
            }
            else
                if (this.requestTaskCallback != null)
                    this.requestTaskCallback.onFail();


        }
    }
}
