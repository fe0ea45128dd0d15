package com.yahoo.platform.mobile.crt.network.http;

import java.util.HashMap;
import java.util.Map;

/**
 * Headers and body shared by requests and responses; the headers map is never null.
 */
public class RTHttpMessage {
    private Map<String, String> mHeaders = new HashMap<String, String>();
    private byte[] mBody;

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    /**
     * Keeps the caller's map itself, not a copy; later changes to it show in this message's
     * headers.
     */
    public void setHeaders(Map<String, String> headers) {
        mHeaders = headers;
    }

    public byte[] getBody() {
        return mBody;
    }

    public void setBody(byte[] body) {
        mBody = body;
    }
}
