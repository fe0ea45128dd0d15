/*
 * Exposes the dummy service's calls to the kernel, passing each call and its params on to
 * RTDummyService. add and wrongDomainTest get a result back and complete the callback here, only
 * when one is set. delay and domainTest hand the call itself over, so the service completes it
 * later. cancelCall cancels a pending delay timer.
 */
package com.yahoo.platform.mobile.ychromert.service.dummy;

import com.yahoo.platform.mobile.ychromert.kernel.RTCall;
import com.yahoo.platform.mobile.ychromert.kernel.RTCallResult;
import com.yahoo.platform.mobile.ychromert.service.RTServiceInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class RTDummyServiceInterface extends RTServiceInterface
{

    private final RTDummyService mDummyService;
    
    public RTDummyServiceInterface(RTDummyService service, JSONObject idl) {
        super(service, idl);
        mDummyService = service;
    }

    public void add(RTCall call, JSONObject params) 
    {
        RTCallResult ret = mDummyService.add(params);
        if (call.mCallback!=null) 
        {
            call.mCallback.onComplete(ret);
        }
    }
    
    
    /**
     * If "time" is missing or not a number, the exception is only printed and the call is never
     * completed. Null params throw NullPointerException, which is not caught here.
     */
    public void delay(final RTCall call, JSONObject params) 
    {        
        try {
            final long time = params.getLong("time");
            mDummyService.delayForMS(time, call);
        }
        catch (JSONException exception) {
            exception.printStackTrace();
        }
    }
    
    public void wrongDomainTest(RTCall call, JSONObject params) 
    {
        RTCallResult ret = mDummyService.wrongDomainTest(params);
        if (call.mCallback!=null) 
        {
            call.mCallback.onComplete(ret);
        }
    }
    
    public void domainTest(RTCall call, JSONObject params) 
    {
        mDummyService.domainTest(call, params);
    }
    
    @Override
    public void cancelCall(RTCall call) {
        mDummyService.clearDelayTimer(call);
    }
}
