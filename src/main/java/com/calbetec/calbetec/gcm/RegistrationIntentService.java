/*
 * Obtains a GCM token for the app's sender id, stores it in the default shared preferences and,
 * when a session exists, posts it to the backend. It then always sends a local
 * "registrationComplete" broadcast, whether or not the token was obtained. Listeners can read the
 * "sentTokenToServer" flag to tell success from failure. The session id comes from
 * SharedPreferencesManager's own preferences file, which is separate from the default file used
 * here.
 */
package com.calbetec.calbetec.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.utils.Constants;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // Locks on the interned TAG string, so token fetches in this process run one at a
            // time.
            synchronized (TAG) {
                InstanceID instanceID = InstanceID.getInstance(this);
                String senderId = getString(R.string.gcm_defaultSenderId);
                String token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                sharedPreferences.edit().putString("deviceToken", token).apply();
                sharedPreferences.edit().putString("registration_id", token).apply();
                // The flag records that a token was obtained. The server request starts later and
                // runs asynchronously, and its result never changes this flag.
                sharedPreferences.edit().putBoolean("sentTokenToServer",true).apply();
                Log.i(TAG, "GCM Registration Token received");
                sendRegistrationToServer(token);
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            // Any failure, including getToken throwing IOException, marks the token as not sent;
            // the broadcast below still fires.
            sharedPreferences.edit().putBoolean("sentTokenToServer",false).apply();
        }
        // Notify that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToServer(String token) {

        String mSessionId = SharedPreferencesManager.getSessionId(getApplicationContext());

        // An empty session id means no stored login, so the token is kept locally and nothing is
        // posted.
        if (!mSessionId.equals("")) {

            String post = new PostRequest()
                    .addPostEntity("sessionId", mSessionId)
                    .addPostEntity("token", token)
                    .addPostEntity("platform", 2)
                    .getPost();

            new CheckDeviceId().execute(post);
        }
    }

    private class CheckDeviceId extends AsyncTask<String, Void, Integer> {
        private JSONResponse response;

        @Override
        protected Integer doInBackground(String... params) {

            // Runs on a background thread, sending the prepared form body to the users endpoint;
            // any unsuccessful response maps to -1.
            response = JSONResponse.post(Constants.USERS_URL.concat("/checkDeviceId"), params[0]);

            if (response.isSuccessfull()) {
                return 1;//Ok
            }
            return -1;//Error
        }

        @Override
        protected void onPostExecute(Integer mResultCode) {
            super.onPostExecute(mResultCode);
            switch (mResultCode) {
                case 1:
                    break;
            }
        }
    }
}
