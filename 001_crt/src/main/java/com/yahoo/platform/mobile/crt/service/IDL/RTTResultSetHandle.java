/*
 * Maps the "tResultSet" interface of service "sSQLite" onto Java. The method and parameter names
 * in mMethods are parsed into mMapMethods at class load. createHandle gives them, the interface
 * class and both IDs to RTNativeHandleHelper and casts the result. Every INTERFACE method except
 * description ends with a success and a failure callback and returns a String.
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

public class RTTResultSetHandle {
    /**
     * Entries run in the same order as INTERFACE; the four index-taking column getters all share
     * the index,success,failure shape, while next and skip share count,success,failure.
     */
    private static final String mMethods =
        "description: " +
        "createHandle:connectionId,query,transactionId,parameters,success,failure " +
        "next:count,success,failure " +
        "skip:count,success,failure " +
        "getColumnCount:success,failure " +
        "getColumnType:index,success,failure " +
        "getColumnAsDouble:index,success,failure " +
        "getColumnAsInteger:index,success,failure " +
        "getColumnAsText:index,success,failure";
    /**
     * Shares "sSQLite" with the database and transaction handles; only the interface name set
     * below tells the three apart.
     */
    private static final String SERVICE_ID = "sSQLite";
    private static final String INTERFACE_NAME = "tResultSet";
    private static final Map<String, List<String>> mMapMethods = RTNativeHandleHelper.parseMethodParameters(mMethods);

    public interface INTERFACE extends RTNativeHandle {
        public String description();
        public String createHandle(String connectionId, String query, String transactionId, List<?> parameters, RTICallback successCallback, RTICallback failureCallback);
        public String next(Number count, RTICallback successCallback, RTICallback failureCallback);
        public String skip(Number count, RTICallback successCallback, RTICallback failureCallback);
        public String getColumnCount(RTICallback successCallback, RTICallback failureCallback);
        public String getColumnType(Number index, RTICallback successCallback, RTICallback failureCallback);
        public String getColumnAsDouble(Number index, RTICallback successCallback, RTICallback failureCallback);
        public String getColumnAsInteger(Number index, RTICallback successCallback, RTICallback failureCallback);
        public String getColumnAsText(Number index, RTICallback successCallback, RTICallback failureCallback);
    }

    /**
     * Returns the helper's result cast to INTERFACE, so a result of another type fails with
     * ClassCastException at this call.
     */
    public static INTERFACE createHandle(RTKernel kernel, JSONObject config, JSONArray methodOverloads, JSONObject callbacksConfig, RTICallback callback) {
        return (INTERFACE)RTNativeHandleHelper.createHandle(kernel, INTERFACE.class, mMapMethods, SERVICE_ID, INTERFACE_NAME, config, methodOverloads, callbacksConfig, callback);
    }
}
