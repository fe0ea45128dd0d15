/*
 * Declares the calls of the native service with id "sCompass" and builds handles for it. The spec
 * string is parsed a single time, at class load, into a map shared by every handle. createHandle
 * supplies that map, the INTERFACE class and both ids to RTNativeHandleHelper and casts the
 * result.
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

public class RTSCompassHandle {
    public interface INTERFACE extends RTNativeHandle {
        String getHeading(RTICallback success, RTICallback failure);
        String watchHeading(RTICallback success, RTICallback failure);
    }

    /**
     * Format is method name, colon, comma-separated parameter names, with methods split by spaces;
     * it must mirror INTERFACE.
     */
    private final static String mMethods = "getHeading:success,failure watchHeading:success,failure";
    private final static String SERVICE_ID = "sCompass";
    private final static String INTERFACE_NAME = "sCompass";

    private static final Map <String, List<String>> mMapMethods = RTNativeHandleHelper.parseMethodParameters(mMethods);

    /**
     * The same parsed map is passed on every call; only the JSON arguments, options and callback
     * vary.
     */
    public static INTERFACE createHandle(RTKernel kernel, JSONObject arguments, JSONArray returnCallbacks, JSONObject options, RTICallback callback) {
        return (INTERFACE) RTNativeHandleHelper.createHandle(kernel, RTSCompassHandle.INTERFACE.class, mMapMethods, RTSCompassHandle.SERVICE_ID, RTSCompassHandle.INTERFACE_NAME, arguments, returnCallbacks, options, callback);
    }
}
