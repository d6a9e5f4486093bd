/*
 * Writes verbose log lines under one fixed tag as "[helper] = value"; the overloads differ only in
 * how the value becomes text.
 */
package com.calbetec.calbetec.utils;

import android.util.Log;

public class Logger {

	private static final String TAG = "LOGGER ->>>>";
	
	public static void info(String value,String helper) {
		Log.v(TAG,"["+helper+"] = "+value);
	}

	public static void info(boolean value,String helper) {
		Log.v(TAG,"["+helper+"] = "+value);
	}
	
	/**
	 * A null Long is unboxed here and throws NullPointerException.
	 */
	public static void info(Long value,String helper) {
		Log.v(TAG,"["+helper+"] = "+ Long.toString(value));
	}

	public static void info(int value,String helper) {
		Log.v(TAG,"["+helper+"] = "+ Integer.toString(value));
	}

}
