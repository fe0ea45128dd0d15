/*
 * Bridges messages between the runtime and JavaScript running in one RTWebView. Outgoing messages
 * are escaped into a single-quoted script argument and evaluated in the web view. Incoming
 * messages go to the parent RTContext routing, with one exception: before the page has received
 * its context ID, a request with no source or destination is answered here only if it is a
 * getContextId call. mHasAckContextID records that answer and turns on normal routing from then
 * on.
 */
package com.yahoo.platform.mobile.crt.context;

import android.util.Log;

import com.yahoo.platform.mobile.crt.app.RTWebView;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RTWebViewContext class is the manager of JavaScript environment.
 * It communicate with the JavaScript world.
 * One RTWebViewContext has one RTWebView.
 */
public class RTWebViewContext extends RTContext {

    private static final String TAG = "RTWebViewContext";

    private final RTWebView mWebView;
    /**
     * Stays false until a getContextId request has been answered; after that sendMessage forwards
     * every message to the parent routing.
     */
    private boolean mHasAckContextID;

    public RTWebViewContext(RTWebView webView, RTContext parent) {
        super(parent);
        mWebView = webView;
        mHasAckContextID = false;
    }

    public RTWebView getWebView() {
        return mWebView;
    }

    @Override
    protected void bridgeMessage(List<String> src, List<String> dest, JSONObject msg) {
        try {
            if (dest != null && dest.size() > 0) {
                // Removes the first entry, which names this context, from the caller's list
                // itself; a route of ["ctxA","ctxB"] is sent on as "d": ["ctxB"].
                dest.remove(0);
                msg.put("d", getJSONArrayIDByList(dest));
            }

            // Backslashes are doubled before quotes are escaped so the JSON fits inside the
            // single-quoted script string; reversing the order would double the backslash added in
            // front of each quote. The brackets send the message as a one-element array.
            String data = "[" + msg.toString().replace("\\", "\\\\").replace("'", "\\'") + "]";
            Log.d(TAG, "bridgeMessage() : msg = " + data);

            mWebView.evaluateJavascript("YUI.Env._BridgeContext.delegate.sendResponses('" + data + "')", mContextID);
        } catch (JSONException e) {
            Log.e(TAG, "bridgeMessage() : exception : " + e);
        }
    }

    @Override
    protected boolean isDestination(List<String> dest) {
        // A null or empty route never matches, so such messages are not treated as addressed here.
        if (dest == null || dest.isEmpty())
            return false;

        // Compares only the first entry.
        return mContextID.equals(dest.get(0));
    }

    @Override
    public void sendMessage(List<String> src, List<String> dest, JSONObject req) {
        try {
            // Goes to the parent routing once the ID has been acknowledged, or when either list
            // holds a real route; a null list, an empty list and a list holding only "" all count
            // as no route.
            if (mHasAckContextID || (src != null && !src.isEmpty() && (src.size() != 1 || !src.get(0).isEmpty()))
                    || (dest != null && !dest.isEmpty() && (dest.size() != 1 || !dest.get(0).isEmpty()))) {
                super.sendMessage(src, dest, req);
            }
            else {
                // Without a route and before the acknowledgement, only getContextId requests are
                // answered and anything else is dropped; a missing "m", "i" or "c" key raises
                // JSONException, which is logged below.
                String method = req.getString("m");
                String invokeID = req.getString("i");
                JSONArray callback = req.getJSONArray("c");
                if (method != null && method.equals("getContextId")
                        && invokeID != null
                        && callback != null && callback.length() > 0) {
                    mHasAckContextID = true;
                    Log.d(TAG, "sendMessage() : receive getContextID() request.");

                    // The reply has the shape {"i": invokeID, "c": firstCallback, "a": [{"id":
                    // contextID}]}, so the first callback receives the ID as its only argument.
                    JSONObject rsp = new JSONObject();
                    rsp.put("i", invokeID);
                    rsp.put("c", callback.getString(0));
                    JSONObject rspValue = new JSONObject();
                    rspValue.put("id", mContextID);
                    JSONArray rspArgs = new JSONArray();
                    rspArgs.put(rspValue);
                    rsp.put("a", rspArgs);

                    // Passing null as the destination leaves out the "d" field.
                    bridgeMessage(null, null, rsp);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "sendMessage() : exception : " + e);
        }
    }

    private JSONArray getJSONArrayIDByList(List<String> list) {
        JSONArray result = new JSONArray();
        int size = (list == null ? 0 : list.size());
        for (int i = 0; i < size; i++) {
            result.put(list.get(i));
        }
        return result;
    }

    @Override
    protected void reloadInternal(Set<String> ignoreContextIds) {
        // Contexts listed in the ignore set keep their page; every other context reloads its web
        // view.
        if (!ignoreContextIds.contains(getContextID())) {
            getWebView().reload();
        }
    }
}
