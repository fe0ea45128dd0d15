/*
 * Forwards the runtime's getHeading, watchHeading and cancelCall requests to the RTCompassService
 * it was built with, without reading the JSON parameters.
 */
package com.yahoo.platform.mobile.ychromert.service.compass;

import com.yahoo.platform.mobile.ychromert.RTDomain;
import com.yahoo.platform.mobile.ychromert.kernel.RTCall;
import com.yahoo.platform.mobile.ychromert.service.RTServiceInterface;

import org.json.JSONObject;

public class RTCompassInterface extends RTServiceInterface {

    private RTCompassService mService = null;

    public RTCompassInterface(RTCompassService service, JSONObject idl, RTDomain domain) {
        super(service, idl, domain);
        mService = service;
    }

    public void getHeading(RTCall call, JSONObject parameters) {
        mService.getHeading(call);
    }

    public void watchHeading(RTCall call, JSONObject parameters) {
        mService.watchHeading(call);
    }

    /**
     * Cancelling removes the call from the service's pending map, and the service stops the sensor
     * once no calls remain.
     */
    @Override
    public void cancelCall(RTCall call) {
        mService.cancelCall(call);
    }
}
