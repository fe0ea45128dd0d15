/*
 * Holds one call's routing ids, target handle, method, JSON parameters, callback and options, and
 * decides whether the call is cancelled once a callback fires. Two tri-state sources feed that
 * decision through the same CANCELONCALLBACK_* codes: the caller's options and the IDL entry for
 * the method. checkCancelOnCallbakc merges them, and an IDL TRUE always wins. The copy constructor
 * shares each reference with the source call instead of cloning the JSON objects.
 */
package com.yahoo.platform.mobile.ychromert.kernel;

import com.yahoo.platform.mobile.ychromert.app.RTActivity;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Record of a single call: source, target handle, method,
 * parameters, callback and call options.
 *
 */
public class RTCall {
    /**
     * Short JSON keys for call messages. KEY_PARAM and KEY_CREATEHANDLE_ARGUMENT share "a", and
     * both handle keys share "o".
     */
    public static final String KEY_SRC_ID = "s";
    public static final String KEY_DEST_ID = "d";
    public static final String KEY_MSG_TYPE = "x";
    
    public static final String KEY_HANDLE = "h";
    public static final String KEY_METHOD = "m";
    public static final String KEY_PARAM = "a";
    public static final String KEY_CALLBACK = "c";
    public static final String KEY_OPTION = "p";
    public static final String KEY_INVOKE_ID = "i";
    public static final String KEY_CONTEXT_ID = "id";
    
    public static final String KEY_CREATEHANDLE_HANDLE = "o";
    public static final String KEY_CREATEHANDLE_INTERFACE = "t";
    public static final String KEY_CREATEHANDLE_ARGUMENT = "a";
    
    public static final String KEY_DESTROYHANDLE_HANDLE = "o";

    /**
     * Tri-state codes for the cancel lookups. NULL (3) means the source gave no answer, which lets
     * checkCancelOnCallbakc fall through to its next rule.
     */
    public static final int CANCELONCALLBACK_TRUE  = 1;
    public static final int CANCELONCALLBACK_FALSE = 0;
    public static final int CANCELONCALLBACK_NULL  = 3;
    
    public List<String> 	 mSourceID;
    public String 	 mContextID;
    public String 	 mHandleID;
    public String	 mMethod;
    public String	 mInvokeID;
    public RTICallback mCallback;
    public JSONObject mParameters;
    public JSONArray  mCallbackJsonArray;
    public JSONObject mOpts;
    public WeakReference<RTActivity> mActivity;
    /**
     * Only the copy constructor sets this, from the options. The other constructor leaves it
     * false.
     */
    public boolean mCancel;
    
    /**
     * Copies field references from rtCall, then recomputes mCancel from mOpts["c"]. An Integer
     * above zero or Boolean true gives true, zero, a negative or false gives false, and any other
     * type leaves it false.
     */
    public RTCall (RTCall rtCall){
    	mSourceID = rtCall.mSourceID;
    	mContextID = rtCall.mContextID;
    	mHandleID = rtCall.mHandleID;
    	mMethod = rtCall.mMethod;
    	mInvokeID = rtCall.mInvokeID;
    	mCallback = rtCall.mCallback;
    	mParameters = rtCall.mParameters;
    	mCallbackJsonArray = rtCall.mCallbackJsonArray;
    	mOpts = rtCall.mOpts;
    	mActivity = rtCall.mActivity;
    	
    	if ( mOpts != null ){
    		Object obj = rtCall.mOpts.opt(KEY_CALLBACK);
        	if ( obj instanceof Integer ){
        		final Integer cancel = (Integer) obj;
            	if ( cancel.intValue() > 0 )
            		mCancel = true;
            	else 
            		mCancel = false;
            	
        	}
        	if ( obj instanceof Boolean )
        		mCancel = ((Boolean) obj).booleanValue();
    	}
    	else 
    		mCancel = false;
	}
    
    public RTCall(List<String> sourceID, String handleID, String methodString, String invokeID, 
        RTICallback callback, 
        JSONObject parameters,  JSONArray callbackJsonArray, JSONObject opts, WeakReference<RTActivity> activity) {
        mSourceID = sourceID;
        // The context id is the last entry of the source chain, e.g. ["app", "frame2"] gives
        // "frame2". A non-null list needs at least one element, since an empty list makes get(-1)
        // throw.
        if ( mSourceID != null )
        	mContextID = sourceID.get(sourceID.size()-1);
        mHandleID = handleID;
        mInvokeID = invokeID;
        mMethod = methodString;
        mCallback = callback;
        mParameters = parameters;
        mCallbackJsonArray = callbackJsonArray;
        mOpts = opts;
        mActivity = activity;
    }

    /**
     * Reads the caller's preference from option key "c". Integer 2 gives TRUE, 0 or -1 gives FALSE
     * and a Boolean maps directly. Null options, a missing key or another type such as a String
     * return NULL.
     */
    public int  getCallCancelOnCallback(){
    	if ( mOpts != null && mOpts.has(KEY_CALLBACK)){
	    	Object obj = mOpts.opt(KEY_CALLBACK);
	    	if ( obj instanceof Integer ){
	    		final Integer cancel = (Integer) obj;
	        	if ( cancel.intValue() > 0 )
	        		return CANCELONCALLBACK_TRUE;
	        	else 
	        		return CANCELONCALLBACK_FALSE;
	    	}
	    	if ( obj instanceof Boolean ){
	    		if ( ((Boolean) obj).booleanValue() == true )
	    			return CANCELONCALLBACK_TRUE;
	    		else 
	    			return CANCELONCALLBACK_FALSE;
	    			
	    	}
    	}
    	return CANCELONCALLBACK_NULL;
    }
    
    /**
     * Walks idl[mMethod].callbacks.optional[szCallbackName].options.cancel and returns NULL as
     * soon as any level is missing, or when mMethod is null or empty.
     */
    public int  getIDLCancelOnCallBack(final String szCallbackName, final JSONObject idl){
		if ( mMethod == null || mMethod.length() < 1 )
			return CANCELONCALLBACK_NULL;
		JSONObject idlMethodRoot = idl.optJSONObject(mMethod);
		if ( idlMethodRoot == null )
			return CANCELONCALLBACK_NULL;
		
		// 1. if there is no callback name, cancel value is meaningless,
		//    so return NULL.
		JSONObject idlcallbacksRoot = idlMethodRoot.optJSONObject("callbacks");
		// validate callbacks{}
        if (idlcallbacksRoot == null){
        	return CANCELONCALLBACK_NULL;
        }
        
        JSONObject idloptionalRoot = idlcallbacksRoot.optJSONObject("optional");
        // validate callbacks.optional{}
        if (idloptionalRoot == null){
        	return CANCELONCALLBACK_NULL;
        }
    	
        // 2. get cancel value from IDL JSON
        JSONObject idlCallbackRoot = idloptionalRoot.optJSONObject(szCallbackName);
        if ( idlCallbackRoot == null )
        	return CANCELONCALLBACK_NULL;
        
        // get ["options"]
        JSONObject idloptions = idlCallbackRoot.optJSONObject("options");
        if ( idloptions == null || idloptions.length() < 1 )
        	// return NULL since there is no "cancel" entry.
        	return CANCELONCALLBACK_NULL;
        // optBoolean gives false when "cancel" is absent, so options such as {"timeout":5} report
        // FALSE rather than NULL.
        boolean bCancel = idloptions.optBoolean("cancel");
        if ( bCancel == true )
        	return CANCELONCALLBACK_TRUE;
        else 
        	return CANCELONCALLBACK_FALSE;
    }
    
    /**
     * IDL TRUE cancels. IDL FALSE lets a present caller option decide and otherwise keeps the
     * call. IDL NULL keeps the default true whatever the caller says, e.g. no IDL entry plus
     * option 0 still returns true.
     */
    public boolean checkCancelOnCallbakc(final String szCallbackName, JSONObject idl){
		Integer nOptionCancel = getCallCancelOnCallback();
		Integer nIdlCancel = getIDLCancelOnCallBack(szCallbackName, idl);
		// FALSE means the call will not be cancelled on callback
		boolean bCancel = true;
		if ( nIdlCancel == CANCELONCALLBACK_TRUE )
			// IDL says existing call must be cancelled on callback
			bCancel = true;
		else if ( nIdlCancel == CANCELONCALLBACK_FALSE && nOptionCancel != CANCELONCALLBACK_NULL )
			// IDL does not require cancelling on callback,
			// so the caller's option decides.
			bCancel = (nOptionCancel == CANCELONCALLBACK_TRUE) ? true : false;
		else if ( nIdlCancel == CANCELONCALLBACK_FALSE && nOptionCancel == CANCELONCALLBACK_NULL )
			// neither the IDL nor the caller asks for cancelling.
			bCancel = false;
		return bCancel;
    }
}
