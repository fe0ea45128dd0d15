/*
 * Holds the package service in the apply step until every registered blocker call has been
 * removed, then asks the database apply handler to apply pending updates. On success it records a
 * non-empty snapshot tag on the service, passes the apply result to the completed state and
 * switches to it. Failures go through the shared failed-state callback. Blockers can be added at
 * any time, but a removal only triggers the apply when this state is current.
 */
package com.yahoo.platform.mobile.crt.service.Package;

import android.util.Log;

import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RTPackageServiceStateApplyPending extends RTAbstractPackageServiceState {
	
	private static final String TAG = "RTPackageServiceStateApplyPending";
	
	/**
	 * A list rather than a set, so a call added twice needs two removals before the apply can
	 * proceed.
	 */
	private List<RTCall> mApplyUpdatesBlockers = new ArrayList<RTCall>();  // calls blocking the apply of pending updates

	public RTPackageServiceStateApplyPending(RTPackageService service, String name) {
		super(service, name);
	}

	@Override
	public void onEnter(RTPackageServiceState previousState) {
		// With blockers present, entering does nothing; the removal of the last blocker starts the
		// apply instead.
		if (mApplyUpdatesBlockers.size() == 0)
			applyPending();
	}
	
	private void applyPending() {
		mService.mDatabaseModel.getDBApplyHandler().applyPendingUpdates(new 
			RTPackageDataModelCallbackFailedState(mService) {
			
			@Override
			public void onSuccess(JSONObject detail) {
				JSONObject status = detail.optJSONObject("result");
				String tag = detail.optString("tag");
				// optString yields an empty string for a missing key, so a reply without a tag
				// keeps the previous snapshot tag.
				if (!tag.isEmpty()) {
					mService.mSnapshotTag = tag;
				}
				mService.mStateCompleted.setUpdateCompleteInfo(status);
				changeToState(mService.mStateCompleted);
			}
		});
	}
	
	public void addApplyUpdatesBlocker(RTCall rtcall) {
		mApplyUpdatesBlockers.add(rtcall);
	}
	
	public void removeApplyUpdatesBlocker(RTCall rtcall) {
		boolean removed = mApplyUpdatesBlockers.remove(rtcall);
		if (!removed)
			Log.e(TAG, "Unknown blocker invokeID = " + rtcall.mInvokeID);
		else if (mService.mState == this && mApplyUpdatesBlockers.size() == 0) {
			mService.updateStateWatchers();
			applyPending();
		}
	}
	
	@Override
	public JSONObject getWatchStatus() {
		JSONObject status = super.getWatchStatus();
		JSONArray blockers = new JSONArray();

		if (!mApplyUpdatesBlockers.isEmpty()) {
			JSONHelper.writeJONObject(status, "state", "blocked");
			for (RTCall call : mApplyUpdatesBlockers) {
				if (call.mParameters != null)
					blockers.put(call.mParameters.optString("name"));
			}
			JSONHelper.writeJONObject(status, "blockers", blockers);
			JSONHelper.writeJONObject(status, "blocked-state", "apply");
		}
		
		return status;
	}
	
}
