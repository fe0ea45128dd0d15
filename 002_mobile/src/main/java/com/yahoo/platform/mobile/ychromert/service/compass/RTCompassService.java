/*
 * Serves compass headings from Android's orientation sensor to runtime calls, either once (get) or
 * repeatedly (watch). Pending calls sit in mCallback along with their kind; getHeading and
 * watchHeading add to it and call start, which registers this object as the sensor listener or, if
 * there is no sensor, fails the pending calls. Sensor callbacks post tasks that update the cached
 * heading fields and run callback, which answers every pending call with the same result and drops
 * the get calls. When mCallback empties, through callback or cancelCall, stop clears it and
 * unregisters the listener.
 */
package com.yahoo.platform.mobile.ychromert.service.compass;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.yahoo.platform.mobile.ychromert.RTError;
import com.yahoo.platform.mobile.ychromert.RTFinal;
import com.yahoo.platform.mobile.ychromert.RTGroup;
import com.yahoo.platform.mobile.ychromert.context.RTNativeKernelContext;
import com.yahoo.platform.mobile.ychromert.dispatch.RTTask;
import com.yahoo.platform.mobile.ychromert.kernel.RTCall;
import com.yahoo.platform.mobile.ychromert.kernel.RTCallResult;
import com.yahoo.platform.mobile.ychromert.kernel.RTHandle;
import com.yahoo.platform.mobile.ychromert.kernel.RTKernel;
import com.yahoo.platform.mobile.ychromert.service.IDL.RTCompassServiceIDL;
import com.yahoo.platform.mobile.ychromert.service.RTIDLCreator;
import com.yahoo.platform.mobile.ychromert.service.RTService;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RTCompassService extends RTService implements SensorEventListener {

    /**
     * Handle for the interface, built once in enterSetup and returned by getMainInterfaceHandle.
     */
    @RTFinal
    private RTHandle mMainHandle = null;

    private Sensor mSensor = null;

    private SensorManager sensorManager = null;

    public static final String HANDLE_COMPASS = "sCompass";

    public static final int INTERNAL_ERROR = -1;

    public static final int UNAVAILABLE = 1;

    /**
     * Index 1 holds the unavailable message, matching UNAVAILABLE; this array is passed to every
     * RTError the service creates.
     */
    private static final String[] ERROR_MESSAGES = new String[] {
            "no error",
            "Compass Service is not available on this device",
    };

    public final String TYPE_WATCH = "watch";

    public final String TYPE_GET = "get";

    public final int RUNNING = 1;

    public final int STOP = 0;

    /**
     * Checked by start, getHeading and watchHeading to decide between starting the sensor and
     * using cached data; stop sets it back to STOP.
     */
    private int mStatus = STOP;

    /**
     * Pending calls mapped to TYPE_GET or TYPE_WATCH; because it is a HashMap, the order in which
     * calls are answered is not fixed.
     */
    private HashMap<RTCall, String> mCallback = new HashMap<RTCall, String>();

    /**
     * Time of the last sensor update in milliseconds; 0 means no reading has arrived since
     * construction, which getHeading and watchHeading use to choose between answering now and
     * waiting.
     */
    long mTimeStamp = 0;

    double mHeadingAccuracy = 0;

    double mTrueHeading = 0;

    double mMagneticHeading = 0;

    /**
     * Set by the first onSensorChanged and never cleared, so accuracy changes that arrive before
     * any heading only update the cached fields.
     */
    private boolean mGetHeading = false;

    private boolean mGetAcc = false;

    // Internal functions
    private void addCallBack(RTCall call, String type) {
        mCallback.put(call, type);
    }

    @Override
    public String getID() {
        return HANDLE_COMPASS;
    }

    @Override
    public RTHandle getMainInterfaceHandle() {
        return mMainHandle;
    }

    @Override
    protected void enterSetup(EnumSet<RTKernel.RTServiceSetupFlag> flags, RTGroup serviceRTGroup) {
        // The null check keeps repeated setup from replacing the handle.
        if (null == mMainHandle) {
            JSONObject serviceIDLJson = RTIDLCreator
                    .createIDLWithString(RTCompassServiceIDL.compassServiceIDLString);
            mMainHandle = new RTHandle(new RTCompassInterface(this, serviceIDLJson, mDomain),
                    RTNativeKernelContext.getNativeKernelContext().getContextID());
        }
    }

    // Cancel the calls
    public void cancelCall(RTCall call) {
        // Removing the last pending call stops the sensor; while any call remains, it keeps
        // running.
        mCallback.remove(call);
        if (mCallback.isEmpty()) {
            stop();
        }
    }

    // This method create the result for getHeading and watchHeading callback.
    private RTCallResult createResult() {
        JSONObject json = new JSONObject();
        RTCallResult callResult = new RTCallResult();
        // JSONObject.put rejects NaN and infinite doubles with JSONException; in that case the
        // result becomes a failure carrying INTERNAL_ERROR.
        try {
            json.put("magneticHeading", mMagneticHeading);
            json.put("trueHeading", mTrueHeading);
            json.put("headingAccuracy", mHeadingAccuracy);
            json.put("timestamp", mTimeStamp);
            callResult.mResultValue = json;
            callResult.mResultName = "success";
        } catch (JSONException e) {
            RTError error = getCompassError(INTERNAL_ERROR, null);
            callResult.mResultName = "failure";
            callResult.mResultValue = error.createErrorJSONObject();
        }
        return callResult;
    }

    // This method callback all the callResult to the CallBack function, then
    // delete the getHeading call from mCallback.
    private void callback() {
        RTCallResult result = createResult();
        // Removal goes through the iterator because removing from the map during a for-each over
        // keySet would throw ConcurrentModificationException; every call receives the same
        // RTCallResult instance.
        Iterator<RTCall> iterator = mCallback.keySet().iterator();
        while (iterator.hasNext()) {
            RTCall c = iterator.next();
            c.mCallback.onComplete(result);
            if (mCallback.get(c).equals(TYPE_GET)) {
                iterator.remove();
            }
        }
        // If any watch call remains, the map stays non-empty and the sensor keeps running; if
        // every call was a get, stop releases the sensor.
        if (mCallback.isEmpty()) {
            stop();
        }
    }

    public RTCompassService() {
        super();
        sensorManager = (SensorManager) sEnvironment.getApplication().getSystemService(
                Context.SENSOR_SERVICE);
    }

    // This method complete a getHeading task. When it's get called, it will
    // start the listener and wait for the next sensor reading, unless a
    // reading is already available.
    public void getHeading(RTCall call) {
        // Calls without a callback object are ignored, since there would be nowhere to deliver the
        // result.
        if (null != call && null != call.mCallback) {
            if (mStatus == STOP) {
                addCallBack(call, TYPE_GET);
                start();
            } else {
                // With no reading yet, the call is queued so the next sensor update answers it;
                // otherwise the cached reading answers it at once and it is never added to the
                // map.
                if (mTimeStamp == 0) {
                    addCallBack(call, TYPE_GET);
                } else {
                    call.mCallback.onComplete(createResult());
                }
            }
        }
    }

    // This method is called when an error occurred.
    private void callbackError() {
        RTCallResult result = new RTCallResult();
        RTError error = getCompassError(UNAVAILABLE, null);
        result.mResultName = "failure";
        result.mResultValue = error.createErrorJSONObject();
        // Each pending call receives the UNAVAILABLE failure; get calls are dropped afterwards,
        // while watch calls stay in the map.
        Iterator<RTCall> iterator = mCallback.keySet().iterator();
        while (iterator.hasNext()) {
            RTCall c = iterator.next();
            c.mCallback.onComplete(result);
            if (mCallback.get(c).equals(TYPE_GET)) {
                iterator.remove();
            }
        }

    }

    // This method complete a watchHeading task. It registers the call and
    // starts listening to the sensor.
    public void watchHeading(RTCall call) {
        if (null != call && null != call.mCallback) {
            // The call is stored before any immediate answer, so it keeps receiving later updates
            // until it is cancelled.
            addCallBack(call, TYPE_WATCH);
            // Example: with status RUNNING and a cached reading, the caller gets that reading now
            // plus every later one; otherwise start is called and the first update answers it.
            if (mStatus == RUNNING && mTimeStamp != 0) {
                call.mCallback.onComplete(createResult());
            } else {
                start();
            }
        }
    }

    // This method start the listener.
    private void start() {
        // The early return keeps repeated calls from registering the listener twice.
        if (mStatus == RUNNING) {
            return;
        }
        // For Sensor.TYPE_ORIENTATION, values[0] is the azimuth in degrees; a device without this
        // sensor gets null here.
        mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (mSensor != null) {
            sensorManager.registerListener(this, mSensor,
                    android.hardware.SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            callbackError();
        }
    }

    // This method stop the listener.
    private void stop() {
        // Clears every pending call, watch calls included, and then unregisters this object from
        // all the sensors it listens to.
        mCallback.clear();
        mStatus = STOP;
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor arg0, final int arg1) {
        // The update runs inside an RTTask rather than directly in the sensor callback; arg1 is
        // the sensor's accuracy status and is stored as the heading accuracy.
        AsyncExecute(new RTTask(this, arg1) {
            @Override
            public void run() {
                mTimeStamp = System.currentTimeMillis();
                mHeadingAccuracy = arg1;
                mGetAcc = true;

                // Only call back once a heading has been received.
                if (mGetHeading) {
                    callback();
                }
            }
        });
    }

    @Override
    public void onSensorChanged(final SensorEvent e) {
        // Accuracy is copied before the task is posted, while the values array is read inside the
        // task.
        final double accuracy = e.accuracy;
        AsyncExecute(new RTTask(this, e) {
            @Override
            public void run() {
                mHeadingAccuracy = accuracy;
                // values[0] is the azimuth, from 0 to 359 degrees, and is stored as both the
                // magnetic and the true heading.
                float x = e.values[0];
                mTimeStamp = System.currentTimeMillis();
                mMagneticHeading = x;
                mTrueHeading = x; // TrueHeading is reported equal to
                                  // MagneticHeading.
                mGetHeading = true;
                // Deliver the new heading to all the calls.
                callback();
            }
        });
    }

    /**
     * Builds an RTError for this service's ID and the given code, with ERROR_MESSAGES supplying
     * the text.
     */
    RTError getCompassError(int code, JSONObject detailedError) {
        return new RTError(getID(), code, ERROR_MESSAGES, detailedError);
    }
}
