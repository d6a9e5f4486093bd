/*
 * Collects app-wide helpers: a network check, a user-profile launcher and a runtime-permission
 * check keyed by request code. All four goToProfile overloads pass into one private method, either
 * with a User or with a loose id, name and picture URL. animate defaults to true when not given.
 */
package com.calbetec.calbetec.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.User;
import com.calbetec.calbetec.controllers.profile.UserProfile;

public class Helper {
	
	public static boolean isOnline(Context context) {
		ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting also counts as online; no active network gives false.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	public static void goToProfile(Context context, User user ){
		goToProfileActivity(context, user, true, 0, null,null);
	}
	
	public static void goToProfile(Context context, User user , boolean animate){
		goToProfileActivity(context, user, animate, 0, null,null);
	}
	
	public static void goToProfile(Context context, long userId, String username,String profile_pic_url){
		goToProfileActivity(context, null, true, userId, username,profile_pic_url);
	}

	public static void goToProfile(Context context, long userId, String username,String profile_pic_url, boolean animate){
		goToProfileActivity(context, null, animate, userId, username,profile_pic_url);
	}
	
	/**
	 * A non-null user takes precedence and the loose arguments are ignored. Only a negative id
	 * skips the launch, so 0 still opens the screen. When animate is true, context must be an
	 * Activity or the cast throws ClassCastException.
	 */
	private static void goToProfileActivity(Context context, User user,boolean animate, long userId, String username,String profile_pic_url){
		
		Intent i =  new Intent(context,UserProfile.class);
		long user_id;
		String user_name;
		String user_profile_pic_url;
		
		if(user != null){
			user_id = user.id;
			// The display name is "first last". String.concat throws NullPointerException on a
			// null lastName, and a null firstName fails too.
			user_name  = user.firstName.concat(" ").concat(user.lastName);
			user_profile_pic_url = user.profile_pic_url;
			
		}else{
			user_id = userId;
			user_name  = username;
			user_profile_pic_url = profile_pic_url;
		}
		
		if (user_id >=0){
			i.putExtra("USER_ID",user_id);
			i.putExtra("profile_picture_url",user_profile_pic_url);
			i.putExtra("profile_username",user_name);
			
			context.startActivity(i);
			
			if(animate)
				((Activity) context).overridePendingTransition(R.anim.right_in,R.anim.left_out);
		}
		
	}

	/*
	 * Checks if the app has the permissions for the given request code (camera or storage)
	 * and requests them if they are not granted yet.
	 *
	 * Activity must implement override on onRequestPermissionsResult to check if the user really granted or denied the permission
	 *
	 * */
	public static boolean isRequestGranted(Activity activity, final int requestCode) {

		// Below JELLY_BEAN, and for any request code other than 150 (camera) or 145 (read and
		// write storage), it returns true without checking. Only permissions[0] is checked, so for
		// 145 the decision rests on READ_EXTERNAL_STORAGE alone, though both are requested. A
		// false result means a request has just been started.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			String[] permissions = {};
			if (requestCode == 150) {
				permissions = new String[]{Manifest.permission.CAMERA};
			} else if (requestCode == 145) {
				permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};
			}

			if (permissions.length > 0) {
				int read_permission = ContextCompat.checkSelfPermission(activity, permissions[0]);
				System.out.println("read_permissionread_permission" + read_permission);
				if (read_permission != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(activity, permissions, requestCode);
					return false;
				}
			}
		}
		return true;
	}
}
