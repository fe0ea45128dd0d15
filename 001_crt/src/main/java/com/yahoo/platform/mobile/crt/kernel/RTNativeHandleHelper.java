/*
 * Builds the map from method name to parameter names used for native handles, and forwards native
 * handle creation to the kernel, casting the result to the requested interface.
 */
package com.yahoo.platform.mobile.crt.kernel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RTNativeHandleHelper {
	
	/**
	 * Input is space-separated "name:p1,p2" entries. cancelMethod and destroyHandle entries are
	 * appended last, so they replace any caller entries with those names. Example:
	 * "open:url,success" gives open → [url, success] plus the two built-ins. Tokens without
	 * exactly one colon, such as an empty token from doubled spaces, are skipped; a null input
	 * becomes the token "null" and is skipped too.
	 */
	public static Map<String, List<String> > parseMethodParameters(String methodString){
		String[] methodArray;
		
		methodString += " cancelMethod:i,success,failure";
		methodString += " destroyHandle:success,failure";
		methodArray = methodString.split(" ");
		
		HashMap<String, List<String> > mapMethods = new HashMap<String, List<String> >();
		
		for(String methodParameters : methodArray)
		{
			String[] methodParameterArray = methodParameters.split(":");
			
			if(methodParameterArray.length == 2)
			{
				String methodName = methodParameterArray[0];
				String methodParameterNames = methodParameterArray[1];
				String[] methodParameterNameArray = methodParameterNames.split(",");
				List<String> listParameterName = new ArrayList<String>();
				for(String methodParameterName : methodParameterNameArray)
				{
					listParameterName.add(methodParameterName);
				}
				mapMethods.put(methodName, listParameterName);
			}
		}
		return mapMethods;
  }

  public static <T> T createHandle(RTKernel kernel, Class<T> handleClass, Map<String, List<String> > mapMethods,	String serviceID, String interfaceName,
	  JSONObject args, JSONArray callbackJsonArray, JSONObject opts, RTICallback callback)
  {
  	// The cast throws ClassCastException when the kernel returns an object that is not a
  	// handleClass instance; null passes through.
  	return handleClass.cast(kernel.createHandleNative(handleClass, mapMethods, serviceID, interfaceName, 	args, callbackJsonArray, opts, callback));  	
  }  
}
