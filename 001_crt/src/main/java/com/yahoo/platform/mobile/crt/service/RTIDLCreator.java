/*
 * Parses a string into a JSONObject, returning null when it is null, empty, or not a valid JSON
 * object.
 */
package com.yahoo.platform.mobile.crt.service;

import org.json.JSONException;
import org.json.JSONObject;

public class RTIDLCreator {

    public static JSONObject createIDLWithString(String idl) {
        if (idl == null || idl.length() == 0) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(idl);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }
}
