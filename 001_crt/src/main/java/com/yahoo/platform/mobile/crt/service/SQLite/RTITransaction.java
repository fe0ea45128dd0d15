/*
 * Transaction on one connection whose queries, cursors, commit and rollback answer through
 * callbacks, while close takes none.
 */
package com.yahoo.platform.mobile.crt.service.SQLite;

public interface RTITransaction {
    public void executeQuery(String query, String[] arguments, RTIQueryCallback callback);
    
    public void commit(RTIQueryCallback callback);
    public void rollback(RTIQueryCallback callback);
    
    public void getCursor(String query, String[] arguments, RTICursorCallback callback);
    
    public void close();
    
}
