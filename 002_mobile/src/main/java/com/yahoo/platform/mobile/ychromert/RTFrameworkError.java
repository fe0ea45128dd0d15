package com.yahoo.platform.mobile.ychromert;

import org.json.JSONObject;

/**
 * Error codes and messages of the YChromeRT framework itself.
 */
public class RTFrameworkError {

	
	// ychromert specific error codes
	public static final int INVALID_ARGUMENT        =    1;
	public static final int DUPLICATE               =    2;
	public static final int SERVICE_NOT_EXIST       =    3;
	public static final int EMPTY_IDL_STRING        =    4;
	public static final int INVALID_IDL_STRING      =    5;
	public static final int METHOD_NOT_EXIST        =    6;
	public static final int CREATE_HANDLE_FAILED    =    7;
	public static final int HANDLE_DESTROYED        =    8;
	public static final int HANDLE_NOT_EXIST        =    9;
	public static final int CANCEL_METHOD_FAILED    =   10;
	public static final int METHOD_CANCELED         =   11;

	// indexed by the error codes above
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
	 * Returns a framework specific error.
	 * 
	 * @param errCode
	 *              the error code
	 * @param detail
	 *              the details of the error
	 * @return        a RTError
	 */
	public static RTError getFrameworkError(int errCode, JSONObject detail) {
		// Every framework error carries this fixed domain string, independent of any RTDomain.
		String domain = "ychromert";
		// Codes 1 to 11 map to ERROR_MESSAGES by index, with slot 0 holding "no error". A new code
		// needs its message at the matching position, or it reports the generic text.
		return new RTError(domain, errCode, ERROR_MESSAGES, detail);
	}


}
