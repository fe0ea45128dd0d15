/*
 * Login state for a cancelled login attempt. On entry it sends the watcher a "cancel" callback. It
 * then builds a logged-out state from the same context, credential store, config store and login
 * service it was given, and asks the service to move to it.
 */
package com.yahoo.platform.mobile.crt.service.login.state;

import com.yahoo.platform.mobile.crt.keyvalue.RTIKeyValue;
import com.yahoo.platform.mobile.crt.service.login.RTLoginCredentialStore;
import com.yahoo.platform.mobile.crt.service.login.RTLoginService;

public class RTLoginCancelledState extends RTLoginState {
    private RTLoginStateContext mLoginStateContext;
    private RTLoginCredentialStore mCredentialStore;
    private RTIKeyValue mServiceConfigKeyValue;

    private RTLoginService mLoginService;

    public RTLoginCancelledState(RTLoginStateContext loginStateContext,
                                 RTLoginCredentialStore loginCredentialStore,
                                 RTIKeyValue serviceConfigStore,
                                 RTLoginService loginService) {
        this.mLoginStateContext = loginStateContext;
        this.mCredentialStore = loginCredentialStore;
        this.mServiceConfigKeyValue = serviceConfigStore;
        this.mLoginService = loginService;
    }

    @Override
    public void enter() {
        mLoginService.informWatcherWithCallback("cancel", null);
        RTLoginState loggedOutState = new RTLoggedOutState(mLoginStateContext, mCredentialStore, mServiceConfigKeyValue, mLoginService);
        mLoginService.transitionTo(loggedOutState);
    }

    @Override
    public boolean canLeaveTo(RTLoginState toState) {
        // A logged-out state is the one target accepted here, which matches the state that enter
        // moves to.
        if (toState instanceof RTLoggedOutState) return true;
        return false;
    }
}
