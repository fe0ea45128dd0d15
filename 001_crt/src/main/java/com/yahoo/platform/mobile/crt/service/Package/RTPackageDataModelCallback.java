/*
 * Receives a JSON detail through either onSuccess or onFailure.
 */
package com.yahoo.platform.mobile.crt.service.Package;

import org.json.JSONObject;

public abstract class RTPackageDataModelCallback {
    public abstract void onSuccess(JSONObject detail);
    public abstract void onFailure(JSONObject detail);
}
