/*
 * Carries a callback's name, JSON arguments and data, plus a JSON object whose "c" flag tells
 * whether the originating call is cancelled.
 */
package com.yahoo.platform.mobile.ychromert.kernel;

import org.json.JSONException;
import org.json.JSONObject;

public class RTCallResult {
	public static final String DEFAULT_SUCCESS_CALLBACK = "success";
	public static final String DEFAULT_FAILURE_CALLBACK = "failure";
	
	// callback name
	public String mResultName;
	// callback formal parameter
	public JSONObject mResultValue;
	// cancel on callback
	public JSONObject mCancelOnCallBack;
	// data field
	public Object     mData;
	
	public boolean isCancelOnCallback(){
		try {
			if ( mCancelOnCallBack == null )
				return false;
			// A missing "c" or a value that is not a boolean throws JSONException, which is
			// printed and becomes false.
			return mCancelOnCallBack.getBoolean(RTCall.KEY_CALLBACK);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
}
