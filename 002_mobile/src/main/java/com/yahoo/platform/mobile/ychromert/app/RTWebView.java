package com.yahoo.platform.mobile.ychromert.app;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.yahoo.platform.mobile.ychromert.context.RTContext;
import com.yahoo.platform.mobile.ychromert.context.RTWebViewContext;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RTWebView {
    private static final String TAG = "RTWebView";
    
	private RTActivity mActivity;
	private volatile RTWebViewContext mContext;
	private WebView mWebView;
	/**
	 * URL of the last started page, cleared by reload so that repeated reload calls before the
	 * next page start issue only one WebView reload.
	 */
	private String mUrl;
	
	/**
	 * Pairs a script with the ID of the context it was issued for; the ID is checked when the
	 * script is about to run.
	 */
	private class EvaluateJSCmd
	{
		String cmd;
		String contextID;
		
		EvaluateJSCmd(String cmd, String contextID)
		{
			this.cmd = cmd;
			this.contextID = contextID;
		}
	}
	
	/**
	 * Codes passed as Message.what and switched on in runWebViewMethod.
	 */
	private final int MSG_LOAD_URL       = 1;
	private final int MSG_RELOAD         = 2;
	private final int MSG_NAVIGATE       = 3;
	private final int MSG_EVALUATE_JS    = 4;
	
	private Handler mHandler;
	
	public RTWebView(RTActivity activity, ViewGroup layout, ViewGroup.LayoutParams lyParams)
	{
		mActivity = activity;
		mWebView = new WebView(activity); 
		layout.addView(mWebView, lyParams);
		initWebView(mWebView);
		
		mHandler = new RTWebViewHandler(Looper.getMainLooper(), mWebView);
	}
	
	public RTActivity getRTActivity()
	{
		return mActivity;
	}
	
	public RTWebViewContext getRTContext()
	{
		return mContext;
	}
	
	/**
	 * When called off the main thread this is queued, and the context check happens when it runs,
	 * so a script queued before a new page started is dropped rather than run on the new page.
	 */
	public void evaluateJavascript(String jsCmd, String contextID)
	{
	    invokeWebViewMethod(MSG_EVALUATE_JS, new EvaluateJSCmd(jsCmd, contextID));
	}
	
	public void reload()
	{
	    // only reload once a page has started since the last reload
	    if (mUrl != null)
	    {
	        mUrl = null;
	        invokeWebViewMethod(MSG_RELOAD, null);
	    }
	    
	}
	
	public void goBackOrForward(int steps)
	{
	    Log.d(TAG, "goBackOrForward( " + steps + " )");
	    invokeWebViewMethod(MSG_NAVIGATE, steps);
	}
	
	public boolean loadUrl(String url)
	{
		Log.d(TAG, "loadUrl() : " + url);
		invokeWebViewMethod(MSG_LOAD_URL, url);
		return true;
	}
	
	public void onPageStarted(String url)
	{
	    mUrl = url;
	    updateContext(url);
	}
	
	private void invokeWebViewMethod(int method, Object param)
	{
	    if (Looper.myLooper() == Looper.getMainLooper())
	    {
	        Log.d(TAG, "invoke method[" + method + "] in UI thread!");
	        runWebViewMethod(method, param);
	    }
	    else
	    {
	        Log.d(TAG, "invoke method[" + method + "] in a non-UI thread!");
	        // For example, goBackOrForward(-1) from a worker thread becomes what = 3 with obj =
	        // Integer -1, which runWebViewMethod later unboxes.
	        Message msg = new Message();
	        msg.what = method;
	        msg.obj = param;
	        
	        mHandler.sendMessage(msg);
	    }
	}
	
	private void runWebViewMethod(int method, Object param)
	{
	    switch (method)
	    {
	        case MSG_LOAD_URL:
	        {
	            mWebView.loadUrl((String)param);
	            break;
	        }
	        case MSG_RELOAD:
	        {
	            mWebView.reload();
	            break;
	        }
	        case MSG_NAVIGATE:
	        {
	            mWebView.goBackOrForward((Integer)param);
	            break;
	        }
            case MSG_EVALUATE_JS:
            {
                
                EvaluateJSCmd req = (EvaluateJSCmd)param;
                // The script runs only if a context exists and it is still the one the command was
                // issued for.
                if (mContext != null && mContext.getContextID().equals(req.contextID))
                {
                    // Loading a javascript: URL runs the script in the current page.
                    mWebView.loadUrl("javascript:" + req.cmd);
                }
                else
                {
                    Log.i(TAG, "runWebViewMethod(MSG_EVALUATE_JS) : invalid cmd = " + req.cmd);
                }
                break;
            }
	    }
	}
	
	private boolean updateContext(String url)
	{
		Log.d(TAG, "updateContext(" + url + "), mUrl =" + mUrl);
		RTContext parentContext = mActivity.getContext();
		
		// The previous page's context is detached from the activity context before any replacement
		// is made.
		if (mContext != null)
		{
		    parentContext.removeChildContext(mContext.getContextID());
		    
		    mContext = null;
		}
		
		// Pages with other schemes leave mContext null, so bridge messages and JavaScript
		// evaluation are ignored for them.
		if (mUrl.startsWith("ychromert://"))
		{
		    mContext = new RTWebViewContext(this, parentContext);
	        return true;
		}
		else
		{
		    return false;
		}
		
	}
	
	private void initWebView(WebView wv)
	{
	    WebSettings setting = wv.getSettings();
	    
	    setting.setJavaScriptEnabled(true);
        setting.setJavaScriptCanOpenWindowsAutomatically(false);
        setting.setAllowFileAccess(true);
        setting.setDomStorageEnabled(true);
        setting.setDatabaseEnabled(true);
        wv.setBackgroundColor(0xFFFFFFFF); // background = white

        
        wv.setWebChromeClient(new RTWebChromeClient());
        wv.setWebViewClient(new RTWebViewClient(this));
        
        wv.addJavascriptInterface(new BridgeDelegate(), "NativeBridgeDelegate");
        
	}
	
	class BridgeDelegate
    {
	    private static final String TAG = "BridgeDelegate";
	    @JavascriptInterface
	    public void sendMessage(String msg) {
	        // Reads the volatile field once, so a whole batch goes to one context even if a page
	        // starts meanwhile.
	        RTWebViewContext context = mContext;
	        if (context == null) {
	            Log.e(TAG, "sendMessage() : directly return, msg = " + msg);
	            return;
	        }
	        try {
	            Log.d(TAG, "sendMessage() : msg = " + msg);
	            // Expects an array of request objects; for example, [{"s":["a"],"d":["b","c"]}]
	            // posts one message with src [a] and dest [b, c]. A missing "s" or "d" key passes
	            // null.
	            JSONArray reqs = new JSONArray(msg);

	            for (int i = 0; i < reqs.length(); i++) {
	                JSONObject req = reqs.optJSONObject(i);

	                List<String> src = null;
	                List<String> dest = null;

	                if (req.has("s"))
	                    src = getListIDByJSON(req.getJSONArray("s"));
	                if (req.has("d"))
	                    dest = getListIDByJSON(req.getJSONArray("d"));

	                // send message by webview context
	                context.postMessage(src, dest, req);
	            }
	        } catch (JSONException e) {
	            // A parse error stops the batch, but requests before it have already been posted.
	            Log.e(TAG, "sendMessage(): json exception : " + e);
	        }
	    }
	    /**
         * Converts a JSON array to a list of strings
         * 
         * @param json
         *            a JSON array
         * @return List<String>
         */
	    private List<String> getListIDByJSON(JSONArray json) 
	    {
	        List<String> ret = new ArrayList<String>();
	        if (json != null)
	        {
	            int s = json.length();
	            for (int i = 0; i < s; ++i) {
	                // optString turns entries that are not strings into their string form.
	                ret.add(json.optString(i));
	            }
	        }
	        return ret;
	    }
    }
	
	private class RTWebViewHandler extends Handler
    {
        public RTWebViewHandler(Looper l, WebView wv)
        {
            super(l);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Runs on the main looper, so the WebView is touched only there.
            runWebViewMethod(msg.what, msg.obj);
        }
    }
}
