package com.yahoo.platform.mobile.crt.kernel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.yahoo.platform.mobile.crt.RTAtomic;
import com.yahoo.platform.mobile.crt.RTError;
import com.yahoo.platform.mobile.crt.RTFinal;
import com.yahoo.platform.mobile.crt.RTFrameworkError;
import com.yahoo.platform.mobile.crt.RTGroup;
import com.yahoo.platform.mobile.crt.RTObject;
import com.yahoo.platform.mobile.crt.context.RTNativeKernelContext;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.keyvalue.RTAssetsKeyValuePersistence;
import com.yahoo.platform.mobile.crt.keyvalue.RTFileKeyValuePersistence;
import com.yahoo.platform.mobile.crt.keyvalue.RTIKeyValue;
import com.yahoo.platform.mobile.crt.keyvalue.RTIKeyValuePersistence;
import com.yahoo.platform.mobile.crt.keyvalue.RTKeyValueProvider;
import com.yahoo.platform.mobile.crt.service.RTService;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RTKernel is a service router. It creates a handle in the receiving service
 * when a request comes in.
 *
 */
public class RTKernel extends RTObject {
    /**
     * Every startup key below lives in the STARTUP_PREFERENCE namespace of the key/value store.
     */
    private static final String TAG = "RTKernel";

    private static final String kRTAppTerminatedNormallyKey = "com.yahoo.crt.appTerminatedNormally";
    private static final String kRTCurrentAppVersionCodeKey = "com.yahoo.crt.currentAppVersionCode";
    private static final String kRTCurrentAppVersionNameKey = "com.yahoo.crt.currentAppVersionName";
    /**
     * A stored version code equal to this value is read as "no previous run recorded", which marks
     * the launch as first-time.
     */
    private static final int DEFAULTVERSIONCODE = -1;

    private boolean mFirstLaunch;
    private boolean mUpdated;
    private boolean mCrashed;

    private final String STARTUP_PREFERENCE = "STARTUP_PREFERENCE";

    private Context mApp = sEnvironment.getApplication();

    private PackageInfo mPInfo;

    @RTAtomic
    private RTIKeyValue mKeyValue;

    private String mCurrentVersionName;

    private int mLastRunningVersionCode;

    private String mLastRunningVersionName;

    /**
     * This the current state of this RTKernel.
     */
    public enum RTState {
        kRTStateUnregistered, kRTStateRegistered, kRTStateSetup, kRTStateFocused, kRTStateUnfocused, kRTStateSuspended
    };

    public enum RTServiceSetupFlag {
        kRTServiceSetupFlagFirstTime, kRTServiceSetupFlagUpgrade, kRTServiceSetupFlagCrashRecovery,
    };

    private EnumSet<RTServiceSetupFlag> mSetupFlags = EnumSet.noneOf(RTServiceSetupFlag.class);

    final private static String KEYVALUE_DEFAULT_PATH = "keyvalue/";
    final private static String KEYVALUE_CUSTOM_PATH = "keyvalue/";

    /**
     * This function is used for keeping all the services we have.
     */
    @RTFinal
    private HashMap<String, RTService> mServiceMap;

    /**
     * This list is used to maintain the order service be created.
     */
    private List<RTService> mServiceOrder;

    /**
     * This function is used for keeping all the handles isolated from services
     * and cross different contexts.
     */
    private HashMap<String, HashMap<String, RTHandle>> mContextHandleMap;

    private HashMap<String, HashMap<String, RTHandle>> mContextCallHandleMap;

    /**
     * This function is used for keeping all the handles so they can still get
     * ref to get de-alloc'd
     */
    private HashMap<String, ArrayList<RTHandle>> mServiceHandleMap;

    private HashMap<String, Boolean> mServiceInitMap;

    private RTHandleCreator mHandleCreator;

    private RTState mTargetState = RTState.kRTStateUnregistered;
    private RTState mCurrentState = RTState.kRTStateUnregistered;

    /**
     * This is default constructor used to create a RTKernel instance.
     * RTKernel is the core part of service router, it processes invocations and
     * dispatch them to the corresponding handles
     */
    public RTKernel() {
        this(new RTHandleCreator());
    }

    public RTKernel(RTHandleCreator handleCreator) {
        mHandleCreator = handleCreator;

        mServiceMap = new HashMap<String, RTService>();
        mServiceOrder = new ArrayList<RTService>();
        mContextHandleMap = new HashMap<String, HashMap<String, RTHandle>>();
        mServiceHandleMap = new HashMap<String, ArrayList<RTHandle>>();
        mServiceInitMap = new HashMap<String, Boolean>();
        mContextCallHandleMap = new HashMap<String, HashMap<String, RTHandle>>();
        mStateListenerList = new LinkedList<RTKernelStateListener>();
    }

    /**
     * This function is used to do initialization for RTKernel.
     *
     * @param context
     *            The activity context, which can help us to get the asset
     *            resource.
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
     * This function is used to register services you need to use.
     *
     * @param serviceList
     *            User-defined service list.
     * @return The registration result, true is passed, false is not.
     */
    public boolean registerService(List<RTService> serviceList) {
        // Registration is allowed once, before any state change.
        if (mCurrentState != RTState.kRTStateUnregistered) {
            log(TAG, 2, "FAILED to register services since we are not in Unregistered state.");

            return false;
        }

        // If two services share an ID, the later one replaces the earlier one.
        for (RTService service : serviceList) {
            mServiceMap.put(service.getID(), service);
        }

        // On failure the services stay in mServiceMap but the state stays Unregistered, so
        // registerService refuses any further attempt.
        if (!sortServiceDependency()) {
            return false;
        }

        // The two calls are needed because each one may move the target only one step. The second
        // call drives Registered to Setup, which starts service setup.
        setTargetState(RTState.kRTStateRegistered);

        setTargetState(RTState.kRTStateSetup);

        return true;
    }

    /**
     * This function is used to check if a cycle dependency between two services
     *
     * @param service
     *            The service be checked
     * @param sDepend
     *            The dependent service name
     * @param listDenpendents
     *            The dependent services name
     * @param isMandatory
     *            The flag indicate if a service is mandatory or optional
     * @return The updated list of dependent services, or null if a cycle
     *         dependency or a missing mandatory service is found.
     */
    private ArrayList<String> addCycleDependency(String service, String sDepend,
            ArrayList<String> listDenpendents, boolean isMandatory) {
        RTService dependService = mServiceMap.get(sDepend);
        // A missing mandatory dependency fails the whole check. A missing optional one is skipped.
        if (dependService == null) {
            if (isMandatory)
                return null;
            else
                return listDenpendents;
        }

        if (!listDenpendents.contains(sDepend)) {
            // Reaching the starting service again means the service depends on itself through this
            // chain.
            if (service.equals(sDepend)) {
                return null;
            }

            listDenpendents.add(sDepend);

            List<String> ds = dependService.getMandatoryServices();
            for (int i = 0; i < ds.size(); i++) {
                listDenpendents = addCycleDependency(service, ds.get(i),
                        listDenpendents, true);
                if (listDenpendents == null) {
                    Log.e("serviceDependents", "Mandatory: None dependents or depend on each other");
                    return null;
                }
            }

            ds = dependService.getOptionServices();
            for (int i = 0; i < ds.size(); i++) {
                listDenpendents = addCycleDependency(service, ds.get(i),
                        listDenpendents, false);
                if (listDenpendents == null) {
                    Log.e("serviceDependents", "Option: None dependents or depend on each other");
                    return null;
                }
            }
        }

        return listDenpendents;
    }

    /**
     * This function is used to sort the services we have concerning their
     * dependent relationship.
     *
     * @return The sorting result. true is success to sort, false is unsuccess
     *         to sort
     */
    private boolean sortServiceDependency() {
        // With no services there is nothing to order, and registration succeeds.
        if (mServiceMap.size() < 1)
            return true;

        // This maps each service ID to the dependency list gathered while checking it.
        HashMap<String, List<String>> serviceDependency = new HashMap<String, List<String>>();

        ArrayList<String> dependencies = new ArrayList<String>();
        for (String sz : mServiceMap.keySet()) {
            RTService s = mServiceMap.get(sz);

            List<String> m = s.getMandatoryServices();
            for (int i = 0; i < m.size(); i++) {
                dependencies = addCycleDependency(sz, m.get(i),
                        dependencies, true);
                if (dependencies == null) {
                    Log.e("serviceDependents", "Mandatory: dependencies is null.");
                    return false;
                }
            }

            List<String> o = s.getOptionServices();
            for (int i = 0; i < o.size(); i++) {
                dependencies = addCycleDependency(sz, o.get(i),
                        dependencies, false);
                if (dependencies == null) {
                    Log.e("serviceDependents", "Option: dependencies is null.");
                    return false;
                }
            }

            serviceDependency.put(sz, dependencies);
        }

        for (String sz : serviceDependency.keySet()) {
            RTService s = mServiceMap.get(sz);
            insertServiceOrder(s, serviceDependency);
        }

        return true;
    }

    /**
     * This function is used to find the best place for the service s in
     * mServiceOrder.
     *
     * @param s
     *            The service need to insert
     * @param depends
     *            The dependency map for all services in mServiceOrder
     */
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
     * Works out the setup flags for this launch from what the previous run left in the store. It
     * must run after mKeyValue is assigned in init.
     */
    private void runStartupStep() {

        // The previous run records whether it ended normally. A missing or false value means it
        // did not, so services are told to recover from a crash.
        boolean normalQuit = mKeyValue.getBoolean(kRTAppTerminatedNormallyKey);

        if(!normalQuit) {
            mSetupFlags.add(RTServiceSetupFlag.kRTServiceSetupFlagCrashRecovery);
        } else {
            // The flag is reset to false right away. It only becomes true again when
            // setAppNormalQuit runs, so a crash during this run shows up on the next launch.
            mKeyValue.put(kRTAppTerminatedNormallyKey, false);
            mKeyValue.synchronize();
        }

        try {
            mPInfo = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package info can not be found");
        }

        // These keys hold the version from the last run that finished setup. checkSetup writes
        // them, not this method.
        mLastRunningVersionCode = mKeyValue.getInt(kRTCurrentAppVersionCodeKey);
        mLastRunningVersionName = mKeyValue.getString(kRTCurrentAppVersionNameKey);

        // There are three outcomes. No stored code means first time, a different code means
        // upgrade, and an equal code means a plain relaunch that reuses the stored name.
        if(mLastRunningVersionCode != DEFAULTVERSIONCODE) {
            if(mLastRunningVersionCode != mPInfo.versionCode) {
                mSetupFlags.add(RTServiceSetupFlag.kRTServiceSetupFlagUpgrade);
            } else {
                mCurrentVersionName = mLastRunningVersionName;
            }
        } else {
            mSetupFlags.add(RTServiceSetupFlag.kRTServiceSetupFlagFirstTime);
        }
    }

    /**
     * This function is used to get the current kernel state. It could be:
     * Unregistered, Registered, Setup, Focused, Unfocused, Suspended
     *
     * @return The current kernel state.
     */
    public RTState getCurrentState() {
        return mCurrentState;
    }

    /**
     * This function is used to get the KeyValue daemon, you can use it to write
     * or read a key/value pair from file system.
     *
     * @param requester
     *            The service instance which use the KeyValue function.
     * @param namespace
     *            This is an unique key for the keyvalue in this service, it
     *            will allow namespaces to avoid conflicting keys.
     * @return A RTKeyValueProvider instance.
     */
    public RTKeyValueProvider getKeyValue(RTObject requester, String namespace) {
        // This returns null unless the requester is one of the registered service instances, so
        // callers must check for null.
        RTKeyValueProvider keyvalueProvider = null;
        if(mServiceMap.containsValue(requester)){
            keyvalueProvider = new RTKeyValueProvider(namespace);
        }

        return keyvalueProvider;
    }

    /**
     * This function is used to receive the call from js layer, then drive
     * different call paths based on the parsed service id, they could be special
     * services or normal services.
     *
     * @param call
     *            This function argument is an instance of RTCall.
     */
    public void invokeCall(final RTCall call) {
        asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                String method = call.mMethod;
                if (method.equals("cancelMethod")) {
                    cancelMethod(call);
                } else if (method.equals("createHandle")) {
                    createHandle(call);
                } else if (method.equals("destroyHandle")) {
                    destroyHandle(call);
                } else if (method.equals("checkAvailableServices")) {
                    checkAvailableServices(call);
                } else {
                    invokeMethod(call);
                }
            }
        });
    }

    /**
     * This replies with which services exist. With no filterBy, every registered ID goes under
     * "available" and "unavailable" is omitted. For example, with filterBy ["sA","sB"] and only sA
     * registered, the result is available {"sA":{}} and unavailable {"sB":{}}. Nothing is sent
     * when there is no callback.
     */
    private void checkAvailableServices(RTCall call) {
        if (call.mCallback != null) {
            JSONArray filters = call.mParameters == null ? null : call.mParameters
                    .optJSONArray("filterBy");
            JSONObject unavailableServices = new JSONObject();
            if (filters != null) {
                for (int i = 0; i < filters.length(); i++) {
                    String serviceId = filters.optString(i);
                    JSONHelper.writeJONObject(unavailableServices, serviceId, new JSONObject());
                }
            }

            JSONObject availableServices = new JSONObject();
            Set<Map.Entry<String, RTService>> entrys = mServiceMap.entrySet();
            Iterator<Map.Entry<String, RTService>> iterator = entrys.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, RTService> entry = iterator.next();
                String serviceId = entry.getKey();
                if (filters != null) {
                    // Filtered IDs start out as unavailable and move to available when found among
                    // the registered services.
                    if (unavailableServices.has(serviceId)) {
                        JSONHelper.writeJONObject(availableServices, serviceId, new JSONObject());
                        unavailableServices.remove(serviceId);
                    }
                } else {
                    JSONHelper.writeJONObject(availableServices, serviceId, new JSONObject());
                }
            }

            RTCallResult result = new RTCallResult();
            result.mResultName = "success";
            result.mResultValue = new JSONObject();
            JSONHelper.writeJONObject(result.mResultValue, "available", availableServices);
            if (filters != null) {
                JSONHelper.writeJONObject(result.mResultValue, "unavailable", unavailableServices);
            }

            call.mCallback.onComplete(result);
        }
    }

    /**
     * Handles a createHandle call. mHandleID names the service, parameter "o" is the new handle
     * ID, and "t" is the interface name. Handle IDs only need to be unique within one context.
     */
    private void createHandle(RTCall call) {
        RTService service = mServiceMap.get(call.mHandleID);
        if (service == null) {
            RTError error = RTFrameworkError.getFrameworkError(RTFrameworkError.SERVICE_NOT_EXIST, null);
            RTCallResult result = new RTCallResult();
            result.mResultName = "failure";
            result.mResultValue = error.createErrorJSONObject();
            call.mCallback.onComplete(result);
            return;
        }

        String handleID = call.mParameters.optString("o");
        String interfaceName = call.mParameters.optString("t");
        if (handleID.isEmpty() || interfaceName.isEmpty()) {
            RTError error = RTFrameworkError.getFrameworkError(RTFrameworkError.INVALID_ARGUMENT, null);
            RTCallResult result = new RTCallResult();
            result.mResultName = "failure";
            result.mResultValue = error.createErrorJSONObject();
            call.mCallback.onComplete(result);
            return;
        }

        String contextID = call.mContextID;
        HashMap<String, RTHandle> rtHandles = mContextHandleMap.get(contextID);
        if (rtHandles == null) {
            rtHandles = new HashMap<String, RTHandle>();
            mContextHandleMap.put(contextID, rtHandles);
        }

        if (rtHandles.get(handleID) != null) {
            RTError error = RTFrameworkError.getFrameworkError(RTFrameworkError.DUPLICATE, null);
            RTCallResult result = new RTCallResult();
            result.mResultName = "failure";
            result.mResultValue = error.createErrorJSONObject();
            call.mCallback.onComplete(result);
            return;
        }

        RTHandle handle = mHandleCreator.createHandleForService(this, service, interfaceName);

        final RTICallback oldCallback = call.mCallback;
        final HashMap<String, RTHandle> finalHandles = rtHandles;
        // The original callback is wrapped so that a failed creation removes the handle again. The
        // wrapper posts back to the kernel task queue because the handle may complete on another
        // thread.
        call.mCallback = new RTICallback() {

            @Override
            public void onComplete(final RTCallResult result) {
                asyncExecute(new RTTask(RTKernel.this) {

                    @Override
                    public void run() {
                        if (result.mResultName.equals("failure")) {
                            finalHandles.remove(handleID);
                        }

                        if (oldCallback != null) {
                            oldCallback.onComplete(result);
                        }
                    }
                });
            }

        };

        // The handle is registered before the call is passed on, so calls that arrive while
        // creation is pending can find it.
        addHandle(handle, handleID, call.mHandleID, contextID);

        handle.invokeCall(call);

        // If the service already finished setup, the new handle will not be reached by the setup
        // loop in enterSetup and must be set up here.
        if (mServiceInitMap.containsKey(call.mHandleID)) {
            RTKernelHandle handleKernel = (RTKernelHandle) handle;
            handleKernel.setup();
        }
    }

    /**
     * This function is used to proxy a createHandle request to js side.
     *
     * @param sourceID
     *            The source service id.
     * @param serviceID
     *            The service, to which the request will send.
     * @param interfaceName
     *            This interface will talk about how the handle can be created.
     * @param handleID
     *            This is a unique identifier to create a handle, it could be
     *            null.
     * @param args
     *            This only works with a JSON-like format definition of data
     *            structures, it contains extra parameters.
     * @param callbackNames
     *            An list of callback names which can be involked.
     * @param options
     *            This shows how a response will be received, synchronous or
     *            asynchronous.
     * @param callback
     *            This is used to receive the response from js side.
     */
    public void createHandleInDirect(List<String> sourceID, String serviceID,
            String interfaceName,
            String handleID, JSONObject args, JSONArray callbackNames, JSONObject options,
            RTICallback callback) {

        // This builds a createHandle call in the same shape the JS side sends, with "o", "t" and
        // "a" parameters, and queues it.
        String invokeID = RTNativeIDGenerator.generateInvokeID();

        JSONObject callParam = new JSONObject();
        JSONHelper.writeJONObject(callParam, "o", handleID);
        JSONHelper.writeJONObject(callParam, "t", interfaceName);
        JSONHelper.writeJONObject(callParam, "a", args);

        RTCall call = new RTCall(
                sourceID,
                serviceID,
                "createHandle",
                invokeID,
                callback,
                callParam,
                callbackNames,
                options,
                null);

        invokeCall(call);
    }

    /**
     * This function is used to create a handle natively
     *
     * @param serviceID
     *            The service the handle is created for.
     * @param interfaceName
     *            This interface will talk about how the handle can be created.
     * @param args
     *            This only works with a JSON-like format definition of data
     *            structures, it contains extra parameters.
     * @param callbackNames
     *            An list of callback names which can be involked.
     * @param options
     *            This shows how a response will be received, synchronous or
     *            asynchronous.
     * @param callback
     *            This is used to receive the response from js side.
     */
    public Object createHandleNative(Class<?> handleClass, Map<String, List<String>> mapMethods,
            String serviceID, String interfaceName, JSONObject args, JSONArray callbackNames,
            JSONObject options, RTICallback callback) {

        // An interface name starting with "s" addresses a service's own handle. Its handle ID is
        // the service ID, and getHandleForCall creates it on first use. Any other interface gets a
        // generated handle ID and an explicit createHandle request.
        String handleID = serviceID;
        if (!interfaceName.startsWith("s")) {
            handleID = RTNativeIDGenerator.generateHandleID();

            List<String> sourceID = new ArrayList<String>();
            sourceID.add("");

            createHandleInDirect(sourceID, serviceID, interfaceName, handleID, args, callbackNames, options, callback);
        }

        final String finalHandleID = handleID;
        final String errorString = "Invalid arguments for native handle call service=" + serviceID +
                " interface=" + interfaceName + "handle=" + handleID;

        final Map<String, List<String>> finalMapMethods = mapMethods;

        // The proxy turns each interface method call into an RTCall. mapMethods gives the
        // parameter names for each method, in argument order.
        Object proxy = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { handleClass },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args)
                            throws Throwable {

                        List<String> sourceID = new ArrayList<String>();
                        sourceID.add("");

                        JSONArray callbackNames = new JSONArray();
                        JSONObject callParameters = new JSONObject();

                        String methodName = method.getName();
                        final HashMap<String, RTICallback> callbackMap = new HashMap<String, RTICallback>();

                        List<String> listName = finalMapMethods.get(methodName);
                        if (args == null) {
                            args = new Object[0];
                        }
                        // The call is rejected when the method has no name list or the argument
                        // count differs.
                        if (listName == null || listName.size() != args.length) {
                            log(TAG, 2, errorString + "method=" + methodName);
                            return null;
                        }

                        for (int i = 0; i < args.length; i++) {
                            Object arg = args[i];
                            String parameterName = listName.get(i);

                            if (arg != null) {
                                // Callback arguments are not serialised. Their parameter names go
                                // into callbackNames, and results are routed back by result name.
                                if (arg instanceof RTICallback) {
                                    callbackNames.put(parameterName);
                                    callbackMap.put(parameterName, (RTICallback) arg);
                                } else {
                                    // Null arguments are left out of the parameters entirely.
                                    // Lists and maps go in as JSON arrays and objects.
                                    callParameters.put(parameterName, JSONObject.wrap(arg));
                                }
                            }
                        }

                        String newHandleID = finalHandleID;
                        // destroyHandle is sent to the kernel itself, with a null handle ID, and
                        // the handle to destroy is passed in "o".
                        if (methodName.equals("destroyHandle")) {
                            callParameters.put("o", finalHandleID);
                            newHandleID = null;
                        }

                        RTICallback invocationCallback = new RTICallback() {
                            @Override
                            public void onComplete(RTCallResult result) {

                                RTICallback realCallback = callbackMap.get(result.mResultName);
                                if (realCallback != null) {
                                    realCallback.onComplete(result);
                                }
                            }
                        };

                        String invokeID = RTNativeIDGenerator.generateInvokeID();
                        RTCall call = new RTCall(sourceID, newHandleID, methodName,
                                invokeID, invocationCallback, callParameters, callbackNames, null, null);

                        invokeCall(call);

                        // Ordinary methods return the invoke ID so the caller can cancel the call
                        // later. cancelMethod and destroyHandle return null.
                        if (!methodName.equals("cancelMethod") && !methodName.equals("destroyHandle")) {
                            return invokeID;
                        }

                        return null;
                    }
                });

        return proxy;
    }

    /**
     * Looks up the handle by "o" within the caller's context. The handle is removed from the map
     * only after it reports success.
     */
    private void destroyHandle(RTCall call) {
        String handleID = call.mParameters.optString("o");
        if (handleID.isEmpty()) {
            RTError error = RTFrameworkError.getFrameworkError(RTFrameworkError.INVALID_ARGUMENT, null);
            RTCallResult result = new RTCallResult();
            result.mResultName = "failure";
            result.mResultValue = error.createErrorJSONObject();
            call.mCallback.onComplete(result);
            return;
        }

        String contextID = call.mContextID;
        RTHandle handle = null;
        HashMap<String, RTHandle> rtHandles = mContextHandleMap.get(contextID);
        if (rtHandles != null) {
            handle = rtHandles.get(handleID);
        }

        if (handle == null) {
            RTError error = RTFrameworkError.getFrameworkError(RTFrameworkError.HANDLE_NOT_EXIST, null);
            RTCallResult result = new RTCallResult();
            result.mResultName = "failure";
            result.mResultValue = error.createErrorJSONObject();
            // Unlike the bad-parameter path above, this one tolerates a null callback.
            if (call.mCallback != null) {
                call.mCallback.onComplete(result);
            }
            return;
        }

        final RTICallback oldCallback = call.mCallback;
        call.mCallback = new RTICallback() {
            @Override
            public void onComplete(final RTCallResult result) {
                // The removal runs on the kernel task queue, like all other changes to the handle
                // maps.
                asyncExecute(new RTTask(RTKernel.this){
                    @Override
                    public void run() {
                        if (result.mResultName.equals("success")) {
                            rtHandles.remove(handleID);
                        }

                        if (oldCallback != null) {
                            oldCallback.onComplete(result);
                        }
                    }
                });
            }
        };

        handle.invokeCall(call);
    }

    /**
     * This function is used to proxy a destroyHandle request to js side.
     *
     * @param sourceID
     *            The source service id.
     * @param handleID
     *            The handle need to be destroyed
     * @param args
     *            This only works with a JSON-like format definition of data
     *            structures, it contains extra parameters.
     * @param callbackNames
     *            An list of callback names which can be involked.
     * @param options
     *            This shows how a response will be received, synchronous or
     *            asynchronous.
     * @param callback
     *            This is used to receive the response from js side.
     */
    public void destroyHandleInDirect(List<String> sourceID, String handleID, JSONObject args,
            JSONArray callbackNames, JSONObject options, RTICallback callback) {
        RTCall call = createDestroyHandleCall(sourceID, handleID, args, callbackNames, options,
                callback);

        invokeCall(call);
    }

    /**
     * To register a RTKernelStateListener for receive RTKernel state change notificaiton
     *
     * @param listener RTKernelStateListener
     */
    public void registerListener(final RTKernelStateListener listener) {
        // Listeners are added on the kernel thread and are told the current state immediately, so
        // they do not miss a transition that already happened.
        asyncExecute(new RTTask(RTKernel.this) {
            @Override
            public void run() {
                mStateListenerList.add(listener);
                listener.notifyState(mCurrentState);
            }
        });

    }

    /**
     * To unregister a RTKernelStateListener
     *
     * @param listener RTKernelStateListener
     */
    public void unregisterListener(final RTKernelStateListener listener) {
        asyncExecute(new RTTask(RTKernel.this) {
            @Override
            public void run() {
                mStateListenerList.remove(listener);
            }
        });

    }

    /**
     * destroyHandle calls use an empty handle ID. The handle to destroy is named by "o".
     */
    private RTCall createDestroyHandleCall(List<String> sourceID, String handleID,
                                           JSONObject args, JSONArray callbackNames, JSONObject options, RTICallback callback) {
        String invokeID = RTNativeIDGenerator.generateInvokeID();

        JSONObject callParam = new JSONObject();
        JSONHelper.writeJONObject(callParam, "o", handleID);
        JSONHelper.writeJONObject(callParam, "a", args);

        RTCall call = new RTCall(
                sourceID,
                "",
                "destroyHandle",
                invokeID,
                callback,
                callParam,
                callbackNames,
                options,
                null);
        return call;
    }

    /**
     * Parameter "i" is the invoke ID of the call to cancel. It is looked up only within the
     * canceller's context.
     */
    private void cancelMethod(RTCall call) {
        RTHandle handle = null;
        HashMap<String, RTHandle> callHandles = mContextCallHandleMap.get(call.mContextID);
        if (callHandles != null) {
            String invokeID = call.mParameters.optString("i");
            handle = callHandles.get(invokeID);
        }

        if (handle == null) {
            RTError error = RTFrameworkError.getFrameworkError(RTFrameworkError.CANCEL_METHOD_FAILED, null);
            RTCallResult result = new RTCallResult();
            result.mResultName = "failure";
            result.mResultValue = error.createErrorJSONObject();
            call.mCallback.onComplete(result);
            return;
        }

        handle.invokeCall(call);
    }

    /**
     * This function passes the call to its handle, creating the handle first
     * when the call targets a service that has no handle in this context yet.
     */
    private void invokeMethod(RTCall call) {

        // A handle ID starting with "s" addresses a service directly. Its service must exist
        // before a handle can be created for it.
        if (call.mHandleID != null && call.mHandleID.startsWith("s")) {
            RTService service = mServiceMap.get(call.mHandleID);
            if (service == null) {
                RTError error = RTFrameworkError.getFrameworkError(RTFrameworkError.SERVICE_NOT_EXIST, null);
                RTCallResult result = new RTCallResult();
                result.mResultName = "failure";
                result.mResultValue = error.createErrorJSONObject();
                call.mCallback.onComplete(result);
                return;
            }
        }

        RTHandle handle = getHandleForCall(call);
        if (handle == null) {
            RTError error = RTFrameworkError.getFrameworkError(RTFrameworkError.HANDLE_NOT_EXIST, null);
            RTCallResult result = new RTCallResult();
            result.mResultName = "failure";
            result.mResultValue = error.createErrorJSONObject();
            call.mCallback.onComplete(result);
            return;
        }

        HashMap<String, RTHandle> callHandleMap = mContextCallHandleMap.get(call.mContextID);
        if (callHandleMap == null) {
            callHandleMap = new HashMap<String, RTHandle>();
            mContextCallHandleMap.put(call.mContextID, callHandleMap);
        }

        // Every routed call is recorded by invoke ID so cancelMethod can find the handle that is
        // running it.
        callHandleMap.put(call.mInvokeID, handle);

        final RTICallback oldCallback = call.mCallback;
        call.mCallback = new RTICallback() {
            @Override
            public void onComplete(RTCallResult result) {
                // The record is removed on completion only when the call was cancelled.
                if (call.mCancel) {
                    HashMap<String, RTHandle> callHandleMap = mContextCallHandleMap
                            .get(call.mContextID);
                    if (callHandleMap != null) {
                        callHandleMap.remove(call.mInvokeID);
                    }
                }

                if (oldCallback != null) {
                    oldCallback.onComplete(result);
                }
            }
        };

        handle.invokeCall(call);
    }

    private void addHandle(RTHandle handle, String handleID, String serviceID, String contextID) {
        HashMap<String, RTHandle> contextHandles = mContextHandleMap.get(contextID);
        if (contextHandles == null) {
            contextHandles = new HashMap<String, RTHandle>();
            mContextHandleMap.put(contextID, contextHandles);
        }

        contextHandles.put(handleID, handle);

        ArrayList<RTHandle> handles = mServiceHandleMap.get(serviceID);
        if (handles == null) {
            handles = new ArrayList<RTHandle>();
            mServiceHandleMap.put(serviceID, handles);
        }
        handles.add(handle);
    }

    /**
     * This function returns the selected handle for the call if the handle was
     * previously created or creates a new handle if this is the very 1st call
     * to a service, which will also setup the handle if the service has already
     * been set up.
     */
    private RTHandle getHandleForCall(RTCall call) {
        // Returns the handle for this context, creating it when the call targets a service that
        // has no handle here yet.
        String handleID = call.mHandleID;

        RTHandle handle = null;
        String contextID = call.mContextID;
        HashMap<String, RTHandle> contextHandles = mContextHandleMap.get(contextID);
        if (contextHandles != null) {
            handle = contextHandles.get(handleID);
        }

        if (handle == null && handleID != null && handleID.startsWith("s")) {
            RTService service = mServiceMap.get(handleID);
            // A service handle is created with the service ID as both handle ID and interface
            // name, and a createHandle call with no callback is sent to it.
            handle = mHandleCreator.createHandleForService(this, service, handleID);

            String invokeID = RTNativeIDGenerator.generateInvokeID();

            JSONObject param = new JSONObject();
            JSONArray array = new JSONArray();
            JSONHelper.writeJONObject(param, "o", handleID);
            JSONHelper.writeJONObject(param, "t", handleID);
            array.put("success");
            array.put("failure");

            RTCall createHandleCall = new RTCall(call.mSourceID, handleID, "createHandle", invokeID,
                    null, param, array, null, null);
            // The handle is registered before the createHandle call is passed on, matching the
            // order used in createHandle.
            addHandle(handle, call.mHandleID, call.mHandleID, contextID);
            handle.invokeCall(createHandleCall);

            // service already set up, so this new handle needs setup too
            if (mServiceInitMap.containsKey(call.mHandleID)) {
                RTKernelHandle handleKernel = (RTKernelHandle) handle;
                handleKernel.setup();
            }
        }

        return handle;
    }

    /**
     * This function is used to send a log entry to the logging service
     *
     * @param component
     *            The component which creates this log.
     * @param severity
     *            The severity of this log.
     * @param message
     *            The detail information of this log.
     */
    public void log(String component, int severity, String message) {

        try {
            JSONObject b = new JSONObject();
            b.put("component", component);
            b.put("message", message);
            b.put("severity", severity);
            RTCall call = new RTCall(null, "sLogging", "log",
                    RTNativeIDGenerator.generateInvokeID(), null, b, null, null, null);
            invokeCall(call);
        } catch (Exception e) {
        }
    }

    /**
     * This advances the current state by exactly one step toward the target per call. Unregistered
     * goes to Registered, then Setup, then Focused. Other states are never entered here.
     */
    private void checkPendingTransitions()
    {
        if (mTargetState != mCurrentState) {

            switch (mCurrentState) {
                case kRTStateUnregistered:
                    mCurrentState = RTState.kRTStateRegistered;
                    break;
                case kRTStateRegistered:
                    mCurrentState = RTState.kRTStateSetup;
                    enterSetup();  // this func is called on different thread, don't change state in it
                    break;
                case kRTStateSetup:
                    mCurrentState = RTState.kRTStateFocused;
                    enterFocused();
                    break;
            }
        }
    }

    /**
     * A target change is accepted only one step ahead of the current target, and each accepted
     * change triggers one transition. Setting the same state again is a no-op that returns true.
     */
    private Boolean setTargetState(RTState newState)
    {
        RTState oldState = mTargetState;
        if (oldState != newState) {
            switch (oldState) {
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
                case kRTStateSetup:
                    if (newState != RTState.kRTStateFocused) {
                        log(TAG, 2, "Bad state transition from kRTStateSetup to " + newState);
                        return false;
                    }
                    break;

            }

            mTargetState = newState;
            checkPendingTransitions();
        }
        return true;
    }

    /**
     * Runs on the kernel worker thread. It completes setup only when every registered service has
     * reported in through mServiceInitMap.
     */
    private void checkSetup()
    {
        // call on RTKernel worker thread
        if (mServiceInitMap.size() == mServiceMap.size()) {
            // This moves the target from Setup to Focused, which notifies the state listeners.
            setTargetState(RTState.kRTStateFocused);

            if(mPInfo!=null) {
                // The new version is stored only after all services finish setup. If setup never
                // completes, the next launch still sees the old code and reports an upgrade again.
                if(mLastRunningVersionCode != mPInfo.versionCode) {
                    mCurrentVersionName = mPInfo.versionName;

                    mKeyValue.put(kRTCurrentAppVersionCodeKey, mPInfo.versionCode);
                    mKeyValue.put(kRTCurrentAppVersionNameKey, mPInfo.versionName);
                    mKeyValue.synchronize();
                }
            }

            // The flags apply only to this launch's setup. Services set up later get an empty set.
            mSetupFlags.clear();
        }
    }

    /**
     * enterSetup is reached synchronously from setTargetState, so the actual work is posted to the
     * kernel task queue.
     */
    private void enterSetup()
    {
        asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                // This call lets setup finish when no services are registered: 0 initialised
                // equals 0 registered.
                checkSetup(); // covers empty registered services case

                // setup services
                for (Map.Entry<String, RTService> serviceEntry : mServiceMap.entrySet()) {
                    // Each service gets its own group. Its notify task runs once the service's
                    // setUp work on that group completes.
                    final RTGroup setupGroup = new RTGroup();

                    final RTService service = serviceEntry.getValue();
                    service.setUp(mSetupFlags, setupGroup);
                    GroupRegisterNotify(setupGroup, new RTTask(RTKernel.this) {
                        @Override
                        public void run() {

                            // Handles created before the service finished setup are set up here.
                            // Handles created later are set up at creation, because
                            // mServiceInitMap already holds the ID.
                            ArrayList<RTHandle> handles = mServiceHandleMap.get(service.getID());
                            if (handles != null) {
                                for (final RTHandle handle : handles) {

                                    RTKernelHandle handleKernel = (RTKernelHandle) handle;
                                    handleKernel.setup();
                                }
                            }

                            // The service is marked done before checkSetup so the count comparison
                            // includes it.
                            mServiceInitMap.put(service.getID(), true);

                            checkSetup();
                        }

                    });
                }
            }
        });
    }

    private void enterFocused() {

        if (mStateListenerList != null) {

            Iterator<RTKernelStateListener> iter =  mStateListenerList.iterator();
            while (iter.hasNext()) {
                RTKernelStateListener listener = iter.next();
                listener.notifyState(RTState.kRTStateFocused);
            }
        }
    }

    /**
     * Destroys every handle of a context, for example when that context goes away.
     */
    public void removeContextHandles(final String contextID) {
        asyncExecute(new RTTask(RTKernel.this) {
            @Override
            public void run() {

                final HashMap<String, RTHandle> rtHandles = mContextHandleMap.get(contextID);
                if (rtHandles != null) {
                    ArrayList<String> srcID = new ArrayList<String>();
                    srcID.add(contextID);
                    Iterator<Map.Entry<String, RTHandle>> it = rtHandles.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, RTHandle> pair = it.next();
                        String handleID = pair.getKey();

                        RTICallback callback = new RTICallback() {

                            @Override
                            public void onComplete(RTCallResult result) {
                                // The first success clears the whole context map, including
                                // handles whose destroy calls are still pending.
                                if ("success".equals(result.mResultName)) {
                                    rtHandles.clear();
                                    mContextHandleMap.remove(contextID);
                                }
                            }

                        };

                        RTCall call = createDestroyHandleCall(srcID, handleID,
                                new JSONObject(), new JSONArray(), null, callback);
                        destroyHandle(call);
                    }
                }
            }
        });

    }

    public HashMap<String, HashMap<String, RTHandle>> getmContextHandleMap() {
        return mContextHandleMap;
    }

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
     * Marks this run as not ended normally, so the next launch reports crash recovery.
     */
    public void setAppAbnormalQuit() {
        mKeyValue.put(kRTAppTerminatedNormallyKey, false);
        mKeyValue.synchronize();
    }

    /**
     * Should be called on a normal exit. Otherwise the next launch reports crash recovery.
     */
    public void setAppNormalQuit() {
        mKeyValue.put(kRTAppTerminatedNormallyKey, true);
        mKeyValue.synchronize();
    }

    public boolean getAppTerminatedNormallyValue() {
        return mKeyValue.getBoolean(kRTAppTerminatedNormallyKey);
    }

    private List<RTKernelStateListener> mStateListenerList = null;

    public interface RTKernelStateListener {
        void notifyState(RTState state);
    }

    public void reloadAllWebViewsExcept(Set<String> ignoreReloadWebViews) {
        RTNativeKernelContext.getNativeKernelContext().reload(ignoreReloadWebViews);
    }

}
