/*
 * Starting state of a login, which reads the service config on entry and chooses between logged-in
 * and logged-out. A non-empty "src" value is copied into the shared context. A saved
 * "loggedInUserInfo" JSON object has its user and provider looked up in the credential store, and
 * the loaded credentials go into the context before the service moves to a new logged-in state.
 * Without that object the context gets fresh empty credentials, the watcher gets a "cancel"
 * callback, and the move is to logged-out.
 */
package com.yahoo.platform.mobile.crt.service.login.state;

import com.yahoo.platform.mobile.crt.keyvalue.RTIKeyValue;
import com.yahoo.platform.mobile.crt.service.login.RTLoginCredentialStore;
import com.yahoo.platform.mobile.crt.service.login.RTLoginCredentials;
import com.yahoo.platform.mobile.crt.service.login.RTLoginService;

import org.json.JSONObject;

public class RTLoginStartState extends RTLoginState{
    private RTLoginStateContext mLoginStateContext;
    private RTLoginCredentialStore mCredentialStore;
    private RTIKeyValue mServiceConfigKeyValue;

    private RTLoginService mLoginService;

    public RTLoginStartState(final RTLoginStateContext loginStateContext,
                             RTLoginCredentialStore loginCredentialStore,
                             RTIKeyValue serviceConfigStore,
                             RTLoginService loginService) {
        this.mLoginStateContext  = loginStateContext;
        this.mCredentialStore = loginCredentialStore;
        this.mServiceConfigKeyValue = serviceConfigStore;
        this.mLoginService = loginService;
    }

    @Override
    public void enter() {
        String contextSrc = (String) mServiceConfigKeyValue.get("src");
        // A null or empty src leaves any value already in the context untouched.
        if(contextSrc != null && !contextSrc.isEmpty()) mLoginStateContext.setSrc(contextSrc);
        Object loggedInUserInfoObject = mServiceConfigKeyValue.get("loggedInUserInfo");
        // Only a JSONObject counts here; a missing value or one of another type takes the
        // logged-out branch.
        if(loggedInUserInfoObject != null && loggedInUserInfoObject instanceof JSONObject) {
            JSONObject loggedInUserInfo = (JSONObject) loggedInUserInfoObject;
            // optString yields an empty string for a missing key, so the credential store may be
            // asked for an empty user or provider.
            mLoginStateContext.setLoginCredentials(mCredentialStore.loadCredentialsWithUserName(loggedInUserInfo.optString("user"),
                    loggedInUserInfo.optString("provider")));
            RTLoginState loggedInState = new RTLoggedInState(true, mLoginStateContext, mCredentialStore, mServiceConfigKeyValue, mLoginService);
            mLoginService.transitionTo(loggedInState);
        } else {
            mLoginStateContext.setLoginCredentials(new RTLoginCredentials());
            mLoginService.informWatcherWithCallback("cancel", null);
            RTLoginState loggedOutState = new RTLoggedOutState(mLoginStateContext, mCredentialStore, mServiceConfigKeyValue, mLoginService);
            mLoginService.transitionTo(loggedOutState);
        }
    }

    @Override
    public boolean canLeaveTo(RTLoginState toState)
    {
        if(toState instanceof RTLoggedOutState) return true;
        if( (toState instanceof RTLoggedInState) ) return true;
        if( (toState instanceof RTRequireYahooUserNameAndPasswordState) ) return true;
        return false;
    }
}
