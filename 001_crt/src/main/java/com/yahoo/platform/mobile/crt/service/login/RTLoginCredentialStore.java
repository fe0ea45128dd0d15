/*
 * Persists login credentials in a key-value store as one JSON record per account, keyed by user
 * name and provider joined with a colon. storeCredentials packs the token, crumb, both cookies and
 * the two cookie timing values into a JSONObject. loadCredentialsWithUserName rebuilds an
 * RTLoginCredentials from that record, taking user name and provider from its arguments because
 * the record does not hold them. Each write and each removal is followed by synchronize on the
 * same store.
 */
package com.yahoo.platform.mobile.crt.service.login;

import com.yahoo.platform.mobile.crt.keyvalue.RTIKeyValue;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import org.json.JSONObject;

/**
 * Helper class to store RTLoginCredentials. Useful when storing the token and cookie information.
 *
 */
public class RTLoginCredentialStore {

    /**
     * Store supplied by the caller and used for every read, write and removal here; it is set once
     * in the constructor.
     */
    private RTIKeyValue mServiceConfigKeyValue;

    public RTLoginCredentialStore(RTIKeyValue serviceConfigKeyValue) {
        mServiceConfigKeyValue = serviceConfigKeyValue;
    }

    public void storeCredentials(RTLoginCredentials loginCredentials) {
        JSONObject accountInfo = new JSONObject();
        JSONHelper.writeJONObject(accountInfo,"token", loginCredentials.getToken());
        JSONHelper.writeJONObject(accountInfo,"crumb", loginCredentials.getCrumb());
        JSONHelper.writeJONObject(accountInfo,"ycookie", loginCredentials.getYCookie());
        JSONHelper.writeJONObject(accountInfo,"tcookie", loginCredentials.getTCookie());
        JSONHelper.writeJONObject(accountInfo,"cookievalidfor", loginCredentials.getCookiesValidFor());
        JSONHelper.writeJONObject(accountInfo,"timecookiesobtained", loginCredentials.getTimeCookiesObtained());
        // This key format must match the one built in the load and clear methods, so that, for
        // example, user "u1" with provider "p" is stored and found under "u1:p".
        mServiceConfigKeyValue.put(loginCredentials.getUserName()+":"+loginCredentials.getProvider(),accountInfo);
        mServiceConfigKeyValue.synchronize();
    }


    public RTLoginCredentials loadCredentialsWithUserName(String userName, String provider) {
        String key = userName + ":" + provider;
        // The cast expects whatever is stored under this key to be a JSONObject, as
        // storeCredentials writes it; a missing key gives null, and the method then returns null.
        JSONObject accountInfo = (JSONObject) mServiceConfigKeyValue.get(key);
        if (accountInfo != null) {
            RTLoginCredentials loginCredentials = new RTLoginCredentials();
            loginCredentials.setUserName(userName);
            loginCredentials.setProvider(provider);
            // optString gives an empty string and optLong gives 0 for any field absent from the
            // record, so a partial record still loads.
            loginCredentials.setToken(accountInfo.optString("token"));
            loginCredentials.setYCookie(accountInfo.optString("ycookie"));
            loginCredentials.setTCookie(accountInfo.optString("tcookie"));
            loginCredentials.setCrumb(accountInfo.optString("crumb"));
            loginCredentials.setCookiesValidFor(accountInfo.optLong("cookievalidfor"));
            loginCredentials.setTimeCookiesObtained(accountInfo.optLong("timecookiesobtained"));
            return loginCredentials;
        } else {

            return null;
        }
    }

    public void clearCredentialsForUserName(String userName, String provider) {
        String key = userName + ":" + provider;
        // Like storeCredentials, this calls synchronize so the removal is persisted immediately.
        mServiceConfigKeyValue.remove(key);
        mServiceConfigKeyValue.synchronize();
    }
}
