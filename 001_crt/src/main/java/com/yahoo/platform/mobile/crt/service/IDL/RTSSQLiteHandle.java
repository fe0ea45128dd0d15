/*
 * Declares the sSQLite service interface and creates handles for it through RTNativeHandleHelper.
 * It uses the map parsed from the method string together with the fixed ids and the caller's
 * arguments.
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

public class RTSSQLiteHandle
{
    // Space separated entries of the form methodName:param1,param2,...
    private static final String mMethods = "description: listDatabases:success,failure deleteDatabases:databases,locations,success,failure";
    private static final String SERVICE_ID = "sSQLite";
    private static final String INTERFACE_NAME = "sSQLite";
    /**
     * The string's first entry, description:, has nothing after the colon. It matches
     * description(), the only method here that takes no arguments and no callbacks.
     */
    private static final Map<String, List<String>> mMapMethods = RTNativeHandleHelper.parseMethodParameters(mMethods);

    public static interface INTERFACE extends RTNativeHandle
    {
        String description();

        String listDatabases(RTICallback success, RTICallback failure);

        /**
         * Takes two raw Lists, databases then locations, in the order its entry lists them.
         */
        String deleteDatabases(List databases, List locations, RTICallback success, RTICallback failure);
    }

    public static INTERFACE createHandle(RTKernel rtKernel, JSONObject destination, JSONArray callbackNameList,
            JSONObject status, RTICallback methodList)
    {
        INTERFACE handle = RTNativeHandleHelper.createHandle(rtKernel, INTERFACE.class, mMapMethods, SERVICE_ID,
                INTERFACE_NAME, destination, callbackNameList, status, methodList);
        return handle;
    }
}
