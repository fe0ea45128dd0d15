/*
 * Builds HTTP requests for a snapshot. It fills a caller-supplied URL pattern with the snapshot
 * name, tag and local version, optionally appends a diagnostics flag, and can start the load with
 * a response handler.
 */
package com.yahoo.platform.mobile.crt.service.Package;

import com.yahoo.platform.mobile.crt.network.http.RTHttpLoader;
import com.yahoo.platform.mobile.crt.network.http.RTHttpRequest;
import com.yahoo.platform.mobile.crt.network.http.RTHttpResponseHandler;

public class RTPackageRequest {
    public static final String DIAGNOSTICS_SUFFIX = "&diagnostics=true";

    protected String mSnapshotName;
    protected String mSnapshotTag;
    protected String mLocalVersion;
    /**
     * Starts as false and changes only through setDiagnostics.
     */
    protected Boolean mDiagnostics;

    public RTPackageRequest(String snapshotName, String snapshotTag, String localVersion) {
        mSnapshotName = snapshotName;
        mSnapshotTag = snapshotTag;
        mLocalVersion = localVersion;
        mDiagnostics = false;
    }

    public void setDiagnostics(boolean value) {
        mDiagnostics = value;
    }

    /**
     * url must be a String.format pattern that takes three values, in the order name, tag,
     * version. For example, "...?n=%s&t=%s&v=%s" with diagnostics on ends in "&diagnostics=true".
     */
    private String generateQueryString(String url) {
        String queryString = String.format(url,
                mSnapshotName,
                mSnapshotTag,
                mLocalVersion);

        queryString += mDiagnostics ? DIAGNOSTICS_SUFFIX : "";
        return queryString;
    }

    public RTHttpRequest createHttpRequest(String url) {
        String newURL = generateQueryString(url);
        RTHttpRequest request = new RTHttpRequest(newURL);
        return request;
    }

    /**
     * Each call creates a new RTHttpLoader and passes the formatted request and the handler to
     * load.
     */
    public void makeRequest(String url, RTHttpResponseHandler handler) {
        RTHttpLoader loader = new RTHttpLoader();
        RTHttpRequest request = createHttpRequest(url);
        loader.load(request, handler);
    }
}
