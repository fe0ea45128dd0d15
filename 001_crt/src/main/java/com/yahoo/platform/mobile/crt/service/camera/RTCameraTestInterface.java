/*
 * Exposes the service's two cancel operations under the sCameraTest handle, passing each call
 * straight to RTCameraService and ignoring the arguments.
 */
package com.yahoo.platform.mobile.crt.service.camera;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;

import org.json.JSONObject;

public class RTCameraTestInterface extends RTServiceInterface {

	private RTCameraService mService = null;

	public RTCameraTestInterface(RTCameraService service, RTDomain domain) {
		super(service, domain);
		mService = service;
	}

	public void cancelCamera(RTCall rtcall, JSONObject args) {
		mService.cancelCamera(rtcall);
	}

	public void cancelPhotoPicker(RTCall rtcall, JSONObject args) {
		mService.cancelPhotoPicker(rtcall);
	}

}
