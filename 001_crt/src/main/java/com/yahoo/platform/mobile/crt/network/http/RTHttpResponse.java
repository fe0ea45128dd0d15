/*
 * Holds the status code and message of a finished request alongside the inherited body and
 * headers; RTHttpLoader fills in the package-private setters.
 */
package com.yahoo.platform.mobile.crt.network.http;

public class RTHttpResponse extends RTHttpMessage {
    private int mResponseCode;
    private String mResponseMessage;

    void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    void setResponseMessage(String responseMessage) {
        mResponseMessage = responseMessage;
    }

    public String getResponseMessage() {
        return mResponseMessage;
    }
}
