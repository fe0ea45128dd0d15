/*
 * Turns runtime calls into listeners on RTConnectionMonitorService and turns the integer codes it
 * reports back into call results. getConnection gives each call its own one-shot listener. Every
 * watchConnection call joins a single shared listener, which is registered with the service only
 * on the first watch; cancelCall removes calls and withdraws that listener once none remain. Both
 * listeners build a {"type": n} JSON result inside a task posted with AsyncExecute, or a failure
 * with INTERNAL_ERROR if building it throws.
 */
package com.yahoo.platform.mobile.ychromert.service.connectionmonitor;

import com.yahoo.platform.mobile.ychromert.RTError;
import com.yahoo.platform.mobile.ychromert.dispatch.RTTask;
import com.yahoo.platform.mobile.ychromert.kernel.RTCall;
import com.yahoo.platform.mobile.ychromert.kernel.RTCallResult;
import com.yahoo.platform.mobile.ychromert.service.RTServiceInterface;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class RTConnectionMonitorServiceInterface extends RTServiceInterface {

    private RTConnectionMonitorService mService;

    private static final String TAG = "RTConnectionMonitorServiceInterface";

    /**
     * One shared listener holds every active watch call, so the service sees a single listener
     * however many watches exist.
     */
    private RTWatchConnectionListener mWatchConnectionListener;

    /**
     * True from the first watch until the cancel that empties the list; it keeps the same listener
     * from being handed to the service twice.
     */
    private boolean mHasStartedWatch;

    public RTConnectionMonitorServiceInterface(RTConnectionMonitorService service,
            JSONObject idl) {
        super(service, idl);
        mService = service;
        mWatchConnectionListener = new RTWatchConnectionListener();
    }

    /**
     * Each get uses its own listener, bound to this call; the JSON parameters are not read.
     */
    public void getConnection(final RTCall call, JSONObject parameters) {
        RTGetConnectionListener connectionMonitorListener = new RTGetConnectionListener(call);
        mService.getConnection(connectionMonitorListener);
    }

    public void watchConnection(RTCall call, JSONObject parameters) {
        mWatchConnectionListener.addCall(call);

        // Example: two watchConnection calls add both calls to the list, but only the first
        // reaches the service; each connectivity change then completes both.
        if (!mHasStartedWatch) {
            mHasStartedWatch = true;
            mService.watchConnection(mWatchConnectionListener);
        }
    }

    private JSONObject createConnectionMonitorResult(int type) throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("type", type);

        return ret;
    }

    @Override
    public void cancelCall(RTCall call) {
        // Removing a call that isn't in the list leaves the list unchanged; if the list is then
        // empty, the service is still asked to drop the listener.
        mWatchConnectionListener.removeCall(call);

        if (mWatchConnectionListener.isCallsEmpty()) {
            mService.tryCancelWatchConnection(mWatchConnectionListener);
            // Reset so the next watchConnection registers the listener with the service again.
            mHasStartedWatch = false;
        }
    }

    class RTWatchConnectionListener implements RTConnectionMonitorService.RTConnectionMonitorListener {

        private LinkedList<RTCall> mCalls;

        public RTWatchConnectionListener() {
            mCalls = new LinkedList<RTCall>();
        }

        public void addCall(RTCall call) {
            mCalls.add(call);
        }

        public void removeCall(RTCall call) {
            mCalls.remove(call);
        }

        /**
         * Returns a boxed Boolean, which is auto-unboxed where cancelCall tests it.
         */
        public Boolean isCallsEmpty() {
            return mCalls.isEmpty();
        }

        @Override
        public void onConnectionMonitorResult(final int type) {
            // The result is built once inside a posted task, and the same RTCallResult goes to
            // every call in mCalls.
            AsyncExecute(new RTTask(RTConnectionMonitorServiceInterface.this) {

                @Override
                public void run() {
                    RTCallResult ret = new RTCallResult();

                    try {
                        ret.mResultName = "success";
                        ret.mResultValue = createConnectionMonitorResult(type);
                    } catch (JSONException e) {
                        ret.mResultName = "failure";
                        RTError error = mService.getConnectionMonitorError(
                                RTConnectionMonitorService.INTERNAL_ERROR, null);
                        ret.mResultValue = error.createErrorJSONObject();
                    } finally {
                        for (RTCall call : mCalls) {
                            call.mCallback.onComplete(ret);
                        }
                    }
                }
            });
        }

    }

    /**
     * Bound to exactly one call, which it completes each time the service reports a result.
     */
    class RTGetConnectionListener implements RTConnectionMonitorService.RTConnectionMonitorListener {

        private RTCall mCall;

        public RTGetConnectionListener(RTCall call) {
            mCall = call;
        }

        @Override
        public void onConnectionMonitorResult(final int type) {
            AsyncExecute(new RTTask(RTConnectionMonitorServiceInterface.this) {

                @Override
                public void run() {
                    RTCallResult ret = new RTCallResult();

                    try {
                        ret.mResultName = "success";
                        ret.mResultValue = createConnectionMonitorResult(type);
                    } catch (JSONException e) {
                        ret.mResultName = "failure";
                        RTError error = mService.getConnectionMonitorError(
                                RTConnectionMonitorService.INTERNAL_ERROR, null);
                        ret.mResultValue = error.createErrorJSONObject();
                    } finally {
                        mCall.mCallback.onComplete(ret);
                    }
                }
            });
        }
    }
}
