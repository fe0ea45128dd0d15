/*
 * Describes the sLogin service as a Java interface and builds handles for it. The method string is
 * parsed once, when the class loads, into a map from method names to parameter lists. createHandle
 * passes that map, the fixed service id and interface name, and the caller's arguments to
 * RTNativeHandleHelper, and returns the result typed as INTERFACE. Every call on that object
 * relies on the string and the interface agreeing.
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

public class RTSLoginHandle
{
    // Space separated entries of the form methodName:param1,param2,...
    private static final String mMethods = "watchNativeYahooLogin:requireUserNameAndPassword,loggingIn,authError,loggedIn,cancel,failure watchWebLogin:requireUserNameAndToken,loggingIn,authError,failure watchSession:idle,loggedOut,acquiringPassword,authError,acquiringToken,acquiringCookies,refreshingCookies,loggedIn,cookiesExpired,defendedCookies start:success,failure beginLogin:type,success,failure setUserNameAndPassword:user,password,saveCredentials,success,failure setUserNameAndToken:user,token,success,failure logout:success,failure cancel:success,failure";
    private static final String SERVICE_ID = "sLogin";
    private static final String INTERFACE_NAME = "sLogin";
    /**
     * Built once per class load and shared by every handle this class creates. Each entry in the
     * string above names the same parameters, in the same order, as the matching INTERFACE method.
     * For example, beginLogin:type,success,failure lines up with beginLogin(String type,
     * RTICallback success, RTICallback failure).
     */
    private static final Map<String, List<String>> mMapMethods = RTNativeHandleHelper.parseMethodParameters(mMethods);

    public static interface INTERFACE extends RTNativeHandle
    {
        String watchNativeYahooLogin(RTICallback requireUserNameAndPassword, RTICallback loggingIn, RTICallback authError,
                RTICallback loggedIn, RTICallback cancel, RTICallback failure);

        String watchWebLogin(RTICallback requireUserNameAndToken, RTICallback loggingIn, RTICallback authError,
                RTICallback failure);

        /**
         * Takes one callback for each session state named in its entry, ten in all, in order from
         * idle through defendedCookies.
         */
        String watchSession(RTICallback idle, RTICallback loggedOut, RTICallback acquiringPassword, RTICallback authError,
                RTICallback acquiringToken, RTICallback acquiringCookies, RTICallback refreshingCookies, RTICallback loggedIn,
                RTICallback cookiesExpired, RTICallback defendedCookies);

        String start(RTICallback success, RTICallback failure);

        String beginLogin(String type, RTICallback success, RTICallback failure);

        String setUserNameAndPassword(String user, String password, boolean saveCredentials, RTICallback success,
                RTICallback failure);

        String setUserNameAndToken(String user, String token, RTICallback success, RTICallback failure);

        String logout(RTICallback success, RTICallback failure);

        String cancel(RTICallback success, RTICallback failure);
    }

    /**
     * Forwards its four arguments unchanged; only the interface class, the map and the ids are
     * fixed here.
     */
    public static INTERFACE createHandle(RTKernel rtKernel, JSONObject destination, JSONArray callbackNameList,
            JSONObject status, RTICallback methodList)
    {
        INTERFACE handle = RTNativeHandleHelper.createHandle(rtKernel, INTERFACE.class, mMapMethods, SERVICE_ID,
                INTERFACE_NAME, destination, callbackNameList, status, methodList);
        return handle;
    }
}
