/*
 * Supplies the runtime's own error codes and a message table indexed by them, wrapped into an
 * RTError under a fixed domain string.
 */
package com.yahoo.platform.mobile.crt;

import org.json.JSONObject;

public class RTFrameworkError {
	public static final int INVALID_ARGUMENT = 1;
	public static final int DUPLICATE = 2;
	public static final int SERVICE_NOT_EXIST = 3;
	public static final int EMPTY_IDL_STRING = 4;
	public static final int INVALID_IDL_STRING = 5;
	public static final int METHOD_NOT_EXIST = 6;
	public static final int CREATE_HANDLE_FAILED = 7;
	public static final int HANDLE_DESTROYED = 8;
	public static final int HANDLE_NOT_EXIST = 9;
	public static final int CANCEL_METHOD_FAILED = 10;
	public static final int METHOD_CANCELED = 11;
	
	/**
	 * Index equals code, so entry 0 matches no constant and entry 11 matches METHOD_CANCELED; a
	 * new code needs its message added at the matching index.
	 */
	private static final String[] ERROR_MESSAGES = {"no error", 
											"Invalid argument",
											"Duplicate",
											"Service does not exist",
											"IDL string is empty",
											"Invalid IDL",
											"Method does not exist",
											"Cannot create handle",
											"Handle already destroyed",
											"Invalid handle",
											"Call to cancel does not exist",
											"This method (call) was canceled"
											};
	
	/**
	 * Codes outside 0 to 11 get the generic fallback text from RTError.
	 */
	public static RTError getFrameworkError(int errCode, JSONObject errorDetail) {
		return new RTError("cocktailsrt", errCode, ERROR_MESSAGES, errorDetail);
	}
}
