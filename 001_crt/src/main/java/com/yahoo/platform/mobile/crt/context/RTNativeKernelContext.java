package com.yahoo.platform.mobile.crt.context;

import com.yahoo.platform.mobile.crt.RTFinal;
import com.yahoo.platform.mobile.crt.app.RTActivity;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A set of APIs to provide a context for native kernel. A context is a wrap to connect
 * to and filter calls to the kernel and service. It also provides a key layer to
 * reload explicitly after "surrender" workflow.
 */
public final class RTNativeKernelContext extends RTContext
{
private final static String TAG = "RTNativeKernelContext";
/**
 * The root ID is empty, so a destination of [""] reaches this context.
 */
public final static String ID = "";

private static RTNativeKernelContext sInstance;
@RTFinal
private RTKernel mRTKernel;

public static RTNativeKernelContext getNativeKernelContext()
{
	// Created on first use, and every RTActivityContext attaches to this instance.
	if ( sInstance == null )
		sInstance = new RTNativeKernelContext();
	return sInstance;
}
public void init( RTKernel kernel )
{
	mRTKernel = kernel; 
}
public void reload( final Set<String> ignoreContextIds )
{
	asyncExecute(new RTTask( this )
	{
		@Override
	     public void run()
	     {
			reloadInternal(ignoreContextIds);
	     }
	});
}

protected void bridgeMessage( List<String> src, List<String> dest, JSONObject req )
{
	try
	{
		// After this, src starts at the root, so src[1] is the activity context's ID.
		src.add(0, mContextID);
	
		String handle = null;
		if ( req.has("h") )
			handle = req.getString( "h" );
		
		// "m" and "i" are required; a missing one throws JSONException and the call is dropped
		// with a log. "h", "a", "c" and "p" are optional.
		String method = req.getString("m");
		String invokeID = req.getString( "i" );
		JSONObject arg = null;
		if ( req.has("a") )
			arg = req.getJSONObject( "a" );
		
		// it's possible in some cases that the client does not want to handle the result, 
		// just make the call.
		JSONArray callback = req.optJSONArray("c");
		JSONObject opts = null;
		if (req.has("p")) {
			opts = req.getJSONObject("p");
		}

		Callback contextCallback = new Callback( this, src, dest, invokeID, callback );
		RTCall rtCall = null;
		
		// Only these two handles get the activity, held weakly; src[1] is cast to an
		// RTActivityContext.
		if (handle != null && (handle.equals("sNotification") || handle.equals("sCamera"))) {
		
			// these services get a weak reference to the source activity
			RTActivity activity = ((RTActivityContext)getChild(src.get(1))).getActitity();
			WeakReference<RTActivity> activityWeakReference = new WeakReference<RTActivity>(activity);
			
			rtCall = new RTCall(src, handle, method, 
					invokeID, contextCallback, arg, callback, opts, activityWeakReference);
		} else {
			rtCall = new RTCall( src, handle, method, 
					invokeID, contextCallback, arg,  callback, opts, null);
		}

		mRTKernel.invokeCall( rtCall );
	}
	catch ( JSONException e )
	{
		// ignore the exception
		android.util.Log.e( TAG, "sendMessage(): json exception : " + e );
	}
}
private RTNativeKernelContext()
{
	super( null ); // native kernel context has no parent
	// Replaces the random ID from the superclass constructor. Since the parent is null, nothing
	// was registered under it.
	mContextID = ID;
}
//we need to handle the special cases
protected boolean isDestination( List<String> dest )
{
	// A missing or empty destination, or a single empty ID, means this root context.
	if ( dest == null || dest.isEmpty() || (dest.get(0).isEmpty() && dest.size() == 1) )
		return true;
	return false;
}
}
