/*
 * Answers a kernel call once it completes: onComplete builds a reply whose source and destination
 * are the request's addresses swapped, tags it with the invoke id, and posts it back through the
 * owning context so it is routed to the calling frame.
 */
package com.yahoo.platform.mobile.ychromert.context;

import android.util.Log;

import com.yahoo.platform.mobile.ychromert.kernel.RTCallResult;
import com.yahoo.platform.mobile.ychromert.kernel.RTICallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Callback implements RTICallback {

	private String mInvokeID;
	private JSONArray mCallback;
	private List<String> mOrgSrcID;
	private List<String> mOrgDestID;
	private RTContext mContext;
	private static final String TAG = "KernelContextCallback";

	public Callback(RTContext context, List<String> orgSrcID, List<String> orgDestID, String invokeID, JSONArray callback) {
		mOrgSrcID = orgSrcID;
		mOrgDestID = orgDestID;
		mInvokeID = invokeID;
		mCallback = callback;
		mContext = context;
	}

	@Override
	public void onComplete(RTCallResult result) {
		try {
			JSONObject rsp = new JSONObject();
			rsp.put("s", mOrgDestID); // source address for response
			rsp.put("d", mOrgSrcID);// destination address for response
			rsp.put("i", mInvokeID);

			// Only callback-based calls get a response: send the result to the
			// requesting javascript framework
			if (mCallback != null && mCallback.length() > 0) {
				// c for callback method name
				rsp.put("c", result.mResultName);
				// The "p" key is written only when the result carries a value for it.
				if (result.mCancelOnCallBack != null) {
					rsp.put("p", result.mCancelOnCallBack);
				}
				rsp.put("a", result.mResultValue);
				// A copy is passed as the destination because routing strips leading ids from that
				// list, which would otherwise alter the stored source address.
				mContext.postMessage(mOrgDestID, new ArrayList<String>(mOrgSrcID), rsp);
			}
		} catch (JSONException e) {
			Log.e(Callback.TAG, "onComplete() : exception - " + e);
		}
	}
}
