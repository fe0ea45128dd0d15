/*
 * Declares the calls of the native service with id "sGeo" and builds handles for it. The spec
 * string is parsed once, at class load, into a map that all handles share. createHandle passes
 * that map, the INTERFACE class and both ids to RTNativeHandleHelper and casts the returned object
 * to INTERFACE.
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

public class RTSGeoHandle {
    public interface INTERFACE extends RTNativeHandle {
        /**
         * Both methods take the same three leading parameters (a primitive boolean, then two
         * Numbers) before the success and failure callbacks.
         */
        String getLocation(boolean enableHighAccuracy, Number maximumAge, Number timeout, RTICallback success, RTICallback failure);
        String watchLocation(boolean enableHighAccuracy, Number maximumAge, Number timeout, RTICallback success, RTICallback failure);
    }

    /**
     * Both entries list enableHighAccuracy, maximumAge, timeout, success, failure in the order of
     * the signatures; change both together.
     */
    private final static String mMethods = "getLocation:enableHighAccuracy,maximumAge,timeout,success,failure watchLocation:enableHighAccuracy,maximumAge,timeout,success,failure";
    private final static String SERVICE_ID = "sGeo";
    private final static String INTERFACE_NAME = "sGeo";

    private static final Map <String, List<String>> mMapMethods = RTNativeHandleHelper.parseMethodParameters(mMethods);

    /**
     * The cast fails with ClassCastException if the helper's result does not implement INTERFACE.
     */
    public static INTERFACE createHandle(RTKernel kernel, JSONObject arguments, JSONArray returnCallbacks, JSONObject options, RTICallback callback) {
        return (INTERFACE) RTNativeHandleHelper.createHandle(kernel, RTSGeoHandle.INTERFACE.class, mMapMethods, RTSGeoHandle.SERVICE_ID, RTSGeoHandle.INTERFACE_NAME, arguments, returnCallbacks, options, callback);
    }
}
