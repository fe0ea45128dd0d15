/*
 * Keeps a separate counter for each handle of the "tCounter" interface, stored in that handle's
 * state under key "c". onRegisterHandle sets the starting value when a handle is registered.
 * increment later adds params["a"] to it and returns the new total. Failures reuse
 * RTDummyService's error builder.
 */
package com.yahoo.platform.mobile.ychromert.service.dummy;

import com.yahoo.platform.mobile.ychromert.RTError;
import com.yahoo.platform.mobile.ychromert.RTGroup;
import com.yahoo.platform.mobile.ychromert.kernel.RTCall;
import com.yahoo.platform.mobile.ychromert.kernel.RTCallResult;
import com.yahoo.platform.mobile.ychromert.service.RTServiceInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class RTDummyServiceSecondInterface extends RTServiceInterface
{

    public static final String kCounterValueKey = "c";
    public static final String kCounterUpdateKey = "a";
    private final RTDummyService mDummyService;

    public RTDummyServiceSecondInterface(RTDummyService service, JSONObject idl) {
        super(service, idl);
        mDummyService = service;
    }

    
    /**
     * Looks up the handle's state from the call's context and handle IDs, adds "a", stores the sum
     * and returns it under "c". For example, a counter of 5 with a=3 becomes 8, and the result is
     * {"c":8}. A missing "a" throws before the state is touched, so the counter stays unchanged
     * and the call fails with INTERNAL_ERROR. The addition is on int, so it wraps on overflow.
     */
    public void increment(final RTCall call, final JSONObject params) 
    {
        try {
            
            int a = params.getInt(kCounterUpdateKey);
            HandleData handleData = getHandleData(call.mContextID, call.mHandleID);
            Integer counterValue = (Integer) handleData.getState(kCounterValueKey);
            counterValue = counterValue + a;
            handleData.setState(kCounterValueKey, counterValue);
            
            RTCallResult result = new RTCallResult();
            result.mResultName = "success";
            result.mResultValue = new JSONObject();
            result.mResultValue.put(kCounterValueKey, counterValue);
            call.mCallback.onComplete(result);
            
        }
        catch (JSONException e) {
            RTCallResult result = new RTCallResult();
            result.mResultName = "failure";
            RTError error = mDummyService.getDummyError(RTDummyService.INTERNAL_ERROR, null);
            result.mResultValue =  error.createErrorJSONObject();
            call.mCallback.onComplete(result);
        }
    }


    /**
     * Any failure to read "c" leaves the start at 0, including a missing key, a non-integer value
     * or null params. This way every registered handle holds an Integer, which increment can
     * unbox.
     */
    @Override
    protected void onRegisterHandle(HandleData handleData,
                                                    JSONObject params,
                                                    RTGroup group) 
    {        
        int counterValue = 0;
        try {
            counterValue = params.getInt(kCounterValueKey);
        }
        catch (Exception e) {
            
        }
        handleData.setState(kCounterValueKey, counterValue);
    }
}
