/*
 * Declares the calls of the native service with id "sCameraTest" and builds handles for it. The
 * spec string is turned into a parameter map once, when the class loads, and every handle reuses
 * it. createHandle forwards that map, the INTERFACE class and both ids to RTNativeHandleHelper and
 * casts the returned object.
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

public class RTSCameraTestHandle {
    public interface INTERFACE extends RTNativeHandle {
        String cancelCamera(RTICallback success, RTICallback failure);
        String cancelPhotoPicker(RTICallback success, RTICallback failure);
    }

    /**
     * Two space-separated entries, each a method name, a colon and its parameters success and
     * failure, matching INTERFACE.
     */
    private final static String mMethods = "cancelCamera:success,failure cancelPhotoPicker:success,failure";
    private final static String SERVICE_ID = "sCameraTest";
    private final static String INTERFACE_NAME = "sCameraTest";

    private static final Map <String, List<String>> mMapMethods = RTNativeHandleHelper.parseMethodParameters(mMethods);

    /**
     * A result that does not implement INTERFACE makes the cast throw ClassCastException.
     */
    public static INTERFACE createHandle(RTKernel kernel, JSONObject arguments, JSONArray returnCallbacks, JSONObject options, RTICallback callback) {
        return (INTERFACE) RTNativeHandleHelper.createHandle(kernel, RTSCameraTestHandle.INTERFACE.class, mMapMethods, RTSCameraTestHandle.SERVICE_ID, RTSCameraTestHandle.INTERFACE_NAME, arguments, returnCallbacks, options, callback);
    }
}
