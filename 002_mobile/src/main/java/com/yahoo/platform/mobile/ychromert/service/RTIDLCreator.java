package com.yahoo.platform.mobile.ychromert.service;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts an input JSONString representing an IDL to a JSONObject.
 * 
 */
public class RTIDLCreator {

	/**
	 * Creates a JSONObject from the input JSON format idl string
	 * 
	 * @param idlString
	 *            The JSON format IDL string to be converted to a JSONObject
	 * @return The JSONObject created from the input idlString, or null if it is empty or not valid JSON
	 */
	public static JSONObject createIDLWithString(String idlString) {
		// Empty and null input share the null result with malformed JSON, so callers cannot tell
		// the three cases apart.
		if (idlString == null || idlString.length() == 0) {
			return null;
		}

		try {
			JSONObject json = new JSONObject(idlString);
			return json;
		} catch (JSONException e) {
		}

		// Reached only when parsing threw a JSONException.
		return null;
	}
}
