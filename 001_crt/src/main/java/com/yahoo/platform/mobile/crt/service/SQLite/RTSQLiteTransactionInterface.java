/*
 * Manages transaction handles opened on a database connection. Registering looks up the database
 * handle by connectionId in the shared sHandleMap, asks its RTIDatabase for a transaction only
 * when the connection's state allows it, and stores the new handle in sHandleMap under its own id.
 * commit and rollback route through endTransaction to the stored RTITransaction. Unregistering
 * drops the map entry and closes a transaction that has not yet ended.
 */
package com.yahoo.platform.mobile.crt.service.SQLite;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTICallback;
import com.yahoo.platform.mobile.crt.service.RTServiceHandle;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import org.json.JSONObject;

/**
 * Inherits sHandleMap, getInstID, getHandle, responseInvalidHandle and DatabaseEvent from the
 * database interface.
 */
public class RTSQLiteTransactionInterface extends RTSQLiteDatabaseInterface {

	public RTSQLiteTransactionInterface(
			RTSQLiteService service,
			RTDomain domain) {

		super(service, domain);

	}

	@Override
	protected void onRegisterHandle(
			RTServiceHandle handle, JSONObject params,
			RTICallback callback) {
		
		String connectionID = params.optString("connectionId");
		
		// An absent connectionId makes optString return "", which only matches if some handle was
		// stored under that key.
		RTServiceHandle dbHandle = sHandleMap.get(connectionID);

		RTCallResult result = new RTCallResult();
		
		if (null == dbHandle) {
			
			result.mResultName = "failure";
			result.mResultValue = RTSQLiteError.getError(
					RTSQLiteError.ERROR.ERR_INVALID_CONNECTION_ID);
		
		} else {
			
			RTIDatabase db = (RTIDatabase) dbHandle.getState("databaseInst");
			String type = params.optString("type");
		
			RTSQLiteService.DBState state = (RTSQLiteService.DBState) dbHandle
					.getState("databaseState");

			RTITransaction transaction = null;
			JSONObject err = null;
			
			// Upgrade transactions are allowed only in STATE_WAIT_UPGRADE. Moving the database
			// handle to STATE_UPGRADING makes a second upgrade request get
			// ERR_DB_NEED_NOT_UPGRADE.
			if ("upgrade".equals(type)) {
				
				if (state == RTSQLiteService.DBState.STATE_WAIT_UPGRADE) {
					
					transaction = db.getTransaction();
					dbHandle.setState("databaseState", RTSQLiteService.DBState.STATE_UPGRADING);
				} else {
					
					err = RTSQLiteError.getError(RTSQLiteError.ERROR. ERR_DB_NEED_NOT_UPGRADE);
				}
			} else {
			
				// Any other type needs STATE_QUERY; in every other state, including idle,
				// upgrading or another transaction, it reports ERR_DB_UPGRADING.
				if (state == RTSQLiteService.DBState.STATE_QUERY) {
			
					transaction = db.getTransaction();
			
				} else {
					err = RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_DB_UPGRADING);
				}
			}
		
			if (null != transaction) {
			
				// The transaction handle keeps its own databaseState and tranType, which
				// endTransaction and onUnregisterHandle read to decide what to do.
				handle.setState("transactionInst", transaction);
				handle.setState("tranType", type);
				handle.setState("databaseState", RTSQLiteService.DBState.STATE_TRANSACTION);
				handle.setState("connectionID", connectionID);
			
				String id = getInstID(handle);
			
				result.mResultName = "success";
				result.mResultValue= JSONHelper
						.writeJONObject(null, "transactionId", id);
			
				result.mData = handle;
			
				// Registering under its instance id lets later calls find the handle;
				// onUnregisterHandle removes this entry.
				sHandleMap.put(id, handle);
			
			} else {
			
				result.mResultName = "failure";
				result.mResultValue = err;
			}
		}
		callback.onComplete(result);

	}

	@Override
	protected void onUnregisterHandle(RTServiceHandle handle,
			JSONObject params, RTICallback callback) {
		
		sHandleMap.remove(getInstID(handle));

		RTSQLiteService.DBState state = (RTSQLiteService.DBState) handle.getState("databaseState");

		// Only a transaction still in STATE_TRANSACTION is closed; it is then set to idle so it is
		// not treated as active again.
		if (state == RTSQLiteService.DBState.STATE_TRANSACTION) {

			RTITransaction tran = (RTITransaction) handle.getState("transactionInst");

			if (null != tran) {
				tran.close();
			}

			handle.setState("databaseState", RTSQLiteService.DBState.STATE_IDLE);
		}

		super.onUnregisterHandle(handle, params, callback);
	}
	
	public void commit(RTCall call, JSONObject params) {    
		
		endTransaction(call, true); 
	}
	
	public void rollback(RTCall call, JSONObject params) {    
		
		endTransaction(call, false); 
		
	}
	
	/**
	 * Upgrade transactions pass the handle and the commit flag to DatabaseEvent, while ordinary
	 * ones pass only the call. If the handle is missing, not in STATE_TRANSACTION, or has no
	 * transaction, hasQuery stays false and the caller gets an invalid-handle reply.
	 */
	private void endTransaction(RTCall call, boolean ifCommit) {		
  
		boolean hasQuery = false; 
	    
	    RTServiceHandle handle = getHandle(call.mContextID, call.mHandleID); 
	    
	    if (null != handle) {
	    	  
	    	RTITransaction tran = (RTITransaction) handle.getState("transactionInst");
	    	  
	    	RTSQLiteService.DBState state = (RTSQLiteService.DBState) handle.getState("databaseState");
	    	  
	    	if (state == RTSQLiteService.DBState.STATE_TRANSACTION && null != tran) {
	    		
	    		String type = (String) handle.getState("tranType");
	    		
	    		if ("upgrade".equals(type)) {
	    			
	    			if (ifCommit) {
	    				
	    				tran.commit(new DatabaseEvent(call, handle, true));
	    				
	    			} else {
	    				
	    				tran.rollback(new DatabaseEvent(call, handle, false));
	    			}
	    			
	    		} else {
	    			
	                if (ifCommit) {
	    				
	    				tran.commit(new DatabaseEvent(call));
	    				
	    			} else {
	    				
	    				tran.rollback(new DatabaseEvent(call));
	    			}
	    		}
	    		
	    		hasQuery = true;
	    	}
	    }   
	    
	    if (!hasQuery) {
	    	 
	    	responseInvalidHandle(call);
	    }
	  }  
	}
