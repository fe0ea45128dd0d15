/*
 * Hands showWebView requests to a Handler bound to the main looper, so RTUIService.showWebView and
 * the caller's callback both run on the main thread, whichever thread submitted the request. The
 * call and its parameters travel together in one message object.
 */
package com.yahoo.platform.mobile.crt.service.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;

import org.json.JSONObject;

public class RTUIServiceInterface extends RTServiceInterface {
    private RTUIService mService;
    private RTUIHandler mHandler;

    /**
     * Bundles the call and its parameters, because a Message carries a single obj.
     */
    private static class ShowWebViewReq {
        public RTCall call;
        public JSONObject params;

        public ShowWebViewReq(RTCall call, JSONObject params) {
            this.call = call;
            this.params = params;
        }
    }

    private class RTUIHandler extends Handler {
        public static final int MSG_SHOW_WEBVIEW = 1;

        public RTUIHandler() {
            // Binding to the main looper makes handleMessage run on the main thread.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SHOW_WEBVIEW:
                ShowWebViewReq sReq = (ShowWebViewReq) msg.obj;
                
                RTCallResult result = mService.showWebView(sReq.params);
                
                // A call without a callback still runs showWebView, but its result is discarded.
                if (sReq.call.mCallback != null)
                    sReq.call.mCallback.onComplete(result);
                break;
            default:
                break;
            }
        }
    }

    public RTUIServiceInterface(RTUIService service) {
        super(service);
        this.mService = service;
        mHandler = new RTUIHandler();
    }

    
    /**
     * show webView on the main thread
     */
    public void showWebView(RTCall call, JSONObject params) {
            // Message.obtain takes a message from Android's pool, and sendToTarget queues it on
            // mHandler; the method returns before the request runs.
            Message msg = Message.obtain(mHandler, RTUIHandler.MSG_SHOW_WEBVIEW, new ShowWebViewReq(call, params));
            msg.sendToTarget();
    }

}
