/*
 * Runtime-facing side of the logging service. Each method reads its arguments from a JSON object,
 * passes them to the RTLoggingService given at construction, and then completes the call's
 * callback with an empty RTCallResult. The callback runs in a finally block, so it fires whether
 * the work succeeded, was skipped or threw.
 */
package com.yahoo.platform.mobile.ychromert.service.logging;

import android.util.Log;

import com.yahoo.platform.mobile.ychromert.kernel.RTCall;
import com.yahoo.platform.mobile.ychromert.kernel.RTCallResult;
import com.yahoo.platform.mobile.ychromert.service.RTService;
import com.yahoo.platform.mobile.ychromert.service.RTServiceInterface;

import org.json.JSONObject;

public class RTLoggingServiceInterface extends RTServiceInterface {

    private RTLoggingService mLogService;

    public RTLoggingServiceInterface(RTService service, JSONObject idl) {
        super(service, idl);
        mLogService = null;

        // The cast throws ClassCastException unless the service is an RTLoggingService.
        mLogService = (RTLoggingService) service;
    }

    public void log(RTCall rtcall, JSONObject args){
        try {
            JSONObject arg = (JSONObject) args;

            String component = arg.getString(RTLoggingServiceConst.kRTLogComponentNameKey);
            String msg = arg.getString(RTLoggingServiceConst.kRTLogMessageKey);
            // A missing key makes the get call throw JSONException, which the catch below prints;
            // nothing is logged in that case.
            int severity = arg.getInt(RTLoggingServiceConst.kRTLogSeverityKey);

            if(mLogService == null) {
                Log.e("RTLoggingService", "RTLoggingService is null");
                // Returning from inside try still runs the finally block, so the callback fires.
                return ;
            }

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

    public void setSeverityForComponent(RTCall rtcall, JSONObject args) {
        try {
            JSONObject arg = (JSONObject) args;

            String component = arg.getString(RTLoggingServiceConst.kRTLogComponentNameKey);
            int severity = arg.getInt(RTLoggingServiceConst.kRTLogSeverityKey);

            // When no service is held, the update is skipped and the callback still fires.
            if(mLogService != null)
                mLogService.setSeverityForComponent(component, severity);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rtcall.mCallback != null) {
                RTCallResult result = new RTCallResult();
                rtcall.mCallback.onComplete(result);
            }
        }
    }

}
