/*
 * Starts a camera session for a kernel call and allows only one session at a time. A call without
 * a callback is ignored. If the service is already running, the caller gets a failure result with
 * the BUSY error. Otherwise the call and its options are stored on the service before launch.
 */
package com.yahoo.platform.mobile.crt.service.camera;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.RTError;
import com.yahoo.platform.mobile.crt.app.RTActivity;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * RTCameraService interface.
 */
public class RTCameraInterface extends RTServiceInterface {
	private RTCameraService mService = null;

	public RTCameraInterface(RTCameraService service, RTDomain domain) {
		super(service, domain);
		mService = service;
	}
	
	public void launch(RTCall rtcall, JSONObject args) {
		// Without a callback no result could be delivered, so nothing is started.
		if (rtcall == null || rtcall.mCallback == null) {
			return;
		}
		
		if (mService.getRunning()) {
			RTCallResult result = new RTCallResult();
			RTError err = mService.getCameraError(RTCameraService.BUSY, null);
			result.mResultName = "failure";
			result.mResultValue = err.createErrorJSONObject();
			rtcall.mCallback.onComplete(result);
			return;
		}

		// The call is stored on the service before launch, together with the options set on the
		// next line.
		mService.mCall = rtcall;
		mService.setCameraOption(args);
		WeakReference<RTActivity> rta = rtcall.mActivity;
		mService.launch(rta);
	}
}
