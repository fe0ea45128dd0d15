/*
 * Builds the launcher screen. It inflates the main layout and sets it as the content view. It then
 * has createRTWebView make an RTWebView with that root, MATCH_PARENT in both directions and
 * START_URL, and loads START_URL in it.
 */
package com.yahoo.platform.mobile.crt.app;

import android.os.Bundle;
import android.view.ViewGroup;

import com.yahoo.platform.mobile.crt.R;

/**
 * The launcher activity: one RTWebView fills the window and loads the app package's start page.
 */
public class RTLauncherActivity extends RTActivity {

    public static final String START_URL = "crt://yahoo.com/orange/index.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup root = (ViewGroup) getLayoutInflater().inflate(R.layout.main, null);
        setContentView(root);
        RTWebView webView = createRTWebView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT), START_URL);
        webView.loadUrl(START_URL);
    }

}
