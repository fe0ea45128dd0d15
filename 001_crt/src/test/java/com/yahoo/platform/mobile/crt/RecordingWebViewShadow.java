package com.yahoo.platform.mobile.crt;

import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the WebView for the tests: keeps every URL the runtime loads, javascript: replies included.
 */
@Implements(WebView.class)
public class RecordingWebViewShadow extends ShadowWebView {
    /**
     * Runtime threads may load URLs while a test reads the list; iterating a CopyOnWriteArrayList
     * works on a snapshot.
     */
    public final List<String> loadedUrls = new CopyOnWriteArrayList<String>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loadedUrls.add(url);
        // super keeps ShadowWebView's own bookkeeping of the last loaded URL.
        super.loadUrl(url);
    }
}
