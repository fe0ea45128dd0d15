/*
 * Answers connection-type requests by wrapping each call in a listener that
 * RTConnectionMonitorService reports to. One-shot requests get their own listener, while all watch
 * calls share a single listener that is handed to the service once and passes every result to each
 * of its calls. mHasStartedWatch records whether that shared listener has been handed over, so
 * only the first watch registers it and the cancel that empties the list withdraws it.
 */
package com.yahoo.platform.mobile.crt.service.connectionmonitor;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import java.util.LinkedList;

import org.json.JSONObject;

public class RTConnectionMonitorServiceInterface extends RTServiceInterface {
    private RTConnectionMonitorService mService;
    private RTWatchConnectionListener mWatchConnectionListener;
    /**
     * True from the first watchConnection until the cancel that empties the watch list.
     */
    private boolean mHasStartedWatch;

    public RTConnectionMonitorServiceInterface(
            RTConnectionMonitorService mService, RTDomain domain) {
        super(mService, domain);
        this.mService = mService;
        mWatchConnectionListener = new RTWatchConnectionListener();
    }

    public void getConnection(RTCall call, JSONObject args) {
        RTGetConnectionListener connectionMonitorListener = new RTGetConnectionListener(
                call);
        this.mService.getConnection(connectionMonitorListener);
    }

    public void watchConnection(RTCall call, JSONObject args) {
        mWatchConnectionListener.addCall(call);
        if (!mHasStartedWatch) {
            mHasStartedWatch = true;
            this.mService.watchConnection(mWatchConnectionListener);
        } else {
            // The shared listener is already registered, so this call is only added to its list; a
            // one-shot request also gives it a reply now.
            RTGetConnectionListener connectionMonitorListener = new RTGetConnectionListener(
                    call);
            this.mService.getConnection(connectionMonitorListener);
        }
    }

    private JSONObject createConnectionMonitorResult(int type) {
        JSONObject ret = new JSONObject();
        JSONHelper.writeJONObject(ret, "type", type);
        return ret;
    }

    @Override
    public void cancelCall(RTCall call) {
        mWatchConnectionListener.removeCall(call);
        // Also runs for calls that were never watched, since removing an absent call leaves the
        // list unchanged. Resetting the flag lets the next watchConnection register the listener
        // again.
        if (mWatchConnectionListener.isCallsEmpty()) {
            this.mService.tryCancelWatchConnection(mWatchConnectionListener);
            mHasStartedWatch = false;
        }
    }

    class RTWatchConnectionListener implements
            RTConnectionMonitorService.RTConnectionMonitorListener {
        private LinkedList<RTCall> mCalls = new LinkedList<RTCall>();

        public RTWatchConnectionListener() {
        }

        public void addCall(RTCall call) {
            mCalls.add(call);
        }

        public void removeCall(RTCall call) {
            mCalls.remove(call);
        }

        public Boolean isCallsEmpty() {
            return mCalls.isEmpty();
        }

        @Override
        public void onConnectionMonitorResult(int type) {
            // One result object is built per report, and the same instance goes to every watching
            // call in the order the calls were added.
            RTCallResult ret = new RTCallResult();
            ret.mResultName = "success";
            ret.mResultValue = createConnectionMonitorResult(type);
            for (RTCall call : mCalls) {
                call.mCallback.onComplete(ret);
            }
        }
    }

    class RTGetConnectionListener implements
            RTConnectionMonitorService.RTConnectionMonitorListener {
        private RTCall mCall;

        public RTGetConnectionListener(RTCall call) {
            mCall = call;
        }

        @Override
        public void onConnectionMonitorResult(int type) {
            RTCallResult ret = new RTCallResult();
            ret.mResultName = "success";
            ret.mResultValue = createConnectionMonitorResult(type);
            mCall.mCallback.onComplete(ret);
        }
    }
}
