/*
 * Exposes RTLoggingService to runtime calls. Each method reads its arguments from the JSON args,
 * calls the service and completes the call's callback in a finally block. The callback therefore
 * fires even when a key is missing and parsing throws: log completes with an empty result, and the
 * severity methods with a result whose name was never set. Otherwise the severity methods report
 * success with a severity field, or failure when no service is held.
 */
package com.yahoo.platform.mobile.crt.service.logging;

import android.util.Log;

import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.service.RTService;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;

import org.json.JSONObject;

public class RTLoggingServiceInterface extends RTServiceInterface {
	
	/**
	 * Key of the single field in a success result value.
	 */
	private final String LOOGING_CALLBACK_SEVERITY = "severity";
	
	private RTLoggingService mLogService;
	
	public RTLoggingServiceInterface(RTService service) {
		super(service);
		mLogService = null;
		// A service that is not an RTLoggingService throws ClassCastException here.
		mLogService = (RTLoggingService)service;
	}
	
	public void log(RTCall rtcall, JSONObject args) {
		try {
		String component = args.getString(RTLoggingServiceConst.kRTLogComponentNameKey);
		String msg = args.getString(RTLoggingServiceConst.kRTLogMessageKey);
		int severity = args.getInt(RTLoggingServiceConst.kRTLogSeverityKey);
		if (mLogService == null) {
			Log.e("RTLoggingService","RTLoggingService is null");
			return;
		}
		// The service call takes severity first, unlike the order the keys are read.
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
	public void severityForComponent(RTCall rtcall, JSONObject args) {
		RTCallResult result = new RTCallResult();
		try {
			String component = args.getString(RTLoggingServiceConst.kRTLogComponentNameKey);
			if (mLogService != null) {
				result.mResultName = "success";
				JSONObject tmp = new JSONObject();
				// A component with no stored threshold reports VERBOSE, which is 6.
				tmp.put(LOOGING_CALLBACK_SEVERITY, mLogService.severityForComponent(component));
				result.mResultValue = tmp;
			} else {
				result.mResultName = "failure";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (rtcall.mCallback != null) {
				rtcall.mCallback.onComplete(result);
			}
		}
	}
	public void setSeverityForComponent(RTCall rtcall, JSONObject args) {
		RTCallResult result = new RTCallResult();
		try {
			String component = args.getString(RTLoggingServiceConst.kRTLogComponentNameKey);
			int severity = args.getInt(RTLoggingServiceConst.kRTLogSeverityKey);
			if (mLogService != null) {
				mLogService.setSeverityForComponent(component, severity);
				result.mResultName = "success";
				JSONObject tmp = new JSONObject();
				// Echoes the requested severity rather than reading it back from the service.
				tmp.put(LOOGING_CALLBACK_SEVERITY, severity);
				result.mResultValue = tmp;
			} else {
				result.mResultName = "failure";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (rtcall.mCallback != null) {
				rtcall.mCallback.onComplete(result);
			}
		}
	}
}
