/*
 * WebViewClient for RTWebView that logs page events and tells the owning RTWebView when a page
 * starts. Every resource request goes first to the package service, and the default loader is used
 * when that returns null.
 */
package com.yahoo.platform.mobile.ychromert.app;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.yahoo.platform.mobile.ychromert.service.Package.RTPackageService;

public class RTWebViewClient extends WebViewClient{
    private static final String TAG = "RTWebViewClient";
    private RTWebView  mWebView;
    private RTApplication mApplication;

    RTWebViewClient(RTWebView rtWebView)
    {
        super();

        mWebView     = rtWebView;
        // The owning activity's application must be an RTApplication, or this cast throws
        // ClassCastException.
        mApplication = (RTApplication)mWebView.getRTActivity().getApplication();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        Log.d(TAG, "onPageStarted() : " + url);
        // The RTWebView is notified before the base class handles the event.
        mWebView.onPageStarted(url);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        Log.d(TAG, "onPageFinished() : " + url);
        super.onPageFinished(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
    {
        // WebView calls shouldInterceptRequest off the main thread, so the package service is
        // reached from that thread.
        RTPackageService service = mApplication.getRTPackageService();
        WebResourceResponse rsp =  service.getRespone(mWebView.getRTContext(), view, url);
        if (rsp != null) {
            return rsp;
        } else {
            // A null response from the package service means the WebView loads the URL itself.
            return super.shouldInterceptRequest(view,url);
        }
    }
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        Log.d(TAG, "shouldOverrideUrlLoading() : " + url);
        // Logs only and leaves every URL to the default handling.
        return super.shouldOverrideUrlLoading(view,url);
    }
}
