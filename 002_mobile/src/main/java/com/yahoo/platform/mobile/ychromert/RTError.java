package com.yahoo.platform.mobile.ychromert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RTError is a data structure for reporting errors.
 */
public class RTError {

	// JSON keys for representing error.
	private static final String KEY_ERR_DOMAIN = "domain";
	private static final String KEY_ERR_CODE = "code";
	private static final String KEY_ERR_MESSAGE = "message";
	private static final String KEY_ERR_DETAIL = "detail";

	// Some common error codes
	// General error code constant. 
	private static final int INTERNAL_ERROR_CODE = -1;
	private static final String INTERNAL_ERROR_MESSAGE = "YChromeRT internal error or error from dependent subsystem.";

	private String mDomain;
	private int mErrorCode;
	private String[] mErrorMessages;
	private JSONObject mErrorDetail;


	/**
	 * Constructor
	 * 
	 * @param domain
	 *            the domain of error
	 * @param errorCode
	 *            the actual error code	
	 * @param errorMessages
	 *            the table of error code
	 * @param errorDetail
	 *            details of the error
	 */
	public RTError(String domain, int errorCode, String[] errorMessages, JSONObject errorDetail){
		mDomain = domain;
		mErrorCode = errorCode;
		mErrorMessages = errorMessages;
		mErrorDetail = errorDetail;
	}

	/**
	 * Returns a JSON representation of the error
	 * 
	 * @return JSON style error object
	 */
	public JSONObject createErrorJSONObject()
	{
		JSONObject errorJSON = new JSONObject();

		// If put throws, the remaining keys stay unset and the partial object is still returned.
		// org.json drops a key whose value is null, so a null detail means no "detail" key.
		try {
			errorJSON.put(KEY_ERR_DOMAIN, mDomain);
			errorJSON.put(KEY_ERR_CODE, mErrorCode);
			errorJSON.put(KEY_ERR_MESSAGE, getErrorMessage(mErrorCode));
			errorJSON.put(KEY_ERR_DETAIL, mErrorDetail);			
		} catch (JSONException e) {			
		}	

		return errorJSON;
	}

	/**
	 * Returns the associated error message to the error.
	 * 
	 * @param errorCode
	 *            a error code
	 * @return the error message
	 */
	private String getErrorMessage(int errorCode)
	{
		// Code -1 is reserved for internal errors and is checked before the message table.
		if (errorCode == INTERNAL_ERROR_CODE) {
			return INTERNAL_ERROR_MESSAGE;
		}
		else if (errorCode >= 0 &&
				mErrorMessages != null &&
				errorCode < mErrorMessages.length) {
			// Codes index the message table directly, so code 0 pairs with entry 0.
			return mErrorMessages[errorCode];
		}

		// Negative, out-of-range or table-less codes land here, e.g. code 42 gives "Error Code:
		// 42, no errorMessage available".
		return "Error Code: " + errorCode + ", no errorMessage available"; 
	}

}
