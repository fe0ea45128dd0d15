/*
 * Declares the single entry point through which an RTCall reaches a handle.
 */
package com.yahoo.platform.mobile.crt.kernel;

public interface RTHandle
{
  void invokeCall(RTCall call);
}
