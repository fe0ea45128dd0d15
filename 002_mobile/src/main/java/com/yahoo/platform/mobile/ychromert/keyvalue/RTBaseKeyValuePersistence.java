/*
 * Loads and saves each namespace as one UTF-8 JSON object in a file named namespace + ".json",
 * reaching storage only through the two stream hooks that subclasses supply. Failures are logged
 * and reported as null or false instead of thrown. formatPath normalises a sub-directory for
 * subclass constructors.
 */
package com.yahoo.platform.mobile.ychromert.keyvalue;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base key-value persistence, storing each namespace as a JSON document.
 *
 */
abstract class RTBaseKeyValuePersistence implements RTIKeyValuePersistence{
	private static final String TAG = "RTBaseKeyValuePersistence";
	
	protected static final String FILENAME_POSTFIX = ".json";
	
	public abstract InputStream  getInputStream (String namespace);
	public abstract OutputStream getOutputStream(String namespace);
	
	
	@Override
	public JSONObject getKeyValue (String namespace){
		InputStream is = getInputStream(namespace);
		InputStreamReader reader = null;
		JSONObject json = null;
		if (is != null) {
			try {
				// Decodes as UTF-8 in 1024-char chunks until read returns -1, then parses the
				// whole text. A null stream, a read error or malformed JSON all give null.
				reader = new InputStreamReader(is,"UTF-8");
				StringBuilder strBuilder = new StringBuilder();
				char[] buffer = new char[1024];
				int reallength = 0;
				while ((reallength = reader.read(buffer)) > 0) {
					strBuilder.append(buffer, 0, reallength);
				}
				json = new JSONObject(strBuilder.toString());
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG,"getKeyValue() : unsppoted encoding -" + e);
			} catch (IOException e) {
				Log.e(TAG,"getKeyValue() : read exception - " + e);
			} catch (JSONException e) {
				Log.e(TAG,"getKeyValue() : json exception - " + e);
			} finally {
				try {
					// Closing the reader also closes the wrapped stream, so the raw stream is
					// closed directly only when the reader was never created.
					if (reader != null)
						reader.close();
					else 
						is.close();
				} catch (IOException e) {
					Log.e(TAG,"getKeyValue() : close io exception - " + e);
				}
			}
		} 
		return json;
	}
	
	@Override
	public boolean putKeyValue(final String namespace, JSONObject json) {
		// A null or empty namespace, null json or a null stream from the subclass all return false
		// without writing.
		if (namespace == null || namespace.length() == 0 || json == null)
			return false;
		boolean ret = false;
		OutputStream outputStream = getOutputStream(namespace);
		if (outputStream != null){
			try {
				byte[] jsonBuf = json.toString().getBytes("UTF-8");
				outputStream.write(jsonBuf);
				outputStream.flush();
				ret = true;
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG,"putKeyValue() : encoding exception - " + e);
			} catch (IOException e) {
				Log.e(TAG,"putKeyValue() : IO exception - " + e);
			} finally {
				// ret stays true only when both the write above and the close succeed.
				try {
					outputStream.close();
				} catch (IOException e) {
					ret = false;
					Log.e(TAG,"putKeyValue() : close io exception - " + e);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Adds a trailing separator so a file name can be appended: "data" becomes "data/", while
	 * "data/" and "data\" stay as given. Null or "" give null, meaning no sub-directory.
	 */
	protected String formatPath(final String path){
		if ( path == null )
			return null;
		int n = path.length();
		if ( n > 0 ){
			char s = path.charAt(n-1);
			if ( s != '\\' && s != '/')
				return (path + '/');
			return path;
		}
		return null;
	}
}
