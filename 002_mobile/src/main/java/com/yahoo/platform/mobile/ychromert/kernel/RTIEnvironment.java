/*
 * Gives components access to the runtime kernel and the Android application context.
 */
package com.yahoo.platform.mobile.ychromert.kernel;

import android.content.Context;

public interface RTIEnvironment {
	RTKernel getKernel();
	
    /**
     * @return the application android.content.Context
     */
    Context getApplication();	
}
