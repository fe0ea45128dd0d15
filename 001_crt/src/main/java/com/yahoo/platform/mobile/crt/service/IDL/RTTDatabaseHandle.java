/*
 * Binds the "tDatabase" interface of service "sSQLite" to a Java interface. A text list of method
 * and parameter names is parsed once, when the class loads. createHandle then hands that map, the
 * interface class and the two IDs to RTNativeHandleHelper and casts what comes back.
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

public class RTTDatabaseHandle {
    /**
     * Each space-separated entry is a method name, a colon, then its parameter names in the order
     * of the matching INTERFACE method; description takes none, so its entry ends at the colon.
     */
    private static final String mMethods =
        "description: " +
        "createHandle:name,version,displayName,location,success,upgrade,failure " +
        "executeQuery:query,parameters,success,failure";
    private static final String SERVICE_ID = "sSQLite";
    private static final String INTERFACE_NAME = "tDatabase";
    private static final Map<String, List<String>> mMapMethods = RTNativeHandleHelper.parseMethodParameters(mMethods);

    public interface INTERFACE extends RTNativeHandle {
        public String description();
        public String createHandle(String name, Number version, String displayName, String location, RTICallback successCallback, RTICallback upgradeCallback, RTICallback failureCallback);
        public String executeQuery(String query, List<?> parameters, RTICallback successCallback, RTICallback failureCallback);
    }

    /**
     * Returns the helper's result cast to INTERFACE; a result of another type fails here with
     * ClassCastException, and a null result passes through as null.
     */
    public static INTERFACE createHandle(RTKernel kernel, JSONObject config, JSONArray methodOverloads, JSONObject callbacksConfig, RTICallback callback) {
        return (INTERFACE)RTNativeHandleHelper.createHandle(kernel, INTERFACE.class, mMapMethods, SERVICE_ID, INTERFACE_NAME, config, methodOverloads, callbacksConfig, callback);
    }
}
