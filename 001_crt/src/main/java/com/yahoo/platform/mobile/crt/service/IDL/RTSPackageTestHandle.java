/*
 * Declares the single-method sPackageTest service interface and creates handles for it through
 * RTNativeHandleHelper. It supplies the interface class, the map parsed from the method string and
 * the fixed ids along with the caller's arguments.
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

public class RTSPackageTestHandle
{
    // Space separated entries of the form methodName:param1,param2,...
    private static final String mMethods = "overrideConfigEnv:environment,success,failure";
    /**
     * Both ids are "sPackageTest".
     */
    private static final String SERVICE_ID = "sPackageTest";
    private static final String INTERFACE_NAME = "sPackageTest";
    /**
     * Built once at class load. Its single entry, environment,success,failure, matches the
     * overrideConfigEnv parameters in order.
     */
    private static final Map<String, List<String>> mMapMethods = RTNativeHandleHelper.parseMethodParameters(mMethods);

    public static interface INTERFACE extends RTNativeHandle
    {
        String overrideConfigEnv(String environment, RTICallback success, RTICallback failure);
    }

    /**
     * The destination, callback name list, status and method list arguments are forwarded
     * untouched.
     */
    public static INTERFACE createHandle(RTKernel rtKernel, JSONObject destination, JSONArray callbackNameList,
            JSONObject status, RTICallback methodList)
    {
        INTERFACE handle = RTNativeHandleHelper.createHandle(rtKernel, INTERFACE.class, mMapMethods, SERVICE_ID,
                INTERFACE_NAME, destination, callbackNameList, status, methodList);
        return handle;
    }
}
