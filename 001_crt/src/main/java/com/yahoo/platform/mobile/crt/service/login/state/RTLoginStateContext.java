/*
 * Mutable holder for the current login credentials and src value; the start state fills it, and
 * the same instance is passed to each state it creates.
 */
package com.yahoo.platform.mobile.crt.service.login.state;

import com.yahoo.platform.mobile.crt.service.login.RTLoginCredentials;

public class RTLoginStateContext {
    private RTLoginCredentials mLoginCredentials;
    private String mSrc;

    public RTLoginCredentials getLoginCredentials() {
        return mLoginCredentials;
    }

    public void setLoginCredentials(RTLoginCredentials loginCredentials) {
        this.mLoginCredentials = loginCredentials;
    }

    public String getSrc() {
        return mSrc;
    }

    public void setSrc(String mSrc) {
        this.mSrc = mSrc;
    }
}
