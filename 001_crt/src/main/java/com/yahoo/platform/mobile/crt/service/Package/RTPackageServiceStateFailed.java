/*
 * Logs the stored failure detail on entry, then removes the update transaction tables and returns
 * to idle whether that removal succeeds or fails. A plain callback is used here instead of the
 * failed-state one, so a cleanup failure only logs and cannot re-enter this state.
 */
package com.yahoo.platform.mobile.crt.service.Package;

import android.util.Log;

import org.json.JSONObject;

public class RTPackageServiceStateFailed extends RTAbstractPackageServiceState {
	
	protected static final String TAG = "RTPackageServiceStateFailed";
	
	private JSONObject mErrorDetail;
	
	public RTPackageServiceStateFailed(RTPackageService service, String name) {
		super(service, name);
	}

	@Override
	public void onEnter(RTPackageServiceState previousState) {
		Log.e(TAG, "Failed Update Package Error " + (mErrorDetail != null ? mErrorDetail.toString() : ""));
		mService.mDatabaseModel.getDBUpdateHandler().removeUpdatesTransactionsTables(new RTPackageDataModelCallback() {
			
			@Override
			public void onSuccess(JSONObject detail) {
				changeToState(mService.mStateIdle);
			}
			
			@Override
			public void onFailure(JSONObject detail) {
				Log.e(TAG, "Failed Update Package Error " + (detail != null ? detail.toString() : ""));
				changeToState(mService.mStateIdle);
			}
		});	
	}
		
	/**
	 * Read only on the next entry, so it must be set before switching to this state.
	 */
	public void setFailureReason(JSONObject detail) {
		mErrorDetail = detail;
	}

}
