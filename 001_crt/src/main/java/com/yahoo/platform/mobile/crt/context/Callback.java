/*
 * Carries a kernel call's routing back to its caller: on completion it builds a reply with source
 * and destination swapped and posts it through the context. A reply is posted only when the
 * original request listed a non-empty callback array; otherwise the result is dropped.
 */
package com.yahoo.platform.mobile.crt.context;

import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTICallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Callback implements RTICallback
{
	private final static String TAG = "KernelContextCallback";
	
	private List<String> mOrgSrcID;
	private List<String> mOrgDestID;
	private String mInvokeID;
	private JSONArray mCallback;
	private RTContext mContext;
	
	public Callback( RTContext context, List<String> orgSrcID, List<String> orgDestID,
			String invokeID, JSONArray callback )
	{
		mOrgSrcID = orgSrcID;
		mOrgDestID = orgDestID;
		mInvokeID = invokeID;
		mCallback = callback;
		mContext = context;
	}
	public void onComplete( RTCallResult result )
	{
		try
		{
			// when callback == null, it does not need to return back
			JSONObject rsp = new JSONObject();
			// switch the source and destination ID
			rsp.put( "s", mOrgDestID );
			rsp.put( "d", mOrgSrcID );
			rsp.put( "i", mInvokeID );
			if ( null != mCallback && mCallback.length() > 0 )
			{
				rsp.put("c", result.mResultName );
				if (result.mCancelOnCallBack != null) {
					rsp.put("p", result.mCancelOnCallBack);
				}
				rsp.put("a", result.mResultValue );
				
				// The new destination is a copy of the original source list, since RTContext
				// routing removes entries from the destination list as it descends.
				mContext.postMessage( mOrgDestID, new ArrayList<String>(mOrgSrcID), rsp );
			}
		}
		catch ( JSONException e )
		{
			// ignore the exception
			android.util.Log.e(TAG, "onComplete() : exception - " + e);
		}
	}
}
