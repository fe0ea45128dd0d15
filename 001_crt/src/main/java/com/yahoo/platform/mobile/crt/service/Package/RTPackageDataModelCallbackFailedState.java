package com.yahoo.platform.mobile.crt.service.Package;

import org.json.JSONObject;

/**
 * RTCallback class shortcut for RTPackageService internal use.
 * It's an callback that force RTPackageService change to FAILED service state.
 */
public abstract class RTPackageDataModelCallbackFailedState extends RTPackageDataModelCallback {
    private RTPackageService mService;

    public RTPackageDataModelCallbackFailedState(RTPackageService service) {
        mService = service;
    }

    /**
     * The failure reason is stored before the state change so the failed state already has it when
     * it is entered. Subclasses only need to implement onSuccess.
     */
    @Override
    public void onFailure(JSONObject detail) {
        mService.mStateFailed.setFailureReason(detail);
        mService.changeToState(mService.mStateFailed);
    }
}
