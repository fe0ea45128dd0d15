/*
 * Implements a test service with one main interface and a second "tCounter" interface, both built
 * from the same IDL string. Its calls add two integers, store a number in mDomainData, or complete
 * a call after a delay. add and wrongDomainTest return an RTCallResult for the interface to
 * forward. domainTest and delayForMS instead complete call.mCallback from a task passed to
 * AsyncExecute. Pending delays keep a Timer in mTimerMap keyed by call, so clearDelayTimer can
 * cancel them; both the insert and the removal run inside AsyncExecute tasks.
 */
package com.yahoo.platform.mobile.ychromert.service.dummy;

import android.util.Log;

import com.yahoo.platform.mobile.ychromert.RTError;
import com.yahoo.platform.mobile.ychromert.RTFinal;
import com.yahoo.platform.mobile.ychromert.RTFrameworkError;
import com.yahoo.platform.mobile.ychromert.RTGroup;
import com.yahoo.platform.mobile.ychromert.context.RTNativeKernelContext;
import com.yahoo.platform.mobile.ychromert.dispatch.RTTask;
import com.yahoo.platform.mobile.ychromert.kernel.RTCall;
import com.yahoo.platform.mobile.ychromert.kernel.RTCallResult;
import com.yahoo.platform.mobile.ychromert.kernel.RTHandle;
import com.yahoo.platform.mobile.ychromert.kernel.RTKernel;
import com.yahoo.platform.mobile.ychromert.service.IDL.RTDummyServiceIDL;
import com.yahoo.platform.mobile.ychromert.service.RTIDLCreator;
import com.yahoo.platform.mobile.ychromert.service.RTService;
import com.yahoo.platform.mobile.ychromert.service.RTServiceInterface;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RTDummyService extends RTService
{
    private static final String TAG = "RTDummyService";
    
    public static final String HANDLE_DUMMY = "sDummy";
    
    public static final int INTERNAL_ERROR = -1;
    public static final int WRONG_DOMAIN = 1;

    /**
     * Passed, together with an error code, to every RTError built by getDummyError.
     */
    private static final String[] ERROR_MESSAGES 
        = {"no error", "Wrong Domain." };

    /**
     * Null until enterSetup runs; getMainInterfaceHandle returns whatever is stored here.
     */
    @RTFinal
    private RTHandle mHandle;
    private JSONObject dummyServiceIDL;
    
    /**
     * Holds one Timer for each call delayed by more than zero ms. Within this class, entries are
     * removed only by clearDelayTimer.
     */
    private HashMap<RTCall, Timer> mTimerMap = new HashMap<RTCall, Timer>();
    
    /**
     * Written by wrongDomainTest on the caller's thread and by domainTest inside an AsyncExecute
     * task; each then returns the stored value under "r".
     */
    protected int mDomainData;
    
    /**
     * Reads the integers "a" and "b" and returns {"r": a+b} as a success; for example, a=2 and b=3
     * give {"r":5}. The sum uses int arithmetic, so Integer.MAX_VALUE plus 1 wraps to
     * Integer.MIN_VALUE. A missing or non-integer key raises JSONException, which becomes a
     * failure carrying INTERNAL_ERROR. Null args give framework error 1.
     */
    public RTCallResult add(JSONObject args)
    {
        RTCallResult ret = new RTCallResult();
        JSONObject v = new JSONObject();
        if (args != null) 
        {
            try 
            {
                int a = args.getInt("a");
                int b = args.getInt("b");
            
                v.put("r", a+b);
                ret.mResultValue = v;
                ret.mResultName = "success";
            }
            catch (JSONException e) 
            {
                Log.e(TAG, "add() : exception - " + e);
                ret.mResultName = "failure";
                RTError error = getDummyError(INTERNAL_ERROR, null);
                ret.mResultValue =  error.createErrorJSONObject();
            }
        } 
        else 
        {
            // args cannot be null
            RTError error = RTFrameworkError.getFrameworkError(1, null);
            ret.mResultName = "failure";
            ret.mResultValue = error.createErrorJSONObject();
        }
        
        return ret;
    }
    
    /**
     * Removes and cancels the call's timer inside an AsyncExecute task, the same way delayForMS
     * adds it. Cancelling a timer that has not fired yet means the call's callback is never run.
     * If nothing is stored for the call, the task does nothing; this covers a zero delay and a
     * call already cleared.
     */
    public void clearDelayTimer(final RTCall call) {
        AsyncExecute(new RTTask(this){

            @Override
            public void run() 
            {
                Timer timer = mTimerMap.remove(call);
                if (timer != null) 
                {
                    timer.cancel();
                }
            }
        });
    }
    
    public HashMap<RTCall, Timer> getDelayTimerMap() {
        return mTimerMap;
    }
    
    /**
     * For a positive delay, creates a separate one-shot Timer per call and records it so
     * clearDelayTimer can find it. For a delay of zero or less, completes the call with an empty
     * success result at once, inside the task.
     */
    public void delayForMS(final long delay, final RTCall call) {
        AsyncExecute(new RTTask(this){

            @Override
            public void run() 
            {
                if (delay > 0)
                {
                    Timer timer = new Timer();
                    TimerTask task = new TimerTask(){

                        @Override
                        public void run() {

                            RTCallResult result = new RTCallResult();
                            result.mResultName = "success";
                            result.mResultValue = new JSONObject();
                            // Runs on the Timer's own thread, not through AsyncExecute.
                            call.mCallback.onComplete(result);
                        }
                    };
                    timer.schedule(task, delay);
                    // The timer is already scheduled before it is stored, so a very short delay
                    // can fire before this entry exists.
                    mTimerMap.put(call, timer);
                }
                else
                {
                    RTCallResult result = new RTCallResult();
                    result.mResultName = "success";
                    result.mResultValue = new JSONObject();
                    call.mCallback.onComplete(result);
                }
            }

        });
        
    }
    
    /**
     * Runs on the caller's thread. A missing or non-integer "n" gives INTERNAL_ERROR. Any
     * RuntimeException raised while storing or echoing the value gives WRONG_DOMAIN. For example,
     * {"n":7} sets mDomainData to 7 and returns {"r":7}.
     */
    public RTCallResult wrongDomainTest(JSONObject args) 
    {
        RTCallResult ret = new RTCallResult();
        JSONObject v = new JSONObject();
        if (args != null) 
        {
            try 
            {
                mDomainData = args.getInt("n");
            
                v.put("r", mDomainData);
                ret.mResultValue = v;
                ret.mResultName = "success";
            }
            catch (JSONException e) 
            {
                ret.mResultName = "failure";
                RTError error = getDummyError(INTERNAL_ERROR, null);
                ret.mResultValue =  error.createErrorJSONObject();
            }
            catch (RuntimeException e) 
            {
                ret.mResultName = "failure";
                RTError error = getDummyError(WRONG_DOMAIN, null);
                ret.mResultValue =  error.createErrorJSONObject();
            }
        } 
        else 
        {
            // args cannot be null
            RTError error = RTFrameworkError.getFrameworkError(1, null);
            ret.mResultName = "failure";
            ret.mResultValue = error.createErrorJSONObject();
        }
        
        return ret;
    }
    
    /**
     * Parses "n" on the caller's thread, then sets mDomainData and completes the call inside an
     * AsyncExecute task. When args is null, the callback is never called. If parsing fails or
     * AsyncExecute throws, the failure is built by RTFrameworkError using the WRONG_DOMAIN value
     * (1) rather than by getDummyError.
     */
    public void domainTest(final RTCall call, JSONObject args) 
    {
        if (args != null) {
            try 
            {
                final int n = args.getInt("n");
                AsyncExecute(new RTTask(this){

                    @Override
                    public void run() 
                    {
                        RTCallResult ret = new RTCallResult();
                        mDomainData = n;
                        try {
                            JSONObject v = new JSONObject();
                            v.put("r", mDomainData);
                            ret.mResultValue = v;
                            ret.mResultName = "success";
                        } 
                        catch (JSONException e) 
                        {
                            Log.e(TAG, "verifyDomain() : exception - " + e);
                            ret.mResultName = "failure";
                            RTError error = getDummyError(INTERNAL_ERROR, null);
                            ret.mResultValue =  error.createErrorJSONObject();
                        }
                        
                        call.mCallback.onComplete(ret);
                    }
                });
            }
            catch (Exception e) 
            {
                Log.e(TAG, "verifyDomain() : exception - " + e);
                RTCallResult ret = new RTCallResult();
                RTError error = RTFrameworkError.getFrameworkError(WRONG_DOMAIN , null);
                ret.mResultName = "failure";
                ret.mResultValue =  error.createErrorJSONObject();
                call.mCallback.onComplete(ret);
            }
        }
    }

    @Override
    public String getID() {
        return HANDLE_DUMMY;
    }

    @Override
    public RTHandle getMainInterfaceHandle() 
    {
        return mHandle;
    }

    /**
     * Parses the IDL and wraps an RTDummyServiceInterface in a handle tied to the native kernel
     * context ID. Until this runs, getMainInterfaceHandle returns null.
     */
    @Override
    public void enterSetup(EnumSet<RTKernel.RTServiceSetupFlag> flags, RTGroup group)
    {
        dummyServiceIDL = RTIDLCreator.createIDLWithString(RTDummyServiceIDL.dummyServiceIDLString);
        mHandle = new RTHandle(new RTDummyServiceInterface(this, dummyServiceIDL),
                RTNativeKernelContext.getNativeKernelContext().getContextID());
    }

    /**
     * Parses the IDL again, takes the "tCounter" entry under "interfaces", and registers a
     * RTDummyServiceSecondInterface under that same name. optJSONObject returns null for a missing
     * key, so an IDL without "interfaces" makes this chain throw NullPointerException.
     */
    @Override
    public HashMap<String, RTServiceInterface> createInterfaces() 
    {
        
        HashMap<String, RTServiceInterface> map = new HashMap<String, RTServiceInterface>();
    
        dummyServiceIDL = RTIDLCreator.createIDLWithString(RTDummyServiceIDL.dummyServiceIDLString);
                    
        JSONObject idl = dummyServiceIDL.optJSONObject("interfaces").optJSONObject("tCounter"); 
                        
        RTDummyServiceSecondInterface inter = 
                    new RTDummyServiceSecondInterface(RTDummyService.this, idl);        
        map.put("tCounter", inter);
    
        return map;
    }

    /**
     * Package-private so that RTDummyServiceSecondInterface can build errors with this service's
     * ID and messages.
     */
    RTError getDummyError(int errorCode,
                        JSONObject errorDetail) {    
        return new RTError(HANDLE_DUMMY, errorCode, ERROR_MESSAGES, errorDetail);
    }


}
