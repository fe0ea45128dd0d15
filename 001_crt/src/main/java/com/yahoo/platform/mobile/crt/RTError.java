/*
 * Bundles a domain, numeric code, message table and JSON detail, and turns them into a JSON object
 * whose message is looked up from the table by code.
 */
package com.yahoo.platform.mobile.crt;

import com.yahoo.platform.mobile.crt.util.JSONHelper;

import org.json.JSONObject;

public class RTError {

	public static final String KEY_ERR_DOMAIN = "domain";
	public static final String KEY_ERR_CODE = "code";
	public static final String KEY_ERR_MESSAGE = "message";
	public static final String KEY_ERR_DETAIL = "detail";

	// Internal Error Code
	private static final int INTERNAL_ERROR_CODE = -1;
	/**
	 * Used for code -1 whatever the message table holds.
	 */
	private static final String INTERNAL_ERROR_MESSAGE = "cocktailsrt internal error or error from dependent subsystem.";

	private String mDomain;
	private int mErrorCode;
	private String[] mErrorMessages;
	/**
	 * Written into the JSON under "detail" as is.
	 */
	private JSONObject mErrorDetail;

	public RTError(String domain, int errorCode, String[] errorMessages, JSONObject errorDetail) {
		mDomain = domain;
		mErrorCode = errorCode;
		mErrorMessages = errorMessages;
		mErrorDetail = errorDetail;
	}

	public JSONObject createErrorJSONObject() {
		JSONObject errorJSON = new JSONObject();
		JSONHelper.writeJONObject(errorJSON, KEY_ERR_DOMAIN, mDomain);
		JSONHelper.writeJONObject(errorJSON, KEY_ERR_CODE, mErrorCode);
		JSONHelper.writeJONObject(errorJSON, KEY_ERR_MESSAGE, getErrorMessage(mErrorCode));
		JSONHelper.writeJONObject(errorJSON, KEY_ERR_DETAIL, mErrorDetail);

		return errorJSON;
	}

	/**
	 * Example with a 12-entry table: -1 gives the internal message, 3 gives entry 3, while 12, -2
	 * or a null table give the "no errorMessage available" text.
	 */
	private String getErrorMessage(int errorCode) {
		if (errorCode == INTERNAL_ERROR_CODE) {
			return INTERNAL_ERROR_MESSAGE;
		} else if (errorCode < 0 || mErrorMessages == null || errorCode >= mErrorMessages.length) {
			return "Error Code: " + errorCode + ", no errorMessage available";
		} else {
			return mErrorMessages[errorCode];
		}
	}
}
