/*
 * Dummy service for exercising the call machinery: add returns a sum synchronously, delayForMS
 * replies after a wait, and createInterfaces publishes two interfaces over this one service. Each
 * delayed reply is driven by its own java.util.Timer, kept in mTimerMap so a cancel can stop it;
 * the service's own reads and writes of that map run inside tasks passed to asyncExecute.
 */
package com.yahoo.platform.mobile.crt.service.dummy;

import android.util.Log;

import com.yahoo.platform.mobile.crt.RTError;
import com.yahoo.platform.mobile.crt.RTFrameworkError;
import com.yahoo.platform.mobile.crt.RTGroup;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;
import com.yahoo.platform.mobile.crt.service.IDL.RTDummyServiceIDL;
import com.yahoo.platform.mobile.crt.service.RTService;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RTDummyService extends RTService {

    private static final String TAG = "RTDummyService";
    public static final String HANDLE_DUMMY = "sDummy";

    /**
     * Holds a timer per pending delayed call so cancelCall can stop it; entries are removed on
     * cancel or once the reply has been sent.
     */
    private HashMap<RTCall, Timer> mTimerMap = new HashMap<RTCall, Timer>();

    // error Code
    public final static int INTERNAL_ERROR = -1;

    // error messages
    private static final String[] ERROR_MESSAGES = { "no error" };

    public RTDummyService() {
        super(HANDLE_DUMMY, RTDummyServiceIDL.dummyServiceIDLString);
    }

    /**
     * Reads integers a and b and returns {"r": a+b}, e.g. a=2 and b=3 give r=5; the sum is int
     * arithmetic, so it wraps on overflow. A missing or non-integer key fails with INTERNAL_ERROR,
     * and null params fail with the framework's INVALID_ARGUMENT.
     */
    public RTCallResult add(JSONObject params) {
        RTCallResult ret = new RTCallResult();
        JSONObject v = new JSONObject();
        if (params != null) {
            try {
                int a = params.getInt("a");
                int b = params.getInt("b");
                v.put("r", a + b);

                ret.mResultValue = v;
                ret.mResultName = "success";
            } catch (JSONException e) {
                Log.e(TAG, "add() : exception - " + e);
                ret.mResultName = "failure";
                RTError error = getDummyError(INTERNAL_ERROR, null);
                ret.mResultValue = error.createErrorJSONObject();
            }
        } else {
            RTError error = RTFrameworkError.getFrameworkError(RTFrameworkError.INVALID_ARGUMENT, null);
            ret.mResultName = "failure";
            ret.mResultValue = error.createErrorJSONObject();
        }

        return ret;
    }

    /**
     * Removes and cancels the call's timer, so a reply that has not started is never sent; if no
     * timer is mapped, because it already fired or the delay was not positive, nothing happens.
     */
    public void clearDelayTimer(final RTCall call) {
        asyncExecute(new RTTask(this) {
            public void run() {
                Timer timer = mTimerMap.remove(call);
                if (timer != null) {
                    timer.cancel();
                }
            }
        });
    }

    /**
     * Returns the live map itself, not a copy.
     */
    public HashMap<RTCall, Timer> getDelayTimerMap() {
        return mTimerMap;
    }

    /*
     * delay the specified time in milliseconds and then trigger the callback.
     * Note that the implementation might take extra milliseconds to process the
     * incoming request.
     */
    public void delayForMS(final long delay, final RTCall call) {
        asyncExecute(new RTTask(this) {
            public void run() {
                // Positive delays get a dedicated Timer; a delay of zero or less replies at once
                // below without one.
                if (delay > 0) {
                    final Timer timer = new Timer();
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            RTCallResult result = new RTCallResult();
                            result.mResultName = "success";
                            result.mResultValue = new JSONObject();
                            // Runs on the Timer's own thread; cancelling afterwards ends that
                            // thread, as the timer has no other tasks.
                            call.mCallback.onComplete(result);
                            timer.cancel();
                            asyncExecute(new RTTask(RTDummyService.this) {
                                public void run() {
                                    // Drop the entry only if it still points to this timer, so a
                                    // newer timer stored for the same call is not removed.
                                    if (mTimerMap.get(call) == timer) {
                                        mTimerMap.remove(call);
                                    }
                                }
                            });
                        }
                    };
                    timer.schedule(timerTask, delay);
                    // Stored so clearDelayTimer can find and cancel it before it fires.
                    mTimerMap.put(call, timer);
                } else {
                    RTCallResult result = new RTCallResult();
                    result.mResultName = "success";
                    result.mResultValue = new JSONObject();
                    call.mCallback.onComplete(result);
                }
            }
        });
    }

    @Override
    public void enterSetup(EnumSet<RTKernel.RTServiceSetupFlag> setupFlags,
            RTGroup group) {
    }

    RTError getDummyError(int errorCode, JSONObject errorDetail) {
        return new RTError(HANDLE_DUMMY, errorCode, ERROR_MESSAGES, errorDetail);
    }

    @Override
    public HashMap<String, RTServiceInterface> createInterfaces() {
        HashMap<String, RTServiceInterface> result = new HashMap<String, RTServiceInterface>();
        // Both interfaces share this service: the first under HANDLE_DUMMY, the second under
        // tCounter.
        result.put(HANDLE_DUMMY, new RTDummyServiceInterface(this));
        RTDummyServiceSecondInterface inter = new RTDummyServiceSecondInterface(
                this);
        result.put("tCounter", inter);
        return result;
    }
}
