package com.yahoo.platform.mobile.crt.kernel;

/**
 * Every native handle supports these two methods; parseMethodParameters adds them to every method
 * list.
 */
public interface RTNativeHandle {
	
  /**
   * The common method to destroy the handle.
   * @param successCallback The callback to be called when this method succeeded. 
   * @param failureCallback The callback to be called when this method failed.
   */
  void destroyHandle(RTICallback successCallback, RTICallback failureCallback);
  
  /**
   * The common method to cancel a call with specific invoke ID.
   * @param invokeID The invoke ID to be canceled.
   * @param successCallback The callback to be called when this method succeeded. 
   * @param failureCallback The callback to be called when this method failed.
   */
  void cancelMethod(String invokeID, RTICallback successCallback, RTICallback failureCallback);
}
