/*
 * Declares the calls of the native service with id "sLogging" and builds handles for it. The spec
 * string is parsed once, when the class loads, into a map reused by every handle. createHandle
 * forwards that map, the INTERFACE class and both ids to RTNativeHandleHelper and casts the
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

public class RTSLoggingHandle {
    public interface INTERFACE extends RTNativeHandle {
        /**
         * Unlike the other two methods, log takes no success or failure callback.
         */
        String log(String component, Number severity, String message);

        String severityForComponent(String component, RTICallback success, RTICallback failure);
        String setSeverityForComponent(String component, Number severity, RTICallback success, RTICallback failure);
    }

    /**
     * The log entry lists only component, severity and message; the other two entries end with
     * success and failure, each matching its signature order.
     */
    private final static String mMethods = "log:component,severity,message severityForComponent:component,success,failure setSeverityForComponent:component,severity,success,failure";
    private final static String SERVICE_ID = "sLogging";
    private final static String INTERFACE_NAME = "sLogging";

    private static final Map <String, List<String>> mMapMethods = RTNativeHandleHelper.parseMethodParameters(mMethods);

    /**
     * If the returned object does not implement INTERFACE, the cast throws ClassCastException.
     */
    public static INTERFACE createHandle(RTKernel kernel, JSONObject arguments, JSONArray returnCallbacks, JSONObject options, RTICallback callback) {
        return (INTERFACE) RTNativeHandleHelper.createHandle(kernel, RTSLoggingHandle.INTERFACE.class, mMapMethods, RTSLoggingHandle.SERVICE_ID, RTSLoggingHandle.INTERFACE_NAME, arguments, returnCallbacks, options, callback);
    }
}
