package com.yahoo.platform.mobile.crt.service;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.RTObject;
import com.yahoo.platform.mobile.crt.dispatch.RTDispatcher;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTHandle;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * The RTServiceHandle implements the handle semantics for an attached Service Interface over a specified context Object.
 * 
 * To be easier to create interface wrappers.
 *
 */
public class RTServiceHandle extends RTObject implements RTHandle {

    private RTServiceInterface mInterface;
    private String mContextID;
    private String mID;
    private String mType;
    protected HashMap <String, RTCall> mOutstandingCalls = new HashMap <String, RTCall> ();

    /**
     * Constructs a new RTServiceHandle for a given Service Interface.
     * @param interfaceWrapper The nominal parent interface of the handle.
     * @param contextID        The context ID associated with the interface that creates this handle.
     * @see RTService#createHandle(String, String, JSONObject)
 	 */
    public RTServiceHandle (RTServiceInterface interfaceWrapper, String contextID) {
    	super((interfaceWrapper != null) ? interfaceWrapper.getDomain() : null);
        mInterface = interfaceWrapper;
        mContextID = contextID;
    }

     /**
     * Returns the contextID to which this handle is attached. For runtime handles.
     * @see RTService#createHandle(String, String, JSONObject)
 	 */
    public String getContextID(){
    	return mContextID;
    }

     /**
     * Returns the id of the handle.
 	 */
    public String getHandleID(){
    	return mID;
    }
    
    public String getInterfaceName() {
        return mType;
    }


    /**
     * Executes the service interface call asynchronously.<br>
     * Built-in methods (cancelMethod, createHandle, destroyHandle) are handled by the handle itself,
     * all others are forwarded to the service interface.
     * 
     * @param call    The parameter for the call that needs to be executed by the service interface.  
     * @see RTService#createHandle(String, String, JSONObject)
 	 */
    public void invokeCall(RTCall call){
        // Every call, built-in ones included, runs as an asynchronous task, so handle fields and
        // outstanding calls are touched only inside those tasks.
        asyncExecute(new RTTask(this) {
            public void run() {
                String method = call.mMethod;
                if (method.equals(RTService.METHOD_SERVICE_CANCEL_METHOD)) {
                    cancelMethod(call);
                } else if (method.equals(RTService.METHOD_SERVICE_CREATE_HANDLE)) {
                    createHandle(call);
                } else if (method.equals(RTService.METHOD_SERVICE_DESTROY_HANDLE)) {
                    destroyHandle(call);
                } else {
                    invokeMethod(call);
                }
            }
        });
    }

    private void invokeMethod(RTCall call) {        
    	// Recorded before forwarding so a later cancelMethod can find the call by its invoke ID;
    	// nothing in this class removes entries except cancellation.
    	mOutstandingCalls.put(call.mInvokeID, call);        
        mInterface.invokeCall(call);        
    }
    
    private void createHandle(RTCall call) {
        // The handle ID and interface type are set only when createHandle runs; before that both
        // getters return null.
        mID = call.mParameters.optString("o");
        mType = call.mParameters.optString("t");
        mInterface.registerHandle(this, call);
    }

    private void destroyHandle(RTCall call) {
        mInterface.unregisterHandle(this, call);
    }

    private void cancelMethod(RTCall call) {        
    	//send success callback right away
        sendSuccessCallback(call);
        
        String invokeID = call.mParameters.optString("i");
        RTCall outstandingCall = mOutstandingCalls.remove(invokeID);
        if (outstandingCall != null) {        	
        	mInterface.cancelCall(outstandingCall);
        }
       
    }
    

    
    protected RTCall getOutstandingCall(String invokeID) {
        return mOutstandingCalls.get(invokeID);
    }


    private void sendSuccessCallback(RTCall call){
        if (call.mCallback != null) {
            RTCallResult result = new RTCallResult();
            result.mResultName = "success";
            result.mResultValue = new JSONObject();
            call.mCallback.onComplete(result);
        }

    }
    
    /**	
     * Returns the handle's attached interface.	
 	 */ 
    public RTServiceInterface getInterface() {
        return mInterface;
    }
    
    public Object getState(Object key) {
        RTDomain domain = RTDispatcher.getDomain();
        @SuppressWarnings("unchecked")
        Map<Object, Object> data = (Map<Object, Object>)domain.getData(this);
        if (data != null) {
            return data.get(key);
        }
        return null;
    }
    
    public void setState(Object key, Object value) {
        RTDomain domain = RTDispatcher.getDomain();
        @SuppressWarnings("unchecked")
        Map<Object, Object> data = (Map<Object, Object>)domain.getData(this);
        if (data == null) {
            // State is kept per dispatcher domain, so the same handle can hold different state in
            // different domains; weak keys let an entry drop once its key is no longer strongly
            // referenced.
            data = new WeakHashMap<Object, Object>();
            domain.setData(this, data);
        }
        data.put(key, value);
    }

}
