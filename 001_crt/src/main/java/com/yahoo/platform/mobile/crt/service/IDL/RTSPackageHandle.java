/*
 * Maps the sPackage service onto a Java interface of eight methods and creates handles for it. The
 * method string is parsed into a map once, at class load. createHandle gives that map, the
 * interface class, the ids and the caller's four arguments to RTNativeHandleHelper, and returns
 * the result typed as INTERFACE.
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

public class RTSPackageHandle
{
    // Space separated entries of the form methodName:param1,param2,...
    private static final String mMethods = "getUpdateState:success,failure watchUpdateState:success,failure blockUpdates:name,success,failure applyUpdatesBlocker:name,success,failure ignoreApplyUpdatesReload:name,success,failure subscribe:name,success,failure unsubscribe:name,success,failure queryPackages:name,type,subscribed,killed,success,failure";
    /**
     * Service id and interface name are both "sPackage", the package service's own handle.
     */
    private static final String SERVICE_ID = "sPackage";
    private static final String INTERFACE_NAME = "sPackage";
    /**
     * Shared by all handles this class creates. The queryPackages entry lists six names in the
     * same order as its Java parameters: two strings, two booleans, then the two callbacks.
     */
    private static final Map<String, List<String>> mMapMethods = RTNativeHandleHelper.parseMethodParameters(mMethods);

    public static interface INTERFACE extends RTNativeHandle
    {
        String getUpdateState(RTICallback success, RTICallback failure);

        String watchUpdateState(RTICallback success, RTICallback failure);

        /**
         * Like blockUpdates, each of the next four methods takes a name followed by success and
         * failure callbacks, as their entries show.
         */
        String blockUpdates(String name, RTICallback success, RTICallback failure);

        String applyUpdatesBlocker(String name, RTICallback success, RTICallback failure);

        String ignoreApplyUpdatesReload(String name, RTICallback success, RTICallback failure);

        String subscribe(String name, RTICallback success, RTICallback failure);

        String unsubscribe(String name, RTICallback success, RTICallback failure);

        String queryPackages(String name, String type, boolean subscribed, boolean killed, RTICallback success,
                RTICallback failure);
    }

    /**
     * Forwards the caller's arguments unchanged.
     */
    public static INTERFACE createHandle(RTKernel rtKernel, JSONObject destination, JSONArray callbackNameList,
            JSONObject status, RTICallback methodList)
    {
        INTERFACE handle = RTNativeHandleHelper.createHandle(rtKernel, INTERFACE.class, mMapMethods, SERVICE_ID,
                INTERFACE_NAME, destination, callbackNameList, status, methodList);
        return handle;
    }
}
