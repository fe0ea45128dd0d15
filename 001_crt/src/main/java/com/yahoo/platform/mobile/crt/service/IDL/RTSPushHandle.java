/*
 * Declares the three methods of the sPush service as a Java interface. It builds handles through
 * RTNativeHandleHelper, passing the map parsed from the method string, the fixed ids and the
 * caller's arguments.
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

public class RTSPushHandle
{
    // Space separated entries of the form methodName:param1,param2,...
    private static final String mMethods = "register:registrations,success,failure unregister:registrations,success,failure watchNotifications:success,failure";
    private static final String SERVICE_ID = "sPush";
    private static final String INTERFACE_NAME = "sPush";
    /**
     * Parsed once when the class loads and shared by every handle. Each entry's names follow the
     * Java parameters in order, with registrations first for both register and unregister.
     */
    private static final Map<String, List<String>> mMapMethods = RTNativeHandleHelper.parseMethodParameters(mMethods);

    public static interface INTERFACE extends RTNativeHandle
    {
        /**
         * Registrations are passed as a raw List, for register and unregister alike.
         */
        String register(List registrations, RTICallback success, RTICallback failure);

        String unregister(List registrations, RTICallback success, RTICallback failure);

        String watchNotifications(RTICallback success, RTICallback failure);
    }

    public static INTERFACE createHandle(RTKernel rtKernel, JSONObject destination, JSONArray callbackNameList,
            JSONObject status, RTICallback methodList)
    {
        INTERFACE handle = RTNativeHandleHelper.createHandle(rtKernel, INTERFACE.class, mMapMethods, SERVICE_ID,
                INTERFACE_NAME, destination, callbackNameList, status, methodList);
        return handle;
    }
}
