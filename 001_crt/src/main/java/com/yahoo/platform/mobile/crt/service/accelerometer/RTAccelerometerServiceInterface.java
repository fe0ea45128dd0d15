/*
 * A thin front for RTAccelerometerService: get, watch and cancel each forward their call and
 * parameters unchanged to the service supplied at construction.
 */
package com.yahoo.platform.mobile.crt.service.accelerometer;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;

import org.json.JSONObject;

/**
 * RTAccelerometerService interface.
 */
public class RTAccelerometerServiceInterface extends RTServiceInterface {
	
	private RTAccelerometerService mService;
	
	public RTAccelerometerServiceInterface(RTAccelerometerService service, RTDomain domain) {
		super(service, domain);
		mService = service;
	}

	public void getAcceleration(RTCall call, JSONObject params) {
		mService.getAcceleration(call, params);
	}

	public void watchAcceleration(RTCall call, JSONObject params) {
		mService.watchAcceleration(call, params);
	}

	/**
	 * Cancelling drops the request from the service, which may also unregister the sensor.
	 */
	@Override
	public void cancelCall(RTCall call) {
		mService.cancelCall(call);
	}
}
