/*
 * Keeps a per-handle integer counter: onRegisterHandle seeds it in the handle's state under c, and
 * increment adds to it and replies with the new value. The counter must be set at registration,
 * because increment reads it back as an Integer and adds to it.
 */
package com.yahoo.platform.mobile.crt.service.dummy;

import com.yahoo.platform.mobile.crt.RTError;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTICallback;
import com.yahoo.platform.mobile.crt.service.RTServiceHandle;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class RTDummyServiceSecondInterface extends RTServiceInterface {

    public final static String kCounterValueKey = "c";
    public final static String kCounterUpdateKey = "a";

    private final RTDummyService mDummyService;

    public RTDummyServiceSecondInterface(RTDummyService service) {
        super(service);
        mDummyService = service;
    }

    public void increment(RTCall call, JSONObject params) {
        try {
            // Example: a stored c=5 and a=3 give c=8 in both the handle state and the reply. A
            // missing a jumps to the failure reply before the state is touched.
            int a = params.getInt(kCounterUpdateKey);

            RTServiceHandle handle = getHandle(call.mContextID, call.mHandleID);
            Integer counterValue = (Integer) handle.getState(kCounterValueKey);
            counterValue += a;
            handle.setState(kCounterValueKey, counterValue);

            RTCallResult result = new RTCallResult();
            result.mResultName = "success";
            result.mResultValue = new JSONObject();
            result.mResultValue.put(kCounterValueKey, counterValue);
            call.mCallback.onComplete(result);
        } catch (JSONException e) {
            RTCallResult result = new RTCallResult();
            result.mResultName = "failure";
            RTError error = mDummyService
                    .getDummyError(RTDummyService.INTERNAL_ERROR, null);
            result.mResultValue = error.createErrorJSONObject();
            call.mCallback.onComplete(result);
        }

    }

    @Override
    protected void onRegisterHandle(RTServiceHandle handle,
            JSONObject setupParams, RTICallback callback) {

        int counterValue = 0;
        try {
            // Any failure, including a missing key or null setupParams, leaves the default 0.
            counterValue = setupParams.getInt(kCounterValueKey);
        } catch (Exception e) {
            // ignore; using default values initialized before.
        }
        handle.setState(kCounterValueKey, counterValue);
        // State is set before the base registration runs, so the handle already has a counter when
        // it is registered.
        super.onRegisterHandle(handle, setupParams, callback);
    }
}
