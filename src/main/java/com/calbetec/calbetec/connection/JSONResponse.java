/*
 * Sends blocking HTTP POSTs with OkHttp and wraps the reply body, parsed as a JSON object, in a
 * JSONResponse. The public post and newPost overloads build either a form body with one "args"
 * field or a multipart body that adds a JPEG file part. They hand the request to processPost or
 * processNewPost. processPost keeps its call in the static clienCall so the next createPost or
 * createMultiPartPost can cancel it through clearConnection, while processNewPost keeps no shared
 * call. After parsing, isSuccessfull decides the outcome, and a server-reported failure gets a
 * ResponseError built from the reply's errorCode and msg.
 */
package com.calbetec.calbetec.connection;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONResponse {

    public static final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
    public static final int DEFAULT_TIMEOUT = 11000;
    /**
     * Shared base client; processPost derives a copy with 30-second connect, write and read
     * timeouts for each request.
     */
    private final static OkHttpClient _client = new OkHttpClient();
    /**
     * Holds the latest call started by processPost and is overwritten on every such call;
     * clearConnection is the only place that cancels it.
     */
    private static Call clienCall;
    private static final String TAG = "JSONResponse";
    private JSONObject objResponse;
    private ResponseError error;
    /**
     * Set only inside isSuccessfull, so it reads false until that method has run on this instance.
     */
    private boolean hasServerError = false;

    public JSONResponse(JSONObject resp) {
        objResponse = resp;
    }

    /**
     * Cancels the call last started by processPost, so starting a new createPost or multipart post
     * aborts an older processPost request still in flight.
     */
    private static void clearConnection() {
        if (_client != null) {
            if (clienCall != null) {
                clienCall.cancel();
            }
        }

    }

    private static JSONResponse processPost(final Request request) {
        JSONResponse respObj;
        JSONObject jObject = null;

        try {
            OkHttpClient clone = _client.newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            // Stored in the static field before executing so a later clearConnection on another
            // thread can cancel it mid-request.
            clienCall = clone.newCall(request);
            if (clienCall != null && !clienCall.isCanceled()) {
                // execute blocks the calling thread until the whole response arrives or fails.
                Response response = clienCall.execute();
                // An I/O failure or a body that is not a JSON object leaves jObject null instead
                // of throwing.
                jObject = new JSONObject(response.body().string());
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // With a null object, isSuccessfull returns false and hasServerError stays false, so the
        // caller gets a response whose getObjectResponse and getError are both null.
        respObj = new JSONResponse(jObject);
        Log.i(TAG, "RESPONSE: " + respObj.getObjectResponse());
        // isSuccessfull must be evaluated first because it is what sets hasServerError; the
        // short-circuit && keeps that order.
        if (!respObj.isSuccessfull() && respObj.hasServerError()) {
            try {
                // If errorCode is missing or not an int, the JSONException is logged and getError
                // stays null.
                respObj.setError(new ResponseError(respObj.getObjectResponse().getInt("errorCode"), respObj.getObjectResponse().getString("msg")));
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace(System.out);
            }
        }
        return respObj;
    }

    private static JSONResponse processNewPost(final Request request) {
        JSONResponse respObj;

        JSONObject jObject = null;

        try {
            // A new client per request, so clearConnection never reaches calls made here.
            OkHttpClient http_client = new OkHttpClient();

            OkHttpClient clone = http_client.newBuilder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
            Call _clienCall = clone.newCall(request);
            if (_clienCall != null && !_clienCall.isCanceled()) {
                Response response = _clienCall.execute();
                jObject = new JSONObject(response.body().string());
            }
        } catch (Exception e) {
            // Unlike processPost, any failure returns null, so callers of newPost and the picture
            // overloads must check for null.
            return null;
        }
        respObj = new JSONResponse(jObject);
        Log.i(TAG, "RESPONSE: " + respObj.getObjectResponse());
        if (!respObj.isSuccessfull() && respObj.hasServerError()) {
            try {
                respObj.setError(new ResponseError(respObj.getObjectResponse().getInt("errorCode"), respObj.getObjectResponse().getString("msg")));
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace(System.out);
            }
        }
        return respObj;
    }

    private static JSONResponse createNewPost(String url, String params, int timeout){
        Log.i(TAG, "REQUEST: url= " + url + " args= " + params);
        // The whole params string travels as the value of a single form field named args.
        RequestBody requestBody = new FormBody.Builder().add("args", params).build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json; Charset=UTF-8")
                .post(requestBody)
                .build();

        return processNewPost(request);
    }

    private static JSONResponse createPost(String url, String params, int timeout) {
        clearConnection();
        Log.i(TAG, "REQUEST: url= " + url + " args= " + params);
        RequestBody requestBody = new FormBody.Builder().add("args", params).build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json; Charset=UTF-8")
                .post(requestBody)
                .build();

        return processPost(request);
    }

    private static JSONResponse createMultiPartPost(String url, String params, String pictureUri, int timeout) {
        clearConnection();
        Log.i(TAG, "REQUEST: url= " + url + " args= " + params);
        // pictureUri is used as a local file path; OkHttp reads the file while writing the body,
        // so an unreadable file fails during execute and processNewPost returns null.
        File pictureFile = new File(pictureUri);
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("args", params)
                .addFormDataPart("file", pictureFile.getName(),
                        RequestBody.create(MEDIA_TYPE_JPEG, pictureFile))
                .build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json; Charset=UTF-8")
                .post(requestBody)
                .build();

        // Goes through processNewPost, so this call is not kept in clienCall even though
        // clearConnection above cancelled the previous one.
        return processNewPost(request);
    }

    public static JSONResponse post(String url, JSONObject jobj) {
        // The JSON object is sent as its string form inside the args field.
        return createPost(url, jobj.toString(), DEFAULT_TIMEOUT);
    }

    public static JSONResponse post(String url, JSONObject jobj, int timeout) {
        return createPost(url, jobj.toString(), timeout);
    }

    public static JSONResponse post(String url, String params) {
        return createPost(url, params, DEFAULT_TIMEOUT);
    }

    public static JSONResponse post(String url, String params, int timeout) {
        return createPost(url, params, timeout);
    }

    public static JSONResponse post(String url, String params, String picUrl) {
        return createMultiPartPost(url, params, picUrl, DEFAULT_TIMEOUT);
    }

    public static JSONResponse post(String url, String params, String picUrl, int timeout) {
        return createMultiPartPost(url, params, picUrl, timeout);
    }

    public static JSONResponse newPost(String url, String params, String picUrl, int timeout) {
        return createMultiPartPost(url, params, picUrl, timeout);
    }

    public static JSONResponse newPost(String url, String params){
        return createNewPost(url, params, DEFAULT_TIMEOUT);
    }

    public JSONObject getObjectResponse() {
        return objResponse;
    }

    public ResponseError getError() {
        return error;
    }

    public void setError(ResponseError error) {
        this.error = error;
    }

    public boolean hasServerError() {
        return hasServerError;
    }

    /**
     * Returns true when "success" is true, or when it is false but "msg" is empty; for example
     * {"success":false,"msg":"bad"} gives false and sets hasServerError, while
     * {"success":false,"msg":""} gives true.
     */
    public boolean isSuccessfull() {
        boolean isSuccess = false;
        // A null object, a missing "success" key or a JSON null value gives false without marking
        // a server error.
        if (objResponse != null && !objResponse.isNull("success")) {
            try {
                // If "success" is false and "msg" is absent, getString throws, the exception is
                // swallowed, and the result is false with hasServerError still false.
                if (objResponse.getBoolean("success") || objResponse.getString("msg").length() <= 0) {
                    isSuccess = true;
                } else {
                    hasServerError = true;
                }
            } catch (JSONException e) {
            }
        }
        return isSuccess;
    }

    public void cancelRequest() {
        if (_client != null) {
        }
    }

    public interface RequestCallbacks {
        void onSuccess(JSONResponse jsonResponse);
        void onFail(Exception ex);
    }
}
