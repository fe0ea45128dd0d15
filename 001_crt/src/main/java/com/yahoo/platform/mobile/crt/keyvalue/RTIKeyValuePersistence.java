/*
 * Defines loading, saving and deleting one JSON object for each namespace string.
 */
package com.yahoo.platform.mobile.crt.keyvalue;

import org.json.JSONObject;

public interface RTIKeyValuePersistence {
		
	JSONObject getKeyValue(String namespace);
	
	boolean putKeyValue(String namespace, JSONObject keyValue);	
	
	void removeKeyValue(String namespace);	
}
