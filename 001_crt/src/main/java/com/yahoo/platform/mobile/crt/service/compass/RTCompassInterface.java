/*
 * Exposes the compass service to callers: each call method passes the RTCall straight to
 * RTCompassService, which owns the sensor and the list of pending get and watch calls; the JSON
 * params are not read.
 */
package com.yahoo.platform.mobile.crt.service.compass;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;

import org.json.JSONObject;

public class RTCompassInterface extends RTServiceInterface {
    private RTCompassService mService = null;

    public RTCompassInterface(RTCompassService service, RTDomain domain) {
        super(service, domain);
        mService = service;
    }

    public void getHeading(RTCall call, JSONObject params) {
        mService.getHeading(call);
    }

    public void watchHeading(RTCall call, JSONObject params) {
        mService.watchHeading(call);
    }

    @Override
    public void cancelCall(RTCall call) {
        mService.cancelCall(call);
    }

}
