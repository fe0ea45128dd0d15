/*
 * Declares the calls of the native service with id "sDummy" and builds handles for it. The spec
 * string becomes a parameter map once, at class load, shared by every handle. createHandle hands
 * it with the INTERFACE class and ids to RTNativeHandleHelper and casts the result.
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

public class RTSDummyHandle {
    public interface INTERFACE extends RTNativeHandle {
        /**
         * Two Number operands come before the callbacks, matching "a,b,success,failure" in the
         * spec.
         */
        String add(Number a, Number b, RTICallback success, RTICallback failure);
        /**
         * Matches "delay:time,success,failure": one Number, then the callbacks.
         */
        String delay(Number time, RTICallback success, RTICallback failure);
    }

    /**
     * Parameter names must follow the signature order of each INTERFACE method.
     */
    private final static String mMethods = "add:a,b,success,failure delay:time,success,failure";
    private final static String SERVICE_ID = "sDummy";
    private final static String INTERFACE_NAME = "sDummy";

    private static final Map <String, List<String>> mMapMethods = RTNativeHandleHelper.parseMethodParameters(mMethods);

    /**
     * The cast throws ClassCastException if the helper's result does not implement INTERFACE.
     */
    public static INTERFACE createHandle(RTKernel kernel, JSONObject arguments, JSONArray returnCallbacks, JSONObject options, RTICallback callback) {
        return (INTERFACE) RTNativeHandleHelper.createHandle(kernel, RTSDummyHandle.INTERFACE.class, mMapMethods, RTSDummyHandle.SERVICE_ID, RTSDummyHandle.INTERFACE_NAME, arguments, returnCallbacks, options, callback);
    }
}
