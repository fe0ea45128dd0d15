/*
 * Runs proxied HTTP requests for script callers, allowed only when the URL matches a regex
 * whitelist loaded from a key-value config during setup. proxyRequest always sends "start" first,
 * then checks the URL and any data URL against the whitelist. A denied request gets "failure" then
 * "end". An allowed stream request first fetches its data URL with GET and uses that body for the
 * main request. Once the main request finishes, its handler sends "complete", then "success" with
 * the response, then "end". If either HTTP load fails, the caller gets "complete" with default
 * values, "failure", and "end".
 */
package com.yahoo.platform.mobile.crt.service.proxy;

import com.yahoo.platform.mobile.crt.RTError;
import com.yahoo.platform.mobile.crt.RTGroup;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTICallback;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;
import com.yahoo.platform.mobile.crt.keyvalue.RTIKeyValue;
import com.yahoo.platform.mobile.crt.keyvalue.RTKeyValueProvider;
import com.yahoo.platform.mobile.crt.network.http.RTHttpLoader;
import com.yahoo.platform.mobile.crt.network.http.RTHttpRequest;
import com.yahoo.platform.mobile.crt.network.http.RTHttpResponse;
import com.yahoo.platform.mobile.crt.network.http.RTHttpResponseHandler;
import com.yahoo.platform.mobile.crt.service.IDL.RTProxyServiceIDL;
import com.yahoo.platform.mobile.crt.service.RTService;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RTProxyService extends RTService{
    /**
     * Serves both as the service handle name and as the error domain in getError.
     */
    private static final String HANDLE_PROXY = "sProxy";    
    private static final String KEY_CB_START         = "start";
    private static final String KEY_CB_COMPLETE      = "complete";
    private static final String KEY_CB_SUCCESS       = "success";
    private static final String KEY_CB_FAILURE       = "failure";
    private static final String KEY_CB_END           = "end";    
    
    /**
     * getError uses each constant's ordinal as the error code and as the index into ERR_MSG.
     * ERR_URL_DENIED is 0 and ERR_REQUEST_FAILURE is 1, so both lists must keep the same order.
     */
    private enum ERROR{
        ERR_URL_DENIED,
        ERR_REQUEST_FAILURE,
    }    
    private static final String[] ERR_MSG = new String[]{
            "url defined",
            "request failure",  
        }   ;
    
    private static final String CFG_FILE_NAME  = "com.yahoo.sProxy";
    /**
     * The value under this key is cast to JSONArray and read as a list of regex patterns.
     */
    private static final String CFG_WHITE_LIST = "proxy_whitelist";
    /**
     * Stays null until enterSetup finds a provider. While it is null, isUrlAllow rejects every
     * URL.
     */
    private RTIKeyValue mCfg;
    /**
     * A single loader is shared by all requests sent through this service.
     */
    private RTHttpLoader mHttpLoader = new RTHttpLoader();

    /**
     * Holds either data (byte body) or dataUrl, depending on the constructor. SendStreamHandler
     * later fills data from the fetched content.
     */
    static class Request{
        String url;
        String method;
        JSONObject headers;
        byte[] data;
        JSONObject args;
        String     dataUrl;//optional
        RTICallback callback; 
        
        public Request(String url, String method, JSONObject headers,
                byte[] data, JSONObject args, RTICallback callback) {
            super();
            this.url = url;
            this.method = method;
            this.headers = headers;
            this.data = data;
            this.args = args;
            this.callback = callback;
        }

        public Request(String url, String method, JSONObject headers, JSONObject args,
                String dataUrl,RTICallback callback) {
            super();
            this.url = url;
            this.method = method;
            this.headers = headers;
            this.dataUrl = dataUrl;
            this.args = args;
            this.callback = callback; 
            
        }  
        
    }
    
    
    // setup
    public RTProxyService() {
        super(HANDLE_PROXY, RTProxyServiceIDL.proxyServiceIDLString);

        
    }
    
    @Override
    protected void enterSetup(EnumSet<RTKernel.RTServiceSetupFlag> flags, RTGroup group) {
        // The provider can be null, and then mCfg stays null and every URL is denied.
        RTKeyValueProvider provider = sEnvironment.getKernel().getKeyValue(this, CFG_FILE_NAME);
        if(provider != null){
            mCfg = provider.getKeyValue();        
        }
    }
    
    @Override
    public HashMap<String, RTServiceInterface> createInterfaces() {
        HashMap<String, RTServiceInterface> map = new HashMap<String, RTServiceInterface>();
        // "sProxy" maps to an anonymous interface that declares no methods of its own, while the
        // request methods are served under "tProxy".
        map.put("sProxy", new RTServiceInterface(this) {});

        map.put("tProxy", new RTProxyInterface(this, mDomain));

        return map;
    }
    
    /**
     * String.matches requires the whole URL to match a pattern, so "api/.*" allows "api/x" but not
     * "/api/x". The first matching entry allows the URL; no config, a missing list or an empty
     * list all deny it.
     */
    private boolean isUrlAllow(String url){
        if(mCfg != null){
           JSONArray list =   (JSONArray) mCfg.get(CFG_WHITE_LIST);
           if(list != null && list.length() > 0){
              for(int i = 0; i <  list.length(); ++ i){
                String p = list.optString(i);
                if(p != null && url.matches(p)){
                  return true;  
                }
              }
           }
        }        
        return false;
    }
    
    
    /**
     * Builds the error with domain "sProxy", the enum ordinal as code, and the message table.
     */
    private JSONObject getError(ERROR err){
        RTError error = new RTError(HANDLE_PROXY,err.ordinal(),ERR_MSG,null);
        return error.createErrorJSONObject();
    }
    
    /**
     * Sends the given event name with {"arguments": args} when args were supplied, and with no
     * value otherwise.
     */
    private void sendStartOrEndEvent(Request req,String event){
        RTCallResult result = new RTCallResult();
        result.mResultName = event;
        if(req.args != null){
            result.mResultValue = JSONHelper.writeJONObject(null, RTProxyInterface.KEY_ARGUMENTS, req.args);            
        }
        req.callback.onComplete(result);
    }
    
    /**
     * The failure value carries only the error object; the request's arguments are not included.
     */
    private void sendFailureEvent(Request req,ERROR err){
        RTCallResult result = new RTCallResult();
        result.mResultName = KEY_CB_FAILURE;
        result.mResultValue = getError(err);
        req.callback.onComplete(result);
    }
    /**
     * When res is null, as on failure paths, the value falls back to status 404 and "Not Found".
     * Headers are always present, as {} when the response has none. The body is decoded with the
     * platform default charset and left out when absent.
     */
    private JSONObject getCompleteResultValue(Request req,RTHttpResponse res){
        JSONObject headers = null;
        String rspData     = null;
        int  statusCode   = 404;
        String statusStr   = "Not Found";
        
        if(res != null){
            Map<String, String> hMap = res.getHeaders();
            if(hMap != null && !hMap.isEmpty()){
                headers = new JSONObject(hMap);
            }
            if(res.getBody() != null){
              rspData =  new String(res.getBody());
            }
            statusCode = res.getResponseCode();
            statusStr  = res.getResponseMessage();
        }

        if(headers == null){
            headers = new JSONObject();
        }
        
        JSONObject resultValue = JSONHelper.writeJONObject(null, RTProxyInterface.KEY_HEADERS, headers);
        JSONHelper.writeJONObject(resultValue, RTProxyInterface.KEY_STATUS, statusCode);
        JSONHelper.writeJONObject(resultValue, RTProxyInterface.KEY_STATUS_TEXT, statusStr);
        if (req.args != null) {
            JSONHelper.writeJONObject(resultValue, RTProxyInterface.KEY_ARGUMENTS, req.args);
        }
        if(rspData != null){
            JSONHelper.writeJONObject(resultValue, RTProxyInterface.KEY_RESPONSE, rspData);
        }

        return resultValue;
    }
    /**
     * The complete event carries the value built by getCompleteResultValue: headers, status,
     * status text, and the arguments and response body when present.
     */
    private void sendCompleteEvent(Request req, RTHttpResponse res){
        RTCallResult result = new RTCallResult();

        result.mResultName = KEY_CB_COMPLETE;
        result.mResultValue = getCompleteResultValue(req,res);

        req.callback.onComplete(result);
    }
    /**
     * Builds the same value again as sendCompleteEvent, so "complete" and "success" carry equal
     * content.
     */
    private void sendSuccessEvent(Request req, RTHttpResponse res){
        JSONObject resultValue = getCompleteResultValue(req,res);
        
        RTCallResult result = new RTCallResult();
        result.mResultName = KEY_CB_SUCCESS;
        result.mResultValue = resultValue;

        req.callback.onComplete(result);
    }
    
    /**
     * The data URL is always fetched with GET, and the handler feeds its body into the main
     * request.
     */
    private void getUrlData(Request req){
        RTHttpRequest request = new RTHttpRequest(req.dataUrl);
        request.setMethod(RTHttpRequest.METHOD_GET);
        
        mHttpLoader.load(request, new SendStreamHandler(req));
    }
    
    /**
     * Header values are copied as strings through optString. The method is set only when
     * non-empty, so otherwise the loader's default applies, and the body is set only when it has
     * at least one byte.
     */
    private void getResponse(Request req){
        RTHttpRequest request = new RTHttpRequest(req.url);
        if(req.headers != null){
            Iterator<String> it = req.headers.keys();
            HashMap<String, String> headers ;
            headers= new HashMap<String, String>();
            while(it.hasNext()){
                String name = it.next();
                headers.put(name, req.headers.optString(name));
            }
            request.setHeaders(headers);
        }
        
        if(req.method != null && !req.method.isEmpty()){
            request.setMethod(req.method);
        }
        
        if(req.data != null && req.data.length > 0){
            request.setBody(req.data);
        }
        
        mHttpLoader.load(request, new SendDataHandler(req));
    }

    public void proxyRequest(Request req) {
       this.sendStartOrEndEvent(req,KEY_CB_START);
       // Both URLs must pass the whitelist; a null dataUrl skips the second check.
       if(this.isUrlAllow(req.url) && (req.dataUrl == null || this.isUrlAllow(req.dataUrl))){
            if(req.dataUrl != null){
               this.getUrlData(req);
            }else{
              this.getResponse(req); 
            }
       }else{
         this.sendFailureEvent(req, ERROR.ERR_URL_DENIED);
         this.sendStartOrEndEvent(req,KEY_CB_END);
       }
       
    }
    
    /**
     * On success it sends no event of its own. It replaces data with the fetched body and starts
     * the main request, whose SendDataHandler sends the final events.
     */
    class SendStreamHandler implements RTHttpResponseHandler{
        Request mRequest;
        SendStreamHandler(Request req){
            this.mRequest = req;
        }
        
        public void onSuccess(RTHttpResponse response) {
            this.mRequest.data = response.getBody();
            getResponse(this.mRequest);
        }

        @Override
        public void onFailure(Throwable error, RTHttpResponse response) {
            // A failed fetch sends "complete" with a null response, so the caller sees status 404
            // and "Not Found".
            sendCompleteEvent(this.mRequest,null);
            sendFailureEvent(this.mRequest, ERROR.ERR_REQUEST_FAILURE);
            sendStartOrEndEvent(this.mRequest,KEY_CB_END);            
        }     
    }
    
    class SendDataHandler implements RTHttpResponseHandler{
        Request mRequest;
        SendDataHandler(Request req){
            this.mRequest = req;
        }
        
        /**
         * Events go out in the order complete, success, end, and "end" is always last.
         */
        public void onSuccess(RTHttpResponse response) {
            sendCompleteEvent(this.mRequest,response);
            sendSuccessEvent(this.mRequest, response);
            sendStartOrEndEvent(this.mRequest,KEY_CB_END);
        }

        @Override
        public void onFailure(Throwable error, RTHttpResponse response) {
            sendCompleteEvent(this.mRequest,null);
            sendFailureEvent(this.mRequest, ERROR.ERR_REQUEST_FAILURE);
            sendStartOrEndEvent(this.mRequest,KEY_CB_END);
            
        }     
    }
    
}
