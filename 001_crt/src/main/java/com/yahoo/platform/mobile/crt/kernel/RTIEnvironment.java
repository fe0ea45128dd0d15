/*
 * Exposes the kernel and the Android application Context to code that holds an environment.
 */
package com.yahoo.platform.mobile.crt.kernel;

import android.content.Context;

public interface RTIEnvironment
{
  public RTKernel getKernel();

  public Context getApplication();
}
