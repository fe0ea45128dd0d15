/*
 * Forwards the script-facing calls getAcceleration, watchAcceleration and cancelCall unchanged to
 * the RTAccelerometerService it was built with, after handing the service, IDL and domain to the
 * RTServiceInterface base.
 */
package com.yahoo.platform.mobile.ychromert.service.accelerometer;

import com.yahoo.platform.mobile.ychromert.RTDomain;
import com.yahoo.platform.mobile.ychromert.kernel.RTCall;
import com.yahoo.platform.mobile.ychromert.service.RTServiceInterface;

import org.json.JSONObject;

/**
 * Accelerometer : service interface
 *
 */
public class RTAccelerometerServiceInterface extends RTServiceInterface {
    /**
     * Set once in the constructor; every forwarding method calls through it.
     */
    private RTAccelerometerService mService;
    
    public RTAccelerometerServiceInterface(RTAccelerometerService service, JSONObject idl, RTDomain domain) {
        super(service, idl, domain);
        mService = service;
    }
    
    public void getAcceleration(RTCall call, JSONObject params){
    	mService.getAcceleration(call, params);
    }
    
    public void watchAcceleration(RTCall call, JSONObject params){
    	mService.watchAcceleration(call, params);
    }
    
	@Override
	public void cancelCall(RTCall call) {
		mService.cancelCall(call);
	}
	
}
