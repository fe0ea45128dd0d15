package com.yahoo.platform.mobile.ychromert.service.accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.yahoo.platform.mobile.ychromert.RTAtomic;
import com.yahoo.platform.mobile.ychromert.RTError;
import com.yahoo.platform.mobile.ychromert.RTGroup;
import com.yahoo.platform.mobile.ychromert.dispatch.RTTask;
import com.yahoo.platform.mobile.ychromert.kernel.RTCall;
import com.yahoo.platform.mobile.ychromert.kernel.RTCallResult;
import com.yahoo.platform.mobile.ychromert.kernel.RTHandle;
import com.yahoo.platform.mobile.ychromert.kernel.RTKernel;
import com.yahoo.platform.mobile.ychromert.service.IDL.RTAccelerometerServiceIDL;
import com.yahoo.platform.mobile.ychromert.service.RTIDLCreator;
import com.yahoo.platform.mobile.ychromert.service.RTService;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RTAccelerometerService will return acceleration of X, Y, Z.
 */
public class RTAccelerometerService extends RTService {

    private static final String TAG = "RTAccelerometerService";

    // -------------------
    // Inner Enum, Class
	// -------------------
    enum SensorStatus {
		/**
		 * Goes back to IDLE when the last pending request is removed, and the listener is
		 * unregistered at the same point.
		 */
		STATUS_IDLE, // waiting for next request to start listen.
		STATUS_INITIALIZING, // after start listen, before first event.
		STATUS_LISTENING, // after first event arrived.
	}
    
    // Here only save force parameter.
    private static class Req {
    	// whether need listen on -- for watchXXX API.
    	boolean ifListen; 
    	
    	Req(boolean _ifListen) {
    		ifListen = _ifListen;
    	}
    }
    
    class EventWrap {
        float[] values = new float[3]; // received data
    	long timestamp;  // timestamp of receiving data,
    }
    
    // -------------------
    // Service IDs, Error Constants
	// -------------------
    /** Service id for accelorometer service */ 
    public static final String HANDLE_ACCELEROMETER = "sAccelerometer";
    /** Internal error code */
    public static final int ERR_INTERNAL               = -1;
    /** Sensor is not ready */
    public static final int ERR_NO_SENSOR              = 1;
    
    /**
     * Indexed by error code: index 1 is ERR_NO_SENSOR. ERR_INTERNAL is -1 and has no entry here.
     */
    private static final String[] ERROR_MESSAGES = {
            "no error", // ERR_NO_ERROR
            "Accelerometer hardware not available on device.", // ERR_NO_SENSOR
    };

	// -------------------
    // Configuration of function
	// -------------------
    // system consider listen X, Y, Z on all not changed, when there is 
    // delta between last event and previous one, then there should be some userAction.
    private static final float NOISE = 0;
    // event only updated true userAction, according to MIN_INTERVAL. 
    private static final long MIN_INTERVAL = 16L;
    
    private static final String KEY_X			= "x";
    private static final String KEY_Y			= "y";
    private static final String KEY_Z			= "z";
    private static final String KEY_TIMESTAMP	= "timestamp";

	// -------------------
    // Internal member
	// -------------------
    private SensorManager mManager;
    private Sensor mSensor;
    private HashMap<RTCall, Req> mReqList;
	private RTAccelerometerServiceInterface mInterface;
    private RTHandle mHandle;
    private Listener mListener;
    @RTAtomic
    private volatile SensorStatus mStatus; // now Sensor's status: init, listening, idle.
    /**
     * Holds the last reading received, notified or not. It is compared against the next reading
     * and returned to new requests while the service is LISTENING.
     */
    private float[] mAcceleration; // last acceleration coz send.
    private long mLastTimestamp;
    private long mLastNotifyTimestamp; // timestamp of last reading notified.
    
    public RTAccelerometerService() {
        mManager = (SensorManager) sEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        mSensor = mManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mListener = new Listener();
        mReqList = new HashMap<RTCall, Req>();
        
        mAcceleration = new float[3];
        
        JSONObject idl = RTIDLCreator.createIDLWithString(RTAccelerometerServiceIDL.accelerometerServiceIDLString);
        mInterface = new RTAccelerometerServiceInterface(this, idl, mDomain);
        mHandle = new RTHandle(mInterface, null);
        
        mStatus = SensorStatus.STATUS_IDLE;
    }
    

    @Override
    public String getID() {
        return HANDLE_ACCELEROMETER;
    }

    @Override
    protected void enterSetup(EnumSet<RTKernel.RTServiceSetupFlag> runningFlags, RTGroup group) {
    	
    }
    
    @Override
    public RTHandle getMainInterfaceHandle() {
        return mHandle;
    }
    
    // ------------------------------
    // Implement for JS interface
    // ------------------------------
    
    /**
     * Get current acceleration along the x, y, and z axes.
     * @param call
     * @param params
     */
    public void getAcceleration(RTCall call, JSONObject params) { 
    	requireAcceleration(call, false);
    }
    
    /**
     * watch current acceleration along the x, y, and z axes.
     * @param call
     * @param params
     */
    public void watchAcceleration(RTCall call, JSONObject params) {
    	requireAcceleration(call, true);
    }
    /**
     * cancel call for watchAccelerometer. 
     * @param call
     */
    public void cancelCall(RTCall call) { 
    	// The request is removed before tryStopListener, so cancelling the last watcher stops the
    	// sensor.
    	mReqList.remove(call);
    	RTCallResult result = new RTCallResult(); 
    	call.mCallback.onComplete(result);
    	
    	tryStopListener();
    }

    // ------------------------------
    // Implement for really gets data and callbacks. 
    // ------------------------------
    // If start listen here, need stop it here.
    private void requireAcceleration(RTCall call, boolean ifListen) {
    	// check if the device has an accelerometer.
    	if (mSensor == null) {
    		// If the device has no accelerometer, values are null, so the result is a failure with
    		// ERR_NO_SENSOR.
    		call.mCallback.onComplete(getResult(null, 0L));
    		return;
    	}
    	
    	// if has data listened, return latest acceleration.
    	if (mStatus == SensorStatus.STATUS_LISTENING) {
    		// here should preserve same object. If send to JS, create new one.
    		call.mCallback.onComplete(getResult(mAcceleration, mLastTimestamp));
    		
    		// A one-shot get is answered from the cached value at once. A watch also gets the
    		// cached value, and then stays registered for later updates.
    		if (!ifListen)
    			return;
    	}
    	
    	// if no data listened, wait data come.
		mReqList.put(call, new Req(ifListen));

		// The listener is registered only on the move from IDLE. Any later requests join the
		// existing registration.
		if (mStatus == SensorStatus.STATUS_IDLE) { 
			mStatus = SensorStatus.STATUS_INITIALIZING;
			mManager.registerListener(mListener, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
		}
    }


    RTError getAccelerometerError(int errorCode, JSONObject errorDetail) {
		return new RTError(HANDLE_ACCELEROMETER, errorCode, ERROR_MESSAGES, errorDetail);
	}
    
    /**
     * Passing values as null means there is no sensor, and the result is a failure. A JSON error
     * becomes an ERR_INTERNAL failure.
     */
    private RTCallResult getResult(float[] values, long timestamp) {
    	RTCallResult ret = new RTCallResult();
    	JSONObject value = new JSONObject();
    	
    	try {
    		if (values == null) {
    			RTError error = getAccelerometerError(ERR_NO_SENSOR, null);
    			ret.mResultName = "failure";
    			value = error.createErrorJSONObject();
    		} else {
	    		ret.mResultName = "success";
	    		
	    		value.put(KEY_X, values[0]);
	    		value.put(KEY_Y, values[1]);
	    		value.put(KEY_Z, values[2]);
	    		value.put(KEY_TIMESTAMP, timestamp);
    		}
    	} catch (JSONException e) {
    		ret.mResultName = "failure";
    		RTError error = getAccelerometerError(ERR_INTERNAL, null);
    		value = error.createErrorJSONObject();
    		Log.e(TAG, "getResult() : exception-" + e);
    	}
    	// This one result object is shared by every pending call in a notification round.
    	ret.mResultValue = (value);
    	return ret;
    }
    
    private void notifyAcceleration(EventWrap eventWrap) {
    	float[] values = eventWrap.values;
    	RTCallResult result = getResult(values, eventWrap.timestamp);
    	mLastNotifyTimestamp = eventWrap.timestamp;
    	
		// The iterator's own remove is used, so one-shot requests can be dropped while the loop is
		// running without a ConcurrentModificationException.
		Iterator<RTCall> it = mReqList.keySet().iterator();
		Log.i(TAG, "onSensorChanged() : x =" + values[0] + ", y=" + values[1] + ", z=" + values[2]
				+ ", timestamp = " + eventWrap.timestamp);
		while(it.hasNext()) {
			RTCall call = it.next();
			Req req = mReqList.get(call);
			call.mCallback.onComplete(result);
			if (!req.ifListen)
				it.remove();
		} 
    }
    
    private void tryStopListener() {
    	// no pendging request, stop sensor listener.
		if (mReqList.isEmpty()) {
			mManager.unregisterListener(mListener);
			mStatus = SensorStatus.STATUS_IDLE;
		}

    }
    class Listener implements SensorEventListener {
    	
    	@Override
    	public void onAccuracyChanged(Sensor sensor, int accuracy) {
    		
    	}

    	/**
    	 * Runs on the sensor callback thread. The event is handed off to the service's task loop.
    	 */
    	@Override
    	public void onSensorChanged(SensorEvent event) {
    		// sensor unregistered, no need call
			if (mStatus == SensorStatus.STATUS_IDLE) { 
				return; 
			}

			// copy data, decrease lock when handle data. dispatch to own handle loop, reduce time has lock.
    		AsyncExecute(new RTTask(RTAccelerometerService.this, event) {
    	    	// copy info
        		EventWrap event; 
        		
        		@Override
        		protected void initParams(Object... params) {
        			// The values are copied because the system may reuse the SensorEvent after the
        			// callback returns.
        			SensorEvent event = (SensorEvent) params[0];
        			this.event = new EventWrap();
        			this.event.values[0] = event.values[0];
        			this.event.values[1] = event.values[1];
        			this.event.values[2] = event.values[2];
        			// The timestamp is taken from the wall clock in milliseconds, not from the
        			// event's own timestamp, so the comparison with MIN_INTERVAL is in ms.
        			this.event.timestamp = System.currentTimeMillis();
        		}
        		
    			@Override
    			public void run() {
    				float[] dValues = {0, 0, 0};
    				
    				if (mStatus == SensorStatus.STATUS_INITIALIZING) {
    					// The first event is always delivered, with no noise or interval check.
    					// tryStopListener then unregisters if only one-shot gets were waiting.
    					mStatus = SensorStatus.STATUS_LISTENING;
    					// when first listen, callback data.
    					notifyAcceleration(this.event);
    					tryStopListener();
    				} else { // STATUS == SensorStatus.STATUS_LISTENING, when 2 data is. 
   						dValues[0] = this.event.values[0] - mAcceleration[0];
    					dValues[1] = this.event.values[1] - mAcceleration[1];
    					dValues[2] = this.event.values[2] - mAcceleration[2];
    					
    					boolean isNoise = (Math.abs(dValues[0]) > NOISE || Math.abs(dValues[1]) > NOISE || Math.abs(dValues[2]) > NOISE) ? false : true;
    					
    					// here check data is not noise, callback.
    					if ( !isNoise && (this.event.timestamp - mLastNotifyTimestamp) >= MIN_INTERVAL) {
    						notifyAcceleration(this.event);
    						tryStopListener();
    					}
    				}
    				
    				// The cache is updated even when a reading is filtered out. The interval is
    				// measured from the last reading notified, which is tracked separately.
    				mAcceleration[0] = this.event.values[0];
	 				mAcceleration[1] = this.event.values[1];
	 				mAcceleration[2] = this.event.values[2];
	 				mLastTimestamp = this.event.timestamp;
    			}
    		});
    	}
    	
    }
}
