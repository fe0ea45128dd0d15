/*
 * Carries one method invocation between a source and a handle: who sent it, which handle and
 * method, its parameters, options, callback and invoke ID, plus a cancel flag. The string
 * constants are the short JSON keys used in call and handle messages. The three CANCELONCALLBACK
 * values form a tri-state (true, false, unset). getCallCancelOnCallback reads it from the call's
 * own options and getIDLCancelOnCallBack reads it from the method's IDL. checkCancelOnCallback
 * merges the two to decide whether a named callback ends the call.
 */
package com.yahoo.platform.mobile.crt.kernel;

import com.yahoo.platform.mobile.crt.app.RTActivity;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RTCall
{
  public static final String KEY_SRC_ID = "s";
  public static final String KEY_DEST_ID = "d";
  public static final String KEY_MSG_TYPE = "x";
  public static final String KEY_HANDLE = "h";
  public static final String KEY_METHOD = "m";
  public static final String KEY_PARAM = "a";
  public static final String KEY_CALLBACK = "c";
  public static final String KEY_OPTION = "p";
  public static final String KEY_INVOKE_ID = "i";

  public static final String KEY_CONTEXT_ID = "id";
  public static final String KEY_CREATEHANDLE_HANDLE = "o";
  public static final String KEY_CREATEHANDLE_INTERFACE = "t";
  public static final String KEY_CREATEHANDLE_ARGUMENT = "a";
  public static final String KEY_DESTROYHANDLE_HANDLE = "o";
  public static final String KEY_DESTROYHANDLE_ARGUMENT = "a";

  public static final String KEY_CHECK_AVAILABLE_SERVICES_FILTERBY = "filterBy";

  public static final int CANCELONCALLBACK_TRUE = 1;
  public static final int CANCELONCALLBACK_FALSE = 0;
  /**
   * Means the setting is absent, so the other source of the setting decides.
   */
  public static final int CANCELONCALLBACK_NULL = 3;

  /**
   * Path of source IDs; the main constructor takes its last entry as the context ID.
   */
  public List<String> mSourceID;
  public String mContextID;
  public String mHandleID;
  public String mMethod;
  public String mInvokeID;

  public RTICallback mCallback;
  public JSONObject mParameters;

  /**
   * Set once the call is canceled or ended by a cancel-on-callback result; RTKernelHandle drops
   * later results while it is true.
   */
  public boolean mCancel;

  public JSONArray mCallbackJsonArray;
  public JSONObject mOpts;
  public WeakReference<RTActivity> mActivity;
  public String mDomain;

  /**
   * Copies every field except mDomain by reference, so the copy shares the parameter, option and
   * callback-array objects with the original. mCancel comes from option "c": a positive Integer or
   * true gives true; zero, a negative number or false gives false; any other type leaves it false.
   */
  public RTCall(RTCall call)
  {
    mSourceID = call.mSourceID;
    mContextID = call.mContextID;
    mHandleID = call.mHandleID;
    mMethod = call.mMethod;
    mInvokeID = call.mInvokeID;
    mCallback = call.mCallback;
    mParameters = call.mParameters;
    mCallbackJsonArray = call.mCallbackJsonArray;
    mOpts = call.mOpts;
    mActivity = call.mActivity;
    if(mOpts != null)
    {
      Object cancelOption = call.mOpts.opt(KEY_CALLBACK);
      if (cancelOption instanceof Integer) {
        Integer cancelInt = (Integer) cancelOption;
        if (cancelInt.intValue() > 0)
          mCancel = true;
        else
          mCancel = false;
      }
      if (cancelOption instanceof Boolean) {
        mCancel = (Boolean) cancelOption;
      }
    }
    else
    {
      mCancel=false;
    }
  }

  public RTCall(List<String> srcID, String handle, String method, String invokeID, RTICallback cb, JSONObject param, JSONArray callbackJsonArray, JSONObject opts, WeakReference<RTActivity> activity)
  {
    mSourceID = srcID;

    // srcID, when given, must hold at least one entry, since its last element becomes the context
    // ID; a null list leaves mContextID null.
    if(null != mSourceID)
    {
      mContextID = mSourceID.get(mSourceID.size() - 1);
    }

    mHandleID = handle;
    mInvokeID = invokeID;
    mMethod = method;
    mCallback = cb;
    mParameters = param;
    mCallbackJsonArray = callbackJsonArray;
    mOpts = opts;
    mActivity = activity;
  }

  /**
   * Reads option "c": Integer 2 gives TRUE and 0 gives FALSE, while true and false map directly. A
   * missing key, null options or another type such as a string give NULL.
   */
  public int getCallCancelOnCallback()
  {
    if (mOpts!= null && mOpts.has(KEY_CALLBACK))
    {
      Object cancelOption = mOpts.opt( KEY_CALLBACK);
      if (cancelOption instanceof Integer) {
        Integer cancelInt = (Integer) cancelOption;
        if (cancelInt.intValue() > 0)
          return CANCELONCALLBACK_TRUE;
        else
          return CANCELONCALLBACK_FALSE;
      }
      if (cancelOption instanceof Boolean) {
        if ((Boolean) cancelOption)
          return CANCELONCALLBACK_TRUE;
        else
          return  CANCELONCALLBACK_FALSE;
      }
    }
    return  CANCELONCALLBACK_NULL;
  }

  /**
   * Looks up idl[method].callbacks and prefers the "required" group when it names this callback,
   * falling back to "optional" otherwise, then reads options.cancel. Any missing level, or an
   * empty options object, gives NULL. A non-empty options object without a readable cancel flag
   * gives FALSE, because optBoolean defaults to false.
   */
  public int getIDLCancelOnCallBack(String szCallbackName,JSONObject idl){
    if(idl == null) return  CANCELONCALLBACK_NULL;
    if(mMethod == null || mMethod.length() < 1) return  CANCELONCALLBACK_NULL;
    JSONObject methodIDL = idl.optJSONObject(mMethod);
    if(methodIDL == null) return  CANCELONCALLBACK_NULL;
    // A method entry without "callbacks" gives NULL.
    JSONObject callbacksIDL = methodIDL.optJSONObject("callbacks");
    if(callbacksIDL == null) return  CANCELONCALLBACK_NULL;
    JSONObject callbacks = callbacksIDL.optJSONObject("required");
    if(callbacks == null || !callbacks.has(szCallbackName)) {
        callbacks = callbacksIDL.optJSONObject("optional");
    }
    if(callbacks == null || callbacks.length() < 1) return  CANCELONCALLBACK_NULL;
    JSONObject callbackMethodIDL = callbacks.optJSONObject(szCallbackName);
    if(callbackMethodIDL == null) return  CANCELONCALLBACK_NULL;
    JSONObject idloptions = callbackMethodIDL.optJSONObject("options");
    if(idloptions == null || idloptions.length() < 1) return  CANCELONCALLBACK_NULL;

    boolean bCancel =idloptions.optBoolean("cancel");

    if(bCancel)
      return CANCELONCALLBACK_TRUE;
    else
      return  CANCELONCALLBACK_FALSE;
  }
  public boolean checkCancelOnCallback(String szCallbackName,JSONObject idl){
    // Starts at true, so an IDL result of TRUE or NULL keeps the callback canceling whatever the
    // call options say.
    boolean bCancel=true;
    Integer nOptionCancel=getCallCancelOnCallback();

    Integer nIdlCancel=getIDLCancelOnCallBack( szCallbackName, idl);
    //  idlCancelonCallback     optionCancelonCallback       bResult
    //   1                       any                          true
    //   0                       null                         false
    //   0                       1                            true
    //   0                       0                            false
    //   null(3)                 any                          true
    if(nIdlCancel == CANCELONCALLBACK_TRUE){
      bCancel = true;
    } else if(nIdlCancel == CANCELONCALLBACK_FALSE && nOptionCancel != CANCELONCALLBACK_NULL){
      bCancel =(nOptionCancel == CANCELONCALLBACK_TRUE);
    }else if(nIdlCancel == CANCELONCALLBACK_FALSE && nOptionCancel == CANCELONCALLBACK_NULL){
      bCancel =false;
    }
    return bCancel;
  }
}
