/*
 * Asks the server whether a newer package snapshot is available, sending the snapshot name, tag
 * and local version to the configured query URL. Both response callbacks post their work as a task
 * to the service's async executor before changing state. A response whose JSON has a true update
 * flag leads to started. Any other outcome returns to idle, including a missing flag, an
 * undecodable body, a parse error or an HTTP failure.
 */
package com.yahoo.platform.mobile.crt.service.Package;

import android.util.Log;

import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.network.http.RTHttpResponse;
import com.yahoo.platform.mobile.crt.network.http.RTHttpResponseHandler;

import org.json.JSONObject;

public class RTPackageServiceStateQueryUpdate extends RTAbstractPackageServiceState {
	
	private static final String TAG = "RTPackageServiceStateQueryUpdate";

	public RTPackageServiceStateQueryUpdate(RTPackageService service, String name) {
		super(service, name);
	}

	@Override
	public void onEnter(RTPackageServiceState previousState) {
		final RTPackageRequest request = new RTPackageRequest(mService.mSnapshotName,
				mService.mSnapshotTag, mService.mLocalVersion);
		String url = (String)mService.mPackagesConfigure.envConfigValueForKey("query_request");
		request.makeRequest(url, new RTHttpResponseHandler() {
			@Override
			public void onSuccess(final RTHttpResponse response) {
			
				// Decoding, parsing and the state change run as a task on the service's executor,
				// not inside the HTTP callback.
				mService.asyncExecute(new RTTask(mService) {
					public void run() {
						try {					
							String responseStr = new String(response.getBody(), "UTF-8");
							JSONObject result = new JSONObject(responseStr);
							boolean update = false;
							// A missing key is logged but treated the same as no update.
							if (!result.has("update")) {
								Log.e(TAG, "queryUpdate request return unknown JSON " + result.toString());
							}
							else {
								update = result.optBoolean("update");
							}
							if (update) {
								changeToState(mService.mStateStarted);
							}
							else {
								changeToState(mService.mStateIdle);
							}
						}
						catch (Exception e) {
							e.printStackTrace();
							changeToState(mService.mStateIdle);
						}
					}
				});			
			}
			@Override
			public void onFailure(final Throwable e, final RTHttpResponse response) {
				mService.asyncExecute(new RTTask(mService) {
					public void run() {
						// The response may be null on failure, so it is appended only when
						// present.
						Log.e(TAG, "Failed to query update " + request.toString() + (response == null ? "" : " response " + response.toString()));
						changeToState(mService.mStateIdle);
					}
				});
			}
		});
	}
}
