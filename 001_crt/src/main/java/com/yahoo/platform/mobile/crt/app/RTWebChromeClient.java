package com.yahoo.platform.mobile.crt.app;

import android.webkit.WebChromeClient;

/**
 * The chrome client every RTWebView gets.
 */
public class RTWebChromeClient extends WebChromeClient
{
}
