/*
 * Finishes an update by running three database steps in sequence, each started from the previous
 * step's success callback: cleaning packages for the snapshot, reloading the cached package info,
 * and removing the update transaction tables. When no setup group is set, web views are then
 * reloaded, skipping the contexts of calls registered to ignore the reload. The service then
 * returns to idle. A failing step hands off through the failed-state callback, so idle is not
 * reached from here on that path.
 */
package com.yahoo.platform.mobile.crt.service.Package;

import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class RTPackageServiceStateCompleted extends RTAbstractPackageServiceState {
	
	private JSONObject mCompleteInfo;
	/**
	 * A set, so registering one call repeatedly adds it only once.
	 */
	private HashSet<RTCall> mIgnoreApplyUpdateReloads = new HashSet<RTCall>();

	public RTPackageServiceStateCompleted(RTPackageService service, String name) {
		super(service, name);
	}

	@Override
	public void onEnter(RTPackageServiceState previousState) {
		mService.mDatabaseModel.getDBCleanHandler().cleanPackagesForSnapshot(mService.mSnapshotName, new 
				RTPackageDataModelCallbackFailedState(mService) {
			
			@Override
			public void onSuccess(JSONObject detail) {
				mService.mDatabaseModel.reloadCachePackagesInfo(new 
					RTPackageDataModelCallbackFailedState(mService) {
					
					@Override
					public void onSuccess(JSONObject detail) {
						mService.mDatabaseModel.getDBUpdateHandler().removeUpdatesTransactionsTables(new 
								RTPackageDataModelCallbackFailedState(mService) {
							
							@Override
							public void onSuccess(JSONObject detail) {
								if (mService.mSetupGroup == null) {
									reloadWebViews();
								}
								changeToState(mService.mStateIdle);
							}
						});
					}
				});
			}
		});
	}
	
	/**
	 * Set by the apply-pending state just before it switches here, and read only by
	 * getWatchStatus.
	 */
	public void setUpdateCompleteInfo(JSONObject detail) {
		mCompleteInfo = detail;
	}
	
	public void addIgnoreApplyUpdateReload(RTCall invokeCall) {
		mIgnoreApplyUpdateReloads.add(invokeCall);
	}
	
	public void removeIgnoreApplyUpdateReload(RTCall invokeCall) {
		mIgnoreApplyUpdateReloads.remove(invokeCall);
	}
	
	private void reloadWebViews() {
		// Several ignoring calls from one context collapse into one excluded context ID.
		Set<String> ignoreUpdateReloadContextIDs = new HashSet<String>();
		for (RTCall invokeCall : mIgnoreApplyUpdateReloads) {
			ignoreUpdateReloadContextIDs.add(invokeCall.mContextID);
		}
		mService.reloadAllWebViewsExcept(ignoreUpdateReloadContextIDs);
	}

	@Override
	public JSONObject getWatchStatus() {
		JSONObject status = super.getWatchStatus();
		if (mCompleteInfo != null) 
			JSONHelper.writeJONObject(status, "completed", mCompleteInfo);
		
		return status;
	}

}
