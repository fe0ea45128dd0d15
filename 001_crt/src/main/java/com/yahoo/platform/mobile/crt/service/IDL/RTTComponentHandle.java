/*
 * Creates handles for the tComponent interface of the sLogging service. createHandle passes the
 * method table, parsed once from mMethods, along with the service and interface names and the
 * caller's arguments to RTNativeHandleHelper, then casts the result to INTERFACE.
 */
package com.yahoo.platform.mobile.crt.service.IDL;

import com.yahoo.platform.mobile.crt.kernel.RTICallback;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;
import com.yahoo.platform.mobile.crt.kernel.RTNativeHandle;
import com.yahoo.platform.mobile.crt.kernel.RTNativeHandleHelper;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Defines the IDL for the LoggingService 
 */
public class RTTComponentHandle
{
	private static final String SERVICE_ID = "sLogging";
	private static final String INTERFACE_NAME = "tComponent";
	/**
	 * Method name, colon, then parameter names in the same order as the parameters of
	 * INTERFACE.log.
	 */
	private static final String mMethods = "log:severity,message";
	private static final Map<String, List<String>> mMapMethods = RTNativeHandleHelper.parseMethodParameters(mMethods);
	
	public static INTERFACE createHandle(RTKernel kernel, JSONObject jsonArgs,
			JSONArray callbackNames, JSONObject options,
			RTICallback callFinishedCallback)
	{
		return (INTERFACE)RTNativeHandleHelper.createHandle(kernel, INTERFACE.class, mMapMethods, SERVICE_ID, INTERFACE_NAME, jsonArgs, callbackNames, options, callFinishedCallback);
	}
  
	public static interface INTERFACE extends RTNativeHandle
	{
		String log(Number severity, String message);
	}
	
}
