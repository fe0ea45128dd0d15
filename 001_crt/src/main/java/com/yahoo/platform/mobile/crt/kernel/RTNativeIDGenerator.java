package com.yahoo.platform.mobile.crt.kernel;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.dispatch.RTDispatcher;

/**
 * Counters are kept per domain, so IDs repeat across domains but differ in the hash suffix.
 */
public class RTNativeIDGenerator
{
  private static Object mHandleKey = new Object();
  private static Object mInvokeKey = new Object();
  
  /**
   * Generate an unique handle ID for a new handle.
   * @return Generated unique ID, or null when there is no current domain.
   */
  public static String generateHandleID()
  {
    String handleID = null;
    RTDomain domain = RTDispatcher.getDomain();

    if(domain != null)
    {
      Integer nStamp = (Integer)domain.getData(mHandleKey);

      if(nStamp == null)
        nStamp = 0;

      // Example: the third handle in a domain whose hashCode is 42 gets "h_n_2_42".
      handleID = "h_n_" + nStamp.toString() + "_" + domain.hashCode();

      // The counter is read and then written without a lock, so uniqueness relies on each domain
      // calling this from one thread.
      nStamp = nStamp + 1;

      domain.setData(mHandleKey, nStamp);
    }

    return handleID;
  }
  
  /**
   * Generate an unique invoke ID for a new method call.
   * @return Generated unique ID, or null when there is no current domain.
   */
  public static String generateInvokeID()
  {
    String invokeID = null;
    RTDomain domain = RTDispatcher.getDomain();

    if(domain != null)
    {
      Integer nStamp = (Integer)domain.getData(mInvokeKey);

      if(nStamp == null)
        nStamp = 0;

      invokeID = "i_n_" + nStamp.toString() + "_" + domain.hashCode();

      nStamp = nStamp + 1;

      domain.setData(mInvokeKey, nStamp);
    }

    return invokeID;
  }
}
