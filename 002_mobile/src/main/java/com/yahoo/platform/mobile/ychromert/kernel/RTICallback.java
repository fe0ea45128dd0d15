/*
 * Receives the outcome of a call as an RTCallResult when it completes.
 */
package com.yahoo.platform.mobile.ychromert.kernel;

public interface RTICallback {
    
    void onComplete(RTCallResult callResult);
    
}
