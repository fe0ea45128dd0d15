/*
 * Receives package calls from clients and forwards them to RTPackageService. It keeps each
 * watchUpdateState call so that state changes can be pushed to it. A watcher gets the current
 * status at once and again on every push until cancelCall removes it; cancelling a blocker or
 * ignore-reload call instead releases it in the service, matched by method name.
 */
package com.yahoo.platform.mobile.crt.service.Package;

import android.util.Log;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class RTPackageServiceInterface extends RTServiceInterface {
	private final static String TAG = "RTPackageServiceInterface";

	private static final String KEY_PACKAGE_NAME = "name";
	private static final String METHOD_NAME_WATCH_STATE = "watchUpdateState";
	private static final String METHOD_NAME_BLOCK_UPDATES = "blockUpdates";
	private static final String METHOD_NAME_BLOCK_APPLY = "applyUpdatesBlocker";
	private static final String METHOD_NAME_IGNORE_RELOAD = "ignoreApplyUpdatesReload";

	private RTPackageService mService = null;
	/**
	 * Open watchUpdateState calls; each one is completed once per pushed result, not just once.
	 */
	private ArrayList<RTCall> mCallList = null;

	public RTPackageServiceInterface(RTPackageService service,
			RTDomain rtDomain) {
		super(service, rtDomain);
		mService = service;
		mCallList = new ArrayList<RTCall>();
	}

	public void getUpdateState(RTCall call, JSONObject params) {
		call.mCallback.onComplete(mService.getStateWatcherStatus());
	}

	public void watchUpdateState(RTCall call, JSONObject params) {
		// The call is kept for later pushes and also answered right away with the current status
		// or the safe-mode error.
		mCallList.add(call);
		call.mCallback.onComplete(mService.getStateWatcherStatus());
	}

	public void queryPackages(RTCall call, JSONObject params) {
		Log.i(TAG,
				"queryPackages() - filter:"
						+ ((params != null) ? params.toString() : "none"));
		mService.queryPackages(params, call);
	}

	public void subscribe(RTCall call, JSONObject params) {
		// optString yields an empty string when "name" is absent.
		String pkgName = params.optString(KEY_PACKAGE_NAME);
		Log.i(TAG, "subscribe() - package name:" + pkgName);
		mService.subscribePackage(pkgName, call);
	}

	public void unsubscribe(RTCall call, JSONObject params) {
		String pkgName = params.optString(KEY_PACKAGE_NAME);
		Log.i(TAG, "unsubscribe() - package name:" + pkgName);
		mService.unsubscribePackage(pkgName, call);
	}

	public void blockUpdates(RTCall call, JSONObject params) {
		Log.i(TAG, "blockUpdates()");
		mService.blockUpdates(call);
	}

	public void applyUpdatesBlocker(RTCall call, JSONObject params) {
		Log.i(TAG, "applyUpdatesBlocker()");
		mService.blockApplyUpdates(call);
	}

	public void ignoreApplyUpdatesReload(RTCall call, JSONObject params) {
		Log.i(TAG, "ignoreApplyUpdatesReload()");
		mService.ignoreApplyUpdatesReload(call);
	}

	@Override
	public void cancelCall(RTCall call) {
		String method = call.mMethod;
		Log.d(TAG, "cancelCall() - method:" + method);

		// Each constant must equal the method name the client called, such as
		// "applyUpdatesBlocker" for the apply blocker; cancelling any other method does nothing
		// here.
		if (method.equals(METHOD_NAME_WATCH_STATE))
			mCallList.remove(call);
		else if (method.equals(METHOD_NAME_BLOCK_UPDATES))
			mService.unblockUpdates(call);
		else if (method.equals(METHOD_NAME_BLOCK_APPLY))
			mService.unblockApplyUpdates(call);
		else if (method.equals(METHOD_NAME_IGNORE_RELOAD))
			mService.unignoreApplyUpdatesReload(call);
	}

	public void updateStateWatchers(final RTCallResult result) {
		// Delivery runs inside a task given to asyncExecute and reads mCallList only when the task
		// runs, so watchers added or removed before then are included or skipped.
		asyncExecute(new RTTask(this) {
			@Override
			public void run() {
				Iterator<RTCall> iter = mCallList.iterator();
				while (iter.hasNext()) {
					RTCall call = iter.next();
					call.mCallback.onComplete(result);
				}
			}
		});
	}

}
