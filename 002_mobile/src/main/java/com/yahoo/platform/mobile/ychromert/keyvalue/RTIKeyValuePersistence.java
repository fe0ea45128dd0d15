/*
 * Loads, saves and deletes one whole JSON object per namespace, the storage behind a key-value
 * store.
 */
package com.yahoo.platform.mobile.ychromert.keyvalue;

import org.json.JSONObject;

public interface RTIKeyValuePersistence {
    
    JSONObject getKeyValue(final String namespace);
    
    boolean    putKeyValue(final String namespace, final JSONObject value);
    
    void       removeKeyValue(final String namespace);
}
