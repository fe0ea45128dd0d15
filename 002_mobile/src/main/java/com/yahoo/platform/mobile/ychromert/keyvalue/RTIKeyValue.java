/*
 * Defines a key-value store with typed getters, puts, removal, a synchronize step that reports
 * success, and a reset.
 */
package com.yahoo.platform.mobile.ychromert.keyvalue;

public interface RTIKeyValue {
    
    void    put(final String key, final Object value);
    
    Object  get(final String key);
    int      getInt(final String key);
    String  getString(final String key);
    boolean getBoolean(final String key);
    
    void    remove(final String key);
    
    boolean synchronize();

    void    reset();
    
}
