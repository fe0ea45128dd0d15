/*
 * Wraps a service handle on the kernel side: it queues calls until the handle exists, checks them
 * against the interface IDL and tracks them by invoke ID. setup marks the service ready and
 * releases the first queued call, which is expected to be createHandle, the only method allowed
 * before the handle is ready. When that call succeeds the handle becomes ready and the rest of the
 * queue is replayed through invokeCall. Each forwarded call gets a proxy callback that posts
 * results as tasks, validates them and decides whether the callback ends the call. Ending a call
 * issues an internal cancelMethod, and a successful destroyHandle cancels all outstanding calls.
 */
package com.yahoo.platform.mobile.crt.kernel;

import com.yahoo.platform.mobile.crt.RTError;
import com.yahoo.platform.mobile.crt.RTFinal;
import com.yahoo.platform.mobile.crt.RTFrameworkError;
import com.yahoo.platform.mobile.crt.RTObject;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.service.RTIDLValidator;
import com.yahoo.platform.mobile.crt.service.RTService;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * The internal handle which is created by kernel
 */

class RTKernelHandle extends RTObject implements RTHandle
{
  @RTFinal
  private RTService mService;
  @RTFinal
  private String mType;

  /**
   * Handle returned by the service's createHandle; calls accepted after validation are forwarded
   * to it.
   */
  private RTHandle mHandle;

  /**
   * Calls that arrived before they could run; drainUninvokedCalls replays them in order.
   */
  private List<RTCall> mUninvokedCalls = new ArrayList<RTCall>();

  /**
   * Accepted calls keyed by invoke ID. A second call with the same ID is rejected as DUPLICATE,
   * and cancelMethod removes the entry it cancels.
   */
  protected HashMap<String, RTCall> mOutstandingCalls = new HashMap<String, RTCall>();
  /**
   * Becomes true only after createHandle reports success; from then on every call is invokable.
   */
  private boolean mHandleReady = false;
  /**
   * Set by setup; until the handle is ready, it lets only createHandle through.
   */
  private boolean mServiceReady = false;

  @RTFinal
  private JSONObject mIDL;
  @RTFinal
  private RTIDLValidator mIDLValidator;

  private String mContextID;
  private String mID;

  RTKernelHandle(RTKernel kernel, RTService service, String type)
  {
    super(kernel.getDomain());
    mService = service;
    mType = type;
    mIDL = service.getIDL(type);

    mIDLValidator = new RTIDLValidator();
  }

  public String getContextID()
  {
    return mContextID;
  }

  public String getID()
  {
    return mID;
  }

  /**
   * Installed as the callback of each accepted call before forwarding, so results from the service
   * handle pass the cancel and IDL checks before reaching the original callback.
   */
  private class RTHandleProxyCallback implements RTICallback
  {
    private RTICallback mCallback;
    private RTCall mCall;

    public RTHandleProxyCallback(RTCall call)
    {
      mCallback = call.mCallback;
      mCall = call;
    }

    // Cancel the callback at moment
    public void sendCancelCallbackImmediately()
    {
      if(mCall.mCancel)
        return;

      mCall.mCancel = true;

      if(mCallback != null)
      {
        RTError error = RTFrameworkError.getFrameworkError(RTFrameworkError.METHOD_CANCELED, null);
        RTCallResult result = new RTCallResult();
        result.mResultName = RTCallResult.DEFAULT_FAILURE_CALLBACK;
        result.mResultValue = error.createErrorJSONObject();

        // Add "c" attribute support
        try
        {
          result.mCancelOnCallBack = new JSONObject();
          result.mCancelOnCallBack.put(RTCall.KEY_CALLBACK, true);
        }catch (Exception ee){}
        // Make callback
        mCallback.onComplete(result);
      }
    }

    /**
     * Posts the result as a task through asyncExecute; results that arrive after the call was
     * canceled are dropped.
     */
    public void onComplete(final RTCallResult result)
    {
      asyncExecute(new RTTask(RTKernelHandle.this)
      {
        public void run()
        {
          if(mCall.mCancel)
            return;

          boolean bCancelOnCallback = false;
          // Get "c" attribute Configuration
          bCancelOnCallback = mCall.checkCancelOnCallback(result.mResultName, mIDL);

          if (bCancelOnCallback)
          {
            // Must be set before cancelCall. The cancelMethod path calls
            // sendCancelCallbackImmediately on this call, and the flag makes it return without
            // sending a METHOD_CANCELED failure on top of this result.
            mCall.mCancel = true;
            cancelCall(mCall);
          }

          if (mCallback != null)
          {
            RTCallResult validateResult = validateResult(mCall, result, bCancelOnCallback);
            mCallback.onComplete(validateResult);
          }
        }
      });
    }
  }

  /**
   * Steps run in a fixed order: readiness gate, cancelMethod handling, IDL validation, duplicate
   * check, then registration and callback wrapping. Validation failures and duplicates go straight
   * to the caller's callback and are never registered or forwarded.
   */
  public void invokeCall(RTCall call)
  {
    boolean invokable = false;

    // Before the handle is ready, only createHandle can run, and only after setup; everything else
    // waits in mUninvokedCalls.
    if(mHandleReady)
      invokable = true;
    else if(mServiceReady && call.mMethod.equals("createHandle"))
      invokable = true;

    if(!invokable)
    {
      mUninvokedCalls.add(call);
      return;
    }

    // cancelMethod skips validation and registration. Once the kernel-side cancel has answered the
    // caller, the callback is cleared, so the forwarded copy carries no callback and the caller
    // gets only the kernel-side answer.
    if(call.mMethod.equals("cancelMethod"))
    {
      cancelMethod(call);
      call.mCallback = null;
      mHandle.invokeCall(call);
      return;
    }

    // validateCall returns null when the call matches the IDL, and a failure result otherwise.
    RTCallResult result = mIDLValidator.validateCall(call, mIDL);

    if(result != null)
    {
      if(call.mCallback != null)
        call.mCallback.onComplete(result);
      return;
    }

    if(mOutstandingCalls.containsKey(call.mInvokeID))
    {
      RTError error = RTFrameworkError.getFrameworkError(RTFrameworkError.DUPLICATE, null);
      result = new RTCallResult();
      result.mResultName = RTCallResult.DEFAULT_FAILURE_CALLBACK;
      result.mResultValue = error.createErrorJSONObject();

      if(call.mCallback != null)
        call.mCallback.onComplete(result);
      return;
    }

    mOutstandingCalls.put(call.mInvokeID, call);

    // These install wrappers around the caller's callback before the proxy is added, so the proxy
    // wraps the wrapper: results pass through the proxy, then the wrapper, then reach the caller.
    // createHandle also creates mHandle here.
    if(call.mMethod.equals("destroyHandle"))
      destroyHandle(call);
    else if(call.mMethod.equals("createHandle"))
      createHandle(call);

    call.mCallback = new RTHandleProxyCallback(call);

    // mHandle stays null when the service returned no handle; that failure was already reported
    // through the createHandle wrapper.
    if(mHandle != null)
      mHandle.invokeCall(call);
  }

  /**
   * validateCallback returns null when the result matches the IDL; the original result is then
   * returned with "c" set to the cancel decision. Otherwise the validator's replacement result is
   * returned as is, without a "c" entry.
   */
  private RTCallResult validateResult(RTCall call, RTCallResult result, boolean bCancelOnCallback)
  {
    RTCallResult validateResult = mIDLValidator.validateCallback(result.mResultName, result.mResultValue, call, mIDL);

    if(validateResult == null){
      // Add "c" attribute support
      result.mCancelOnCallBack = null;
      try
      {
        result.mCancelOnCallBack = new JSONObject();
        result.mCancelOnCallBack.put(RTCall.KEY_CALLBACK, bCancelOnCallback);
      }catch (Exception ee){}
      return result;
    }
    else
      return validateResult;
  }

  /**
   * Iterating while calling invokeCall works because mHandleReady is already true, so invokeCall
   * never appends to the list during the loop; the list is cleared afterwards.
   */
  private void drainUninvokedCalls()
  {
    Iterator<RTCall> itr = mUninvokedCalls.iterator();

    while(itr.hasNext())
    {
      RTCall call = itr.next();
      invokeCall(call);
    }

    mUninvokedCalls.clear();
  }

  /**
   * On success, a posted task cancels the outstanding calls first and only then invokes the
   * caller's callback.
   */
  private void destroyHandle(RTCall call)
  {
    final RTICallback oldCallback = call.mCallback;

    call.mCallback = new RTICallback()
    {
      public void onComplete(final RTCallResult result)
      {
        asyncExecute(new RTTask(RTKernelHandle.this)
        {
          public void run()
          {
            if (result.mResultName.equals(RTCallResult.DEFAULT_SUCCESS_CALLBACK))
              cancelOutstandingCalls();

            if (oldCallback != null)
              oldCallback.onComplete(result);
          }
        });
      }
    };
  }

  /**
   * Parameter "i" names the invoke ID to cancel. A found call is removed from mOutstandingCalls
   * and gets a METHOD_CANCELED failure unless already canceled, and the canceling caller gets
   * success with "c" true. An unknown or already removed ID gives CANCEL_METHOD_FAILED.
   */
  private void cancelMethod(RTCall call)
  {
    String invokeID = call.mParameters.optString("i");
    RTCall oldCall = mOutstandingCalls.remove(invokeID);

    if (oldCall != null)
    {
        // invokeCall replaces each registered call's callback with a proxy right after registering
        // it, and this cast relies on that.
        RTHandleProxyCallback oldCallback = (RTHandleProxyCallback) oldCall.mCallback;
        oldCallback.sendCancelCallbackImmediately();

      // Dummy callback result
      if (call.mCallback != null)
      {
        RTCallResult result = new RTCallResult();
        result.mResultName = RTCallResult.DEFAULT_SUCCESS_CALLBACK;
        result.mResultValue = new JSONObject();

        // Add "c" attribute support
        try
        {
          result.mCancelOnCallBack = new JSONObject();
          result.mCancelOnCallBack.put(RTCall.KEY_CALLBACK, true);
        }catch (Exception ee){}
        // Make callback
        call.mCallback.onComplete(result);
      }
    }
    else
    {
      if (call.mCallback != null)
      {
        RTError error = RTFrameworkError.getFrameworkError(RTFrameworkError.CANCEL_METHOD_FAILED, null);
        RTCallResult result = new RTCallResult();
        result.mResultName = RTCallResult.DEFAULT_FAILURE_CALLBACK;
        result.mResultValue = error.createErrorJSONObject();
        call.mCallback.onComplete(result);
      }
    }


  }

  /**
   * createHandle and destroyHandle are never canceled. Other calls get a new cancelMethod call
   * with a fresh invoke ID, no callback and parameter "i" holding the target's invoke ID. It is
   * sent through invokeCall, so the service handle also receives it.
   */
  private void cancelCall(RTCall call)
  {
    if(call.mMethod.equals("createHandle") || call.mMethod.equals("destroyHandle"))
      return;

    String invokeID = RTNativeIDGenerator.generateInvokeID();

    JSONObject param = JSONHelper.writeJONObject(null, "i", call.mInvokeID);

    RTCall cancelCall = new RTCall(call.mSourceID, call.mHandleID, "cancelMethod", invokeID,
        null, param, new JSONArray(), null, null);
    invokeCall(cancelCall);
  }

  private void cancelOutstandingCalls()
  {
    // Iterates over a copy because each cancelCall reaches cancelMethod, which removes entries
    // from mOutstandingCalls. Iterating the live map would throw ConcurrentModificationException.
    // The destroyHandle call itself is skipped inside cancelCall.
    HashMap<String, RTCall> outstandingCalls = new HashMap<String, RTCall>();
    outstandingCalls.putAll(mOutstandingCalls);
    Iterator<RTCall> iterator = outstandingCalls.values().iterator();
    while (iterator.hasNext())
    {
      RTCall outstandingCall = iterator.next();
      cancelCall(outstandingCall);

    }
  }

  /**
   * Records the context ID, and the handle ID from parameter "o", before asking the service for a
   * handle synchronously.
   */
  private void createHandle(RTCall call)
  {
    mContextID = call.mContextID;
    mID = call.mParameters.optString("o");

    final RTICallback oldCallback = call.mCallback;

    call.mCallback = new RTICallback()
    {
      public void onComplete(final RTCallResult result)
      {
        asyncExecute(new RTTask(RTKernelHandle.this)
        {
          public void run()
          {
            // The caller sees the createHandle result before readiness changes, so queued calls
            // are replayed only after the success callback has run.
            if (oldCallback != null)
              oldCallback.onComplete(result);

            if(result.mResultName.equals(RTCallResult.DEFAULT_SUCCESS_CALLBACK))
            {
              mHandleReady = true;
              drainUninvokedCalls();
            }
          }
        });
      }
    };

    mHandle = mService.createHandle(mType, call.mContextID, call.mParameters);

    // Without a handle, framework error code 1 goes through the wrapper. The caller still receives
    // it asynchronously, and the handle never becomes ready.
    if(mHandle == null)
    {
      RTError error = RTFrameworkError.getFrameworkError(1, null);
      RTCallResult result = new RTCallResult();
      result.mResultName = RTCallResult.DEFAULT_FAILURE_CALLBACK;
      result.mResultValue = error.createErrorJSONObject();

      call.mCallback.onComplete(result);
      
      return;
    }
  }

  /**
   * Runs once; later calls do nothing. It expects at least one queued call and takes the front
   * one. That is normally createHandle, which is now invokable; any other method is appended back
   * to the queue by invokeCall.
   */
  public void setup()
  {
    if(!mServiceReady)
    {
      mServiceReady = true;
      RTCall call = mUninvokedCalls.remove(0);
      invokeCall(call);
    }
  }
}
