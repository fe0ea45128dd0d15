/*
 * Declares the calls of the native service with id "sAccelerometer" and builds handles for it. The
 * method spec string is parsed once, at class load, into a map that every handle then shares.
 * createHandle passes that map, the INTERFACE class and the service and interface ids to
 * RTNativeHandleHelper, then casts the result to INTERFACE.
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

public class RTSAccelerometerHandle {
    public interface INTERFACE extends RTNativeHandle {
        String getAcceleration(RTICallback success, RTICallback failure);
        String watchAcceleration(RTICallback success, RTICallback failure);
    }

    /**
     * Entries are separated by spaces, each a method name, a colon and its comma-separated
     * parameter names; keep these in step with the INTERFACE signatures.
     */
    private final static String mMethods = "getAcceleration:success,failure watchAcceleration:success,failure";
    private final static String SERVICE_ID = "sAccelerometer";
    private final static String INTERFACE_NAME = "sAccelerometer";

    private static final Map <String, List<String>> mMapMethods = RTNativeHandleHelper.parseMethodParameters(mMethods);

    /**
     * The cast throws ClassCastException if the helper returns an object that does not implement
     * INTERFACE.
     */
    public static INTERFACE createHandle(RTKernel kernel, JSONObject arguments, JSONArray returnCallbacks, JSONObject options, RTICallback callback) {
        return (INTERFACE) RTNativeHandleHelper.createHandle(kernel, RTSAccelerometerHandle.INTERFACE.class, mMapMethods, RTSAccelerometerHandle.SERVICE_ID, RTSAccelerometerHandle.INTERFACE_NAME, arguments, returnCallbacks, options, callback);
    }
}
