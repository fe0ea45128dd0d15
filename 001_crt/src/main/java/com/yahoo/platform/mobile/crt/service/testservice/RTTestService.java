/*
 * Service registered under handle "sTest" that, for each call context, asks the kernel to create a
 * handle per requested service, remembers which services ended up enabled, and can list them or
 * tear them down again. enableTest writes the requested IDs into the call's "services" parameter,
 * and enableService sends one createHandle call per ID not yet enabled. All those calls share one
 * RTTestCallback, which counts the outstanding replies and reports the surviving list to the
 * original caller when the last one arrives. That finished call is then stored in
 * mEnableServiceCalls under its context ID, and getEnabledServices reads it back both for
 * enabledServices and to skip IDs already enabled. cancelCall takes an earlier enableTest call,
 * strips its IDs from the stored calls and sends a destroyHandle call for each one.
 */
package com.yahoo.platform.mobile.crt.service.testservice;

import android.util.Log;

import com.yahoo.platform.mobile.crt.RTError;
import com.yahoo.platform.mobile.crt.RTGroup;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTICallback;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;
import com.yahoo.platform.mobile.crt.kernel.RTNativeIDGenerator;
import com.yahoo.platform.mobile.crt.service.IDL.RTTestServiceIDL;
import com.yahoo.platform.mobile.crt.service.RTService;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * a demo that how to create a new service. This service is to enable other child services and
     get services enabled in this kernel.
 */
public class RTTestService extends RTService {
    public final static int INTERNAL_ERROR = -1;
    public final static int USER_CANCELLED = 0;
    public static final int JSON_EXCEPTION_PUT = 1;
    public static final int SERVICES_ARRAY_EMPTY = 2;
    public static final int JSON_EXCEPTION_ENABLETEST = 3;

    /**
     * Handed to RTError together with the code in getTestServiceError; entries 1 to 3 carry the
     * wording of JSON_EXCEPTION_PUT, SERVICES_ARRAY_EMPTY and JSON_EXCEPTION_ENABLETEST.
     */
    private static final String[] ERROR_MESSAGES = new String[] {
            "successful",
            "create handle, the json object exception!",
            "services: array was empty",
            "enableTest function, json exception"
    };

	public static final String HANDLE_TESTSERVICE = "sTest";

	public final static String METHOD_TEST_ENABLETEST = "enableTest";
	/**
	 * Key of the JSON array of service IDs, used in incoming enableTest arguments, in the
	 * parameters of stored and cancelled calls, and in every success result.
	 */
	public final static String kRTTestServicesArg = "services";

    //add a map to track the call that is used to enable the api
    private HashMap<String, List<RTCall>> mEnableServiceCalls = new HashMap<String, List<RTCall>>();
    public RTTestService(){
        super(HANDLE_TESTSERVICE, RTTestServiceIDL.testServiceIDLString);
    }

    /**
     * No setup work is needed here; all state is built up by later calls.
     */
    @Override
    protected void enterSetup(EnumSet<RTKernel.RTServiceSetupFlag> flags, RTGroup group) {
        //do nothing
    }

    ///////////////////////////////////////////////////////////////
    /**
     * get the enabled services from the map enabledService with the specified context id
     * put all the enabled services(handle) into list
     * @return list contains all the enabled services
     *         an empty list will be returned if there are no services for this context
     */
    private List<String> getEnabledServices(String contextID)
    {
        List<RTCall> calls = mEnableServiceCalls.get(contextID);
        List<String> enableServices = new ArrayList<String>();

        if (calls == null) {
            return enableServices;
        }

        // Walks the stored calls newest first and keeps only the first occurrence of each ID, so
        // calls [a,b] then [b,c] give [b,c,a].
        for (int i = calls.size() - 1; i >= 0; --i) {
            RTCall c = calls.get(i);
            if (c.mParameters != null) {
                // Stored calls only come from insertEnabledService, which runs after the services
                // array has been written into the call's parameters.
                JSONArray ja = c.mParameters.optJSONArray(kRTTestServicesArg);

                for (int j = 0; j < ja.length(); ++j){
                    String servicehandle = ja.optString(j);
                    if (!enableServices.contains(servicehandle)) {
                        enableServices.add(servicehandle);
                    }
                }
            }
        }

        return enableServices;
    }


    /**
     * Appends a finished enableTest call under its context ID and creates the list on first use;
     * the put below is what registers a newly created list.
     */
    private void insertEnabledService(RTCall call) {
        List<RTCall> calls = mEnableServiceCalls.get(call.mContextID);
        if (calls == null) {
            calls = new ArrayList<RTCall>();
        }
        calls.add(call);
        //put the call into map
        mEnableServiceCalls.put(call.mContextID, calls);
    }


    /**
     * Strips handleID from the "services" array of each stored call in turn, dropping every call
     * that is left empty, and stops at the first call whose handle ID matches and drops it too.
     */
    private void removeCallWithID(String handleID, String contextID) {
        List<RTCall> calls = mEnableServiceCalls.get(contextID);
        if (calls == null) {
            return;
        }

        RTCall removeCall = null;
        // An index loop is used because calls are removed in place, and the --i keeps the call
        // after a removed one from being skipped.
        for (int i = 0; i < calls.size(); ++i)
        {
            RTCall call = calls.get(i);
            if (call != null && call.mParameters != null) {
                JSONArray ja = call.mParameters.optJSONArray(kRTTestServicesArg);

                List<String> ls = new ArrayList<String>();
                // Matching ignores case and the kept IDs are collected back to front, so removing
                // "b" from [a,B,c] leaves [c,a].
                for (int j = ja.length() - 1; j >= 0; --j){
                    String s = ja.optString(j);

                    if (!s.equalsIgnoreCase(handleID)) {
                        ls.add(s);
                    }
                }

                // A call with no services left is dropped, and continue skips its handle ID check.
                if (ls.size() == 0)
                {
                    calls.remove(i);
                    --i;
                    continue;
                }
                else {
                    try {
                        JSONArray pamas = new JSONArray(ls);
                        call.mParameters.put(kRTTestServicesArg, pamas);
                    } catch (Exception e) {
                         e.printStackTrace();
                    }
                }
            }

            // Compares the stored call's own handle ID, not its services, so at most one call is
            // removed this way.
            if (call.mHandleID.equalsIgnoreCase(handleID)) {
                removeCall = call;
                break;
            }
        }

        if (removeCall != null)
        {
            calls.remove(removeCall);
        }
    }


    /**
     * Shared by every createHandle or destroyHandle call issued for one request: mCount starts at
     * the number of requested IDs, mEnabledServices collects those IDs, and the original call's
     * callback is invoked once, when the last reply comes in.
     */
    private class RTTestCallback implements RTICallback {
        private List<String> mEnabledServices = new ArrayList<String>();
        private RTCall call = null;

        private int mCount = 0;
        private RTICallback mCallback = null;
        private boolean mCreateHandle = false;

        public RTTestCallback(int n, boolean createHandle, RTCall c)
        {
            mCount = n;
            call = c;
            mCallback = c.mCallback;
            mCreateHandle = createHandle;
        }

        // the final result is reported once the last pending service has completed
        @Override
        public void onComplete(RTCallResult result) {
  		    final RTCallResult r = result;

            // The bookkeeping runs in an asyncExecute task rather than directly in the callback
            // the kernel invokes.
            asyncExecute(new RTTask(RTTestService.this, result) {
                @Override
                public void run() {
                    // A failure only removes the ID carried in r.mData from the list and is not
                    // reported on its own, so the final answer is still "success", listing the IDs
                    // that did not fail.
                    if ("failure".equals(r.mResultName)){
                        //remove the failed service from the enabled list
                        if (mEnabledServices.size() > 0) {
                            String s = (String)r.mData;
                            mEnabledServices.remove(s);
                        }
                    }

                    // mCount == 1 marks the last outstanding reply; the decrement below happens on
                    // every reply, even when there is no callback.
                    if (mCount == 1 && mCallback != null) {
                        // do the real success callback
                        try {
                            RTCallResult ret = new RTCallResult();
                            JSONObject v = new JSONObject();
                            JSONArray sa = new JSONArray(mEnabledServices);
                            v.put(kRTTestServicesArg, sa);
                            ret.mResultValue = v;
                            ret.mResultName = "success";
                            mCallback.onComplete(ret);
                        }catch (Exception e){
                            callbackfail(INTERNAL_ERROR, null, mCallback, null);
                        }
                        // Only the enable path records the call: its services parameter is
                        // overwritten with the surviving IDs and the call is stored for
                        // getEnabledServices and cancelCall.
                        if (mCreateHandle) {
                            try {
                                call.mParameters.put(kRTTestServicesArg, new JSONArray(mEnabledServices));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            insertEnabledService(call);
                        }
                    }

                    mCount--;
                }

            });
        }

        public void addService(String id) {
            mEnabledServices.add(id);
        }

        /**
         * Used for IDs that need no kernel call. It decrements the count directly, or, if this was
         * the last pending one, goes through onComplete with a synthetic success so that the final
         * report and the recording still happen.
         */
        public void createdService() {
            if (mCount == 1) {
                RTCallResult r = new RTCallResult();
                r.mResultName = "success";
                onComplete(r);
            }
            else {
                mCount--;
            }
        }
    }

    /**
     * Creates one shared RTTestCallback for all requested IDs. Each ID is either counted as done
     * at once, when getEnabledServices already lists it for this context, or sent to the kernel as
     * a createHandle call.
     */
    private void enableService(List<String> services, RTCall call){
        List<String> currentEnabledServices = getEnabledServices(call.mContextID);

        int nCount = services.size();
        final RTTestCallback testcallback = new RTTestCallback(nCount, true, call);

        if (nCount == 0) {
            callbackfail(SERVICES_ARRAY_EMPTY, null, call.mCallback, "sTest");
            return;
        }

        // IDs are handled from last to first, so the reported list comes out reversed: for [a,b]
        // with b already enabled, b brings mCount from 2 to 1, a's createHandle is sent, and its
        // reply reports [b,a].
        for (int i = nCount - 1; i >=0; --i) {
            final String serviceid = services.get(i);

            if (currentEnabledServices.contains(serviceid)) {
                testcallback.addService(serviceid);
                testcallback.createdService();
            }
            else {
                // The object is named "h<id>Test" with interface "<id>Test"; cancelCall later
                // destroys the same "h<id>Test" name.
                String testHandleID = "h" + serviceid + "Test";
                String testInterfaceID = serviceid + "Test";
                testcallback.addService(serviceid);

                //the callback to push serviceid enabled in the list
                RTCall callHandle = new RTCall(call.mSourceID, null, null, null, null, null, null, null, null);
                callHandle.mCallback = testcallback;

                try {
                    callHandle.mMethod = "createHandle";
                    callHandle.mHandleID = serviceid;
                    callHandle.mContextID = call.mContextID;
                    callHandle.mParameters = new JSONObject();
                    callHandle.mParameters.put("o", testHandleID);
                    callHandle.mParameters.put("t", testInterfaceID);

                    sEnvironment.getKernel().invokeCall(callHandle);
                }
                catch (Exception e) {
                    // A call that could not be built is reported to the shared callback with its
                    // service ID, which drops that ID and still counts it as finished.
                    callbackfail(JSON_EXCEPTION_PUT, null, callHandle.mCallback, serviceid);
                }
            }
        }
    }

    RTError getTestServiceError(int errorCode, JSONObject errorDetail) {
        RTError error = new RTError(HANDLE_TESTSERVICE, errorCode, ERROR_MESSAGES,
                errorDetail);
        return error;
    }

    /**
     * The result's mData carries the service ID so that RTTestCallback can drop it from its list;
     * nothing is sent when callback is null.
     */
    private void callbackfail(int ResultCode, JSONObject errorDetail, RTICallback callback, String serviceID){
        if (callback != null) {
            RTError error = getTestServiceError(ResultCode, null);
            RTCallResult result = new RTCallResult();
            result.mResultName = "failure";
            result.mResultValue = error.createErrorJSONObject();
            result.mData = serviceID;

            callback.onComplete(result);
        }
    }

    //the implementation of the API function exist in the service class.Parameters translating is done in interface class.
    /**
    * Enable a list of yahoo services on the current Kernel instance with the Call context information
    * @param sID the yahoo services' ID to be enabled in the current Kernel
    * @param call the Call instance with the context information
    */
	public void enableTest(List<String> sID, final RTCall call) {
         // The IDs are written into the call's parameters before enabling, because cancelCall
         // reads them back from there.
         final List<String> s = sID;
         final RTCall c = call;
         asyncExecute(new RTTask(this, c) {
             @Override
             public void run() {
                 if (c.mParameters == null) {
                     c.mParameters = new JSONObject();
                 }

                 try {
                     JSONArray ja = new JSONArray(s);
                     Log.i("RTTestService", "To enable services=" + ja.toString());
                     c.mParameters.put(kRTTestServicesArg, ja);
                 } catch (Exception e) {
                     callbackfail(JSON_EXCEPTION_ENABLETEST, null, c.mCallback, null);
                     return;
                 }

                 enableService(s, c);
             }
         });
	}

    /**
     * Get the a list of yahoo services that are enabled in the current Kernel.
     * The list of all yahoo services' ID that are already enabled is returned through the call's callback.
     */
	public void enabledServices(final RTCall call) {
        final RTCall c = call;
        asyncExecute(new RTTask(this, c) {
                    @Override
                    public void run() {
                        // Answers {"services":[...]} for the call's context, with an empty array
                        // when nothing is enabled there.
                        List<String> s = getEnabledServices(c.mContextID);
                        RTCallResult ret = new RTCallResult();
                        JSONObject v = new JSONObject();
                        try {
                            JSONArray sa = new JSONArray(s);
                            v.put(kRTTestServicesArg, sa);
                            ret.mResultValue = v;
                            ret.mResultName = "success";
                            c.mCallback.onComplete(ret);
                        }catch (Exception e){
                            callbackfail(INTERNAL_ERROR, null, c.mCallback, null);
                        }
                    }
            });
	}

    //it will be called when user want to cancel a RTCall
    public void cancelCall(final RTCall call) {
        final RTCall c = call;
        // Only enableTest calls have anything to undo; calls to any other method are ignored.
        if (! call.mMethod.equals(METHOD_TEST_ENABLETEST)) {
            return;
        }

        asyncExecute(new RTTask(this, c) {
            @Override
            public void run() {

                // Reads the IDs that enableTest wrote into the call; when there are none, only a
                // log line is written and the caller gets no reply.
                JSONArray services = c.mParameters.optJSONArray(kRTTestServicesArg);
                if (services == null) {
                    Log.i("RTTestService", "To cancel services:" + c.mParameters.toString());
                }
                else {
                    int length = services.length();
                    // createHandle is false here, so when the destroy calls finish the list is
                    // reported to the original callback without storing the call again.
                    RTTestCallback testcallback = new RTTestCallback(length, false, c);

                    for (int i = 0; i < length; i++) {
                        String s = services.optString(i);
                        testcallback.addService(s);
                        // Each ID is removed from the stored calls before its destroyHandle call
                        // is sent, so getEnabledServices stops listing it at once.
                        removeCallWithID(s, c.mContextID);

                        // Each destroy call gets its own invoke ID from RTNativeIDGenerator.
                        RTCall callHandle = new RTCall(c.mSourceID, null, null, RTNativeIDGenerator.generateInvokeID(), null,
                                null, null, null, null);
                        callHandle.mCallback = testcallback;
                        callHandle.mMethod = "destroyHandle";
                        callHandle.mHandleID = s;
                        callHandle.mContextID = c.mContextID;
                        String testInterfaceID = "h" + s + "Test";

                        callHandle.mParameters = new JSONObject();

                        try {
                            callHandle.mParameters.put("o", testInterfaceID);
                            sEnvironment.getKernel().invokeCall(callHandle);
                        } catch (Exception e) {
                            callbackfail(INTERNAL_ERROR, null, c.mCallback, null);
                        }
                    }
                }
            }
        });

    }

    /**
     * Registers a single interface under "sTest", bound to this service and its domain.
     */
    @Override
    public HashMap<String, RTServiceInterface> createInterfaces () {
        HashMap<String, RTServiceInterface> map = new HashMap<String, RTServiceInterface> ();
		map.put(HANDLE_TESTSERVICE, new RTTestServiceInterface(this, mDomain));
        return map;
    }

}
