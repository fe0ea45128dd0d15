/*
 * Runs a full or fast update request. It reads the subscribed and local package lists from the
 * database, sends both with the snapshot name, tag and local version to the URL for the chosen
 * mode, and parses the reply on the service's executor. A reply with no errors array, received on
 * the success path, is written into the transaction table and the service moves to updating.
 * Reported errors are passed to the service. A fast request refused with cannot_update starts
 * again as a general update, and every other failure returns to idle.
 */
package com.yahoo.platform.mobile.crt.service.Package;

import android.util.Log;

import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.network.http.RTHttpResponse;
import com.yahoo.platform.mobile.crt.network.http.RTHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class RTPackageServiceStateStarted extends RTAbstractPackageServiceState {

	private static final String TAG = "RTPackageServiceStateStarted";

	private JSONArray mRequiredPackages;

	public RTPackageServiceStateStarted(RTPackageService service, String name) {
		super(service, name);
	}
	
	/**
	 * Both arrays come from the two database queries in doUpdate and are null if the result key
	 * was missing there.
	 */
	private void doUpdateRequest(JSONArray requiredPackages, JSONArray localPackages, final boolean fastUpdate) {
		final RTPackageUpdateRequest request = new RTPackageUpdateRequest(mService.mSnapshotName,
				mService.mSnapshotTag, mService.mLocalVersion);
		
		request.setFastUpdate(fastUpdate);
		request.setRequiredPackages(requiredPackages);	
		request.setLocalPackages(localPackages);		
		// The config key chooses the endpoint, so fast and general updates can be sent to
		// different URLs.
		String url = (String)mService.mPackagesConfigure.envConfigValueForKey(fastUpdate ? "fast_update_request" : "update_request");
		request.makeRequest(url, new RTHttpResponseHandler() {			
			@Override
			public void onSuccess(final RTHttpResponse response) {			
				// Success and failure share checkResponse; a null exception marks the success
				// path.
				checkResponse(null, response);
			}
			
			// Either argument may be null, and each part is appended only when present.
			private void failUpdate(Throwable e, String result) {
				String errorString = e != null ? "exception " + e.getMessage() : "";
				errorString += (result != null ? "result " + result : "");
				Log.e(TAG, "Failed to start update " + request.toString() + " with " + errorString);
				changeToState(mService.mStateIdle);				
			}
			
			private void checkResponse(final Throwable e, final RTHttpResponse response) {
				mService.asyncExecute(new RTTask(mService) {
					public void run() {
						// A failure with no response leaves no body to inspect.
						if (response == null) {
							failUpdate(e, null);
							return;
						}
						String responseStr;
						JSONObject result = null;
						try {					
							responseStr = new String(response.getBody(), "UTF-8");
							result = new JSONObject(responseStr);
						}
						catch (Exception e1) {
							failUpdate(e1, null);
							return;
						}						
						
						// The errors array is checked before the exception, so server-reported
						// errors take priority even on the HTTP failure path.
						JSONArray errors = result.optJSONArray("errors");
						if (errors != null) {
							mService.reportUpdateErrors(errors);
							// let's check if we are getting cannot-update for fastUpdate request, if so let's retry as normal
							JSONObject error = errors.optJSONObject(0);
							String errorType = null;
							if (error != null) {
								errorType = error.optString("type");
							}

							// A fast update refused with cannot_update is retried as a general
							// update; a general request getting the same error fails to idle.
							if (fastUpdate && errorType != null && errorType.equals("cannot_update")) {
								Log.i(TAG, "RESTARTING update as general due to fast update error with request " + request.toString() + " and result " + result.toString());
								// The retry re-reads both package lists from the database before
								// sending the general request.
								doUpdate(false);
							} else {
								failUpdate(e, result.toString());
							}
						}
						else if (e == null) {
							// Reached only from onSuccess, with no exception and no errors array.
							mService.mDatabaseModel.getDBUpdateHandler().updateTransactionsTable(result, new 
								RTPackageDataModelCallbackFailedState(mService) {								
								@Override
								public void onSuccess(JSONObject detail) {
									changeToState(mService.mStateUpdating);
								}
							});
						}
						else {
							// An HTTP failure whose body parsed but held no errors array still
							// returns to idle.
							failUpdate(e, result.toString());
						}										
					}
				});			
			}
			@Override
			public void onFailure(final Throwable e, final RTHttpResponse response) {
				checkResponse(e, response);
			}
		});
	}
	
	/**
	 * The two queries run in sequence, the local query starting from the subscribed query's
	 * success. A failure in either goes to the failed state.
	 */
	private void doUpdate(final boolean fastUpdate) {
		if (mRequiredPackages != null) {
		}
		mService.mDatabaseModel.getDBUpdateHandler().querySubscribedPackages(new 
			RTPackageDataModelCallbackFailedState(mService) {
			@Override
			public void onSuccess(JSONObject detail) {
				final JSONArray requiredPackages = detail.optJSONArray("result");
				mService.mDatabaseModel.getDBUpdateHandler().queryLocalPackages(new 
					RTPackageDataModelCallbackFailedState(mService) {
					@Override
					public void onSuccess(JSONObject detail) {
						JSONArray localPackages = detail.optJSONArray("result");						
						doUpdateRequest(requiredPackages, localPackages, fastUpdate);
					}
				});
			}
		});
	}

	@Override
	public void onEnter(RTPackageServiceState previousState) {
		boolean fastUpdate = false;
		// Entering from any other state, such as idle after a full-update check, gives a general
		// update.
		if (previousState == mService.mStateQueryUpdate) { 
			// Fast update after a query reported an available update
			fastUpdate = true;
		}		
		doUpdate(fastUpdate);
	}
}
