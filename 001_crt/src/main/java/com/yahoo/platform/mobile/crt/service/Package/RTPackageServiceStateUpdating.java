/*
 * Downloads and runs pre-apply transactions through a package updater, then moves to apply-pending
 * on success or to failed with the reason. Entering with no pre-apply rows goes straight to
 * apply-pending. Blocker calls pause the updater. The block is applied on entry when blockers
 * exist, and is toggled only when the set goes from zero to one or from one to zero while this
 * state is current. The updater is cleaned up on every leave.
 */
package com.yahoo.platform.mobile.crt.service.Package;

import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class RTPackageServiceStateUpdating extends RTAbstractPackageServiceState {
	
	private RTPackageUpdater mUpdater;
	/**
	 * A set, so adding the same call twice counts once and a single removal clears it.
	 */
	private HashSet<RTCall> mUpdateBlockers = new HashSet<RTCall>();  // calls blocking the update
	boolean mNetworkOffline = false;
	
	public RTPackageServiceStateUpdating(RTPackageService service, String name) {
		super(service, name);
		mUpdater = new RTPackageUpdater(service);
	}
	
	@Override
	public void onLeave(RTPackageServiceState nextState) {
		mUpdater.cleanup();
	}
		
	@Override
	public void onEnter(RTPackageServiceState previousState) {

		// Blockers added while another state was current take effect here, since addUpdateBlocker
		// only blocks when this state is current.
		if (mUpdateBlockers.size() > 0) 
			mUpdater.blockUpdate();
		else 
			mUpdater.unblockUpdate();

		mService.mDatabaseModel.getDBUpdateHandler().queryPreApplyUpdates(new 
			RTPackageDataModelCallbackFailedState(mService) {
			
			@Override
			public void onSuccess(JSONObject detail) {
				JSONArray array = detail.optJSONArray("result");
				// An empty list means there is nothing to download, so the apply step follows
				// directly.
				if (array.length() == 0) {
					changeToState(mService.mStateApplyPending);
					return;
				}
				
				// Called only when there is work to run, before the storage host is read.
				mService.checkSetup();
								
				String host = (String) mService.mPackagesConfigure.envConfigValueForKey("package_storage_server");
				mUpdater.executePreApplyTransactions(host, array, new RTPackageUpdater.Callback() {				
					@Override
					public void onSuccess(JSONObject detail) {
						changeToState(mService.mStateApplyPending);
					}
					
					@Override
					public void onFailure(JSONObject detail) {
						mService.mStateFailed.setFailureReason(detail);
						changeToState(mService.mStateFailed);
					}
				});
			}
		});
	}
	
	public void addUpdateBlocker(RTCall rtcall) {
		mUpdateBlockers.add(rtcall);
		// Only the first blocker changes anything; later ones just join the set.
		if (mService.mState == this && mUpdateBlockers.size() == 1) {
			mService.updateStateWatchers();
			mUpdater.blockUpdate();
		}
	}
	
	public void removeUpdateBlocker(RTCall rtcall) {
		boolean removed = mUpdateBlockers.remove(rtcall);
		// Removing a call that was never added is ignored silently, while the apply-pending state
		// logs the same case.
		if (removed && mService.mState == this && mUpdateBlockers.size() == 0) {
			mService.updateStateWatchers();
			mUpdater.unblockUpdate();
		}
	}
	
	@Override
	public JSONObject getWatchStatus() {
		JSONObject status = super.getWatchStatus();
		JSONArray blockers = new JSONArray();
		if (!mUpdateBlockers.isEmpty()) {
			JSONHelper.writeJONObject(status, "state", "blocked");
			for (RTCall call : mUpdateBlockers) {
				if (call.mParameters != null)
					blockers.put(call.mParameters.optString("name"));
			}
			JSONHelper.writeJONObject(status, "blockers", blockers);
			JSONHelper.writeJONObject(status, "blocked-state", "updating");
		}
		
		return status;
	}
		
}
