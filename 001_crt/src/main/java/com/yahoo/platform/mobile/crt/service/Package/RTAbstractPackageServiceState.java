/*
 * Base state for the package service's state machine. Each state keeps the service and a name,
 * does nothing on enter or leave unless a subclass overrides those hooks, and reports its name
 * under "state" in the watch status. State changes are handed to the service's changeToState.
 */
package com.yahoo.platform.mobile.crt.service.Package;

import com.yahoo.platform.mobile.crt.util.JSONHelper;

import org.json.JSONObject;

public class RTAbstractPackageServiceState implements RTPackageServiceState {
    protected RTPackageService mService;
    protected String           mStateName;

    public RTAbstractPackageServiceState(RTPackageService service, String stateName) {
        mService = service;
        mStateName = stateName;
    }

    public void onEnter(RTPackageServiceState previousState) {
    };

    public void onLeave(RTPackageServiceState nextState) {
    };
    
    /**
     * Get the watch status from state.
     * 
     * @return JSONObject containing the watch status
     */
    public JSONObject getWatchStatus() {
        JSONObject jsonObject = new JSONObject();
        // current state
        JSONHelper.writeJONObject(jsonObject, "state", mStateName);
        return jsonObject;
    }

    public String getStateName() {
        return mStateName;
    }

    protected void changeToState(RTPackageServiceState targetState) {
        mService.changeToState(targetState);
    }
}
