/*
 * Connects one web view to the context tree. Incoming requests first pass through sendMessage,
 * which answers the page's one-time getContextId query itself and hands everything else to the
 * shared routing. Messages addressed to this context end in bridgeMessage, which stamps source and
 * destination arrays on the JSON and delivers it to the page by evaluating a bridge call in the
 * web view.
 */
package com.yahoo.platform.mobile.ychromert.context;

import android.util.Log;

import com.yahoo.platform.mobile.ychromert.app.RTWebView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RTWebViewContext extends RTContext {

	private static final String TAG = "RTWebViewContext";
	private final RTWebView mWebView;
	
	private boolean mHasAckContextID;
	
	public RTWebViewContext(RTWebView webView, RTContext parent){
		super(parent);
		
		this.mWebView = webView;
		this.mHasAckContextID = false;
	}
	
	public RTWebView getWebView() {
		return this.mWebView;
	}
	
	@Override
	protected void bridgeMessage(List<String> src, List<String> dest, JSONObject msg) {
		try {
			if(dest != null && dest.size() > 0) {
				// The leading entry is this context's own id, so the page sees only the remaining
				// path.
				dest.remove(0);
			}

			msg.put("d", getJSONArrayIDByList(dest));
			msg.put("s", getJSONArrayIDByList(src));
			
			String data = '[' + msg.toString() + ']';
			
			Log.d(TAG, "bridgeMessage() : msg = " + data);
			
			// escape for embedding in a single-quoted javascript string literal
			String escaped = data.replace("\\", "\\\\").replace("'", "\\'");
			mWebView.evaluateJavascript("YUI.Env.Bridge.sendResponses('" + escaped + "')", mContextID);
		} catch (JSONException e) {
			Log.e(TAG, "bridgeMessage() : exception : " + e);
		}
	}
	
	@Override
	protected boolean isDestination(List<String> dest) {
		if(dest == null || dest.isEmpty()) {
			return false;
		}
		
		// Unlike the base check, only the first id must match, so longer paths also stop here and
		// are bridged.
		return this.mContextID.equals(dest.get(0));
	}
	
	@Override
	// We also response the request of getContextID() here.
	public void sendMessage(List<String> src, List<String> dest, JSONObject req) {
		try {
			// Before the first getContextId reply, a request with empty source and destination is
			// handled here and never forwarded, even when it is not a getContextId request.
			if(!this.mHasAckContextID && 
					((src == null || src.isEmpty() || (src.size() == 1 && src.get(0).isEmpty())) &&
					(dest == null || dest.isEmpty() || (dest.size() == 1 && dest.get(0).isEmpty())))){
				String method = req.getString("m");
				String invokeID = req.getString("i");
				JSONArray callback = req.getJSONArray("c");	
				
				if(method != null && method.equals("getContextId") && 
						invokeID != null && callback != null && callback.length() > 0) {
					this.mHasAckContextID = true;
					
					Log.d(TAG, "sendMessage() : receive getContextID() request.");
					
					JSONObject rsp = new JSONObject();
					rsp.put("i", invokeID);
					rsp.put("c", callback.getString(0));
					
					JSONObject rspValue = new JSONObject();
					rspValue.put("id", this.mContextID);
					
					JSONArray rspArgs = new JSONArray();
					rspArgs.put(rspValue);
					
					rsp.put("a", rspArgs);
					
					this.bridgeMessage(null, null, rsp);
				}
			}
			else {
				super.sendMessage(src, dest, req);
			}
		} catch (JSONException e) {
			Log.e(TAG, "sendMessage() : exception : " + e);
		}
	}
	
	private JSONArray getJSONArrayIDByList(List<String> v) {
		JSONArray ret = new JSONArray();
		
		int s = (v == null) ? 0 : v.size();
		for(int i = 0; i < s; ++i) {
			ret.put(v.get(i));
		}
		
		return ret;
	}
}
