/*
 * Exposes two calls that work on the notification service's alert stack: stackInfo asks for the
 * current stack, and dismiss asks the service to dismiss the alert with a given id. Both hand the
 * service a listener bound to the call. Each report from the service is turned into a result
 * inside a task queued through asyncExecute, and the call's callback is completed once per report.
 * A dismiss report can end as success, NO_ALERT_WITH_ID, EMPTY_ALERT_STACK or INTERNAL_ERROR.
 */
package com.yahoo.platform.mobile.crt.service.notification;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.RTError;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RTNotificationTestInterface extends RTServiceInterface {
    private RTNotificationService mService;

    public RTNotificationTestInterface(RTNotificationService service, RTDomain domain) {
        super(service, domain);

        mService = service;
    }

    public void stackInfo(RTCall call, JSONObject param) {
        final RTNotificationListenerInfoImpl listener = new RTNotificationListenerInfoImpl(call);

        mService.stackInfo(listener);
    }

    public void dismiss(RTCall call, JSONObject param) {
        final RTNotificationListenerInfoImpl listener = new RTNotificationListenerInfoImpl(call);

        // The id stays 0 when param is null. optInt also returns 0 when "id" is missing or not
        // numeric, so {} and {"id":"x"} both ask to dismiss id 0, while {"id":"5"} parses to 5.
        int id = 0;
        if (param != null) {
            id = param.optInt("id");
        }
        mService.dismissAlertWithID(id, listener);
    }

    /**
     * Wraps the service's info under "info". A JSONException thrown by put is caught by the caller
     * and reported as INTERNAL_ERROR.
     */
    private JSONObject createDismissNotificationInfo(JSONObject info) throws JSONException {
        // {"info":{"a":"b","c":"d"}}

        JSONObject ret = new JSONObject();

        ret.put("info", info);

        return ret;
    }

    /**
     * Wraps the array under "stack". If infos is null, put removes the key and the result is an
     * empty object.
     */
    private JSONObject createStackNotificationInfos(JSONArray infos) throws JSONException {
        // {stack:[]}

        JSONObject ret = new JSONObject();

        ret.put("stack", infos);

        return ret;
    }

    /**
     * Carries the call so that whichever report the service sends completes that call.
     */
    class RTNotificationListenerInfoImpl implements RTNotificationService.RTNotificationInfoListener {
        private RTCall mCall;

        public RTNotificationListenerInfoImpl(RTCall call) {
            mCall = call;
        }

        @Override
        public void onDismissNotificationInfo(final JSONObject info) {
            asyncExecute(new RTTask(RTNotificationTestInterface.this) {
                @Override
                public void run() {
                    RTCallResult ret = new RTCallResult();

                    // A null info is reported as NO_ALERT_WITH_ID, and nothing else in it is read.
                    if (info == null) {
                        ret.mResultName = "failure";

                        RTError tError = mService.getNotificationError(RTNotificationService.NO_ALERT_WITH_ID, null);
                        ret.mResultValue = tError.createErrorJSONObject();

                        mCall.mCallback.onComplete(ret);

                        return ;
                    }

                    // This check runs only after the null check. An info carrying "emptyStack":
                    // true becomes EMPTY_ALERT_STACK, and a missing flag counts as false.
                    if (info.optBoolean("emptyStack", false)) {
                        ret.mResultName = "failure";

                        RTError tError = mService.getNotificationError(RTNotificationService.EMPTY_ALERT_STACK, null);
                        ret.mResultValue = tError.createErrorJSONObject();

                        mCall.mCallback.onComplete(ret);

                        return ;
                    }

                    // The name is set to "success" first and overwritten in the catch. The finally
                    // block completes the callback exactly once, whether building the value worked
                    // or failed.
                    try {
                        ret.mResultName = "success";
                        ret.mResultValue = createDismissNotificationInfo(info);
                    } catch (JSONException e) {
                        RTError tError = mService.getNotificationError(RTNotificationService.INTERNAL_ERROR, null);

                        ret.mResultName = "failure";
                        ret.mResultValue = tError.createErrorJSONObject();
                    } finally {
                        mCall.mCallback.onComplete(ret);
                    }
                }
            });
        }

        @Override
        public void onStackNotificationInfos(final JSONArray infos) {
            asyncExecute(new RTTask(RTNotificationTestInterface.this) {
                @Override
                public void run() {
                    RTCallResult ret = new RTCallResult();

                    try {
                        ret.mResultName = "success";
                        ret.mResultValue = createStackNotificationInfos(infos);
                    } catch (JSONException e) {
                        RTError tError = mService.getNotificationError(RTNotificationService.INTERNAL_ERROR, null);

                        ret.mResultName = "failure";
                        ret.mResultValue = tError.createErrorJSONObject();
                    } finally {
                        mCall.mCallback.onComplete(ret);
                    }
                }
            });
        }
    }
}
