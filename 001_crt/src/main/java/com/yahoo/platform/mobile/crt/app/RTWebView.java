package com.yahoo.platform.mobile.crt.app;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.yahoo.platform.mobile.crt.context.RTContext;
import com.yahoo.platform.mobile.crt.context.RTWebViewContext;
import com.yahoo.platform.mobile.crt.kernel.RTIEnvironment;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RTWebView
{
private final static String TAG = "RTWebView";
private WebView mWebView;
private RTActivity mActivity;
private Handler mHandler;
private RTWebViewContext mContext;

/* a string = url, a Integer = backOrForward step, an EvaluateJSCmd */
private Queue<Message> mWaitingMethodQueue = null;
/**
 * Set by onPageStarted; reload() acts only when this is non-null and then clears it, so a second
 * reload before the next page start does nothing.
 */
private String mUrl;
// only used while waiting for the kernel to become focused
private String mWaitingUrl;

/**
 * Static, so once any instance has seen the focused state, web views created later skip the
 * listener and the queue and run calls directly.
 */
private static boolean sNeedListenFocusedState = true;
private RTKernel mKernel;
private KernelListener mKernelListener;

/**
 * Pairs a script with the context ID it was issued for, so a command made for an earlier page's
 * context can be dropped when it runs.
 */
private class EvaluateJSCmd
{
	String cmd;
	String contextID;
	
	EvaluateJSCmd( String cmd, String contextID )
	{
		this.cmd = cmd;
		this.contextID = contextID;
	}
};

/**
 * MSG_ENTER_FOCUSED is handled by the handler itself and is never passed to runWebViewMethod.
 */
private final int MSG_LOAD_URL = 1;
private final int MSG_RELOAD = MSG_LOAD_URL + 1;
private final int MSG_NAVIGATE = MSG_RELOAD + 1;
private final int MSG_EVALUATE_JS = MSG_NAVIGATE + 1;
private final int MSG_ENTER_FOCUSED = MSG_EVALUATE_JS + 1;

/**
 * The handler is bound to the main looper, so messages posted from any thread run on the UI
 * thread.
 */
public RTWebView( RTActivity activity, ViewGroup rootLayout, ViewGroup.LayoutParams lyParams, String waitingUrl )
{
	mActivity = activity;
	mWebView = new WebView( activity );
	rootLayout.addView( mWebView, lyParams );
	initWebView( mWebView );
	mHandler = new RTWebViewHandler( Looper.getMainLooper(), mWebView  );
	mWaitingUrl = waitingUrl;
	
	if ( sNeedListenFocusedState )
	{
		RTIEnvironment env = ((RTApplication)activity.getApplication()).getEnvironment();
		mKernel = env.getKernel();
		mKernelListener = new KernelListener();
		mKernel.registerListener(mKernelListener);
	}
}
public RTActivity getRTActivity()
{
	return mActivity;
}
public RTWebViewContext getRTContext()
{
	return mContext;
}
public void evaluateJavascript(String jsCmd, String contextID)
{
	invokeWebViewMethod( MSG_EVALUATE_JS, new EvaluateJSCmd(jsCmd, contextID) );
}
public void reload()
{
	if ( null != mUrl )
	{
		mUrl = null;
		invokeWebViewMethod( MSG_RELOAD, null);
	}
}
public void goBackOrForward(int steps)
{
	android.util.Log.d(TAG, "goBackOrForward( " + steps + " )" );
	invokeWebViewMethod( MSG_NAVIGATE, Integer.valueOf(steps) );
}
/**
 * Always returns true, even though the load may be queued or posted and run later.
 */
public boolean loadUrl(String url)
{
	android.util.Log.d(TAG, "loadUrl() : " + url );
	invokeWebViewMethod( MSG_LOAD_URL, url );
	return true;
}

/**
 * Called by RTWebViewClient on each page start; records the URL and rebuilds the context for it.
 */
public void onPageStarted( String url )
{
	mUrl = url;
	updateContext( mUrl );
}

private void invokeWebViewMethod( int method, Object param )
{
	// until the kernel enters the focused state, methods are queued and run later
	
	if ( sNeedListenFocusedState )
	{
		// The first call while waiting creates the queue and loads mWaitingUrl at once, or posts
		// it when off the UI thread; the requested method itself is still queued behind it.
		if ( null == mWaitingMethodQueue )
		{
			mWaitingMethodQueue = new LinkedList<Message>();
			// the waiting url is loaded directly on the first call
			if ( Looper.myLooper() == Looper.getMainLooper() )
				runWebViewMethod( MSG_LOAD_URL, mWaitingUrl );
			else
				mHandler.sendMessage( mHandler.obtainMessage( MSG_LOAD_URL, mWaitingUrl ) );
		}
		// Queued messages have no target here; they are sent through mHandler when the queue is
		// replayed.
		Message msg = new Message();
		msg.what = method;
		msg.obj = param;
		mWaitingMethodQueue.offer( msg );
		return;
	}
	
	// After the focused state, calls on the UI thread run synchronously and calls from other
	// threads are posted to the main looper.
	if ( Looper.myLooper() == Looper.getMainLooper() )
	{
		android.util.Log.d(TAG, "invoke method[" + method + "] in UI thread!" );
		runWebViewMethod( method, param );	
	}
	else
	{
		android.util.Log.d(TAG, "invoke method[" + method + "] in a non-UI thread!" );
		
		Message msg = new Message();
		msg.what = method;
		msg.obj = param;
		mHandler.sendMessage( msg );
	}
}
// run in UI thread
private void runWebViewMethod(int method, Object param)
{
	switch (method)
	{
		case MSG_LOAD_URL:
		{
			mWebView.loadUrl( (String)param );
			break;
		}
		case MSG_RELOAD:
		{
			mWebView.reload();
			break;
		}
		case MSG_NAVIGATE:
		{
			mWebView.goBackOrForward( ((Integer)param).intValue() );
			break;
		}
		case MSG_EVALUATE_JS:
		{	
			EvaluateJSCmd req = (EvaluateJSCmd)param;
			// Example: a command made for context A arrives after a page start replaced A with B,
			// or left no context; the IDs differ and the script is skipped.
			if ( mContext == null || !mContext.getContextID().equals(req.contextID) )
			{
				android.util.Log.i( TAG, "runWebViewMethod(MSG_EVALUATE_JS) : invalid cmd = " + req.cmd );
				break;
			}
			// Evaluation is done by loading a javascript: URL, so no result comes back to Java.
			mWebView.loadUrl("javascript:" + req.cmd );
			break;
		}
		default:
		{
			 // ignore it...
		}
	}
}

/**
 * The old context is always detached from the activity's context first; returns whether a new one
 * was made, which onPageStarted ignores.
 */
private boolean updateContext( String url )
{
	android.util.Log.d(TAG, "updateContext(" + url + "), mUrl =" + mUrl );
	
	RTContext parentContext = mActivity.getContext();
	if ( mContext != null )
	{
		parentContext.removeChildContext( mContext.getContextID() );
		mContext	 = null;
	}

	// Tests mUrl, which onPageStarted set just before this call; the url argument is only logged.
	if ( mUrl.startsWith("crt://") )
	{
		mContext = new RTWebViewContext( this, parentContext );
		return true;
	}
	
	return false;
}

private void initWebView(WebView wv)
{
	 WebSettings setting = wv.getSettings();
	 setting.setJavaScriptEnabled( true );
	 setting.setJavaScriptCanOpenWindowsAutomatically( false );
	 setting.setAllowFileAccess( true );
	 // enable HTML5 db
	 setting.setDomStorageEnabled(true);
	 setting.setDatabaseEnabled(true);

	 wv.setBackgroundColor( Color.WHITE );
 	 wv.setWebChromeClient( new RTWebChromeClient() );
	 wv.setWebViewClient( new RTWebViewClient( this ) );
 	 // Page script reaches BridgeDelegate.sendMessage through the global name
 	 // NativeBridgeDelegate.
 	 wv.addJavascriptInterface( new BridgeDelegate(), "NativeBridgeDelegate" );
}

/**
 * JavascriptInterface methods are called on a WebView background thread; requests are handed to
 * the context, which posts them for asynchronous routing.
 */
class BridgeDelegate
{
	private final static String TAG = "BridgeDelegate";
	@JavascriptInterface
	public void sendMessage( String msg )
	{
		// no context means the current page is not a crt page
		if ( mContext == null )
		{
			android.util.Log.e( TAG, "sendMessage() : directly return, msg = " + msg );
			return;
		}
		
		try
		{
			android.util.Log.d( TAG, "sendMessage() : msg = " + msg );
			
			// the caller may send several requests within a batch
			JSONArray reqs = new JSONArray( msg );
			for(int i = 0; i < reqs.length(); i++)
			{
				JSONObject req = reqs.optJSONObject( i );
				List<String> src = null;
				List<String> dest = null;

				// Each element is an object whose "s" and "d" arrays become the source and
				// destination ID lists.
				if ( req.has( "s" ) )
				{
					src = getListIDByJSON( req.getJSONArray( "s" ) );
				}
				if ( req.has( "d" ) )
				{
					dest = getListIDByJSON( req.getJSONArray( "d" ) );
				}
				
				// src and dest may be missing; the request is posted anyway
				mContext.postMessage( src, dest, req );
			}
		}
		catch ( JSONException e )
		{
			// A malformed element stops the rest of the batch; requests already posted before it
			// still go through.
			android.util.Log.e( TAG, "sendMessage(): json exception : " + e );
		}
	}
	/**
	 * Each element is converted with optString, so non-string entries become their string form,
	 * and a null array gives an empty list.
	 */
	private List<String> getListIDByJSON(JSONArray json)
	{
		List<String> ret = new ArrayList<String>();
		if (json != null) { 
		   int s = json.length();
		   for (int i=0;i<s;i++) { 
				ret.add(json.optString(i));
		   } 
		} 
		return ret;
	}
};

private class RTWebViewHandler extends Handler
{
    public RTWebViewHandler(Looper l, WebView wv)
    {
        super(l);
    }
    @Override
	public void handleMessage(Message msg)
	{
		if ( msg.what == MSG_ENTER_FOCUSED )
			handleEnterFocused();
		else
			runWebViewMethod( msg.what, msg.obj );	
	}
	private void handleEnterFocused()
	{		
		// pull all waiting methods and run them
		Message msg;
		if ( null != mWaitingMethodQueue && mWaitingMethodQueue.size() > 0 )
		{
			// Each queued message is re-sent to this same handler, so they run after the current
			// message in their original order.
			while ( (msg = mWaitingMethodQueue.poll()) != null)
			{
				mHandler.sendMessage(msg);
			}
		}
		// Clearing the static flag makes later calls skip the queue; unregistering stops further
		// focused notifications.
		sNeedListenFocusedState = false;
		mKernel.unregisterListener( mKernelListener );		
	}
};

private class KernelListener implements RTKernel.RTKernelStateListener
{
	@Override
	public void notifyState(RTKernel.RTState state)
	{
		// Only the focused state matters; the work is posted to the main looper because this may
		// be called on a non-UI thread.
		if ( state == RTKernel.RTState.kRTStateFocused )
		{	
			android.util.Log.d(TAG, "KernelListener - onEnterFocused() : send message to main looper from a non-UI thread." );

			Message msg = new Message(); 
			msg.what = MSG_ENTER_FOCUSED; 
			mHandler.sendMessage( msg );
		}
	}
}

}
