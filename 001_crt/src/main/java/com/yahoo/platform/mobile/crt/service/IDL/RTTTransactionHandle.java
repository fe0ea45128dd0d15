/*
 * Exposes the "tTransaction" interface of service "sSQLite" as a Java interface. mMethods is
 * parsed into mMapMethods at class load. createHandle passes it, with the class and both IDs, to
 * RTNativeHandleHelper and casts the result. Its executeQuery entry has the same parameter names
 * as RTTDatabaseHandle's.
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

public class RTTTransactionHandle {
    /**
     * commit and rollback take only the two callbacks, which matches their INTERFACE methods
     * having no other parameters.
     */
    private static final String mMethods =
        "description: " +
        "createHandle:connectionId,type,success,failure " +
        "commit:success,failure " +
        "rollback:success,failure " +
        "executeQuery:query,parameters,success,failure";
    private static final String SERVICE_ID = "sSQLite";
    private static final String INTERFACE_NAME = "tTransaction";
    private static final Map<String, List<String>> mMapMethods = RTNativeHandleHelper.parseMethodParameters(mMethods);

    public interface INTERFACE extends RTNativeHandle {
        public String description();
        /**
         * connectionId and type are plain strings, and this class makes no check on their values.
         */
        public String createHandle(String connectionId, String type, RTICallback successCallback, RTICallback failureCallback);
        public String commit(RTICallback successCallback, RTICallback failureCallback);
        public String rollback(RTICallback successCallback, RTICallback failureCallback);
        public String executeQuery(String query, List<?> parameters, RTICallback successCallback, RTICallback failureCallback);
    }

    /**
     * Returns the helper's result cast to INTERFACE; a wrong type fails with ClassCastException
     * here.
     */
    public static INTERFACE createHandle(RTKernel kernel, JSONObject config, JSONArray methodOverloads, JSONObject callbacksConfig, RTICallback callback) {
        return (INTERFACE)RTNativeHandleHelper.createHandle(kernel, INTERFACE.class, mMapMethods, SERVICE_ID, INTERFACE_NAME, config, methodOverloads, callbacksConfig, callback);
    }
}
