/*
 * Exposes query cursors as service handles built on the database handles of
 * RTSQLiteDatabaseInterface. onRegisterHandle checks the query, the connectionId and an optional
 * transactionId against the shared sHandleMap, then asks the transaction or the database for a
 * cursor. RTICursorCallbackImpl stores the created cursor on the new handle as "resultSetInst" and
 * registers that handle's ID as the resultSetId. Later cursor calls find the cursor through the
 * call's context and handle IDs and answer through the same callback class, and unregistering
 * drops the ID and closes the cursor.
 */
package com.yahoo.platform.mobile.crt.service.SQLite;

import android.util.Log;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTICallback;
import com.yahoo.platform.mobile.crt.service.RTServiceHandle;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import org.json.JSONObject;

/**
 * sHandleMap is the parent's static map, so database, transaction and cursor handle IDs are all
 * looked up in one shared table.
 */
public class RTSQLiteCursorInterface extends RTSQLiteDatabaseInterface {
	
	private final static String TAG = "RTSQLiteCursorInterface";

	public RTSQLiteCursorInterface(RTSQLiteService service, RTDomain domain) {
		super(service, domain);
	}
	
	@Override
	protected void onRegisterHandle(final RTServiceHandle handle, JSONObject data, final RTICallback callback) {
        RTCallResult result;
        // check query parameter
        String query = data.optString("query");
        // optString yields an empty string for a missing key, so the isEmpty test also rejects a
        // request without a query.
        if (query == null || query.isEmpty()) {
            result = new RTCallResult();
            result.mResultName = "failure";
            result.mResultValue = RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_INVALID_QUERY);
            callback.onComplete(result);
            return;
        }
        
        // check database connection
		String connectionID = data.optString("connectionId");
		// Only an ID still present in sHandleMap passes; the database itself is read later from
		// that handle's "databaseInst" state.
		RTServiceHandle dbHandle = sHandleMap.get(connectionID);
		if(dbHandle == null) {
            result = new RTCallResult();
            result.mResultName = "failure";
            result.mResultValue = RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_INVALID_CONNECTION_ID);
            callback.onComplete(result);
		    return;
		}
		
		boolean isValidHandle = true;
	    boolean isInTransaction = false;
		RTServiceHandle transactionHandle = null;
		
        // transaction is optional
		String transactionID = data.optString("transactionId");
		// A transaction is used only when its handle is registered and its "connectionID" state
		// names the same database handle; a transaction opened on connection A but sent with
		// connectionId B fails with ERR_INVALID_TRANSACTION_ID.
		if (transactionID != null && !transactionID.isEmpty()) {
			transactionHandle = sHandleMap.get(transactionID);
			if (transactionHandle == null) {
				isValidHandle = false;
			} else {
		        RTServiceHandle handle1 = sHandleMap.get((String) transactionHandle.getState("connectionID"));
		        if (dbHandle.equals(handle1)) {
		        	isInTransaction = true;
		        } else {
		        	isValidHandle = false;
		        }
			}
		} 
		
		if (!isValidHandle) {
            result = new RTCallResult();
            result.mResultName = "failure";
            result.mResultValue = RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_INVALID_TRANSACTION_ID);
            callback.onComplete(result);
			return;
		}
		
		// getQueryParams returns null rather than an empty array when no parameters are given.
		String[] arguments = getQueryParams(data);
		if (isInTransaction) {
			// create cursor in transaction
	        RTITransaction transaction = (RTITransaction) transactionHandle.getState("transactionInst");
	        // The new handle travels with the callback so onCreated can attach the cursor to it
	        // once OP_CREATE is reported.
	        transaction.getCursor(query, arguments, new RTICursorCallbackImpl(callback, handle));
		} else {
			// create cursor in normal database
	        RTIDatabase db = (RTIDatabase) dbHandle.getState("databaseInst");
			db.getCursor(query, arguments, new RTICursorCallbackImpl(callback, handle));
		}
	}
	
	@Override
	protected void onUnregisterHandle(RTServiceHandle handle, JSONObject data, RTICallback callback) {
		// The ID is removed before closing so no later call can reach the cursor by its
		// resultSetId.
		sHandleMap.remove(getInstID(handle));
		RTICursor cursor = (RTICursor) handle.getState("resultSetInst");
		if (cursor != null) {
			cursor.close();
			handle.setState("resultSetInst", null);
		}
		
		super.onUnregisterHandle(handle, data, callback);
	}
	
	/**
	 * Returns null when the handle is unknown or no cursor has been stored on it yet; every caller
	 * answers that case with ERR_INVALID_HANDLE.
	 */
	private RTICursor getCursor(RTCall call) {
		RTICursor cursor = null;
        RTServiceHandle handle = getHandle(call.mContextID, call.mHandleID);
        if (handle != null) {
        	cursor = (RTICursor) handle.getState("resultSetInst");
        }
        return cursor;
	}
	
	class RTICursorCallbackImpl implements RTICursorCallback {
		private RTICallback mCallback;
		private RTServiceHandle mHandle;
		
		RTICursorCallbackImpl(RTICallback callback, RTServiceHandle handle) {
			mCallback = callback;
			mHandle = handle;
		}
		
		/**
		 * Used for operations on an existing cursor and leaves mHandle null, so only the
		 * two-argument form may receive OP_CREATE, since onCreated reads mHandle.
		 */
		RTICursorCallbackImpl(RTICallback callback) {
			mCallback = callback;
		}
		
		/**
		 * Response JSONObject object includes the resultSetId of cursor instance.
		 * This cursor instance is a service handle instance and its handle ID is resultSetId. 
		 * @param cursor
		 * @param err
		 */
		private void onCreated(RTICursor cursor, JSONObject err) {
			RTCallResult result = new RTCallResult();
			
			result.mResultName = "success";
			
			// The ID is also service handle ID
			String id = getInstID(mHandle);
			// The resultSetId is the handle ID, and the same ID becomes the cursor's sHandleMap
			// key.
			result.mResultValue = JSONHelper.writeJONObject(null, "resultSetId", id);
			mHandle.setState("resultSetInst", cursor);
			sHandleMap.put(id, mHandle);
			
            // open succeeded
			mCallback.onComplete(result);
		}

		public void onCompleted(final Operation op, final Object result, final JSONObject err) {
			// The reply is wrapped in an RTTask and passed to asyncExecute rather than sent from
			// inside the cursor's callback.
			asyncExecute(new RTTask(RTSQLiteCursorInterface.this) {
				@Override
				public void run() {
					RTCallResult ret = new RTCallResult();
			        	
			        // An error is reported as failure whatever the operation, so a failed create
			        // never registers a handle.
			        if (err != null) {
			            ret.mResultName = "failure";
			            ret.mResultValue = err;
			            mCallback.onComplete(ret);
			            return;
			        } 
			        
		        	if (op == RTICursorCallback.Operation.OP_CREATE) {
		        		onCreated((RTICursor)result, err);
		        		return;
		        	} else {
		                ret.mResultName = "success";
		                // Results of operations other than OP_CREATE must be JSONObjects; they
		                // reach the caller unchanged.
		                ret.mResultValue = (JSONObject)result;
		                mCallback.onComplete(ret);
		        	}
				}
			});
		}
	}
	
	public void next(RTCall call, JSONObject data) {
	   // count defaults to 1 when absent; zero is accepted and only negatives are rejected, so
	   // {"count":5} steps five rows and {} steps one.
	   int num = 1;
	   if (data.has("count")) {
	      num = data.optInt("count");
      }
	   if (num < 0) {
         responseError(call, RTSQLiteError.ERROR.ERR_INVALID_COUNT);
         return;
	   } else {
		   RTICursor cursor = getCursor(call);
		   if (cursor != null) {
		      cursor.next(num, new RTICursorCallbackImpl(call.mCallback));
		   } else {
		      responseInvalidHandle(call);
		   }
	   }
	}
	
	public void skip(RTCall call, JSONObject data) {
      // Unlike next, skip has no default: a missing or non-numeric count reads as 0 and is
      // rejected, so at least one row must be skipped.
      int num = data.optInt("count");
      if(num < 1){
          responseError(call, RTSQLiteError.ERROR.ERR_INVALID_COUNT);
          return;
      } else {
         RTICursor cursor = getCursor(call);
         if (cursor != null) {
            cursor.skip(num, new RTICursorCallbackImpl(call.mCallback));
         } else {
            responseInvalidHandle(call);
         }
      }
	}
	
    public void getColumnCount(RTCall call, JSONObject data){
        RTICursor cursor = getCursor(call);
        if (cursor != null) {
           cursor.getColumnCount(new RTICursorCallbackImpl(call.mCallback));
        } else {
           responseInvalidHandle(call);
        }
    }
    
	public void getColumnType(RTCall call, JSONObject data){
		// A missing index reads as 0, the first column; only negative indexes are rejected.
		int index = data.optInt("index");
		if (index < 0) {
	         responseError(call, RTSQLiteError.ERROR.ERR_INVALID_INDEX);
	         return;
		} else {
	        RTICursor cursor = getCursor(call);
	        if (cursor != null) {
	        	cursor.getColumnType(index, new RTICursorCallbackImpl(call.mCallback));
	        } else {
	        	responseInvalidHandle(call);
	        }
		}
	}
	
	/**
	 * Shared by the three value getters, which differ only in the TYPE code that picks the cursor
	 * method; the index check matches getColumnType.
	 */
	private void getColumnValue(RTCall call, JSONObject data, int type) {
	   int index = data.optInt("index");
	   if (index < 0) {
         responseError(call, RTSQLiteError.ERROR.ERR_INVALID_INDEX);
         return;
	   }
		RTICursor cursor = getCursor(call);
		if (cursor != null) {
		    switch (type) {
		    case RTICursor.TYPE_INTEGER:
		    	cursor.getColumnAsInteger(index, new RTICursorCallbackImpl(call.mCallback));
		    	break;
		    case RTICursor.TYPE_FLOAT:
		    	cursor.getColumnAsDouble(index, new RTICursorCallbackImpl(call.mCallback));
		    	break;
		    case RTICursor.TYPE_TEXT:
		    	cursor.getColumnAsText(index, new RTICursorCallbackImpl(call.mCallback));
		    	break;
		    default:
		    	Log.e(TAG, "getColumnValue() unsupported type:" + type);
		    	break;
		    }
		} else {
			responseInvalidHandle(call);
		}
	}
	
	public void getColumnAsInteger(RTCall call, JSONObject data){
		getColumnValue(call, data, RTICursor.TYPE_INTEGER);
	}

	public void getColumnAsText(RTCall call, JSONObject data){
		getColumnValue(call, data, RTICursor.TYPE_TEXT);
	}

	public void getColumnAsDouble(RTCall call, JSONObject data){
		getColumnValue(call, data, RTICursor.TYPE_FLOAT);
	}
	
}
