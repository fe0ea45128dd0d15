/*
 * Exposes the login service's operations to callers through an RTServiceInterface. Each public
 * method takes an RTCall and a JSON params object but forwards only the call to the matching
 * RTLoginService method. The params object is never read here, so any arguments must be taken from
 * the call by the service.
 */
package com.yahoo.platform.mobile.crt.service.login;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;

import org.json.JSONObject;

public class RTLoginServiceInterface extends RTServiceInterface {

	/**
	 * The service is kept as its concrete RTLoginService type, besides being passed to the
	 * superclass, so the forwarding methods can reach its login-specific methods.
	 */
	private RTLoginService mService = null;

	public RTLoginServiceInterface(RTLoginService service, RTDomain domain) {
		super(service, domain);
		mService = service;
	}

	/* Service control interfaces */
	public void start(RTCall call, JSONObject params) {
		mService.start(call);
	}

	public void beginLogin(RTCall call, JSONObject params) {
		mService.beginLogin(call);
	}

	/* Service Interfaces for listening to login events. */
	public void watchNativeYahooLogin(RTCall call, JSONObject params) {
		mService.watchNativeYahooLogin(call);
	}

	public void watchWebLogin(RTCall call, JSONObject params) {
		mService.watchWebLogin(call);
	}

	public void watchSession(RTCall call, JSONObject params) {
		mService.watchSession(call);
	}

	/* Service Interfaces used by other apps to send notifications. */
	public void setUserNameAndPassword(RTCall call, JSONObject params) {
		mService.setUserNameAndPassword(call);
	}

	public void setUserNameAndToken(RTCall call, JSONObject params) {
		mService.setUserNameAndToken(call);
	}
	
	public void logout(RTCall call, JSONObject params) {
		mService.logout(call);
	}

	public void cancel(RTCall call, JSONObject params) {
		mService.cancel(call);
	}
	
	/**
	 * Overrides the base hook so that a cancelled call is also handed to the login service.
	 */
	@Override
	public void cancelCall(RTCall call) {
		mService.cancelCall(call);
	}
}
