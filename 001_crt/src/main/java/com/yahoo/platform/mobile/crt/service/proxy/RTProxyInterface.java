/*
 * Script-facing side of the proxy service. The string constants name the JSON keys read from
 * requests and written into results. Registering a handle answers at once with the handle id.
 * sendData and streamData read url, method, headers, data and arguments into a request and pass it
 * to the service. They differ only in how "data" is used: as the request body, or as a URL whose
 * fetched content becomes the body. Every event for the request (start, complete, success or
 * failure, end) reaches the call's callback.
 */
package com.yahoo.platform.mobile.crt.service.proxy;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTICallback;
import com.yahoo.platform.mobile.crt.service.RTServiceHandle;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import org.json.JSONObject;

public class RTProxyInterface extends RTServiceInterface{
    /**
     * These keys are shared with the service, which writes results under the same names.
     */
    static final String KEY_PROXY_ID   = "proxyServiceId";
    static final String KEY_URL        = "url";
    static final String KEY_METHOD     = "method";
    static final String KEY_HEADERS    = "headers";
    static final String KEY_DATA       = "data";
    static final String KEY_ARGUMENTS  = "arguments";
    static final String KEY_STATUS     = "status";
    static final String KEY_STATUS_TEXT= "statusText";
    static final String KEY_RESPONSE   = "response";
    
    static final String KEY_EVENT_SUCCESS  = "success";
    static final String KEY_EVENT_FAILURE  = "failure";
    static final String KEY_EVENT_COMPLETE = "complete";
    static final String KEY_EVENT_START    = "start";
    static final String KEY_EVENT_END      = "end";
    
    
    private RTProxyService mService;

    public RTProxyInterface(RTProxyService service, RTDomain domain) {
        super(service, domain);
        
        mService = service;
    }
    
    /**
     * Completes registration right away with {"proxyServiceId": <handle id>}, which is the id the
     * caller uses to reach this handle.
     */
    @Override
    protected void onRegisterHandle(RTServiceHandle handle,
            JSONObject initParams, RTICallback callback) {
        RTCallResult result = new RTCallResult();
        result.mResultName = "success";
        result.mResultValue = JSONHelper.writeJONObject(null, RTProxyInterface.KEY_PROXY_ID, handle.getHandleID());

        callback.onComplete(result);
    }
    
    /**
     * isUrlData picks the constructor. When true, the "data" string is stored as the URL to fetch.
     * When false, it is converted to bytes with the platform default charset. A missing "data"
     * gives "", which becomes an empty byte array that the service does not send as a body.
     */
    private RTProxyService.Request getProxyRequest(JSONObject params ,boolean isUrlData,RTICallback callback){
        String url = params.optString(RTProxyInterface.KEY_URL);
        String method  = params.optString(RTProxyInterface.KEY_METHOD);
        JSONObject headers = params.optJSONObject(RTProxyInterface.KEY_HEADERS);
        String data   = params.optString(RTProxyInterface.KEY_DATA);
        JSONObject args= params.optJSONObject(RTProxyInterface.KEY_ARGUMENTS);
        
        if(isUrlData){
            // This constructor takes arguments before the data URL, the opposite order from the
            // byte-body constructor below.
            return new RTProxyService.Request(url,method,headers,args,data,callback);
        }
        
        return new RTProxyService.Request(url,method,headers,(data != null)?data.getBytes():null,args,callback) ;       
    }
    
    public void sendData(RTCall call, JSONObject params) {
        RTProxyService.Request request = getProxyRequest(params,false,call.mCallback);
        mService.proxyRequest(request);
    }
    /**
     * Same flow as sendData, except that "data" names a URL. The service checks that URL against
     * the whitelist too and then fetches it to get the body.
     */
    public void streamData(RTCall call, JSONObject params){
        RTProxyService.Request request = getProxyRequest(params,true,call.mCallback); 
        mService.proxyRequest(request);
    }
}
