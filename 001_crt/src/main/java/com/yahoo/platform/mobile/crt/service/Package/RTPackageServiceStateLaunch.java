/*
 * Initialises the package data model on launch, passing whether this is a first launch and whether
 * the app database was already created. On success it leaves safe mode, stores the returned
 * snapshot tag, records the database as created and moves to updating.
 */
package com.yahoo.platform.mobile.crt.service.Package;

import com.yahoo.platform.mobile.crt.service.Package.database.RTPackageDBInitHandler;

import org.json.JSONObject;

public class RTPackageServiceStateLaunch  extends RTAbstractPackageServiceState {
		
	RTPackageServiceStateLaunch(RTPackageService service, String name) {
		super(service, name);
	}

	/**
	 * Entry point for this state, called directly instead of through onEnter.
	 */
	public void init(boolean bFirstTimeLaunch)  {
		boolean isDBCreated =  mService.mPackagesConfigure.getAppDatabaseCreated();		
		RTPackageDBInitHandler initHandler = mService.mDatabaseModel.getDBInitHandler();
		
		RTPackageDataModelCallback cbInitDataModel = new RTPackageDataModelCallbackFailedState(mService) {             
			
			@Override
			public void onSuccess(JSONObject detail) {
				mService.mSafeMode = false;
				mService.mSnapshotTag = detail.optString("tag");
				mService.mPackagesConfigure.setAppDatabaseCreated(true);
				changeToState(mService.mStateUpdating);
			}
		};
		initHandler.initDataModel(bFirstTimeLaunch, isDBCreated, cbInitDataModel);
	}
	
}
