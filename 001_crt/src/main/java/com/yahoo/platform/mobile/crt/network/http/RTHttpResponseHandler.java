package com.yahoo.platform.mobile.crt.network.http;

/**
 * Called on the loader's dispatch thread; on failure the response may be null when no connection
 * was made.
 */
public interface RTHttpResponseHandler {
    /*
     * Callback when a request was executed successfully.
     */
    public void onSuccess(RTHttpResponse response);

    /**
     * Callback when a request has fail to execute.
     *
     * @param t The throwable.
     * @param response the failed response.
     */
    public void onFailure(Throwable t, RTHttpResponse response);
}
