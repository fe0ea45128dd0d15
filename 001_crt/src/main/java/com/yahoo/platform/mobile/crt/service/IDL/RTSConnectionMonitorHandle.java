/*
 * Declares the calls of the native service with id "sConnectionMonitor" and builds handles for it.
 * Its spec string is parsed once, when the class loads, into a map reused by all handles.
 * createHandle gives that map, the INTERFACE class and both ids to RTNativeHandleHelper and casts
 * the object returned.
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

public class RTSConnectionMonitorHandle {
    public interface INTERFACE extends RTNativeHandle {
        String getConnection(RTICallback success, RTICallback failure);
        String watchConnection(RTICallback success, RTICallback failure);
    }

    /**
     * Each space-separated entry pairs a method with its parameter names in signature order; both
     * methods take success then failure.
     */
    private final static String mMethods = "getConnection:success,failure watchConnection:success,failure";
    private final static String SERVICE_ID = "sConnectionMonitor";
    private final static String INTERFACE_NAME = "sConnectionMonitor";

    private static final Map <String, List<String>> mMapMethods = RTNativeHandleHelper.parseMethodParameters(mMethods);

    /**
     * If the helper's result does not implement INTERFACE, the cast throws ClassCastException.
     */
    public static INTERFACE createHandle(RTKernel kernel, JSONObject arguments, JSONArray returnCallbacks, JSONObject options, RTICallback callback) {
        return (INTERFACE) RTNativeHandleHelper.createHandle(kernel, RTSConnectionMonitorHandle.INTERFACE.class, mMapMethods, RTSConnectionMonitorHandle.SERVICE_ID, RTSConnectionMonitorHandle.INTERFACE_NAME, arguments, returnCallbacks, options, callback);
    }
}
