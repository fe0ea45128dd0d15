/*
 * Asynchronous database connection whose queries, cursors and close answer through callbacks;
 * needUpgrade and upgradeVersion drive the upgrade step of opening.
 */
package com.yahoo.platform.mobile.crt.service.SQLite;

public interface RTIDatabase {
    
    public boolean needUpgrade();
    public void upgradeVersion();
    
	public void executeQuery(String query, String[] arguments, RTIQueryCallback callback);
	
    
    public void getCursor(String query, String[] arguments, RTICursorCallback callback);
    
    
    public void close(RTIQueryCallback callback);
    

    public RTITransaction getTransaction();
 
}
