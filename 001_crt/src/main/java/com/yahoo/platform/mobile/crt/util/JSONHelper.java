package com.yahoo.platform.mobile.crt.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON Helper
 */
public class JSONHelper {

	/**
	 * Logs only file and line of each frame, not the exception message.
	 */
	private static void printException(Exception e) {
		StackTraceElement[]	stack = e.getStackTrace();
		for (StackTraceElement s : stack) {
			Log.e("JSONHelper Exception stack:", "File:" + s.getFileName()
                + ", Line:"+ s.getLineNumber());
		}
	}

	/**
	 * Write Key value pair into JSONObject object and ignore error if any.
	 * @param result <JSONObject> If null, a new JSONObject will be created.
	 * @param key
	 * @param value
	 * @return <JSONObject> result
	 */
	public static JSONObject writeJONObject(JSONObject result, String key, Object value) {

		// A null target yields a fresh object, so callers can chain from nothing.
		if (result == null) {
			result = new JSONObject();
		}

		try {
			result.put(key, value);
		} catch (JSONException e) {
			// A failed put is logged and the object is returned unchanged.
			printException(e);
		}

		return result;
	}

	/**
	 * Create JSONObject from UTF-8 bytes
	 * @param bytes
	 * @return the parsed JSONObject, or null on error
	 */
	public static JSONObject createJSONObjectFromUTFBytes(byte[] bytes) {
		// Stays null if decoding or parsing fails, so callers must check for null.
		JSONObject result = null;

	    String dataStr;
		try {
			dataStr = new String(bytes, "UTF-8");
			result = new JSONObject(dataStr);
		} catch (UnsupportedEncodingException e) {
			printException(e);
		} catch (JSONException e) {
			printException(e);
		}

		return result;
	}
}
