/*
 * Serves accelerometer readings to kernel calls, either as a single read or as a watch that
 * continues until it is cancelled. Requests go through requireAcceleration and are kept in
 * mReqList. The first request registers a sensor listener and moves mStatus from idle to
 * initializing. Each sensor event is copied and handed to an async task. That task delivers the
 * first reading to every request, and later readings only when they differ from the cached one and
 * arrive at least MIN_INTERVAL ms after the last delivery. One-shot requests are dropped after one
 * result, and once none remain the listener is unregistered and the status returns to idle.
 */
package com.yahoo.platform.mobile.crt.service.accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.yahoo.platform.mobile.crt.RTAtomic;
import com.yahoo.platform.mobile.crt.RTError;
import com.yahoo.platform.mobile.crt.RTGroup;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;
import com.yahoo.platform.mobile.crt.service.IDL.RTAccelerometerServiceIDL;
import com.yahoo.platform.mobile.crt.service.RTService;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/** Provide accelerometer sensor data. */
public class RTAccelerometerService extends RTService {

	private static final String TAG = "RTAccelerometerService";

	/** Accelerometer service handle. */
	public static final String HANDLE_ACCELEROMETER = "sAccelerometer";

	/** Internal error. */
	public static final int ERR_INTERNAL = -1;
	/** No accelerometer hardware.*/
	public static final int ERR_NO_SENSOR = 1;
	
	/**
	 * Entry 1 holds the text for ERR_NO_SENSOR, whose code is 1.
	 */
	private static final String[] ERROR_MESSAGES = {
        "no error",
        "Accelerometer hardware not available on device.",
	};

	/**
	 * With a threshold of zero, any change on any axis counts as movement, so only a reading
	 * identical to the cached one is treated as noise.
	 */
	private static final float NOISE = (float) 0.0;
	/**
	 * Minimum gap in milliseconds between two delivered readings, measured on the wall-clock
	 * stamps set in initParams.
	 */
	private static final long MIN_INTERVAL = 16;
	
	private static final String KEY_X = "x";
	private static final String KEY_Y = "y";
	private static final String KEY_Z = "z";
	private static final String KEY_TIMESTAMP = "timestamp";
	
	/**
	 * One pending request: ifListen true marks a watch that stays until cancelled, and false marks
	 * a one-shot read that is removed after its first result.
	 */
	private static class Req {
		boolean ifListen;
		Req(boolean ifListen) {
			this.ifListen = ifListen;
		}
	}

	/**
	 * IDLE means the listener is unregistered; INITIALIZING means it is registered but no reading
	 * has arrived, so requests wait; LISTENING means mAcceleration holds a valid reading.
	 */
	enum SensorStatus {
		STATUS_IDLE,
		STATUS_INITIALIZING,
		STATUS_LISTENING;
	}

	private SensorManager mManager =
		(SensorManager) sEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	/**
	 * Null when the device has no accelerometer, in which case requireAcceleration fails every
	 * call at once.
	 */
	private Sensor mSensor = mManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	private Listener mListener = new Listener();
	
	/** List of current requests for acceleration data. */
	private HashMap<RTCall, Req> mReqList = new HashMap<RTCall, Req>();

	/** Current acceleration. */
	private float [] mAcceleration = new float[3];
	/** Timestamp of this reading. */
	private long mLastTimestamp;
	/** Timestamp of the last reading notified. */
	private long mLastNotifyTimestamp;
	/** Current status of accelerometer. */
	@RTAtomic
    private volatile SensorStatus mStatus = SensorStatus.STATUS_IDLE;

	/** Create the accelerometer service. */
	public RTAccelerometerService() {
		super(HANDLE_ACCELEROMETER, RTAccelerometerServiceIDL.accelerometerServiceIDLString);
	}

	@Override
	public HashMap<String, RTServiceInterface> createInterfaces() {
		HashMap<String, RTServiceInterface> map = new HashMap<String, RTServiceInterface>();
		// Only one interface is exposed, and it uses the same handle as the service.
		map.put(HANDLE_ACCELEROMETER, new RTAccelerometerServiceInterface(this, mDomain));

		return map;
	}

	@Override
	protected void enterSetup(EnumSet<RTKernel.RTServiceSetupFlag> flags, RTGroup resumeGroup) {
	}
	
	/**
	 * Service entrypoint to get acceleration.
	 * @param call is the call object.
	 * @param params are the call parameters (none).
	 */
	public void getAcceleration(RTCall call, JSONObject params) {
		boolean ifListen = false;
		requireAcceleration(call, ifListen);
	}
	
	/**
	 * Service entrypoint to set up a watch for acceleration.
	 * @param call is the call object.
	 * @param params are the call parameters (none).
	 */
	public void watchAcceleration(RTCall call, JSONObject params) {
		boolean ifListen = true;
		requireAcceleration(call, ifListen);
	}

	/** Cancel a call. */
	public void cancelCall(RTCall call) {
		mReqList.remove(call);
		tryStopListener();
	}

	private void requireAcceleration(RTCall call, boolean ifListen) {
		if (mSensor == null) {
			call.mCallback.onComplete(getResult(null, 0));
			return;
		}

		// While listening, the cached reading answers at once; a one-shot call is then finished,
		// while a watch still joins the list to receive later readings.
		if (mStatus == SensorStatus.STATUS_LISTENING) {
			call.mCallback.onComplete(getResult(mAcceleration, mLastTimestamp));
			if (!ifListen) return;
		}
		
		mReqList.put(call, new Req(ifListen));
		
		// Only the first request registers the listener; requests that arrive during initializing
		// just wait for the first reading.
		if (mStatus == SensorStatus.STATUS_IDLE) {
			mStatus = SensorStatus.STATUS_INITIALIZING;
			mManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
		}
	}

	/**
	 * A null values array stands for a missing sensor and yields a failure result carrying the
	 * ERR_NO_SENSOR error; otherwise x, y, z and the timestamp go into a success result.
	 */
	private RTCallResult getResult(float [] values, long timestamp) {
		RTCallResult ret = new RTCallResult();
		JSONObject jo = new JSONObject();
		if (values == null) {
			RTError err = getAccelerometerError(ERR_NO_SENSOR, null);
			ret.mResultName = "failure";
			jo = err.createErrorJSONObject();
		} else {
			ret.mResultName = "success";
			JSONHelper.writeJONObject(jo, KEY_X, values[0]);
			JSONHelper.writeJONObject(jo, KEY_Y, values[1]);
			JSONHelper.writeJONObject(jo, KEY_Z, values[2]);
			JSONHelper.writeJONObject(jo, KEY_TIMESTAMP, timestamp);
		}

		ret.mResultValue = jo;
		return ret;
	}

	private void notifyAcceleration(EventWrap event) {
			
		float [] values = event.values;
		RTCallResult ret = getResult(values, event.timestamp);
		// The MIN_INTERVAL gap for the next delivery is measured from this stamp.
		mLastNotifyTimestamp = event.timestamp;

		// Every request receives the same result object, and one-shot entries are removed through
		// the iterator so the map can shrink during the loop.
		Iterator<RTCall> it = mReqList.keySet().iterator(); 
		Req req;
        Log.i(TAG, "onSensorChanged() : x =" + values[0] + ", y=" +  values[1] + ", z=" + values[2]
                +  ", timestamp = " + event.timestamp);
		while (it.hasNext()) {
			RTCall call = it.next(); 
			req = mReqList.get(call);

			call.mCallback.onComplete(ret);

			if (!req.ifListen) {
				it.remove();
			}
		}
	}

	/**
	 * Runs after each delivery and each cancel, but stops the sensor only when no request is left,
	 * so one remaining watch keeps it running.
	 */
	private void tryStopListener() {
		if (mReqList.isEmpty()) {
			mManager.unregisterListener(mListener);
			mStatus = SensorStatus.STATUS_IDLE;
		}
	}

	RTError getAccelerometerError(int internalError, JSONObject errorDetail) {
		 return new RTError(HANDLE_ACCELEROMETER, internalError, ERROR_MESSAGES, errorDetail);
	}
	
	class EventWrap
	{
		float[] values = new float[3];
		long timestamp;
	}

	class Listener implements SensorEventListener {
		
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		public void onSensorChanged(final SensorEvent event) {

			// Events that arrive after the listener has been unregistered are ignored.
			if (mStatus == SensorStatus.STATUS_IDLE) return;

			asyncExecute(new RTTask(RTAccelerometerService.this, event) {

				EventWrap event;

				@Override
				protected void initParams(Object... params) {
					// The values are copied out of the SensorEvent so the queued task does not
					// depend on the event object after the callback returns.
					SensorEvent se = (SensorEvent) params[0];
					
					event = new EventWrap();
					event.values[0] = se.values[0];
					event.values[1] = se.values[1];
					event.values[2] = se.values[2];
					// The stamp is wall-clock milliseconds rather than the event's own timestamp,
					// and it is what clients receive and what MIN_INTERVAL is checked against.
					event.timestamp = System.currentTimeMillis();
				}
				
				@Override
				public void run() {
					float [] diff = new float[] {0, 0, 0};
					// The first reading after registration is always delivered, with no noise or
					// interval check, and it switches the service to listening.
					if (mStatus == SensorStatus.STATUS_INITIALIZING) {
						mStatus = SensorStatus.STATUS_LISTENING;
						notifyAcceleration(event);
						tryStopListener();
					} else {
						diff[0] = event.values[0] - mAcceleration[0];
						diff[1] = event.values[1] - mAcceleration[1];
						diff[2] = event.values[2] - mAcceleration[2];

						boolean noise = true;
						if (Math.abs(diff[0]) > NOISE || Math.abs(diff[1]) > NOISE
								|| Math.abs(diff[2]) > NOISE) {
							noise = false;
						}
						
						// Example: last delivered stamp 1000, new stamp 1010 gives 10 < 16, so the reading
						// is dropped even though it changed.
						if (!noise
								&& (event.timestamp - mLastNotifyTimestamp >= MIN_INTERVAL)) {
							notifyAcceleration(event);
							tryStopListener();
						}
					}

					// The cache is refreshed even for dropped readings, so the next diff is
					// measured from the newest reading; the interval runs from the last delivered one.
					mAcceleration[0] = event.values[0];
					mAcceleration[1] = event.values[1];
					mAcceleration[2] = event.values[2];
					mLastTimestamp = event.timestamp;
				}
			});
		}
	}
}
