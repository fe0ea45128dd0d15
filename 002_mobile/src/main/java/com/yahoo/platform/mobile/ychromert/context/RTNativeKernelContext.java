/*
 * Acts as the single root context that hands web requests to the native kernel. The shared
 * instance is created lazily, has no parent and uses ID as its address. isDestination claims every
 * message whose destination is null, empty or a single empty id. bridgeMessage then parses the
 * request JSON into an RTCall, attaches a Callback for the reply, and dispatches it to the kernel
 * by method name. init must supply the kernel before any message is bridged.
 */
package com.yahoo.platform.mobile.ychromert.context;

import android.util.Log;

import com.yahoo.platform.mobile.ychromert.RTFinal;
import com.yahoo.platform.mobile.ychromert.app.RTActivity;
import com.yahoo.platform.mobile.ychromert.kernel.RTCall;
import com.yahoo.platform.mobile.ychromert.kernel.RTKernel;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RTNativeKernelContext extends RTContext {
	private static final String TAG = "RTNativeKernelContext";
	
	public static final String ID = "";
	
	private static RTNativeKernelContext sInstance;
	@RTFinal private RTKernel mRTKernel;
	
	public static RTNativeKernelContext getNativeKernelContext() {
		if(RTNativeKernelContext.sInstance == null) {
			RTNativeKernelContext.sInstance = new RTNativeKernelContext();
		}
		
		return RTNativeKernelContext.sInstance;
	}
	
	public void init(RTKernel kernel) {
		this.mRTKernel = kernel;
	}

	@Override
	protected void bridgeMessage(List<String> src, List<String> dest, JSONObject req) {
		try {
			// forward request to native kernel
			src.add(0, mContextID);
			
			String handle = null;
			if (req.has("h")) {
				handle = req.getString("h");
			}
			
			// The "m" and "i" keys are required: a missing one throws JSONException, which is
			// logged and the request dropped.
			String method = req.getString("m");
			String invokeID = req.getString("i");
			JSONObject arg = null;
			if (req.has("a")) {
				arg = req.getJSONObject("a");
			}
			
			JSONArray callback = req.optJSONArray("c");
			JSONObject opts = null;
			if (req.has("p")) {
				opts = req.getJSONObject("p");
			}

			Callback contextCallback = new Callback(this, src, dest, invokeID, callback);
			RTCall rtCall = null;
			
			if(handle != null && (handle.equals("sNotification") || handle.equals("sCamera"))) {
				// the kernel service gets only a weak reference so it doesn't keep the activity alive
				RTActivity activity = ((RTActivityContext)this.getChild(src.get(1))).getActitity();
				WeakReference<RTActivity> activityWeakReference = new WeakReference<RTActivity>(activity);
				
				rtCall = new RTCall(src, handle, method, invokeID, contextCallback, arg, callback, opts, 
						activityWeakReference);
			}
			else {
				rtCall = new RTCall(src, handle, method, invokeID, contextCallback, arg, callback, opts, null);
			}
			
			if (method.equals("cancelMethod")) {
				mRTKernel.cancelCall(rtCall);
			} else if (method.equals("createHandle")) {
				mRTKernel.createHandle(rtCall);
			} else if (method.equals("destroyHandle")) {
				mRTKernel.destroyHandle(rtCall);
			} else {
				mRTKernel.invokeCall(rtCall);
			}
		} catch (JSONException e) {
			Log.e(TAG, "sendMessage(): json exception : " + e);
		}
	}
	
	private RTNativeKernelContext() {
		super(null);
		
		this.mContextID = ID;
	}
	
	@Override
	protected boolean isDestination(List<String> dest) {
		if(dest == null || dest.isEmpty() || (dest.get(0).isEmpty() && dest.size() == 1)) {
			return true;
		}
		
		return false;
	}
}
