/*
 * Declares the two-method sTest service interface and creates handles for it through
 * RTNativeHandleHelper. It passes the map parsed from the method string, the interface class, the
 * fixed ids and the caller's arguments.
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

public class RTSTestHandle
{
    // Space separated entries of the form methodName:param1,param2,...
    private static final String mMethods = "enableTest:services,success,failure enabledServices:success,failure";
    private static final String SERVICE_ID = "sTest";
    private static final String INTERFACE_NAME = "sTest";
    /**
     * Built once per class load. The enableTest entry lists services,success,failure to match its
     * Java parameters in order.
     */
    private static final Map<String, List<String>> mMapMethods = RTNativeHandleHelper.parseMethodParameters(mMethods);

    public static interface INTERFACE extends RTNativeHandle
    {
        /**
         * The services to enable are passed as a raw List.
         */
        String enableTest(List services, RTICallback success, RTICallback failure);

        String enabledServices(RTICallback success, RTICallback failure);
    }

    /**
     * Returns the handle produced by the helper as it is.
     */
    public static INTERFACE createHandle(RTKernel rtKernel, JSONObject destination, JSONArray callbackNameList,
            JSONObject status, RTICallback methodList)
    {
        INTERFACE handle = RTNativeHandleHelper.createHandle(rtKernel, INTERFACE.class, mMapMethods, SERVICE_ID,
                INTERFACE_NAME, destination, callbackNameList, status, methodList);
        return handle;
    }
}
