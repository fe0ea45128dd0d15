/*
 * Moves showWebView calls onto the Android main thread. The public entry packs the call and its
 * params into a ShowWebViewReq and posts it to a Handler bound to the main Looper. handleMessage
 * later runs the service's showWebView and passes the result to the call's callback. The entry
 * returns at once, so the result arrives only through that callback.
 */
package com.yahoo.platform.mobile.ychromert.service.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.yahoo.platform.mobile.ychromert.kernel.RTCall;
import com.yahoo.platform.mobile.ychromert.kernel.RTCallResult;
import com.yahoo.platform.mobile.ychromert.service.RTServiceInterface;

import org.json.JSONObject;

class RTUIServiceInterface extends RTServiceInterface {

	private RTUIService						mService;
	
	private static class ShowWebViewReq {
        public RTCall call;
        public JSONObject params;
        
        public ShowWebViewReq(RTCall a_call, JSONObject a_params) {
            this.call = a_call;
            this.params = a_params;
        }
    }
	
	/**
	 * Always binds to the main looper, whatever thread builds this interface.
	 */
	private class RTUIHandler extends Handler {
        public static final int MSG_SHOW_WEBVIEW   = 1;
        public RTUIHandler() {
            super(Looper.getMainLooper());
        }
        
        public void handleMessage(Message msg) {
            // Message codes other than MSG_SHOW_WEBVIEW are ignored.
            switch (msg.what) {
            case MSG_SHOW_WEBVIEW:
                {
                	ShowWebViewReq sReq = (ShowWebViewReq)msg.obj;
                    
                    RTCallResult result = mService.showWebView(sReq.params);
                    
                    // When the call has no callback, the result is dropped.
                    if (sReq.call.mCallback != null) {
                        sReq.call.mCallback.onComplete(result);
                    }
                }
                break;
            }
        }
    }
	private RTUIHandler 					mHandler;
	
	public RTUIServiceInterface(RTUIService a_service, JSONObject idl) {
		super(a_service, idl);
		
		mService = a_service;
		mHandler = new RTUIHandler();
	}
	
    /*
	 * service interface entries
	 */
	
	public void showWebView(RTCall call, JSONObject params) {
		// Message.obtain takes a message from the pool and sets mHandler as its target, so
		// sendToTarget queues it there.
		Message msg = Message.obtain(mHandler, RTUIHandler.MSG_SHOW_WEBVIEW,
				new ShowWebViewReq(call, params));
        msg.sendToTarget();
	}
}
