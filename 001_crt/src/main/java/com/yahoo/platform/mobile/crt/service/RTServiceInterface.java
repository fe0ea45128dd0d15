/*
 * Base for services that route each incoming call, by name, to a public method of the concrete
 * subclass. Calls are run on the caller's thread. At construction, init builds a name-to-Method
 * table by reflection, and invokeCall hands each call to an inner task that looks up and invokes
 * the method. If no method matches or the invocation throws, the call's callback receives a
 * "failure" result. Handles are stored per context ID and per the call's "o" parameter. After
 * storing or removing a handle, a hook runs that subclasses may override; by default it reports
 * "success" with the handle.
 */
package com.yahoo.platform.mobile.crt.service;

import android.util.Log;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.RTError;
import com.yahoo.platform.mobile.crt.RTFrameworkError;
import com.yahoo.platform.mobile.crt.RTObject;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTICallback;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

abstract public class RTServiceInterface extends RTObject {
	
	public RTServiceInterface ( RTService service, RTDomain domain ) {
		
		super ( domain );
		init ( );
	}
	
	/**
	 * Does not pass a domain on, so RTObject's no-argument constructor runs here.
	 */
	public RTServiceInterface ( RTService service ) {
		
		init ( );
	}
	
	private void init ( ) {
		
		mTarget = this;
		
		// getMethods returns every public method, inherited ones included. Overloads share a key,
		// and only the last one put in the table survives.
		Method[] methods = this.getClass ( ).getMethods ( );
		mMethodMap = new HashMap<String, Method> ( methods.length );
		mContextHandleMap = new HashMap<String, HashMap<String, RTServiceHandle>> ( );
		
		for ( int i = 0; i < methods.length; ++i ) {
			
			mMethodMap.put ( methods [ i ].getName ( ), methods [ i ] );
		}
	}
	
	public void invokeCall ( RTCall call ) {
		
		RTServiceRunner runner = new RTServiceRunner ( this, call );
		
		// run is called directly rather than scheduled, so the service method completes before
		// invokeCall returns.
		runner.run ( );
	}
	
	public RTServiceHandle getHandle ( String contextID, String handleID ) {
		
		HashMap<String, RTServiceHandle> handleMap = mContextHandleMap.get ( contextID );
		if ( ( handleMap == null ) ) {
			return null;
		}

		RTServiceHandle handle = handleMap.get ( handleID );
		
		return handle;
	}
	
	public void cancelCall ( RTCall call ) {
		
	}
	
	public void registerHandle ( RTServiceHandle handle, RTCall call ) {
		
		String contextID = call.mContextID;
		HashMap<String, RTServiceHandle> handleMap = mContextHandleMap.get ( contextID );
		if ( ( handleMap == null ) ) {
			
			handleMap = new HashMap<String, RTServiceHandle> ( );
			mContextHandleMap.put ( contextID, handleMap );
		}
		
		// The handle key comes from the "o" parameter. optString gives its default when the key is
		// absent, so such calls in one context overwrite each other's entry.
		String handleID = call.mParameters.optString ( "o" );
		handleMap.put ( handleID, handle );
		
		onRegisterHandle ( handle, call.mParameters.optJSONObject ( "a" ), call.mCallback );
	}
	
	public void unregisterHandle ( RTServiceHandle handle, RTCall call ) {
		
		String contextID = call.mContextID;
		HashMap<String, RTServiceHandle> handleMap = mContextHandleMap.get ( contextID );
		if ( ( handleMap != null ) ) {
			
			String handleID = call.mParameters.optString ( "o" );
			handleMap.remove ( handleID );
		}
		
		// Runs the hook even when the context had no handle map and nothing was removed.
		onUnregisterHandle ( handle, call.mParameters.optJSONObject ( "a" ), call.mCallback );
	}
	
	protected void onRegisterHandle ( RTServiceHandle handle, JSONObject params, RTICallback callback ) {
		
		if ( callback != null ) {
			
			RTCallResult result = new RTCallResult ( );
			
			result.mData = handle;
			result.mResultName = "success";
			
			callback.onComplete ( result );
		}
	}
	
	protected void onUnregisterHandle ( RTServiceHandle handle, JSONObject params, RTICallback callback ) {
		
		if ( callback != null ) {
			
			RTCallResult result = new RTCallResult ( );
			
			result.mData = handle;
			result.mResultName = "success";
			
			callback.onComplete ( result );
		}
	}
	
	private class RTServiceRunner extends RTTask {

		public RTServiceRunner ( RTObject target, RTCall call ) {
			
			super ( target );
			
			mCall = call;
		}
		
		@Override
		public void run ( ) {
			
			boolean bInvoked = false;
			
			// service methods are looked up by name and invoked with ( call, parameters )
			Method method = mMethodMap.get ( mCall.mMethod );
			
			if ( method != null ) {
				
				try {
					
					// The target must accept (RTCall, JSONObject). A method with any other
					// signature throws IllegalArgumentException and ends up on the failure path
					// below.
					method.invoke ( RTServiceInterface.this.mTarget, mCall, mCall.mParameters );
					bInvoked = true;
					
				} catch ( IllegalArgumentException e ) {
					
					e.printStackTrace ( );
					
				} catch ( IllegalAccessException e ) {
					
					e.printStackTrace ( );
					
				} catch ( InvocationTargetException e ) {
					
					e.printStackTrace ( );
				}
			}
			
			// Reached both when the name is unknown and when the invocation threw. In either case
			// the caller gets a "failure" result carrying the METHOD_NOT_EXIST framework error.
			if ( !bInvoked ) {
				
				Log.e ( TAG, "the method " + mCall.mMethod + " does not exist" );
				
				if ( mCall.mCallback != null ) {
					
					JSONObject errorDetail = new JSONObject ( );
					JSONHelper.writeJONObject ( errorDetail, METHOD, mCall.mMethod );
					
					RTError error = RTFrameworkError.getFrameworkError ( RTFrameworkError.METHOD_NOT_EXIST, null );
					
					RTCallResult result = new RTCallResult ( );
					result.mResultName = "failure";
					result.mResultValue = error.createErrorJSONObject ( );
					
					mCall.mCallback.onComplete ( result );
				}
			}
		}
		
		private static final String TAG = "RTServiceRunner";
		private RTCall mCall;
	}
	
	private Object mTarget;
	private HashMap<String, Method> mMethodMap;
	private HashMap<String, HashMap<String, RTServiceHandle>> mContextHandleMap;
	private static final String METHOD = "method";
}
