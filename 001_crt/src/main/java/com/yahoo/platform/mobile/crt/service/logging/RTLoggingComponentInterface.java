/*
 * Handles log calls on per-component handles. onRegisterHandle copies the component name from the
 * handle's setup params into the handle's state. log later reads that name back and passes it to
 * RTLoggingService together with the call's severity and message.
 */
package com.yahoo.platform.mobile.crt.service.logging;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTICallback;
import com.yahoo.platform.mobile.crt.service.RTServiceHandle;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;

import org.json.JSONObject;

/**
 * The tComponent interface: each handle logs against the component named in its createHandle
 * arguments.
 */
public class RTLoggingComponentInterface extends RTServiceInterface {

	private RTLoggingService mLogService;

	public RTLoggingComponentInterface(RTLoggingService service, RTDomain domain) {
		super(service, domain);
		mLogService = service;
	}

	public void log(RTCall rtcall, JSONObject args) {
		try {
			// Any failure here, such as an unknown handle or a missing message or severity, is
			// only printed. The finally block still completes the call with an empty result.
			RTServiceHandle handle = getHandle(rtcall.mContextID, rtcall.mHandleID);
			String component = (String) handle.getState(RTLoggingServiceConst.kRTLogComponentNameKey);
			String msg = args.getString(RTLoggingServiceConst.kRTLogMessageKey);
			int severity = args.getInt(RTLoggingServiceConst.kRTLogSeverityKey);
			mLogService.log(severity, component, msg);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rtcall.mCallback != null) {
				RTCallResult result = new RTCallResult();
				rtcall.mCallback.onComplete(result);
			}
		}
	}

	@Override
	protected void onRegisterHandle(RTServiceHandle handle, JSONObject setupParams, RTICallback callback) {
		// Null setup params or a missing name leave the stored component name empty.
		String component = (setupParams != null) ? setupParams.optString(RTLoggingServiceConst.kRTLogComponentNameKey) : "";
		handle.setState(RTLoggingServiceConst.kRTLogComponentNameKey, component);
		super.onRegisterHandle(handle, setupParams, callback);
	}
}
