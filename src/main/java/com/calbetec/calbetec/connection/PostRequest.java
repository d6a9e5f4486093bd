/*
 * Builds a flat JSON object by chaining addPostEntity calls, and getPost returns its string form
 * for use as a request's args value.
 */
package com.calbetec.calbetec.connection;

import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostRequest {

	private JSONObject post_object = null;
	
	public PostRequest(){
		post_object = new JSONObject();
	}

	/**
	 * Encodes with the platform default charset and decodes as UTF-8, so the text only round-trips
	 * unchanged when the default charset is UTF-8.
	 */
	protected String setValue(String value){
	    return new String(value.getBytes(), Charset.forName("UTF-8"));
	}
	
	private String setValueEscape(String value){
		value = setValue(value);
		String new_value = value.replace("\"", "\\\"")
				.replace("'", "\\'")
				.replace(" ", "\\ ")
				.replace("\n", "\\\n");
		try {
			new_value = URLEncoder.encode(new_value, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new_value;
	}
	
	/**
	 * Strings are stored as-is; a JSONArray is stored as its string text, so it serializes as a
	 * quoted string rather than a nested array; any other value is passed to put directly. A put
	 * failure is printed and the key is skipped.
	 */
	private<T> void addParam(String key, T value){
        if(value instanceof String){
			String val = (String) value;
			try {
				post_object.put(key, val);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
        else if (value instanceof JSONArray) {
            String val = value.toString();
            try {
                post_object.put(key, val);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
			try {
				post_object.put(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
    public<T> PostRequest addPostEntity(String key, T value){
    	addParam(key, value);
    	return this;
    }
    
    public String getPost(){
    	return post_object.toString();
    }
}
