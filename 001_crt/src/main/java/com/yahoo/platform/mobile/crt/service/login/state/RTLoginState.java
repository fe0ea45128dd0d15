/*
 * Base login state: by default every transition and entry is allowed, enter and leave do nothing,
 * session values are null, and getName returns the class name.
 */
package com.yahoo.platform.mobile.crt.service.login.state;

import org.json.JSONObject;

public abstract class RTLoginState {
    public boolean canLeaveTo(RTLoginState toState) {return true;}
    public boolean canEnter(){return true;}
    public void enter(){}
    public void leave(){}
    public String getSessionState() { return null; }
    public JSONObject getSessionParameters() { return null; }
    public final String getName() { return getClass().getName();}
}
