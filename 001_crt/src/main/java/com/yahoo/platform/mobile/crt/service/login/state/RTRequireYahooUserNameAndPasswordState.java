/*
 * Login state that asks for a user name and password: on entry it sends the watcher a
 * "requireUserNameAndPassword" callback and reports "acquiringPassword" to the session.
 */
package com.yahoo.platform.mobile.crt.service.login.state;

import com.yahoo.platform.mobile.crt.service.login.RTLoginService;

public class RTRequireYahooUserNameAndPasswordState extends RTLoginState {
    private RTLoginService mLoginService;

    public RTRequireYahooUserNameAndPasswordState(RTLoginService loginService) {
        this.mLoginService = loginService;
    }

    @Override
    public void enter() {
        mLoginService.informWatcherWithCallback("requireUserNameAndPassword", null);
        mLoginService.informSessionWithCallback(getSessionState(), null);
    }

    @Override
    public boolean canEnter() {
        // Entry depends on the service having a watcher, since the prompt sent by enter goes to
        // that watcher.
        if (mLoginService.hasWatcher()) return true;
        return false;
    }

    @Override
    public boolean canLeaveTo(RTLoginState toState) {
        // Exits go only to token acquisition, cancellation or logout.
        if ((toState instanceof RTAcquiringTokenState) || (toState instanceof RTLoginCancelledState) || (toState instanceof RTLoggedOutState))
            return true;
        return false;
    }

    @Override
    public String getSessionState() {
        return "acquiringPassword";
    }
}
