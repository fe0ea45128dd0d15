/*
 * Declares the calls of the native service with id "sApplePush" and builds handles for it. The
 * three-method spec string is parsed once, at class load, into a shared map. createHandle hands
 * that map, the INTERFACE class and both ids to RTNativeHandleHelper, then casts the result to
 * INTERFACE.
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

public class RTSApplePushHandle {
    public interface INTERFACE extends RTNativeHandle {
        String register(RTICallback success, RTICallback failure);
        String unregister(RTICallback success, RTICallback failure);

        String watchNotifications(RTICallback success, RTICallback failure);
    }

    /**
     * Each space-separated entry names one INTERFACE method followed by its parameter names; all
     * three take only success and failure, in that order.
     */
    private final static String mMethods = "register:success,failure unregister:success,failure watchNotifications:success,failure";
    private final static String SERVICE_ID = "sApplePush";
    private final static String INTERFACE_NAME = "sApplePush";

    private static final Map <String, List<String>> mMapMethods = RTNativeHandleHelper.parseMethodParameters(mMethods);

    /**
     * SERVICE_ID and INTERFACE_NAME are passed as separate arguments, though both hold the same
     * string here.
     */
    public static INTERFACE createHandle(RTKernel kernel, JSONObject arguments, JSONArray returnCallbacks, JSONObject options, RTICallback callback) {
        return (INTERFACE) RTNativeHandleHelper.createHandle(kernel, RTSApplePushHandle.INTERFACE.class, mMapMethods, RTSApplePushHandle.SERVICE_ID, RTSApplePushHandle.INTERFACE_NAME, arguments, returnCallbacks, options, callback);
    }
}
