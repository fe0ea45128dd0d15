/*
 * Creates handles for the tCounter interface of the sDummy service. createHandle hands the parsed
 * method table, the service and interface names, and the caller's JSON arguments, callback names,
 * options and finish callback to RTNativeHandleHelper, then casts the result to INTERFACE.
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
 * Defines the IDL for the counter interface of the dummy service 
 */
public class RTTCounterHandle
{
	private static final String SERVICE_ID = "sDummy";
	private static final String INTERFACE_NAME = "tCounter";
	/**
	 * Callbacks are listed as parameters too: a, then success and failure, in the order of the
	 * increment signature.
	 */
	private static final String mMethods = "increment:a,success,failure";
	private static final Map<String, List<String>> mMapMethods = RTNativeHandleHelper.parseMethodParameters(mMethods);
	
	public static INTERFACE createHandle(RTKernel kernel, JSONObject jsonArgs, 
			JSONArray callbackNames, JSONObject options, 
			RTICallback callFinishedCallback)
	{
		return (INTERFACE)RTNativeHandleHelper.createHandle(kernel, INTERFACE.class, mMapMethods, SERVICE_ID, INTERFACE_NAME, jsonArgs, callbackNames, options, callFinishedCallback);
	}
	public static interface INTERFACE extends RTNativeHandle
	{
		String increment(Number a, RTICallback success, RTICallback failure);
	}
}
