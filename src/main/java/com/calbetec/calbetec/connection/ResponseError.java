/*
 * Carries a numeric code and message from a failed server reply; the negative constants name kinds
 * of client-side failure, and getGenericMsg returns the same fixed text whatever the code.
 */
package com.calbetec.calbetec.connection;

public class ResponseError {
	public static final int ERR_WRONG_SESSIONID = 1;
	public static final int ERR_HTTP = -200;
	public static final int ERR_JSON = -002;
	public static final int ERR_HIBERNATE = -001;
	public static final int ERR_GENERIC_EX = -003;
	public static final int ERR_NO_CONNECTION = -100;
	
	private int code = -1;
	private String msg;
	
	public ResponseError(int code, String msg){
		this.code = code;
		this.msg = msg;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
	
	public String getGenericMsg() {
		return "An error occurred, please try again later";
	}
	
	
}
