/*
 * Carries the HTTP status code and status message of a failed request, so a listener can tell an
 * error reply from a connection failure.
 */
package com.yahoo.platform.mobile.crt.network.http;

public class RTHttpException extends Exception {
    private int mResponseCode;
    private String mResponseMessage;

    public RTHttpException(int responseCode, String responseMessage) {
        mResponseCode = responseCode;
        mResponseMessage = responseMessage;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getResponseMessage() {
        return mResponseMessage;
    }
}
