/*
 * Describes the "tProxy" interface of service "sProxy" as a Java interface plus a parameter-name
 * string, which is parsed into mMapMethods when the class loads. createHandle hands both, with the
 * class and the two IDs, to RTNativeHandleHelper and casts the returned object to INTERFACE.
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

public class RTTProxyHandle {
    /**
     * Parameter names follow each method's Java parameter order. sendData and streamData use the
     * same names but put data and method in different positions, so each entry mirrors its own
     * signature rather than the other's.
     */
    private static final String mMethods =
        "createHandle:success,failure " +
        "sendData:url,method,headers,data,arguments,success,failure,complete,start,end " +
        "streamData:url,data,method,headers,arguments,success,failure,complete,start,end";
    private static final String SERVICE_ID = "sProxy";
    private static final String INTERFACE_NAME = "tProxy";
    private static final Map<String, List<String>> mMapMethods = RTNativeHandleHelper.parseMethodParameters(mMethods);

    public interface INTERFACE extends RTNativeHandle {
        public String createHandle(RTICallback successCallback, RTICallback failureCallback);
        public String sendData(String url, String method, Map<?, ?> headers, String data, Map<?, ?> arguments, RTICallback successCallback, RTICallback failureCallback, RTICallback completeCallback, RTICallback startCallback, RTICallback endCallback);
        public String streamData(String url, String data, String method, Map<?, ?> headers, Map<?, ?> arguments, RTICallback successCallback, RTICallback failureCallback, RTICallback completeCallback, RTICallback startCallback, RTICallback endCallback);
    }

    /**
     * The kernel, config, overload array, callback settings and callback pass through unchanged;
     * the only work done here is the cast of the helper's result to INTERFACE.
     */
    public static INTERFACE createHandle(RTKernel kernel, JSONObject config, JSONArray methodOverloads, JSONObject callbacksConfig, RTICallback callback) {
        return (INTERFACE)RTNativeHandleHelper.createHandle(kernel, INTERFACE.class, mMapMethods, SERVICE_ID, INTERFACE_NAME, config, methodOverloads, callbacksConfig, callback);
    }
}
