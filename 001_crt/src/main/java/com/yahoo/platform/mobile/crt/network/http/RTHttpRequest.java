/*
 * Describes one outgoing HTTP request, holding its URL and method plus the inherited body and
 * headers, with factories for raw-byte and JSON POST requests.
 */
package com.yahoo.platform.mobile.crt.network.http;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONObject;

public class RTHttpRequest extends RTHttpMessage {

    public static String METHOD_GET = "Get";

    public static String METHOD_POST = "Post";

    public static RTHttpRequest createJsonHttpRequest(String url, JSONObject requestBody) {
        try {
            // The JSON text is encoded as UTF-8 bytes. An UnsupportedEncodingException leads to a
            // null return instead of a request.
            RTHttpRequest request = createPostHttpRequest(url,
                    requestBody.toString().getBytes("UTF-8"));

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json");
            // A fresh map holding only Content-Type: application/json is handed to setHeaders.
            request.setHeaders(headers);
            return request;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static RTHttpRequest createPostHttpRequest(String url, byte[] data) {
        RTHttpRequest request = new RTHttpRequest(url);
        request.setBody(data);
        request.setMethod(METHOD_POST);
        return request;
    }

    /**
     * Defaults to GET. RTHttpLoader treats any value other than METHOD_POST as the connection's
     * default method.
     */
    private String mMethod = METHOD_GET;
    private String mUrl;

    public RTHttpRequest(String url) {
        mUrl = url;
    }

    public void setMethod(String method) {
        mMethod = method;
    }

    public String getMethod() {
        return mMethod;
    }

    public String getUrl() {
        return mUrl;
    }
}
