package com.yahoo.platform.mobile.crt.service.Package;

import org.json.JSONObject;

/**
 * A state of the package service. The service calls onLeave on the current
 * state and onEnter on the new one whenever it changes state.
 */
public interface RTPackageServiceState {
	
	public void onEnter(RTPackageServiceState previousState);
	public void onLeave(RTPackageServiceState targetState);
	
	/**
	 * Status pushed to watchers while this state is the current one.
	 */
	public JSONObject getWatchStatus();
	public String getStateName();

}
