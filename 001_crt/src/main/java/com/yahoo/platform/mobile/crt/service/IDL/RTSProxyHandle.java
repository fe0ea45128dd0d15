/*
 * Gives the sProxy service a handle type that declares no methods of its own, created through
 * RTNativeHandleHelper like the other service handles.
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

public class RTSProxyHandle
{
    /**
     * Empty because INTERFACE declares no methods; any entry added here needs a matching method
     * added there.
     */
    private static final String mMethods = "";
    private static final String SERVICE_ID = "sProxy";
    private static final String INTERFACE_NAME = "sProxy";
    private static final Map<String, List<String>> mMapMethods = RTNativeHandleHelper.parseMethodParameters(mMethods);

    public static interface INTERFACE extends RTNativeHandle
    {

    }

    /**
     * Forwards its arguments unchanged, along with the fixed ids and the map.
     */
    public static INTERFACE createHandle(RTKernel rtKernel, JSONObject destination, JSONArray callbackNameList,
            JSONObject status, RTICallback methodList)
    {
        INTERFACE handle = RTNativeHandleHelper.createHandle(rtKernel, INTERFACE.class, mMapMethods, SERVICE_ID,
                INTERFACE_NAME, destination, callbackNameList, status, methodList);
        return handle;
    }
}
