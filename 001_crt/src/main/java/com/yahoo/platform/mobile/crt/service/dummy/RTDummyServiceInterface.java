/*
 * Maps incoming dummy calls onto RTDummyService and relays its replies to each call's callback.
 */
package com.yahoo.platform.mobile.crt.service.dummy;

import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class RTDummyServiceInterface extends RTServiceInterface {
    private final RTDummyService mDummyService;

    public RTDummyServiceInterface(RTDummyService mService) {
        super(mService);
        mDummyService = mService;
    }

    public void add(RTCall call, JSONObject args) {
        RTCallResult ret = mDummyService.add(args);
        // The result is dropped when the call carries no callback.
        if (call.mCallback != null) {
            call.mCallback.onComplete(ret);
        }
    }

    public void delay(RTCall call, JSONObject args) {
        try {
            // A missing or non-numeric time is swallowed, so such a call never gets a reply.
            long time = args.getLong("time");
            mDummyService.delayForMS(time, call);
        } catch (JSONException e) {
            // parameter error;
        }
    }

    @Override
    public void cancelCall(RTCall call) {
        // Cancels a pending delayed reply; add has already replied by the time it returns.
        mDummyService.clearDelayTimer(call);
    }

}
