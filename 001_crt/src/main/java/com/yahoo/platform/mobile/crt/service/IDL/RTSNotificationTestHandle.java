/*
 * Declares the two-method sNotificationTest service interface and builds handles for it through
 * RTNativeHandleHelper. It hands over the parameter map parsed from the method string, the fixed
 * ids and the caller's arguments.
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

public class RTSNotificationTestHandle
{
    // Space separated entries of the form methodName:param1,param2,...
    private static final String mMethods = "stackInfo:success,failure dismiss:id,success,failure";
    private static final String SERVICE_ID = "sNotificationTest";
    private static final String INTERFACE_NAME = "sNotificationTest";
    /**
     * Computed once when the class loads. The string lists dismiss as id,success,failure, the same
     * three parameters as the Java method below.
     */
    private static final Map<String, List<String>> mMapMethods = RTNativeHandleHelper.parseMethodParameters(mMethods);

    public static interface INTERFACE extends RTNativeHandle
    {
        String stackInfo(RTICallback success, RTICallback failure);

        /**
         * The id is typed as Number, so any numeric wrapper can be passed.
         */
        String dismiss(Number id, RTICallback success, RTICallback failure);
    }

    public static INTERFACE createHandle(RTKernel rtKernel, JSONObject destination, JSONArray callbackNameList,
            JSONObject status, RTICallback methodList)
    {
        INTERFACE handle = RTNativeHandleHelper.createHandle(rtKernel, INTERFACE.class, mMapMethods, SERVICE_ID,
                INTERFACE_NAME, destination, callbackNameList, status, methodList);
        return handle;
    }
}
