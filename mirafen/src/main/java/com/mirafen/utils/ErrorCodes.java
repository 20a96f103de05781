/*
 * Pairs each outcome with a fixed integer code and a user-facing message, so results can travel as
 * integers and be mapped back to a constant with get.
 */
package com.mirafen.utils;

/**
 * It is used to encapsulate the return code and the message
 */
public enum ErrorCodes {

	OK(0,"Done!"),
	FAIL(-1,"Ooops!! Something was wrong in the last operation. Please, retry!"),
	NOT_LOGGED_IN(-2,"Ooops!! Seems that you are not logged in. Please, login and retry!"),
	TARGET_GROUP_DELETED(-3,"Ooops!! Seems that the target group has been deleted! Please, check with the group administrator and retry!"),
	WRONG_INPUT(-4,"Acch!! Seems that some input value are not correct. Please, check the content and retry!"),
	NOT_ALLOWED(-5,"Mmmmhhh, seems you are not allowed to perform this operation. Check your permissions!"),
	/**
	 * INVALID_INPUT_FORMAT and COMMUNICATION_ERROR carry the same message, so only the code from
	 * toInt tells them apart.
	 */
	INVALID_INPUT_FORMAT(-6,"Ooops!! There was an error in the communication with the remote server. Please retry!"),
	COMMUNICATION_ERROR(-7,"Ooops!! There was an error in the communication with the remote server. Please retry!"),
	TIMEOUT(-8,"Acch!! The remote server is taking too long to answer. Please retry in a while!"),
	/**
	 * Numeric lookups that match no constant resolve to this one, so -100 also stands for any
	 * unrecognised code.
	 */
	UNKNOWN(-100,"Ooops!! Something was wrong in the last action. Please, retry!");


	private final int code;
	private final String errMsg;

	private ErrorCodes(int code,String errMsg) {
		this.code = code;
		this.errMsg = errMsg;
	}
	public int toInt() {
		return code;
	}

	public String getErrMsg() {
		return errMsg;
	}	

	/**
	 * Linear scan over values(); for example get(-4) returns WRONG_INPUT and get(5) returns
	 * UNKNOWN, never null.
	 */
	public static ErrorCodes get(int code){
		for (ErrorCodes p : values()) {
			if (p.toInt() == code)
				return p;
		}
		return UNKNOWN;
	}

}
