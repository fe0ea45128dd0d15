/*
 * Holds a callback's outcome: the callback name (such as success or failure), its JSON value, and
 * an optional object whose "c" entry says whether the call ends with this callback.
 */
package com.yahoo.platform.mobile.crt.kernel;

import org.json.JSONException;
import org.json.JSONObject;

public class RTCallResult
{
  public static final String DEFAULT_SUCCESS_CALLBACK = "success";
  public static final String DEFAULT_FAILURE_CALLBACK = "failure";

  public String mResultName;
  public JSONObject mResultValue; 
  public JSONObject mCancelOnCallBack;
  public Object mData; /** platform spec data **/

  /**
   * Returns false when no cancel object is set, or when its "c" entry is missing or not readable
   * as a boolean.
   */
  public boolean isCancelOnCallback(){
    boolean bResult =false;
    try{
      if(mCancelOnCallBack == null) return false;
      bResult=mCancelOnCallBack.getBoolean(RTCall.KEY_CALLBACK);
      return  bResult;
    }
    catch(JSONException e){
      return  false;
    }
  }
}
