/*
 * Connects WebView events back to the owning RTWebView: page starts rebuild its context, resource
 * requests are first offered to the package service, and one logout URL is intercepted. For that
 * URL, when the page has no crt context and the application allows it, a broadcast is sent and
 * after 500 ms the page either loads the host taken from the URL's redirect parameter or reloads
 * through script.
 */
package com.yahoo.platform.mobile.crt.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.yahoo.platform.mobile.crt.service.Package.RTPackageService;
import com.yahoo.platform.mobile.crt.util.StringHelper;

/**
 * Handles page navigation events and request interception for an RTWebView.
 */
public class RTWebViewClient extends WebViewClient
{
	private final static String TAG = "RTWebViewClient";
	private final static String YAHOO_LOGOUT = "http://login.example/w/login/logout";
	private final static String ACTION_DEFENDED_COOKIES = "defendedCookies";
	private final static String REDIRECT_KEY = "_httpHost";
	private RTWebView mWebView;
	private RTApplication mApplication;
	
	/**
	 * Gets the application from the web view's activity, so the RTWebView must already hold its
	 * activity.
	 */
	RTWebViewClient(RTWebView rtWebView)
	{
		mWebView = rtWebView;
		mApplication = (RTApplication)mWebView.getRTActivity().getApplication();
	}
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		android.util.Log.d(TAG, "onPageStarted() : " + url);
		mWebView.onPageStarted(url);
		super.onPageStarted(view, url, favicon);
	}
	@Override
	public void onPageFinished(WebView view, String url)
	{
		android.util.Log.d(TAG, "onPageFinished() : " + url);
		super.onPageFinished(view, url);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) 
	{
		RTPackageService service = mApplication.getRTPackageService();
		// The current context is passed along and is null for non-crt pages; a null response lets
		// the WebView load the URL normally.
		WebResourceResponse rsp = service.getRespone(mWebView.getRTContext(), view, url);
		if ( rsp != null )
			return rsp;
		else
			return super.shouldInterceptRequest(view, url);
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		android.util.Log.d(TAG, "shouldOverrideUrlLoading() : " + url);
		
		// All three must hold: no crt context, a URL starting with the logout address, and the
		// application allowing the callback; otherwise the base class decides.
		if ( mWebView.getRTContext() == null
				&& url.startsWith(YAHOO_LOGOUT)
				&& mApplication.isAllowDefendCookieCallback() ) 
		{
			// Dispatch the logged out notification			
			Intent intent = new Intent(ACTION_DEFENDED_COOKIES);
			mApplication.sendBroadcast(intent);
			android.util.Log.d(TAG, "Send the defendCookies Receiver");
			
			// Reload the login page 
	    	new Handler(Looper.getMainLooper()).postDelayed(
	    				new Runnable()
	    				{
							@Override
							public void run() 
							{
								if (!url.isEmpty() && url.contains(REDIRECT_KEY)) {
									mWebView.loadUrl("http://"
											+ StringHelper.getRedirectParam(url, REDIRECT_KEY));
								} else {
									mWebView.loadUrl("javascript:window.location.reload( true )");
								}
							}  		
	    	           }, 500);
	    	
		    // Returning true keeps the WebView from loading the logout URL itself.
		    return true;	    	
		}
		
		return super.shouldOverrideUrlLoading(view, url);
	}
}
