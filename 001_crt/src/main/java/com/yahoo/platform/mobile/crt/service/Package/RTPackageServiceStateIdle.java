/*
 * Waits before starting the next update cycle. After launch it uses the initial query wait, and
 * otherwise the update query interval, both read from the environment config. When the delay
 * elapses it asks whether a full update is required, moving to started if so or to the query state
 * if not.
 */
package com.yahoo.platform.mobile.crt.service.Package;

import com.yahoo.platform.mobile.crt.dispatch.RTTask;

import org.json.JSONObject;

public class RTPackageServiceStateIdle extends RTAbstractPackageServiceState {

	public RTPackageServiceStateIdle(RTPackageService service, String name) {
		super(service, name);
	}

	@Override
	public void onEnter(RTPackageServiceState previousState) {
		super.onEnter(previousState);
		
		int delaySeconds = 0;
		if (previousState == mService.mStateLaunch) { // special initialQuery 
			delaySeconds = (Integer)mService.mPackagesConfigure.envConfigValueForKey("initialQueryWaitSeconds");
		}
		else {
			delaySeconds = (Integer)mService.mPackagesConfigure.envConfigValueForKey("updateQueryIntervalSeconds");
		}
		// converted to milliseconds
		delaySeconds *= 1000;
		// A configured value of zero or less schedules nothing, leaving the service idle until
		// some other call changes state.
		if (delaySeconds > 0) {
			RTTask task = new RTTask(mService) {
				@Override
				public void run() {
					mService.mDatabaseModel.getDBUpdateHandler().isFullUpdateRequired(new
						RTPackageDataModelCallbackFailedState(mService) {
						@Override
						public void onSuccess(JSONObject detail) {
							if (detail.optBoolean("result"))
								changeToState(mService.mStateStarted); 
							else 
								changeToState(mService.mStateQueryUpdate);
						}
					});
				}
			};
			mService.asyncExecuteDelay(task, delaySeconds);
		}	
	}
	
}
