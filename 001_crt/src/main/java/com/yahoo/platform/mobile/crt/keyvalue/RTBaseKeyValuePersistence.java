/*
 * Holds the load and save logic shared by the key-value stores. Subclasses supply a stream for
 * each namespace, and this class reads a stream into a JSONObject or writes a JSONObject as UTF-8
 * text. Each namespace is one file, named the namespace plus ".json". Failures are logged and show
 * up as a null object or a false result instead of an exception.
 */
package com.yahoo.platform.mobile.crt.keyvalue;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

abstract class RTBaseKeyValuePersistence implements RTIKeyValuePersistence {

	private static final String TAG = "RTBaseKeyValuePersistence";
	protected static final String FILENAME_POSTFIX = ".json";

	public abstract InputStream getInputStream(String namespace);

	public abstract OutputStream getOutputStream(String namespace);

	@Override
	public JSONObject getKeyValue(String namespace) {
		InputStream is = getInputStream(namespace);
		JSONObject keyValue = null;

		InputStreamReader reader = null;
		StringBuilder strBuilder = null;
		int readRet = 0;
		// A null stream means the store has nothing for this namespace, so null is returned.
		if (is != null) {
			try {
				reader = new InputStreamReader(is, "UTF-8");
				strBuilder = new StringBuilder();
				char[] buf = new char[1024];
				// Reads in 1024-char chunks until read returns -1 at end of stream; only the first
				// readRet chars of each chunk are valid.
				while ((readRet = reader.read(buf)) > 0) {
					strBuilder.append(buf, 0, readRet);
				}
				String str = strBuilder.toString();
				// An empty or malformed file throws JSONException here, and the method returns
				// null.
				keyValue = new JSONObject(str);

			} catch (UnsupportedEncodingException encode) {
				Log.e(TAG, "getKeyValue() : unsppoted encoding -" + encode);
			} catch (IOException e) {
				Log.e(TAG, "getKeyValue() : read exception - " + e);
			} catch (JSONException j) {
				Log.e(TAG, "getKeyValue() : json exception - " + j);
			} finally {
				try {
					// Closing the reader also closes the stream it wraps; the stream is closed
					// directly only when the reader was never created.
					if (reader != null) {
						reader.close();
					} else {
						is.close();
					}
				} catch (IOException e) {
					Log.e(TAG, "getKeyValue() : close io exception - " + e);
				}
			}
		}

		return keyValue;
	}

	@Override
	public boolean putKeyValue(String namespace, JSONObject keyValue) {
		// Bad arguments are rejected before any stream is opened, so no file is created or
		// truncated.
		if ((namespace == null) || (namespace.length() == 0) || (keyValue == null))
			return false;

		OutputStream os = getOutputStream(namespace);
		boolean ret = false;
		if (os != null) {
			try {
				os.write(keyValue.toString().getBytes("UTF-8"));
				os.flush();
				ret = true;
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "putKeyValue() : encoding exception - " + e);
			} catch (IOException e) {
				Log.e(TAG, "putKeyValue() : IO exception - " + e);
			} finally {
				try {
					os.close();
					// ret stays true only if the write, flush and close all succeed.
				} catch (IOException e) {
					Log.e(TAG, "putKeyValue() : close io exception - " + e);
					ret = false;
				}
			}
		}

		return ret;
	}

	/**
	 * Makes sure a non-empty path ends in a separator so that "namespace.json" can be appended.
	 * For example, "cfg" becomes "cfg/" and "cfg/" is kept, while null or "" gives null, meaning
	 * no subfolder.
	 */
	protected String formatPath(String path) {
		String formatedPath = null;
		int len = 0;
		if ((path != null) && ((len = path.length()) > 0)) {
			char c = path.charAt(len - 1);
			if ((c == '\\') || (c == '/')) {
				formatedPath = path;
			} else {
				formatedPath = path + '/';
			}
		}

		return formatedPath;
	}

}
