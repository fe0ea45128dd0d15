package com.yahoo.platform.mobile.crt.service.testservice;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RTTestServiceInterface extends RTServiceInterface {
/*  In this Interface, each function must do:
 *  1. Translate the json parameters into java types and use (or called) the corresponding methods in service
 *  2. Organize the returned value if neccessary, then invoke the completion
 */
	private RTTestService mService = null;

	//There are two constructors for this class. One takes two parameters, the other takes one.
	public RTTestServiceInterface(RTTestService service, RTDomain domain) {
		super(service, domain);
		mService = service;
	}

	public RTTestServiceInterface(RTTestService service) {
		super(service);
		mService = service;
	}

	/*
	 * The interface functions are implemented in this way:
	 * 1. 2 parameters, RTCall and JSONObject
	 * 2. There is no return value. The return value will be defined and returned through onComplete(RTCallResult result)
	 *    of the call's callback
	 */

	   /**
     * To enable services in RTTestService
     * @param args contains a list of services(each service is represented by a String) that need to be enabled
     * @param rtcall
     * e.g. {"services":["service1", "service2"]}
     */
	public void enableTest(RTCall rtcall, JSONObject args) {
	        //get the arrays from the JSONObject
	        JSONArray son = new JSONArray();
	        // A missing or non-array "services" value becomes an empty list, which the service
	        // reports as SERVICES_ARRAY_EMPTY.
	        JSONArray services = args.optJSONArray(RTTestService.kRTTestServicesArg);
	        if (services != null) {
	            son = services;
	        }

	        List<String> serviceid = new ArrayList<String>();
	        // get the single elements in Array and transfer to list
	        for (int i = 0 ; i < son.length(); i++) {
	            // optString turns non-string elements into text and missing ones into an empty
	            // string, so each element still yields a list entry.
	            String s = son.optString(i);
	            serviceid.add(s);
	        }

	        //invoke service's enable function.
	        mService.enableTest(serviceid, rtcall);
	}

	/**
     * get the enable services under the testService
     * @param rtcall
     * @param args, null
     */
	public void enabledServices(RTCall rtcall, JSONObject args) {
		// args is ignored; the result depends only on the call's context ID.
		mService.enabledServices(rtcall);
	}

	//need to add this function for process cancelCall
	@Override
	public void cancelCall(RTCall call) {
			// The service acts only on enableTest calls and ignores the rest.
			mService.cancelCall(call);
	}
}
