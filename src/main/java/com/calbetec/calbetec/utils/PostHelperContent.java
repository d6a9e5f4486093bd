/*
 * Turns feed JSON into Link, PostText, User, Tag-list and PostPhoto models; each public method
 * just delegates to a private parser. Link, post and photo parsers copy only keys that are present
 * and leave other fields at their defaults. A JSONException there stops parsing midway but still
 * returns the partly filled object. User and tag parsing instead return null on failure. Photo
 * parsing reuses the user and tag parsers for nested objects.
 */
package com.calbetec.calbetec.utils;

import com.calbetec.calbetec.classes.Link;
import com.calbetec.calbetec.classes.PostPhoto;
import com.calbetec.calbetec.classes.PostText;
import com.calbetec.calbetec.classes.Tag;
import com.calbetec.calbetec.classes.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostHelperContent {
	
	/**
	 * Keys are read in this order, and a type error ends the try block. If "likesCount" holds
	 * non-numeric text, fields read before it keep their values and every later one, from
	 * commentsCount onward, stays at its default.
	 */
	private static Link getLink(JSONObject mfeedlink){
		
		Link link = new Link();
		
		try {
			
			if(mfeedlink.has("linkId"))
				link.linkId = mfeedlink.getLong("linkId");
			
			if(mfeedlink.has("date"))
				link.date = mfeedlink.getLong("date");
			
			if(mfeedlink.has("linkDate"))
				link.linkDate = mfeedlink.getLong("linkDate");
			
			if(mfeedlink.has("withPhoto"))
				link.withPhoto = mfeedlink.getBoolean("withPhoto");
			
			if(mfeedlink.has("videoType"))
				link.videoType = mfeedlink.getInt("videoType");
			
			if(mfeedlink.has("title"))
				link.title = mfeedlink.getString("title");
			
			if(mfeedlink.has("url"))
				link.url = mfeedlink.getString("url");
			
			// Key names mix camelCase and snake_case, and has() matches them exactly, so each
			// string must match the JSON spelling.
			if(mfeedlink.has("url_description"))
				link.url_description = mfeedlink.getString("url_description");
			
			if(mfeedlink.has("url_image"))
				link.url_image = mfeedlink.getString("url_image");
			
			if(mfeedlink.has("url_title"))
				link.url_title = mfeedlink.getString("url_title");
			
			if(mfeedlink.has("url_video"))
				link.url_video = mfeedlink.getString("url_video");
			
			if(mfeedlink.has("siteName"))
				link.siteName = mfeedlink.getString("siteName");
			
			if(mfeedlink.has("type"))
				link.type = mfeedlink.getString("type");
			
			if(mfeedlink.has("isSubscribed"))
				link.isSubscribed = mfeedlink.getBoolean("isSubscribed");
			
			if(mfeedlink.has("isEdited"))
				link.isEdited = mfeedlink.getBoolean("isEdited");
			
			if(mfeedlink.has("isLiked"))
				link.isLiked = mfeedlink.getBoolean("isLiked");
			
			if(mfeedlink.has("likesCount"))
				link.likesCount = mfeedlink.getInt("likesCount");
			
			if(mfeedlink.has("commentsCount"))
				link.commentsCount = mfeedlink.getInt("commentsCount");
			
			if(mfeedlink.has("alreadyUnsubscribed"))
				link.alreadyUnsubscribed = mfeedlink.getBoolean("alreadyUnsubscribed");
			
			if(mfeedlink.has("eventName"))
				link.eventName = mfeedlink.getString("eventName");
			
			if(mfeedlink.has("userStars"))
				link.userStars = mfeedlink.getInt("userStars");
			
			if(mfeedlink.has("userRole"))
				link.userRole = mfeedlink.getInt("userRole");
			

		} catch (JSONException e) {
		
		}
		
		return link;
	}
	
	public static Link getPostLink(JSONObject mfeedlink){
		return getLink(mfeedlink);
	}
	
	/**
	 * Uses the same present-key, stop-on-error pattern as getLink; a bad "content" type, for
	 * example, leaves hasContent and everything after it unset.
	 */
	private static PostText getPost(JSONObject mfeedpost){
		
		PostText post = new PostText();
		
		try {

			if(mfeedpost.has("postId"))
				post.postId = mfeedpost.getLong("postId");
			
			if(mfeedpost.has("title"))
				post.title = mfeedpost.getString("title");
			
			if(mfeedpost.has("date"))
				post.date = mfeedpost.getLong("date");
			
			if(mfeedpost.has("postDate"))
				post.postDate = mfeedpost.getLong("postDate");
			
			if(mfeedpost.has("content"))
				post.content = mfeedpost.getString("content");
			
			if(mfeedpost.has("hasContent"))
				post.hasContent = mfeedpost.getBoolean("hasContent");
			
			if(mfeedpost.has("isSubscribed"))
				post.isSubscribed = mfeedpost.getBoolean("isSubscribed");
			
			if(mfeedpost.has("isLiked"))
				post.isLiked = mfeedpost.getBoolean("isLiked");
			
			if(mfeedpost.has("likesCount"))
				post.likesCount = mfeedpost.getInt("likesCount");
			
			if(mfeedpost.has("commentsCount"))
				post.commentsCount = mfeedpost.getInt("commentsCount");
			
			if(mfeedpost.has("alreadyUnsubscribed"))
				post.alreadyUnsubscribed = mfeedpost.getBoolean("alreadyUnsubscribed");
				
			if(mfeedpost.has("eventName"))
				post.eventName = mfeedpost.getString("eventName");
			
			if(mfeedpost.has("userStars"))
				post.userStars = mfeedpost.getInt("userStars");
			
			if(mfeedpost.has("userRole"))
				post.userRole = mfeedpost.getInt("userRole");

		} catch (JSONException e) {
		
		}
		
		return post;
	}
	
	public static PostText getPostText (JSONObject mfeedpost){
		return getPost(mfeedpost);
	}
	
	/**
	 * Unlike the other parsers, failure here returns null rather than a partial object. The JSON
	 * key casing differs from the fields: "lastname" fills lastName and "firstname" fills
	 * firstName.
	 */
	private static User getUser(JSONObject mUser){
		
		User user = new User();
		
		try {

			// "id" is required: it is read without has(), so a missing or non-numeric id throws
			// and the whole user becomes null.
			user.id = mUser.getLong("id");
			
			if(mUser.has("zipcode")) 
				user.zipcode = mUser.getString("zipcode");
			
			if(mUser.has("profile_pic_id")) 
				user.profile_pic_id = mUser.getLong("profile_pic_id");
			
			if(mUser.has("profile_pic_url")) 
				user.profile_pic_url = mUser.getString("profile_pic_url");
			
			if(mUser.has("lastname")) 
				user.lastName = mUser.getString("lastname");
			
			if(mUser.has("firstname")) 
				user.firstName = mUser.getString("firstname");
			
			if(mUser.has("city")) 
				user.city = mUser.getString("city");
			
			if(mUser.has("state")) 
				user.state = mUser.getString("state");
		

		} catch (JSONException e) {
		
			user = null;
			
		}
		
		return user;
	}
	
	public static User getPostUser(JSONObject jsonObject) {
		return getUser(jsonObject);
	}
	
	/**
	 * A single bad tag throws and discards the whole list, so the result is either complete or
	 * null, never partial.
	 */
	private static ArrayList<Tag> getTags(JSONArray jsonArray){
		
		ArrayList<Tag> tags = null;
		
		try {

			tags = new ArrayList<Tag>(jsonArray.length() );
			final int size = jsonArray.length();
			
			for (int x =  0; x < size; x++){

				// This cast assumes each element is a JSON object; any other value raises
				// ClassCastException, which the JSONException catch does not cover.
				JSONObject mTag = (JSONObject) jsonArray.get(x);
				
				Tag tag = new Tag();
				
				// id, date, x, y, user and taggedUser are all required; any missing key ends the
				// loop through the catch.
				tag.id=(mTag.getLong("id"));
				tag.date =mTag.getLong("date");
				tag.x = mTag.getDouble("x");
				tag.y = mTag.getDouble("y");
				// getUser catches its own errors, so a tag may keep a null user or taggedUser
				// while the list survives. A missing "user" key, by contrast, throws in
				// getJSONObject and nulls the list.
				tag.user = getUser(mTag.getJSONObject("user"));
				tag.taggedUser = getUser(mTag.getJSONObject("taggedUser"));
				tags.add(tag);
		
			}				
		} catch (JSONException e) {
		
			tags = null;
			
		}
		
		return tags;
	}
	
    public static ArrayList<Tag> getPostTags(JSONArray jsonArray){
    	return getTags(jsonArray);
    }
    
    private static PostPhoto getPhoto(JSONObject mfeedphoto){
    	
    	PostPhoto post = new PostPhoto();
    	
		try {
			
			if(mfeedphoto.has("user"))
				post.user = getUser(mfeedphoto.getJSONObject("user"));
			
			if(mfeedphoto.has("path"))
				post.path = mfeedphoto.getString("path");
			
			if(mfeedphoto.has("date"))
				post.date = mfeedphoto.getLong("date");
			
			// The key includes the "#" character, so "#ofFavorites" must match the JSON literally.
			if(mfeedphoto.has("#ofFavorites"))
				post.numOfFavorites = mfeedphoto.getInt("#ofFavorites");
			
			if(mfeedphoto.has("numberOfComments"))
				post.numberOfComments = mfeedphoto.getInt("numberOfComments");
			
			if(mfeedphoto.has("eventId"))
				post.eventId = mfeedphoto.getLong("eventId");
			
			if(mfeedphoto.has("eventName"))
				post.eventName = mfeedphoto.getString("eventName");
			
			if(mfeedphoto.has("description"))
				post.description = mfeedphoto.getString("description");
			
			if(mfeedphoto.has("takenByMe"))
				post.takenByMe = mfeedphoto.getBoolean("takenByMe");
			
			if(mfeedphoto.has("itsFavorite"))
				post.itsFavorite = mfeedphoto.getBoolean("itsFavorite");
			
			if(mfeedphoto.has("eventPicture"))
				post.eventPicture = mfeedphoto.getBoolean("eventPicture");
			
			if(mfeedphoto.has("isSubscribed"))
				post.isSubscribed = mfeedphoto.getBoolean("isSubscribed");
			
			// A tag failure leaves post.tags null but parsing goes on. A "tags" value that is not
			// an array throws instead, leaving alreadyUnsubscribed, userStars and userRole at
			// their defaults.
			if(mfeedphoto.has("tags")){
				JSONArray jsonArray = mfeedphoto.getJSONArray("tags");
				post.tags = getTags(jsonArray);
			}
			
			if(mfeedphoto.has("alreadyUnsubscribed"))
				post.alreadyUnsubscribed = mfeedphoto.getBoolean("alreadyUnsubscribed");
			
			if(mfeedphoto.has("userStars"))
				post.userStars = mfeedphoto.getInt("userStars");
			
			if(mfeedphoto.has("userRole"))
				post.userRole = mfeedphoto.getInt("userRole");
			

		} catch (JSONException e) {
			
		}
    	
    	return post;
    }
    
    public static PostPhoto getPostPhoto(JSONObject mfeedphoto){
    	return getPhoto(mfeedphoto);
    }
}
