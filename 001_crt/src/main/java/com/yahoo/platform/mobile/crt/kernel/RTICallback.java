/*
 * Receives the outcome of a call as one RTCallResult, whose name selects the callback.
 */
package com.yahoo.platform.mobile.crt.kernel;

public interface RTICallback
{
  void onComplete(RTCallResult result);
}
