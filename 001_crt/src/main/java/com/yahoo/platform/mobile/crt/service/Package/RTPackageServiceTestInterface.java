/*
 * Lets a test client switch the package service to another environment through one outstanding
 * call. The first override call changes the environment, is kept as the active override and
 * completes with success. While it is held, each further call gets an error whose detail names the
 * environment already in force. Cancelling the held call clears it and resets the service's test
 * environment with null.
 */
package com.yahoo.platform.mobile.crt.service.Package;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import org.json.JSONObject;

public class RTPackageServiceTestInterface extends RTServiceInterface {

	private RTCall 	mOverrideConfigCall;
	private RTPackageService mService;	 
	private final static String PACKAGE_TEST_ENVIRONMENT_ARG_KEY = "environment";
	
	public RTPackageServiceTestInterface(RTPackageService service, RTDomain ownerDomain) {
		super(service, ownerDomain);
		mService = service;
	}
	
	public void overrideConfigEnv(RTCall rtcall, JSONObject args)  {
		// Only one override can be active at a time, and cancelCall is the only way to clear it.
		if (mOverrideConfigCall == null) {
			String newEnv = args.optString(PACKAGE_TEST_ENVIRONMENT_ARG_KEY);
			mService.changeTestEnvironment(newEnv);
			mOverrideConfigCall = rtcall;
			RTCallResult result = RTPackageServiceResult.composeSuccessResult();
			if (rtcall.mCallback != null) {
				rtcall.mCallback.onComplete(result);
			}
		}
		else {
			// Read from the held call's parameters, so the reported value is the environment that
			// call asked for.
			String overrideConfigEnv = mOverrideConfigCall.mParameters.optString(PACKAGE_TEST_ENVIRONMENT_ARG_KEY);
			JSONObject detail = new JSONObject();
			JSONHelper.writeJONObject(detail, PACKAGE_TEST_ENVIRONMENT_ARG_KEY, overrideConfigEnv);
			RTCallResult result = RTPackageServiceResult.composeErrorResponse(RTPackageServiceResult.ERROR_TEST_CONFIG_ENV_OVERRIDDEN);
			JSONHelper.writeJONObject(result.mResultValue, "detail", detail);
			if (rtcall.mCallback != null) {
				rtcall.mCallback.onComplete(result);
			}
		}
	}

	@Override
	public void cancelCall(RTCall rtcall) {
		// Cancelling any other call has no effect here.
		if (rtcall == mOverrideConfigCall) {
			mOverrideConfigCall = null;
			//Setting overriden env to null.
			mService.changeTestEnvironment(null);
		}
	}
	
}
