/*
 * Defines a namespaced key-value map with typed reads, removal, reset, and synchronize to persist
 * changes.
 */
package com.yahoo.platform.mobile.crt.keyvalue;

import org.json.JSONObject;

public interface RTIKeyValue {

	void put(String key, Object value);

	Object get(String key);

	int getInt(String key);
	
	String getString(String key);
	
	boolean getBoolean(String key);
	
	void remove(String key);

	boolean synchronize();

	void reset();

	JSONObject getJSONObject(String key);

}
