/*
 * Serves the page's geolocation calls. getLocation answers once and watchLocation keeps answering,
 * and both go through startListening. That method builds a Criteria from the call's params,
 * registers a new CallListener with RTGeoService and may schedule a timeout check. mListeners maps
 * each live call to its listener, and cancelCall, the timeout task and a one-shot completion all
 * use it to find and unregister that listener. A listener turns fixes into a "success" result, and
 * an unavailable or disabled provider or a timeout into a "failure" result with
 * ERR_LOCATION_UNKNOWN.
 */
package com.yahoo.platform.mobile.crt.service.geo;

import android.location.Criteria;
import android.location.Location;

import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The sGeo interface: each get or watch call gets its own listener on the service, which shares
 * this interface's domain, so listener callbacks and calls run in the same task queue.
 */
public class RTGeoServiceInterface extends RTServiceInterface {
    private RTGeoService mService;
    /**
     * Holds only calls still waiting or watching. A one-shot call leaves it when answered, a watch
     * only through cancelCall.
     */
    private HashMap<RTCall, CallListener> mListeners = new HashMap<RTCall, CallListener>();

    public RTGeoServiceInterface(RTGeoService service) {
        super(service, service.getDomain());
        mService = service;
    }

    public void getLocation(RTCall call, JSONObject params) {
        startListening(call, params, false);
    }

    public void watchLocation(RTCall call, JSONObject params) {
        startListening(call, params, true);
    }

    @Override
    public void cancelCall(RTCall call) {
        // An unknown or already finished call finds no entry, so nothing is unregistered and a
        // second cancel does nothing.
        CallListener listener = mListeners.remove(call);
        if (listener != null) {
            mService.removeListener(listener.mCriteria, listener);
        }
    }

    private void startListening(final RTCall call, JSONObject params, boolean watch) {
        Criteria criteria = new Criteria();
        // enableHighAccuracy true asks for a fine fix. A missing or false flag, or null params,
        // asks for coarse.
        criteria.setAccuracy(params != null && params.optBoolean("enableHighAccuracy")
                ? Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);
        // maximumAge is compared with a millisecond age in onLastKnownLocation. When it is missing
        // it is 0, so a cached fix only counts if its time is now or later.
        CallListener listener = new CallListener(call, criteria, watch,
                params == null ? 0 : params.optLong("maximumAge"));
        // The entry is stored before the service is asked. If the service calls back during
        // getLocation, a one-shot answer() calls cancelCall, and that call must already find the
        // entry.
        mListeners.put(call, listener);
        mService.getLocation(criteria, listener);

        long timeout = params == null ? 0 : params.optLong("timeout");
        // A missing or zero timeout schedules nothing, so the call waits until a fix, a provider
        // failure or a cancel.
        if (timeout > 0) {
            asyncExecuteDelay(new RTTask(this) {
                @Override
                public void run() {
                    // The listener is looked up again when the task runs. An answered one-shot
                    // call or a cancelled call is gone by then, and an answered watch is skipped
                    // by mAnswered.
                    CallListener pending = mListeners.get(call);
                    if (pending != null && !pending.mAnswered) {
                        pending.fail();
                    }
                }
            }, timeout);
        }
    }

    private class CallListener implements RTGeoService.RTGeoListener {
        private final RTCall mCall;
        private final Criteria mCriteria;
        private final boolean mWatch;
        private final long mMaximumAge;
        private boolean mAnswered;

        CallListener(RTCall call, Criteria criteria, boolean watch, long maximumAge) {
            mCall = call;
            mCriteria = criteria;
            mWatch = watch;
            mMaximumAge = maximumAge;
        }

        @Override
        public void onProviderStatusChanged(ProviderStatus what) {
            if (what == ProviderStatus.PROVIDER_NOT_AVAILABLE
                    || what == ProviderStatus.PROVIDER_DISABLED) {
                fail();
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            reply(location);
        }

        @Override
        public void onLastKnownLocation(Location location) {
            // A cached fix is used only when it is no older than the caller's maximumAge.
            if (System.currentTimeMillis() - location.getTime() <= mMaximumAge) {
                // For example, a fix stamped 30000 ms ago passes maximumAge 60000 but not the
                // default 0.
                reply(location);
            }
        }

        private void reply(Location location) {
            // A call without a callback gets nothing. A one-shot call that has already answered
            // ignores any later fix the service still delivers.
            if (mCall.mCallback == null || (mAnswered && !mWatch)) {
                return;
            }
            JSONObject ret = new JSONObject();
            JSONHelper.writeJONObject(ret, "latitude", location.getLatitude());
            JSONHelper.writeJONObject(ret, "longitude", location.getLongitude());
            JSONHelper.writeJONObject(ret, "altitude", location.getAltitude());
            JSONHelper.writeJONObject(ret, "accuracy",
                    location.hasAccuracy() ? (double) location.getAccuracy() : -1.0);
            JSONHelper.writeJONObject(ret, "altitudeAccuracy", location.hasVerticalAccuracy()
                    ? (double) location.getVerticalAccuracyMeters() : -1.0);
            JSONHelper.writeJONObject(ret, "heading",
                    location.hasBearing() ? (double) location.getBearing() : -1.0);
            JSONHelper.writeJONObject(ret, "speed",
                    location.hasSpeed() ? (double) location.getSpeed() : -1.0);
            JSONHelper.writeJONObject(ret, "timestamp", location.getTime());
            RTCallResult result = new RTCallResult();
            result.mResultName = "success";
            result.mResultValue = ret;
            answer(result);
        }

        void fail() {
            // The same guard as reply, so the timeout task and a provider change cannot answer a
            // finished one-shot call a second time. A watch can report several failures.
            if (mCall.mCallback == null || (mAnswered && !mWatch)) {
                return;
            }
            RTCallResult result = new RTCallResult();
            result.mResultName = "failure";
            result.mResultValue = mService
                    .getGeoError(RTGeoService.ERR_LOCATION_UNKNOWN, null).createErrorJSONObject();
            answer(result);
        }

        private void answer(RTCallResult result) {
            // This is set before unregistering and before the callback, so a later fix or the
            // pending timeout task sees the call as answered.
            mAnswered = true;
            if (!mWatch) {
                // A one-shot call is unregistered from the service before its result goes out. A
                // watch stays registered until cancelCall.
                cancelCall(mCall);
            }
            mCall.mCallback.onComplete(result);
        }
    }
}
