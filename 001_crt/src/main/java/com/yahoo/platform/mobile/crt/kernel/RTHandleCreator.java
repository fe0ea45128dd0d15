/*
 * Factory that wraps a service interface in a new RTKernelHandle, so calls pass through
 * kernel-side queuing and validation.
 */
package com.yahoo.platform.mobile.crt.kernel;

import com.yahoo.platform.mobile.crt.service.RTService;

public class RTHandleCreator
{
  public RTHandle createHandleForService(RTKernel kernel, RTService service, String type)
  {
    return new RTKernelHandle(kernel, service, type);
  }
}
