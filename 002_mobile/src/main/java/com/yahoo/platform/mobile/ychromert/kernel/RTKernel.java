/*
 * Runs a service runtime: it records startup conditions, registers and sets up services, then
 * routes handle and call requests between callers and those services. init reads persisted flags
 * and versions to decide whether this launch is a first run, an upgrade or a crash recovery.
 * registerService orders the services and moves a small state machine toward Setup, where each
 * service is set up and its main handle is published. createHandle, invokeCall, cancelCall and
 * destroyHandle each run as a task through AsyncExecute and share two per-context maps of
 * outstanding calls and live handles. init must run before registration, because setup reads the
 * flags that init computes.
 */
package com.yahoo.platform.mobile.ychromert.kernel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.yahoo.platform.mobile.ychromert.RTAtomic;
import com.yahoo.platform.mobile.ychromert.RTError;
import com.yahoo.platform.mobile.ychromert.RTFrameworkError;
import com.yahoo.platform.mobile.ychromert.RTGroup;
import com.yahoo.platform.mobile.ychromert.RTObject;
import com.yahoo.platform.mobile.ychromert.dispatch.RTTask;
import com.yahoo.platform.mobile.ychromert.keyvalue.RTAssetsKeyValuePersistence;
import com.yahoo.platform.mobile.ychromert.keyvalue.RTFileKeyValuePersistence;
import com.yahoo.platform.mobile.ychromert.keyvalue.RTIKeyValue;
import com.yahoo.platform.mobile.ychromert.keyvalue.RTIKeyValuePersistence;
import com.yahoo.platform.mobile.ychromert.keyvalue.RTKeyValueProvider;
import com.yahoo.platform.mobile.ychromert.service.RTIDLValidator;
import com.yahoo.platform.mobile.ychromert.service.RTService;
import com.yahoo.platform.mobile.ychromert.service.RTServiceInterface;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RTKernel extends RTObject {

	private final String STARTUP_PREFERENCE = "STARTUP_PREFERENCE";

	private static final String TAG = "RTKernel";

	/**
	 * Keys in the STARTUP_PREFERENCE store that carry the clean-exit flag and the last recorded
	 * version across launches.
	 */
	private static final String kRTAppTerminatedNormallyKey = "com.yahoo.ychrome.appTerminatedNormally";
	private static final String kRTCurrentAppVersionCodeKey = "com.yahoo.ychrome.currentAppVersionCode";
	private static final String kRTCurrentAppVersionNameKey = "com.yahoo.ychrome.currentAppVersionName";
	/**
	 * A stored version code equal to this value is read as "never recorded", which runStartupStep
	 * treats as a first launch.
	 */
	private static final int DEFAULTVERSIONCODE = -1;

	public static enum RTState {
		kRTStateUnregistered(),
		kRTStateRegistered(),
		kRTStateSetup(),
		kRTStateFocused(),
		kRTStateUnfocused(),
		kRTStateSuspended();
	}

	public static enum RTServiceSetupFlag {
		kRTServiceSetupFlagFirstTime(),
		kRTServiceSetupFlagUpgrade(),
		kRTServiceSetupFlagCrashRecovery();
	}

	/**
	 * mTargetState is where registration asks to go, and mCurrentState trails it one step at a
	 * time through checkPendingTransitions. Setup is only reached later, from inside an
	 * asynchronous task.
	 */
	private RTState mTargetState = RTState.kRTStateUnregistered;
	private RTState mCurrentState = RTState.kRTStateUnregistered;

	private HashMap<String, RTService> mServiceMap;
	private List<RTService> mServiceOrder;

	/**
	 * Outer keys are context IDs. Inner keys are invoke IDs for calls and handle IDs for handles.
	 * Context "" holds the services' main handles, and a null context key can also occur, since
	 * log builds calls with no context.
	 */
	private HashMap<String, HashMap<String, RTCall>> mContextCallListMap;
	private HashMap<String, HashMap<String, RTHandle>> mContextHandleMap;

	private static final String KEYVALUE_DEFAULT_PATH = "keyvalue/";
	private static final String KEYVALUE_CUSTOM_PATH = "keyvalue/";
	/**
	 * Filled by runStartupStep, handed to every service's setUp, and cleared by runPostStartupStep
	 * once setup completes.
	 */
	private EnumSet<RTServiceSetupFlag> mSetupFlags = EnumSet.noneOf(RTServiceSetupFlag.class);
	private RTGroup mSetupGroup;

	private PackageInfo mPInfo;
	@RTAtomic
	private RTIKeyValue mKeyValue;
	private int mLastRunningVersionCode;
	private String mLastRunningVersionName;
	private String mCurrentVersionName;
	private boolean mFirstLaunch;
	private boolean mUpdated;
	private boolean mCrashed;
	private Context mApp;

	public RTKernel() {

		mServiceMap = new HashMap<String, RTService>();
		mServiceOrder = new ArrayList<RTService>();

		mContextCallListMap = new HashMap<String, HashMap<String, RTCall>>();
		mContextHandleMap = new HashMap<String, HashMap<String, RTHandle>>();

		mApp = sEnvironment.getApplication();
	}

	/**
	 * The provider must be initialised before the STARTUP_PREFERENCE store is opened, and the
	 * store must exist before runStartupStep reads from it.
	 */
	public void init(Context context) {

		RTIKeyValuePersistence defaultCfgPersistence = new RTAssetsKeyValuePersistence(context, KEYVALUE_DEFAULT_PATH);
		RTIKeyValuePersistence customCfgPersistence = new RTFileKeyValuePersistence(context, KEYVALUE_CUSTOM_PATH);
		RTKeyValueProvider.init(defaultCfgPersistence, customCfgPersistence);
		mKeyValue = new RTKeyValueProvider(STARTUP_PREFERENCE).getKeyValue();

		runStartupStep();
		mFirstLaunch = mSetupFlags.contains(RTServiceSetupFlag.kRTServiceSetupFlagFirstTime);
		mUpdated = mSetupFlags.contains(RTServiceSetupFlag.kRTServiceSetupFlagUpgrade);
		mCrashed = mSetupFlags.contains(RTServiceSetupFlag.kRTServiceSetupFlagCrashRecovery);
		Log.d(TAG, "SetupFlags: " + mSetupFlags.toString());
	}

	/**
	 * Succeeds only once, while still Unregistered; after a successful call the state has already
	 * left Unregistered. Fails if any mandatory dependency is missing or cyclic.
	 */
	public boolean registerService(List<RTService> serviceList) {
		if (mCurrentState != RTState.kRTStateUnregistered) {
			log(TAG, 2, "FAILED to register services since we are not in Unregistered state.");
			return false;
		}

		// Services are keyed by getID(), so a later service with a duplicate ID replaces an
		// earlier one.
		for (RTService service: serviceList) {
			mServiceMap.put(service.getID(), service);
		}

		if (!sortServiceDependency()) {
			return false;
		}

		// Trace: target Unregistered→Registered moves the current state to Registered at once.
		// Target Registered→Setup then starts enterSetup, which sets Setup only after every
		// service's setup group finishes.
		setTargetState(RTState.kRTStateRegistered);
		setTargetState(RTState.kRTStateSetup);

		return true;
	}

	/**
	 * Walks depth-first from sDepend, appending each reachable service ID to listDenpendents. It
	 * returns null when a mandatory ID is not registered or the walk reaches service itself, for
	 * example A needs B and B needs A. Missing optional IDs are skipped, and IDs already listed
	 * are not walked again.
	 */
	private ArrayList<String> addCycleDependency(String service, String sDepend, ArrayList<String> listDenpendents, boolean isMandatory) {

		RTService dependService = mServiceMap.get(sDepend);

		if (dependService == null) {
			if (isMandatory) {
				return null;
			} else {
				return listDenpendents;
			}
		}

		if (!listDenpendents.contains(sDepend)) {
			if (service.equals(sDepend)) {
				return null;
			}

			listDenpendents.add(sDepend);

			List<String> ds = dependService.getMandatoryServices();

			for (int i = 0; i < ds.size(); i++) {
				listDenpendents = addCycleDependency(service, ds.get(i), listDenpendents, true);
				if (listDenpendents == null) {
					Log.e("serviceDependents", "Mandatory: None dependents or depend on each other");
					return null;
				}
			}

			ds = dependService.getOptionServices();

			for (int i = 0; i <ds.size(); i++) {
				listDenpendents = addCycleDependency(service, ds.get(i), listDenpendents, false);
				if (listDenpendents == null) {
					Log.e("serviceDependents", "Option: None dependents or depend on each other");
					return null;
				}
			}
		}

		return listDenpendents;
	}

	/**
	 * An empty registry succeeds at once. Otherwise a null from any dependency walk aborts with
	 * false, and registerService then fails without changing state.
	 */
	private boolean sortServiceDependency() {

		if (mServiceMap.size() < 1) {
			return true;
		}

		HashMap<String, List<String>> serviceDependency = new HashMap<String, List<String>>();

		ArrayList<String> dependencies = new ArrayList<String>();

		Iterator<String> it = mServiceMap.keySet().iterator();

		while (it.hasNext()) {
			String sz = it.next();
			RTService s = mServiceMap.get(sz);

			List<String> m = s.getMandatoryServices();

			for (int i = 0; i < m.size(); i++) {
				dependencies = addCycleDependency(sz, m.get(i), dependencies, true);
				if (dependencies == null) {
					Log.e("serviceDependents", "Mandatory: dependencies is null.");
					return false;
				}
			}

			List<String> o = s.getOptionServices();

			for (int i = 0; i < o.size(); i++) {
				dependencies = addCycleDependency(sz, o.get(i), dependencies, false);
				if (dependencies == null) {
					Log.e("serviceDependents", "Option: dependencies is null.");
					return false;
				}
			}

			serviceDependency.put(sz, dependencies);
		}

		it = serviceDependency.keySet().iterator();

		while (it.hasNext()) {
			String sz = it.next();
			RTService s = mServiceMap.get(sz);
			insertServiceOrder(s, serviceDependency);
		}

		return true;
	}

	private void insertServiceOrder(RTService s, HashMap<String, List<String>> depends) {

		int nIndex = 0;

		for (int i = 0; i < mServiceOrder.size(); i++) {
			RTService s1 = mServiceOrder.get(i);
			List<String> ds = depends.get(s1.getID());

			if (ds.contains(s.getID())) {
				mServiceOrder.set(nIndex, s);
				return;
			}

			nIndex++;
		}

		mServiceOrder.add(s);
	}

	/**
	 * Must run after mKeyValue is set in init. It fills mSetupFlags and the last-run version
	 * fields that enterSetup and runPostStartupStep use.
	 */
	private void runStartupStep() {
		// The flag is true only if setAppNormalQuit ran last time; it is reset to false below for
		// the current run.
		boolean normalQuit = mKeyValue.getBoolean(kRTAppTerminatedNormallyKey);

		if (!normalQuit) {

			// The last run did not terminate normally
			mSetupFlags.add(RTServiceSetupFlag.kRTServiceSetupFlagCrashRecovery);

		} else {

			// Set this to no until the app is shutdown normally
			mKeyValue.put(kRTAppTerminatedNormallyKey, false);
			mKeyValue.synchronize();
		}

		// mApp comes from the environment at construction. The installed versionCode read here is
		// compared with the stored one.
		try {
			mPInfo = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "Package info can not be found");
		}

		mLastRunningVersionCode = mKeyValue.getInt(kRTCurrentAppVersionCodeKey);
		mLastRunningVersionName = mKeyValue.getString(kRTCurrentAppVersionNameKey);

		// Example: stored code 12 with installed 13 adds Upgrade. Stored 13 with installed 13
		// keeps the stored name as the current one. A stored value of DEFAULTVERSIONCODE adds
		// FirstTime.
		if (mLastRunningVersionCode != DEFAULTVERSIONCODE) {
			if (mLastRunningVersionCode != mPInfo.versionCode) {
				mSetupFlags.add(RTServiceSetupFlag.kRTServiceSetupFlagUpgrade);
			} else {
				mCurrentVersionName = mLastRunningVersionName;
			}
		} else {
			// This is the first time this app is running, so it was not upgraded
			mSetupFlags.add(RTServiceSetupFlag.kRTServiceSetupFlagFirstTime);
		}
	}

	/**
	 * Main handles are placed in context "", which is where getHandleForCall looks for most IDs
	 * starting with "s". A null handle or an already present ID leaves the map unchanged and
	 * returns false.
	 */
	private boolean addServiceMainInterfaceHandle(String handleID, RTHandle handle) {
		String contextID = "";
		Map<String, RTHandle> handleMap = mContextHandleMap.get(contextID);
		if (handleMap == null) {
			handleMap = new HashMap<String, RTHandle>();
			mContextHandleMap.put(contextID, (HashMap<String, RTHandle>) handleMap);
		}

		if (handle != null && !handleMap.containsKey(handleID)) {
			handleMap.put(handleID, handle);
			return true;
		}

		return false;
	}

	public RTState getCurrentState() {
		return mCurrentState;
	}

	/**
	 * Only an object registered as a service, matched through containsValue, gets a provider for
	 * the namespace; any other requester gets null.
	 */
	public RTKeyValueProvider getKeyValue(RTObject requester, String namespace) {

		RTKeyValueProvider keyvalueProvider = null;
		if (mServiceMap.containsValue(requester)) {
			keyvalueProvider = new RTKeyValueProvider(namespace);
		}

		return keyvalueProvider;
	}

	/**
	 * Parameter "o" is the new handle's ID and "t" names the service interface. Failures reach
	 * call.mCallback as "failure" results built from framework errors.
	 */
	public void createHandle(RTCall call) {

		AsyncExecute(new RTTask(this) {
			@Override
			public void run() {

				RTService service = mServiceMap.get(call.mHandleID);

				if (service == null)
				{
					RTError error = RTFrameworkError.getFrameworkError(3, null);
					RTCallResult result = new RTCallResult();
					result.mResultName = "failure";
					result.mResultValue = error.createErrorJSONObject();

					call.mCallback.onComplete(result);
					return;
				}

				// The proxy must be built before call.mCallback is replaced below, because it
				// keeps the caller's original callback.
				final HandleProxy handleProxy = new HandleProxy(call);

				String contextID = call.mContextID;
				HashMap<String, RTHandle> rtHandles = mContextHandleMap.get(contextID);
				if (rtHandles == null) {
					rtHandles = new HashMap<String, RTHandle>();
					mContextHandleMap.put(contextID, rtHandles);
				}

				String handleID = null;
				try {
					handleID = call.mParameters.getString("o");
				} catch (JSONException e1) {
					RTError error = RTFrameworkError.getFrameworkError(1, null);
					RTCallResult result = new RTCallResult();
					result.mResultName = "failure";
					result.mResultValue = error.createErrorJSONObject();

					call.mCallback.onComplete(result);
					return;
				}

				// A handle ID may appear only once per context, counting a pending proxy.
				if (rtHandles.get(handleID) != null) {

					RTError error = RTFrameworkError.getFrameworkError(2, null);
					RTCallResult result = new RTCallResult();
					result.mResultName = "failure";
					result.mResultValue = error.createErrorJSONObject();

					call.mCallback.onComplete(result);
					return;
				}

				// Register the proxy under the handle ID until the real handle is created
				rtHandles.put(handleID, handleProxy);

				final String finalHandleID = handleID;
				final HashMap<String, RTHandle> finalRTHandles = rtHandles;
				// Replaces the callback the service will complete. The result is handled in a new
				// task that swaps the proxy for the real handle, or drops the entry, and then lets
				// the proxy notify the caller and replay queued calls.
				call.mCallback = new RTICallback() {

					@Override
					public void onComplete(RTCallResult result) {
						updateHandle(result);
					}

					private void updateHandle(final RTCallResult result)
					{
						AsyncExecute(new RTTask(RTKernel.this) {
							@Override
							public void run() {
								RTHandle handle = (RTHandle)result.mData;
								// If destroyHandle removed the proxy in the meantime, the entry is
								// absent and the real handle is not stored.
								if (handle != null && finalRTHandles.get(finalHandleID) != null) {
									finalRTHandles.put(finalHandleID, handle);
								} else {
									finalRTHandles.remove(finalHandleID);
								}

								handleProxy.onHandleComplete(result);
							}
						});
					}
				};

				// Any exception, including a missing "t" or an interface lookup that fails, goes
				// through the replaced callback. That removes the proxy entry and reports the
				// failure to the original caller.
				try {
					String interfaceName = call.mParameters.getString("t");
					RTServiceInterface inter = service.getInterface(interfaceName);

					handleProxy.mInterface = inter;

					inter.createHandle(call);

				} catch (Exception e) {

					RTError error = RTFrameworkError.getFrameworkError(1, null);
					RTCallResult result = new RTCallResult();
					result.mResultName = "failure";
					result.mResultValue = error.createErrorJSONObject();
					call.mCallback.onComplete(result);

					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Looks the handle up directly in call.mContextID without the "s"-prefix mapping of
	 * getHandleForCall. An unknown ID gets an error reply.
	 */
	public void destroyHandle(RTCall call){

		AsyncExecute(new RTTask(this) {
			@Override
			public void run() {

				String handleID = null;
				try {
					handleID = call.mParameters.getString("o");
				} catch (JSONException e1) {
					RTError error = RTFrameworkError.getFrameworkError(1, null);
					RTCallResult result = new RTCallResult();
					result.mResultName = "failure";
					result.mResultValue = error.createErrorJSONObject();

					call.mCallback.onComplete(result);
					e1.printStackTrace();
					return;
				}

				String contextID = call.mContextID;
				RTHandle handle = null;
				HashMap<String, RTHandle> rtHandles = mContextHandleMap.get(contextID);
				if (rtHandles != null) {
					handle = rtHandles.get(handleID);
				}

				if (handle == null) {
					RTError error = RTFrameworkError.getFrameworkError(9, null);
					RTCallResult result = new RTCallResult();
					result.mResultName = "failure";
					result.mResultValue = error.createErrorJSONObject();

					call.mCallback.onComplete(result);
					return;
				}

				rtHandles.remove(handleID);

				// A proxy here means creation is still pending. Its caller gets a failure now, and
				// because the proxy clears its callback, the later creation result is no longer
				// delivered.
				if (handle instanceof HandleProxy) {
					HandleProxy handleProxy = (HandleProxy) handle;

					RTError error = RTFrameworkError.getFrameworkError(8, null);
					RTCallResult result = new RTCallResult();
					result.mResultName = "failure";
					result.mResultValue = error.createErrorJSONObject();

					handleProxy.onHandleComplete(result);
				}

				RTServiceInterface inter = handle.getInterface();

				if (inter != null) {
					inter.destroyHandle(call);

					// Cancel all outstanding calls for this handle if the
					// service doesn't handle it
					ArrayList<RTCall> outStandingCalls = new ArrayList<RTCall>(handle.mOutstandingCalls);

					// Iterates a copy so that changes to mOutstandingCalls during cancellation
					// cannot disturb the loop.
					for (RTCall call: outStandingCalls) {
						removeOutstandingCall(call);
					}
				}

				// Success is reported even when the handle had no interface to destroy through.
				RTCallResult result = new RTCallResult();
				result.mResultName = "success";
				call.mCallback.onComplete(result);
			}
		});
	}

	/**
	 * Parameter "i" is the invoke ID of the call to cancel. The cancelled call's own caller is
	 * told through removeOutstandingCall, and the canceller gets a separate reply.
	 */
	public void cancelCall(final RTCall call) {

		AsyncExecute(new RTTask(this) {
			@Override
			public void run() {

				// A null context, or an unknown context just below, ends the task without any
				// reply to the canceller.
				if (call.mContextID == null) {
					return;
				}

				String contextID = call.mContextID;
				HashMap<String, RTCall> rtCalls = mContextCallListMap.get(contextID);

				if (rtCalls == null) {
					log(TAG, 3, "no call exists for context " + contextID);
				} else {

					String invokeID = null;
					try {
						invokeID = call.mParameters.getString("i");
					} catch (Exception e) {
						e.printStackTrace();
					}

					RTCall oldCall = rtCalls.get(invokeID);

					// The canceller's success result carries {"c": true} in mCancelOnCallBack.
					if (oldCall != null) {
						removeOutstandingCall(oldCall);

						if (call.mCallback != null) {
							RTCallResult result = new RTCallResult();
							result.mResultName = "success";
							result.mResultValue = new JSONObject();
							try {
								result.mCancelOnCallBack = new JSONObject();
								result.mCancelOnCallBack.put("c", true);
							} catch (Exception e){
								e.printStackTrace();
							}
							call.mCallback.onComplete(result);
						}

						// if call canceled, call is already removed from outstanding calls
						// so no need to delete it twice
					} else {
						// A missing or unreadable "i" also ends here, since no call is found under
						// that ID.
						RTError error = RTFrameworkError.getFrameworkError(10, null);
						RTCallResult result = new RTCallResult();
						result.mResultName = "failure";
						result.mResultValue = error.createErrorJSONObject();

						call.mCallback.onComplete(result);
					}
				}
			}
		});
	}

	public void invokeCall(RTCall call) {
		// The call is passed through RTTask so initParams can store it in mCall before run
		// executes.
		AsyncExecute(new RTTask(this, call) {

			private RTCall mCall;

			@Override
			protected void initParams(Object... para) {
				mCall = (RTCall) para[0];
			}

			@Override
			public void run() {

				String contextID = mCall.mContextID;
				HashMap<String, RTCall> rtCalls = mContextCallListMap.get(contextID);
				if (rtCalls == null) {
					rtCalls = new HashMap<String, RTCall>();
					mContextCallListMap.put(contextID, rtCalls);
				}

				// A second call with the same invoke ID in the same context is rejected while the
				// first is outstanding.
				if((mCall.mContextID != null) &&
						(mCall.mInvokeID != null) &&
						rtCalls.containsKey(mCall.mInvokeID)) {

					log(TAG, 2, "the call " + mCall.mInvokeID + " already exists");
					RTError error = RTFrameworkError.getFrameworkError(2, null);
					RTCallResult result = new RTCallResult();
					result.mResultName = "failure";
					result.mResultValue = error.createErrorJSONObject();

					mCall.mCallback.onComplete(result);
					return;
				}


				// Look up the target handle
				RTHandle handle = getHandleForCall(mCall);

				if (handle != null) {
					// KernelCallback captures the caller's callback in its constructor, so it must
					// be built before mCall.mCallback is replaced. The call is registered before
					// the handle is invoked so a cancel can find it.
					KernelCallback cb = new KernelCallback(mCall, handle);
					mCall.mCallback = cb;

					rtCalls.put(mCall.mInvokeID, mCall);
					handle.invokeCall(mCall);

				} else {
					Log.e(TAG, "the service " + mCall.mHandleID + " does not exist");
					// Without a callback, an unknown handle is only logged, which is what happens
					// to log() when no "sLogging" handle is set up.
					if(mCall.mCallback != null) {
						Log.e(TAG, "the service " + mCall.mHandleID + " does not exist");
						RTError error = RTFrameworkError.getFrameworkError(3, null);
						RTCallResult result = new RTCallResult();
						result.mResultName = "failure";
						result.mResultValue = error.createErrorJSONObject();

						mCall.mCallback.onComplete(result);
					}
				}
			}
		});
	}

	/**
	 * Cancels a registered call and tells its original caller with a failure result.
	 */
	private void removeOutstandingCall(RTCall oldCall) {
		// Notify the caller's original callback that the call was interrupted

		RTICallback callback = oldCall.mCallback;
		// The original callback is unwrapped because the KernelCallback would drop the result once
		// mCancel is set below.
		if (callback instanceof KernelCallback) {
			callback = ((KernelCallback) callback).mCallback;
		}

		// Setting mCancel makes any later result from the service be ignored by KernelCallback.
		oldCall.mCancel = true;

		RTHandle handle = getHandleForCall(oldCall);

		if (handle != null) {
			handle.cancelCall(oldCall);
		}

		// remove from kernel outstanding calls
		removeCall(oldCall);

		if(callback != null) {
			RTError error = RTFrameworkError.getFrameworkError(11, null);
			RTCallResult result = new RTCallResult();
			result.mResultName = "failure";
			result.mResultValue = error.createErrorJSONObject();
			callback.onComplete(result);
		}

	}

	/**
	 * The entry is removed only if it is this exact object, so a newer call that reuses the invoke
	 * ID stays registered.
	 */
	private void removeCall(RTCall call) {
		if (call.mInvokeID != null) {
			HashMap<String, RTCall> rtCalls = mContextCallListMap.get(call.mContextID);
			if(rtCalls != null) {
				RTCall rtcall = rtCalls.get(call.mInvokeID);
				if (rtcall == call) {
					 rtCalls.remove(call.mInvokeID);
				 }
			}

		}
	}

	/**
	 * Example: "sLogging" and "sTest" resolve in context "", "sFooTest" resolves in the call's own
	 * context, and IDs not starting with "s" always use the call's context.
	 */
	private RTHandle getHandleForCall(RTCall call) {
		RTHandle handle = null;

		String contextID = call.mContextID;

		if (call.mHandleID != null && call.mHandleID.startsWith("s")) {
			if (!call.mHandleID.equals("sTest") && call.mHandleID.endsWith("Test")) {
				// Test services other than sTest are looked up in the caller's own context
			} else {
				contextID = "";
			}
		}

		HashMap<String,RTHandle> contextHandles = mContextHandleMap.get(contextID);
		if (contextHandles != null) {
			handle = contextHandles.get(call.mHandleID);
		}

		return handle;
	}


	/**
	 *  log the entire msg to logging service
	 */
	public void log(String component, int severity, String msg) {
		// Sends the message as a call to "sLogging" with no context or callback through
		// invokeCall. Delivery is asynchronous, and failures are only printed.
		try {
			JSONObject b = new JSONObject();
			b.put("component", component);
			b.put("message", msg);
			b.put("severity", severity);
			RTCall call = new RTCall(null, "sLogging", "log", null, null, b, null, null, null);
			invokeCall(call);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stands in for a handle while creation is pending. Calls invoked on it are queued, and a
	 * cancel removes them from the queue.
	 */
	private class HandleProxy extends RTHandle
	{
		private RTICallback mCallback;
		public RTServiceInterface mInterface;
		private ArrayList<RTCall> mUninvokedCalls;

		public HandleProxy(RTCall call)
		{
			super(null, null);
			mUninvokedCalls = new ArrayList<RTCall>();
			mCallback = call.mCallback;
		}

		@Override
		public void invokeCall(RTCall call) {
			mUninvokedCalls.add(call);
		}

		@Override
		public RTServiceInterface getInterface() {
			return mInterface;
		}

		@Override
		public void cancelCall(RTCall call) {
			mUninvokedCalls.remove(call);
		}

		/**
		 * Acts only once, because the callback is cleared after the first result. A non-null
		 * handle in result.mData receives the queued calls in order; otherwise each queued call
		 * gets a failure.
		 */
		public void onHandleComplete(RTCallResult result) {

			if (mCallback == null) {
				return;
			}

			// After onComplete, this HandleProxy is not valid any more
			mCallback.onComplete(result);
			mCallback = null;

			RTHandle handle = (RTHandle)result.mData;

			if (handle != null) {
				Iterator<RTCall> itr = mUninvokedCalls.iterator();
				while(itr.hasNext()) {
					RTCall call = itr.next();
					handle.invokeCall(call);
				}
			} else {
				Iterator<RTCall> itr = mUninvokedCalls.iterator();
				while(itr.hasNext()) {
					RTCall call = itr.next();
					RTError error = RTFrameworkError.getFrameworkError(8, null);
					RTCallResult result1 = new RTCallResult();
					result1.mResultName = "failure";
					result1.mResultValue = error.createErrorJSONObject();
					call.mCallback.onComplete(result1);
				}
			}
			mUninvokedCalls.clear();
		}
	}

	/**
	 * Wraps the caller's callback for an invoked call, validating each result against the handle's
	 * IDL before passing it on.
	 */
	private class KernelCallback implements RTICallback	{

		private RTCall mCall;
		private RTICallback mCallback;
		private RTHandle mHandle;

		public KernelCallback(RTCall call, RTHandle handle) {
			mCall = call;
			mCallback = call.mCallback;
			mHandle = handle;
		}

		/**
		 * When the validator returns null, the result is kept and given {"c": bCancel} from the
		 * IDL's cancel-on-callback rule. Otherwise the validator's error result replaces it.
		 */
		private RTCallResult validateResult(RTCallResult result) {
			JSONObject idl = mHandle.getIDL();
			RTIDLValidator validator = mHandle.getValidator();
			RTCallResult errorResult = validator.validateCallback(result.mResultName, result.mResultValue, mCall, idl);
			if(errorResult == null) {
				boolean bCancel = mCall.checkCancelOnCallbakc(result.mResultName, idl);
				result.mCancelOnCallBack = null;
				try {
					result.mCancelOnCallBack = new JSONObject();
					result.mCancelOnCallBack.put("c", bCancel);
				} catch (Exception e){
					e.printStackTrace();
				}

				return result;
			} else {
				return errorResult;
			}
		}

		@Override
		public void onComplete(RTCallResult result) {
			final RTCallResult finalResult = result;
			AsyncExecute(new RTTask(RTKernel.this) {
				@Override
				public void run() {

					// Results that arrive after a cancel are dropped silently.
					if (!mCall.mCancel) {

						RTCallResult result = validateResult(finalResult);

						// A result marked cancel-on-callback ends the call. It is cancelled on the
						// handle and unregistered, so this result is the last one forwarded.
						if (result.isCancelOnCallback()) {
							mCall.mCancel = true;
							RTHandle handle = getHandleForCall(mCall);
							if (handle != null) {
								handle.cancelCall(mCall);
							}
							removeCall(mCall);
						}

						if (mCallback != null) {
							mCallback.onComplete(result);
						}
					}
				}
			});
		}
	}

	/**
	 * Advances at most one step. Unregistered→Registered happens immediately, Registered starts
	 * the asynchronous setup, and other states are left unchanged.
	 */
	private void checkPendingTransitions() {
		if (mTargetState != mCurrentState) {
			switch(mCurrentState) {
				case kRTStateUnregistered:
					mCurrentState = RTState.kRTStateRegistered;
					break;
				case kRTStateRegistered:
					enterSetup();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Allowed targets are Registered from Unregistered and Setup from Registered; other
	 * transitions are unchecked. Setting the current target again is a no-op that returns true.
	 */
	private Boolean setTargetState(RTState newState) {
		RTState oldState = mTargetState;
		if (oldState != newState) {
			switch(oldState) {
				case kRTStateUnregistered:
					if (newState != RTState.kRTStateRegistered) {
						log(TAG, 2, "Can only go to Registered from Unregistered");
						return false;
					}
					break;
				case kRTStateRegistered:
					if (newState != RTState.kRTStateSetup) {
						log(TAG, 2, "Bad state transition from kRTStateRegistered to " + newState);
						return false;
					}
					break;
				default:
					break;
			}

			mTargetState = newState;
			checkPendingTransitions();
		}
		return true;
	}

	/**
	 * Every service's setUp joins mSetupGroup. The notify task then publishes each main handle in
	 * context "", marks the state Setup and finishes startup bookkeeping.
	 */
	private void enterSetup() {
		AsyncExecute(new RTTask(this) {
			@Override
			public void run() {
				mSetupGroup = new RTGroup();
				for(Map.Entry<String, RTService> serviceEntry : mServiceMap.entrySet()) {
					RTService service = serviceEntry.getValue();
					service.setUp(mSetupFlags, mSetupGroup);
				}

				GroupRegisterNotify(mSetupGroup, new RTTask(RTKernel.this) {
					@Override
					public void run() {
						for (Map.Entry<String, RTService> serviceEntry : mServiceMap.entrySet())
						{
							if (!addServiceMainInterfaceHandle(serviceEntry.getValue().getID(),serviceEntry.getValue().getMainInterfaceHandle())) {
							}
						}

						mCurrentState = RTState.kRTStateSetup;

						runPostStartupStep();
					}
				});
			}
		});
	}

	private void runPostStartupStep() {

		// Store the running version when it differs from the last stored one
		if (mPInfo != null && mLastRunningVersionCode != mPInfo.versionCode) {
			// The name assigned here is the installed version's name, the one being stored.
			mCurrentVersionName = mPInfo.versionName;

			mKeyValue.put(kRTCurrentAppVersionCodeKey, mPInfo.versionCode);
			mKeyValue.put(kRTCurrentAppVersionNameKey, mPInfo.versionName);
			mKeyValue.synchronize();
		}

		// The flags are only meaningful during setup; the getters rely on the copies taken in
		// init.
		mSetupFlags.clear();
	}

	/**
	 * Outstanding calls in the context are marked cancelled and cancelled on their handles, but
	 * their callbacks are not notified here. Handles with an interface are then destroyed through
	 * a call that carries the context ID and "o".
	 */
	public void removeContextRelateCalls(final String contextID) {
		AsyncExecute(new RTTask(this, contextID) {

			private String mContextID;

			@Override
			protected void initParams(Object... para) {
				mContextID = (String) para[0];
			}

			@Override
			public void run() {

				HashMap<String, RTCall> rtCalls = mContextCallListMap.get(mContextID);

				if (rtCalls != null) {

					Iterator<Map.Entry<String, RTCall>> it = rtCalls.entrySet().iterator();

					while(it.hasNext())	{
						Map.Entry<String, RTCall> pair = it.next();
						RTCall call = pair.getValue();
						call.mCancel = true;
						RTHandle handle = getHandleForCall(call);
						if (handle != null) {
							handle.cancelCall(call);
						}
					}

					rtCalls.clear();
					mContextCallListMap.remove(mContextID);
				}

				HashMap<String, RTHandle> rtHandles = mContextHandleMap.get(mContextID);

				if (rtHandles != null) {

					// The context ID is passed as the source ID of each destroy call
					ArrayList<String> srcID = new ArrayList<String>();
					srcID.add(mContextID);

					Iterator<Map.Entry<String, RTHandle>> it = rtHandles.entrySet().iterator();

					while(it.hasNext())	{
						Map.Entry<String, RTHandle> pair = it.next();
						RTHandle handle = pair.getValue();
						RTServiceInterface inter = handle.getInterface();
						// Only handles with an interface are destroyed; others are skipped
						if (inter != null) {
							// A handle without an interface, such as a proxy whose creation has
							// not reached its interface lookup, is dropped without a destroy call.
							try {
								JSONObject param = new JSONObject();
								param.put("o", pair.getKey());
								RTCall call = new RTCall(srcID, null, null, null, null, param, null, null, null);
								inter.destroyHandle(call);
							} catch (JSONException e) {
								// Do Nothing
							}
						}
					}

					rtHandles.clear();
					mContextHandleMap.remove(mContextID);
				}
			}
		});
	}

	/**
	 * Both getters return the live maps that the tasks above change, not copies.
	 */
	public HashMap<String, HashMap<String, RTCall>> getmContextCallListMap() {
		return mContextCallListMap;
	}

	public HashMap<String, HashMap<String, RTHandle>> getmContextHandleMap() {
		return mContextHandleMap;
	}

	/**
	 * Set from the stored name when the version is unchanged, or from the installed name after
	 * setup records a new version; before that it may be null.
	 */
	public String getCurrentVersion() {
		return mCurrentVersionName;
	}

	public String getLastRunningVersion() {
		return mLastRunningVersionName;
	}

	public boolean isFirstLaunch() {
		return mFirstLaunch;
	}

	public boolean isUpdated() {
		return mUpdated;
	}

	public boolean wasCrashed() {
		return mCrashed;
	}

	/**
	 * Stores false so that the next init reports crash recovery unless setAppNormalQuit runs
	 * first.
	 */
	public void setAppAbnormalQuit() {
		mKeyValue.put(kRTAppTerminatedNormallyKey, false);
		mKeyValue.synchronize();
	}

	public void setAppNormalQuit() {
		mKeyValue.put(kRTAppTerminatedNormallyKey, true);
		mKeyValue.synchronize();
	}

	/**
	 * Reads the stored flag directly; during a run it stays false until setAppNormalQuit stores
	 * true.
	 */
	public boolean getAppTerminatedNormallyValue() {
		return mKeyValue.getBoolean(kRTAppTerminatedNormallyKey);
	}
}
