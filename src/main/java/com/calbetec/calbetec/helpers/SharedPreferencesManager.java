/*
 * Static accessors for the app's login and profile values, kept in the private "calbetec"
 * preferences file. Each setter commits with apply, which updates the in-memory values at once and
 * writes to disk in the background. Getters return "", 0 or false when a key is missing, and
 * RegistrationIntentService treats an empty session id as "not logged in". Clearing preferences
 * removes the credential and identity keys and the post-tip flag. It leaves the
 * contacts-permission flag and the profile counters in place.
 */
package com.calbetec.calbetec.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.calbetec.calbetec.classes.User;

public class SharedPreferencesManager {

    private static final String PREFERENCES_NAME = "calbetec";

    private SharedPreferencesManager() {
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Keys stored by storeCredentials are all removed here, along with SHOW_POST_FIRST_TIP, which
     * storeCredentials never writes.
     */
    private static void removeCredentials(Context context) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.remove("SESSION_ID");
        editor.remove("LOGGED_USER_ID");
        editor.remove("USER_NAME");
        editor.remove("PASS");
        editor.remove("PROFILE_PIC");
        editor.remove("COUNTRY_CODE");
        editor.remove("VERIFIED_ACCOUNT");
        editor.remove("ZIPCODE_ID_KEY");
        editor.remove("profile_first_name");
        editor.remove("profile_last_name");
        editor.remove("SHOW_POST_FIRST_TIP");
        editor.apply();
    }

    public static void setAccessToContacts(Context context, boolean havePermission) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean("PERMISSION_TO_ACCESS_CONTACTS", havePermission);
        editor.apply();
    }

    public static void setProfilePictureUrl(Context context, String profilePictureUrl) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("PROFILE_PIC", profilePictureUrl);
        editor.apply();
    }

    /**
     * Overwrites every login field in one edit, and all of them become visible together when apply
     * runs.
     */
    public static void storeCredentials(Context context, User user) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("SESSION_ID", user.sessionId);
        editor.putLong("LOGGED_USER_ID", user.id);
        // The email is stored under USER_NAME, so getEmail and getProfileUsername both read this
        // value and setEmail changes it for both.
        editor.putString("USER_NAME", user.email);
        editor.putString("PASS", user.password);
        editor.putString("PROFILE_PIC", user.profilePicURL);
        editor.putString("COUNTRY_CODE", user.countryCode);
        editor.putBoolean("VERIFIED_ACCOUNT", user.verified);
        editor.putString("ZIPCODE_ID_KEY", user.zipcode);
        editor.putString("profile_first_name", user.firstName);
        editor.putString("profile_last_name", user.lastName);
        editor.apply();
    }

    public static void clearPreferences(Context context) {
        removeCredentials(context);
    }

    public static void setProfileUsername(Context context, String firstName, String lastName) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("profile_first_name", firstName);
        editor.putString("profile_last_name", lastName);
        editor.apply();
    }

    /**
     * The first argument is stored under the loops-joined key, and getProfileLoopsJoinedCounters
     * reads it back.
     */
    public static void setProfileCounters(Context context, int upcomingLoopsJoinedCounter, int photos, int friends) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt("profile_loops_joined_counter", upcomingLoopsJoinedCounter);
        editor.putInt("profile_photos_counter", photos);
        editor.putInt("profile_friends_counter", friends);
        editor.apply();
    }

    public static void setShowPostTipHint(Context context, boolean status) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean("SHOW_POST_FIRST_TIP", status);
        editor.apply();
    }

    public static void setEmail(Context context, String email) {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("USER_NAME", email);
        editor.apply();
    }

    public static long getUserId(Context context){
        SharedPreferences sp = getSharedPreferences(context);
        // A value of 0 means no user id has been stored, or that the credentials were cleared.
        return sp.getLong("LOGGED_USER_ID",0);
    }

    public static String getSessionId(Context context){
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getString("SESSION_ID","");
    }

    public static String getEmail(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getString("USER_NAME","");
    }

    public static String getCountryCode(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getString("COUNTRY_CODE","");
    }

    public static String getFirstName(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getString("profile_first_name","");
    }

    public static String getLastName(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getString("profile_last_name","");
    }

    public static boolean getAccessToContacts(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getBoolean("PERMISSION_TO_ACCESS_CONTACTS",false);
    }

    public static String getProfilePictureUrl(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getString("PROFILE_PIC","");
    }

    public static int getProfileLoopsJoinedCounters(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getInt("profile_loops_joined_counter",0);
    }

    public static int getProfilePhotosCounters(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getInt("profile_photos_counter",0);
    }

    public static int getProfileFriendsCounters(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getInt("profile_friends_counter",0);
    }

    public static String getProfileUsername(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getString("USER_NAME","");
    }

    public static String getProfilePassword(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getString("PASS","");
    }

    public static boolean getShowPostTipHint(Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        return sp.getBoolean("SHOW_POST_FIRST_TIP",false);
    }
}
