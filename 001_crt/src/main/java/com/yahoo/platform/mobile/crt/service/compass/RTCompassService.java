package com.yahoo.platform.mobile.crt.service.compass;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.yahoo.platform.mobile.crt.RTError;
import com.yahoo.platform.mobile.crt.RTGroup;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;
import com.yahoo.platform.mobile.crt.service.IDL.RTCompassServiceIDL;
import com.yahoo.platform.mobile.crt.service.RTService;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Compass Service Implementation.
 * 
 * 
 */
public class RTCompassService extends RTService implements SensorEventListener {
    /**
     * Used both as the service handle and as the interface key and error domain.
     */
    public final static String HANDLE_COMPASS = "sCompass";

    private Sensor mSensor = null;
    private SensorManager sensorManager = null;

    // error Code
    public final static int INTERNAL_ERROR = -1;
    public final static int UNAVAILABLE = 1;

    // Sensor error Map
    private static final String[] ERROR_MESSAGES = {
            "no error",
            "Compass Service is not available on this device" };

    // Call type
    public final String TYPE_WATCH = "watch";
    public final String TYPE_GET = "get";

    // status
    public final int RUNNING = 1;
    public final int STOP = 0;

    // initially when app starts stop
    private int mStatus = STOP;

    /**
     * Maps each pending call to TYPE_GET or TYPE_WATCH; a call can appear only once, so re-adding
     * it overwrites its type.
     */
    private HashMap<RTCall, String> mCallback = new HashMap<RTCall, String>();

    /**
     * Zero means no reading has arrived since the service was created; stop() does not reset it,
     * so a later start may reuse old values.
     */
    long mTimeStamp = 0;

    double mHeadingAccuracy = 0;
    double mTrueHeading = 0;
    double mMagneticHeading = 0;

    /**
     * Set by the first sensor change; until then accuracy changes update fields but reply to
     * nobody.
     */
    private boolean mGetHeading = false;

    public RTCompassService() {
        super(HANDLE_COMPASS, RTCompassServiceIDL.compassServiceIDLString);
        // Get an instance of the SensorManager
        sensorManager = (SensorManager) RTCompassService.sEnvironment
                .getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * add callback to the callback list.
     * 
     * @param call
     * @param szTag
     *            flag of the call , get or watch.
     */
    private void addCallBack(RTCall call, String szTag) {
        mCallback.put(call, szTag);
    }

    @Override
    protected void enterSetup(EnumSet<RTKernel.RTServiceSetupFlag> setupFlags,
            RTGroup group) {

    }

    /**
     * Cancel a pending call.
     * It will remove this call back from the callback list.
     * If callback list is empty, stop the compass sensor.
     * 
     * @param call
     *            The call back without reply.
     */
    public void cancelCall(final RTCall call) {
        // When the list becomes empty, stop() clears it and unregisters the listener, even if the
        // sensor was never started.
        mCallback.remove(call);
        if (mCallback.isEmpty()) {
            stop();
        }
    }

    /**
     * Create proper result data for calling back.
     * 
     * @return The results which contains heading information.
     */
    private RTCallResult createResult() {
        JSONObject result = new JSONObject();
        RTCallResult callbackData = new RTCallResult();
        JSONHelper.writeJONObject(result, "magneticHeading", mMagneticHeading);
        JSONHelper.writeJONObject(result, "trueHeading", mTrueHeading);
        JSONHelper.writeJONObject(result, "headingAccuracy", mHeadingAccuracy);
        JSONHelper.writeJONObject(result, "timestamp", mTimeStamp);
        callbackData.mResultValue = result;
        callbackData.mResultName = "success";
        return callbackData;
    }

    /**
     * Call back function which contains heading information.
     */
    private void callback() {
        RTCallResult callbackData = createResult();
        // go through callback list to tell other guy the results.
        Iterator<RTCall> tmp = mCallback.keySet().iterator();
        while (tmp.hasNext()) {
            RTCall callback = tmp.next();
            callback.mCallback.onComplete(callbackData);
            // remove call back for call type "get"
            if (mCallback.get(callback).equals(TYPE_GET)) {
                tmp.remove();
            }
        }

        // Once only watch calls were removed or none remained, stopping avoids sensor updates with
        // no listener.
        if (mCallback.isEmpty()) {
            stop();
        }
    }

    /**
     * This method is used to get the heading of the device.
     * 
     * @param call
     *            The indicator which can help us to find the call back.
     */
    public void getHeading(final RTCall call) {
        // Calls without a callback are dropped silently since there is no way to reply.
        if ((call == null) || (call.mCallback == null)) {
            return;
        }

        // While stopped, the reply waits for the first sensor reading.
        if (mStatus == STOP) {
            addCallBack(call, TYPE_GET);
            start();
        } else {
            // no heading obtained yet.
            if (mTimeStamp == 0) {
                // Running but no reading yet: queue it so the next update answers it.
                addCallBack(call, TYPE_GET);
            } else {
                // there is mTimeStamp , so we can callback, this happen when
                // this method is called a
                // period of time after we invoke watchHeading
                call.mCallback.onComplete(createResult());
            }
        }
    }

    /**
     * Reply the "unavailable" error to all the callbacks. Callbacks of type
     * "get" are removed from the list afterwards.
     */
    private void callbackError() {
        RTCallResult callbackData = new RTCallResult();
        // The single error sent here is always UNAVAILABLE, which indexes ERROR_MESSAGES[1].
        RTError errorObj = getCompassError(UNAVAILABLE, null);
        callbackData.mResultName = "failure";
        callbackData.mResultValue = errorObj.createErrorJSONObject();
        // go through callback list to tell other guy the results.
        Iterator<RTCall> tmp = mCallback.keySet().iterator();
        while (tmp.hasNext()) {
            RTCall callback = tmp.next();
            callback.mCallback.onComplete(callbackData);
            // Watch calls stay in the list after the error and will not be answered again unless
            // the sensor later starts.
            if (mCallback.get(callback).equals(TYPE_GET)) {
                tmp.remove();
            }
        }
    }

    /**
     * Watch the heading of the device. The callback stays in the list and is
     * replied on every heading update until it is cancelled.
     * 
     * @param call
     *            The indicator which can help us to find the call back.
     */
    public void watchHeading(final RTCall call) {
        if ((call == null) || (call.mCallback == null)) {
            return;
        }

        // Added before start() so that if the sensor is missing, callbackError() replies to this
        // call too.
        addCallBack(call, TYPE_WATCH);

        // Replies immediately with the last reading only if one exists; otherwise the first update
        // will answer.
        if ((mStatus == RUNNING) && (mTimeStamp != 0)) {
            call.mCallback.onComplete(createResult());
        } else {
            start();
        }
    }

    /**
     * Register the compass sensor so that it can get updates.
     */
    private void start() {
        // Guards against registering the listener twice.
        if (mStatus == RUNNING) {
            return;
        }

        // With no orientation sensor, status stays STOP and every pending call gets the error.
        mSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        if (mSensor != null) {
            sensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
            mStatus = RUNNING;
        }
        else {
            callbackError();
        }
    }

    /**
     * stop or unregistered sensor.
     * 
     */
    private void stop() {
        // Dropping all calls here means stop() also discards pending watch calls.
        mCallback.clear();
        mStatus = STOP;
        sensorManager.unregisterListener(this);
    }

    /**
     * Copy the Async data from sensor, and call back.
     * 
     */
    public void onAccuracyChanged(Sensor sensor, final int ac) {
        // Sensor callbacks are moved onto the service task so fields and the call map are touched
        // from one place.
        asyncExecute(new RTTask(this, ac) {
            public void run() {
                mHeadingAccuracy = ac;
                if (mGetHeading) {
                    mTimeStamp = System.currentTimeMillis();
                    callback();
                }
            }
        });

    }

    public void onSensorChanged(SensorEvent e) {
        final SensorEvent event = e;
        final double accuracy = (double) e.accuracy;

        asyncExecute(new RTTask(this, event) {
            public void run() {

                mHeadingAccuracy = accuracy;

                // values[0] is the orientation azimuth in degrees; it is reported as both magnetic
                // and true heading.
                float heading = event.values[0];
                mTimeStamp = System.currentTimeMillis();
                mMagneticHeading = heading;
                mTrueHeading = heading;

                mGetHeading = true;
                callback();
            }
        });

    }

    /**
     * Generate error.
     * 
     * @param errorCode
     *            The error code which indicate the comapss error.
     * @param errorDetail
     *            The detail information about the error.
     * @return The real error data structure.
     */
    RTError getCompassError(int errorCode, JSONObject errorDetail) {
        return new RTError(HANDLE_COMPASS, errorCode, ERROR_MESSAGES, errorDetail);
    }

    @Override
    public HashMap<String, RTServiceInterface> createInterfaces() {
        HashMap<String, RTServiceInterface> result = new HashMap<String, RTServiceInterface>();
        result.put(HANDLE_COMPASS, new RTCompassInterface(this, this.mDomain));
        return result;
    }
}
