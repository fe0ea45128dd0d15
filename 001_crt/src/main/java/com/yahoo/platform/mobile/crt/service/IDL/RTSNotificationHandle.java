/*
 * Declares the two methods of the sNotification service as a Java interface. It creates handles
 * through RTNativeHandleHelper, using a parameter map parsed from the method string when the class
 * loads.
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

public class RTSNotificationHandle
{
    // Space separated entries of the form methodName:param1,param2,...
    private static final String mMethods = "alert:message,buttonLabel,title,success,failure confirm:message,buttonLabels,title,success,failure";
    private static final String SERVICE_ID = "sNotification";
    private static final String INTERFACE_NAME = "sNotification";
    /**
     * Parsed once and shared by all handles. The entry names, such as buttonLabels for confirm,
     * match the interface parameters by order.
     */
    private static final Map<String, List<String>> mMapMethods = RTNativeHandleHelper.parseMethodParameters(mMethods);

    public static interface INTERFACE extends RTNativeHandle
    {
        String alert(String message, String buttonLabel, String title, RTICallback success, RTICallback failure);

        /**
         * Unlike alert, which takes a single buttonLabel string, confirm takes a raw List of
         * labels.
         */
        String confirm(String message, List buttonLabels, String title, RTICallback success, RTICallback failure);
    }

    /**
     * Passes its arguments through unchanged, together with the fixed service id and interface
     * name.
     */
    public static INTERFACE createHandle(RTKernel rtKernel, JSONObject destination, JSONArray callbackNameList,
            JSONObject status, RTICallback methodList)
    {
        INTERFACE handle = RTNativeHandleHelper.createHandle(rtKernel, INTERFACE.class, mMapMethods, SERVICE_ID,
                INTERFACE_NAME, destination, callbackNameList, status, methodList);
        return handle;
    }
}
