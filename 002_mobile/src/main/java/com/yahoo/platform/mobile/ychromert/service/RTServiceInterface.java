package com.yahoo.platform.mobile.ychromert.service;

import android.util.Log;

import com.yahoo.platform.mobile.ychromert.RTDomain;
import com.yahoo.platform.mobile.ychromert.RTError;
import com.yahoo.platform.mobile.ychromert.RTFinal;
import com.yahoo.platform.mobile.ychromert.RTFrameworkError;
import com.yahoo.platform.mobile.ychromert.RTGroup;
import com.yahoo.platform.mobile.ychromert.RTObject;
import com.yahoo.platform.mobile.ychromert.dispatch.RTTask;
import com.yahoo.platform.mobile.ychromert.kernel.RTCall;
import com.yahoo.platform.mobile.ychromert.kernel.RTCallResult;
import com.yahoo.platform.mobile.ychromert.kernel.RTHandle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for a service interface: reflects its public methods by name, validates calls against its
 * IDL, runs them off the caller's thread, and tracks handles per context.
 */
public abstract class RTServiceInterface extends RTObject{

    /**
     * Per-handle record that lets a service keep arbitrary state for one handle; getState returns
     * null for a key never set.
     */
    public class HandleData
    {
        public HandleData(RTHandle handle)
        {
            mHandle = handle;
            mStates = new HashMap<Object, Object>();
        }

        public RTHandle getHandle() { return mHandle; }

        public Object getState(Object key) { return mStates.get(key); }

        public void setState(Object key, Object val) { mStates.put(key, val); }

        private RTHandle mHandle;
        private HashMap<Object, Object> mStates;
    }

    /**
     * Get the IDL for that interface
     */
    public JSONObject getIDL()
    {
        return mIdl;
    }

    public RTIDLValidator getValidator()
    {
        return mIdlValidator;
    }

    /**
     * Builds the interface with the default domain; init may register it with the owner.
     */
    public RTServiceInterface(RTService owner, JSONObject idl)
    {
        super();
        init(owner, idl);
    }

    /**
     * Same as above but binds the interface to the given domain.
     */
    public RTServiceInterface(RTService owner, JSONObject idl, RTDomain domain)
    {
        super(domain);
        init(owner, idl);
    }

    /**
     * If the IDL has an "interfaces" object, this interface registers itself with the owner and
     * keeps only the entry keyed by the owner's ID. That entry is null when no key matches.
     * Otherwise the whole IDL is used as is.
     */
    private void init(RTService owner, JSONObject idl)
    {
        JSONObject interfaces = null;
        
        if( idl != null )
        {
            interfaces = idl.optJSONObject("interfaces");
        }

        if( interfaces != null )
        {
            owner.addInterface(this);
        }
        mTarget = this;
        // getMethods includes inherited public methods. The map is keyed by name only, so
        // overloads collapse to whichever one is put last, and any public name can be looked up
        // once a call passes validation.
        Method[] methods = getClass().getMethods();
        mMethodMap = new HashMap<String, Method>(methods.length);
        mContextHandleMap = new HashMap<String, HashMap<String, HandleData>>();

        for( int i = 0; i < methods.length; ++i )
        {
            mMethodMap.put(methods[i].getName(), methods[i]);
        }

        mIdlValidator = new RTIDLValidator();

        if( interfaces != null )
        {
            mIdl = interfaces.optJSONObject(owner.getID());
        }
        else
        {
            mIdl = idl;
        }
    }

    /**
     * A call that fails validation is answered at once on the calling thread. A valid call is
     * queued and answered later from the runner.
     */
    public void invokeCall(RTCall call)
    {
        RTCallResult errorResult = mIdlValidator.validateCall(call, mIdl);

        if( errorResult == null )
        {
            AsyncExecute(new RTServiceRunner(this, call));
        }
        else if( call.mCallback != null )
        {
            call.mCallback.onComplete(errorResult);
        }
    }

    /**
     * Get the handle data based on the context Id and the handle Id. All registered handles got a handle data object
     * to manage its underline states
     * @param ctxId the ID of the context used to registered the handle
     * @param handleId the ID of the handle
     */
    public HandleData getHandleData(String ctxId, String handleId)
    {
        // Returns null both for an unknown context and for a handle ID never registered or already
        // destroyed.
        HashMap<String, HandleData> handles = mContextHandleMap.get(ctxId);

        if( handles == null )
        {
            return null;
        }

        HandleData handleData = handles.get(handleId);
        return handleData;
    }

    /**
     * Cancel a call. Does nothing by default; implementation classes may override it to cancel
     * their pending calls
     * @param call
     */
    public void cancelCall(RTCall call)
    {

    }

    /**
     * Register a new handle created by a context. This handle will be attached to the service until
     * it gets unregistered
     * @param call
     */
    public void createHandle(final RTCall call)
    {
        // The handle ID comes from parameter "o". Without it the caller gets a failure with
        // framework error 9 and nothing is registered.
        AsyncExecute(new RTTask(this)
        {
            public void run()
            {
                String handleID = null;

                try
                {
                    handleID = call.mParameters.getString("o");
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    RTError errorResult = RTFrameworkError.getFrameworkError(9, null);
                    final RTCallResult result = new RTCallResult();
                    result.mResultName = "failure";
                    result.mResultValue = errorResult.createErrorJSONObject();
                    call.mCallback.onComplete(result);
                    return;
                }
                String contextID = call.mContextID;
                final RTHandle handle = new RTHandle(RTServiceInterface.this, contextID);
                HashMap<String, HandleData> handles = mContextHandleMap.get(contextID);

                if( handles == null )
                {
                    handles = new HashMap<String, HandleData>();
                    mContextHandleMap.put(contextID, handles);
                }

                // The data is stored before onRegisterHandle runs, so getHandleData can already
                // find it there. Reusing an ID in the same context replaces the earlier entry.
                final HandleData handleData = new HandleData(handle);
                handles.put(handleID, handleData);

                // register the handle within a group and finish the creation once the group completes
                RTGroup group = new RTGroup();
                GroupDispatch(group, new RTTask(RTServiceInterface.this)
                {
                    public void run()
                    {
                        JSONObject params = null;

                        try
                        {
                            // Parameter "a" is optional; when it is missing, onRegisterHandle gets
                            // null.
                            params = call.mParameters.getJSONObject("a");
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        onRegisterHandle(handleData, params, group);
                    }
                });//GroupDispatch
                // Success is reported only after every task in the group finishes, so an
                // implementation can add work to the group to delay completion.
                GroupRegisterNotify(group, new RTTask(RTServiceInterface.this)
                {
                    public void run()
                    {
                        finishCreateHandle(handle, call);
                    }
                });//GroupRegisterNotify
            }
        });//AsyncExecute
    }

    /**
     * Unregister the given handle and let the implementation clean up its data through
     * onUnregisterHandle
     * @param call
     */
    public void destroyHandle(final RTCall call)
    {
        // No callback is ever invoked here. A missing "o" or an unknown context simply ends the
        // task.
        AsyncExecute(new RTTask(this)
        {
            public void run()
            {
                String handleID = null;

                try
                {
                    handleID = call.mParameters.getString("o");
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    return;
                }

                String contextID = call.mContextID;
                HashMap<String, HandleData> handles = mContextHandleMap.get(contextID);

                if( handles == null )
                {
                    return;
                }

                // Yields null when the ID is not registered, and onUnregisterHandle still runs
                // with that null. The context's map stays in place even when it becomes empty.
                HandleData handleData = handles.remove(handleID);
                JSONObject params = null;

                try
                {
                    params = call.mParameters.getJSONObject("a");
                } catch (JSONException e)
                {
                    // parameters are optional when unloading a handle
                }

                onUnregisterHandle(handleData, params);
            }//run
        });//AsyncExecute
    }

    /**
     * Service developer is expecting to register a new handle
     * @param handleData the handle with its data to be registered
     * @param params the parameters given with the handle, or null
     * @param group RTGroup used to notify the caller on the completion of registering this handle
     */
    protected void onRegisterHandle(HandleData handleData, JSONObject params, RTGroup group)
    {

    }

    /**
     * Service developer is expecting to unregister a handle
     * @param handleData the handle with its data to be unregistered
     * @param params the parameters given with the call, or null
     */
    protected void onUnregisterHandle(HandleData handleData, JSONObject params)
    {

    }

    /**
     * The new handle travels in mData rather than in the result value.
     */
    private void finishCreateHandle(RTHandle handle, RTCall call)
    {
        RTCallResult result = new RTCallResult();
        result.mData = handle;
        result.mResultName = "success";
        call.mCallback.onComplete(result);
    }

    ////////////////////////////////////////////////////////////////////////////////////


    private Object mTarget;
    private HashMap<String, Method> mMethodMap;

    @RTFinal private JSONObject mIdl;
    @RTFinal private RTIDLValidator mIdlValidator;

    private HashMap<String, HashMap<String, HandleData>> mContextHandleMap;
    ////////////////////////////////////////////////////////////////////////////////////

    private class RTServiceRunner extends RTTask
    {
        private static final String TAG = "RTServiceRunner";

        public RTServiceRunner(RTObject owner, RTCall call)
        {
            super(owner);
            mCall = call;
        }

        public void run()
        {

            boolean bInvoked = false;

            // The method is invoked with exactly (call, parameters). Any failure to invoke it,
            // including an exception thrown inside the method, falls through to the same error 6
            // path.
            Method method = mMethodMap.get(mCall.mMethod);

            if( method != null )
            {
                try
                {
                    method.invoke(mTarget, mCall, mCall.mParameters);
                    bInvoked = true;
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                } catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                } catch (InvocationTargetException e)
                {
                    e.printStackTrace();
                }
            }

            if( !bInvoked )
            {
                Log.e(TAG, "the method " + mCall.mMethod +" does not exist");

                // Calls without a callback are only logged.
                if( mCall.mCallback != null )
                {
                    JSONObject errorDetail = new JSONObject();

                    try {
                        errorDetail.put(METHOD, mCall.mMethod);
                    } catch (JSONException e) {
                        Log.e("RTServiceInterface", "RTServiceRunner() : exception - " + e);
                    }

                    RTError errorResult = RTFrameworkError.getFrameworkError(6, null);
                    final RTCallResult result = new RTCallResult();
                    result.mResultName = "failure";
                    result.mResultValue = errorResult.createErrorJSONObject();
                    mCall.mCallback.onComplete(result);
                }
            }

        }//run

        private RTCall mCall;
    }//RTServiceRunner

    private final static String METHOD = "method";
}
