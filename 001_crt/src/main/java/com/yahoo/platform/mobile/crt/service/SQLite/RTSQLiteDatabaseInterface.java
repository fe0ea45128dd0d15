/*
 * Opens SQLite databases as service handles, runs queries on them and serializes opens around
 * version upgrades. onRegisterHandle builds a name-and-location key; while an upgrade runs under
 * that key, an open for the same version waits in sPendingHandleMap and any other fails, otherwise
 * createDatabaseHandle opens the database. An open needing an upgrade is answered "upgrade",
 * parked in STATE_WAIT_UPGRADE and recorded in sUpgradeHandleMap; DatabaseEvent later answers it
 * again with success or failure and starts the next waiting open. The maps are static, so every
 * instance, the cursor subclass included, shares them.
 */
package com.yahoo.platform.mobile.crt.service.SQLite;

import android.util.Log;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.kernel.RTCall;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTICallback;
import com.yahoo.platform.mobile.crt.service.RTServiceHandle;
import com.yahoo.platform.mobile.crt.service.RTServiceInterface;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RTSQLiteDatabaseInterface extends RTServiceInterface {
	
	private final static String TAG = "RTSQLiteDatabaseInterface";

	/**
	 * The map of service handle: connection ID -> handle
	 */
	protected static HashMap<String, RTServiceHandle> sHandleMap = new HashMap<String, RTServiceHandle>();
	
	/**
	 * One open request deferred while another handle upgrades the same database, holding
	 * everything createDatabaseHandle needs to run it later.
	 */
	class CreateHandleReq {
		String location;
		RTServiceHandle handle;
		String name;
		int version;
		RTICallback callback;
		CreateHandleReq(RTServiceHandle handle1, String name1, int version1, RTICallback callback1, String location1) {
			handle = handle1;
			name = name1;
			version = version1;
			callback = callback1;
			location = location1;
		}
	}
	
	/**
	 * Per database key, the opens waiting for an upgrade to finish, served first in first out; a
	 * key is removed once its list empties.
	 */
	private static HashMap<String, List<CreateHandleReq>> sPendingHandleMap = new HashMap<String, List<CreateHandleReq>>();
	
	// db key -> upgrade handle
    private static HashMap<String, RTServiceHandle> sUpgradeHandleMap = new HashMap<String, RTServiceHandle>();

	
	private RTSQLiteService mService;

	public RTSQLiteDatabaseInterface(RTSQLiteService service, RTDomain domain) {
		super(service, domain);
		mService = service;
	}
	
	/**
	 * Builds the key used by both upgrade maps: ("notes", "SDCard") gives "notes@SDCard", while
	 * any other location, including the empty string of a missing one, gives
	 * "notes@InternalFlash".
	 */
	private String getUpgradeHandleKey(String dbName, String location) {
		String ret = dbName;
		
		if ("SDCard".equals(location)) {
			ret = dbName + "@" + location;
		} else {
			ret = dbName + "@" + "InternalFlash";
		}
		
		return ret;
	}
	
	/**
	 * The handle ID doubles as the connectionId returned to callers and as the sHandleMap key.
	 */
	protected String getInstID(RTServiceHandle handle) {
		return handle.getHandleID();
	}
	
	/**
	 * API implementation:
	 * <ul>
	 * <li>open(name, version, location)
	 * </ul>
	 */
	@Override
	protected void onRegisterHandle(final RTServiceHandle handle, JSONObject data, final RTICallback callback) {
        // check parameters
        String dbName = data.optString("name");
        int version = data.optInt("version"); // default to 0
        String location = data.optString("location");
        
        RTCallResult result;
        
        if (dbName == null || dbName.isEmpty()) {
            result = new RTCallResult();
            result.mResultName = "failure";
            result.mResultValue = RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_INVALID_DB_NAME);
            callback.onComplete(result);
            return;
        }
        
        final String dbKey = getUpgradeHandleKey(dbName, location);
        
        RTServiceHandle upgradeHandle = sUpgradeHandleMap.get(dbKey);
        if (upgradeHandle != null) {
        	// createDatabaseHandle stored the version as an Integer when it recorded the upgrade
        	// handle, so this unboxing finds a value.
        	int upgradeVersion = (Integer)upgradeHandle.getState("dbVersion");
        	// Only an open for the version being upgraded to can wait: with an upgrade to 3
        	// running, an open of version 3 is queued and one of version 2 fails at once.
        	if (upgradeVersion == version) {
        		List<CreateHandleReq> list = sPendingHandleMap.get(dbKey);
        		if (list == null) {
        			list = new ArrayList<CreateHandleReq>();
        			sPendingHandleMap.put(dbKey, list);
        		}
                handle.setState("databaseKey", dbKey);
        		list.add(new CreateHandleReq(handle, dbName, version, callback, location));
        		Log.d(TAG, "onRegisterHandle() : add to pending list :" + dbName);
        	} else {
                result = new RTCallResult();
                result.mResultName = "failure";
                result.mResultValue = RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_OPEN_DB_FAILURE);
                callback.onComplete(result);
        	}
        	return;
        } else {
        	createDatabaseHandle(handle, dbName, version, callback, location);
        }
	}
	
	private void createDatabaseHandle(RTServiceHandle handle, String dbName, int version, RTICallback callback, String location) {
        RTCallResult result = new RTCallResult();
        String id = null;
        
		RTIDatabase db = mService.openDatabase(dbName, version, null, location);
		
		// Cleared only on the upgrade path, so waiting opens stay queued until that upgrade is
		// answered.
		boolean needCheckPendingHandle = true;
		final String dbKey = getUpgradeHandleKey(dbName, location);
		if(db == null) {
            // open failed
            result.mResultName = "failure";
            result.mResultValue = RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_OPEN_DB_FAILURE);
        } else if (db.needUpgrade()) {
        	Log.d(TAG, "onRegisterHandle() : " + dbName + ", need upgrade!");
            result.mResultName = "upgrade";
            // The ID is also service handle ID
            id = getInstID(handle);
            result.mResultValue = JSONHelper.writeJONObject(null, "connectionId", id);
            result.mData = handle;
            
            // database instance and callback will be used until upgrading is finished
            // If the upgrade is not committed, this handle will be destroyed.
            handle.setState("databaseInst", db);
            handle.setState("callback", callback);
            // upgrading state, we can't make operation in this state
            handle.setState("databaseState", RTSQLiteService.DBState.STATE_WAIT_UPGRADE);
            sHandleMap.put(id, handle);
            handle.setState("databaseKey", dbKey);
            handle.setState("dbVersion", version);
            // From here on, opens of the same key are queued or refused by onRegisterHandle until
            // answerUpgrade removes this entry.
            sUpgradeHandleMap.put(dbKey, handle);
            needCheckPendingHandle = false;
        } else {
            result.mResultName = "success";
            // The ID is also service handle ID
            id = getInstID(handle);
            result.mResultValue = JSONHelper.writeJONObject(null, "connectionId", id);
            result.mData = handle;
            handle.setState("databaseInst", db);
            handle.setState("databaseState", RTSQLiteService.DBState.STATE_QUERY);
            sHandleMap.put(id, handle);
        }
        
        // This reply goes out before the next waiting open is started.
        callback.onComplete(result);
        
        if (needCheckPendingHandle) {
        	// after object creation completed, start next object creation if any
        	if (sPendingHandleMap.get(dbKey) != null) {
	        	// Each open that does not need an upgrade schedules the next one, so the queue
	        	// drains one request per task; if a dequeued open needs an upgrade, the rest stay
	        	// queued behind it.
	        	asyncExecute(new RTTask(this) {
		            @Override
		            public void run() {
		            	triggerPendingHandleCreation(dbKey);
		            }
		        });
        	}
        }
        
	}
	
	private void triggerPendingHandleCreation(String dbKey) {
		List<CreateHandleReq> pendingList = sPendingHandleMap.get(dbKey);
		// check and start next creation
		if (pendingList != null && !pendingList.isEmpty()) {
			// Requests run first in first out; the list entry is dropped only after its last
			// request has been started.
			CreateHandleReq req = pendingList.remove(0);
			createDatabaseHandle(req.handle, req.name, req.version, req.callback, req.location);
			if (pendingList.isEmpty()) {
				sPendingHandleMap.remove(dbKey);
			}
		}		
	}
	
	@Override
	protected void onUnregisterHandle(RTServiceHandle handle, JSONObject data, RTICallback callback) {
		// The ID is removed first so new cursors and transactions can no longer name this
		// connection.
		sHandleMap.remove(getInstID(handle));
		// close the database or transaction owned by this handle
		RTSQLiteService.DBState state = (RTSQLiteService.DBState)handle.getState("databaseState");
		// What gets closed depends on the state: a waiting or querying handle closes its database,
		// a transaction handle closes its transaction, and any other state, such as
		// STATE_UPGRADING, closes nothing here.
		if (state == RTSQLiteService.DBState.STATE_WAIT_UPGRADE || state == RTSQLiteService.DBState.STATE_QUERY) {
			RTIDatabase db = (RTIDatabase) handle.getState("databaseInst");
			if (db != null) {
				// A DatabaseEvent without a call drops the close result, as its run returns at
				// once.
				db.close(new DatabaseEvent(null));
			}
		} else if (state == RTSQLiteService.DBState.STATE_TRANSACTION) {
			RTITransaction tran = (RTITransaction) handle.getState("transactionInst");
			if (tran != null) {
				tran.close();
			}
		}
		handle.setState("databaseState", RTSQLiteService.DBState.STATE_IDLE);
		super.onUnregisterHandle(handle, data, callback);
	}
	
	/**
	 * Returns null, not an empty array, when parameters is missing or empty; each entry goes
	 * through optString, so [1, "a"] becomes {"1", "a"}.
	 */
	protected String[] getQueryParams(JSONObject data) {
        JSONArray arrays = data.optJSONArray("parameters");
        int i = 0;
        String[] ret = null;
        int size = arrays == null ? 0 : arrays.length();
        if(size > 0) {
        	ret = new String[size];
            for(i = 0; i < size; i++) {
                ret[i] = arrays.optString(i);
            }
        }
        return ret;
	}
	
    /**
     * Only STATE_QUERY and STATE_TRANSACTION accept queries; a handle waiting for or in an
     * upgrade, an idle one or one without an instance gets ERR_INVALID_HANDLE.
     */
    public void executeQuery(RTCall call, JSONObject data) {
        boolean okay = false;
        RTServiceHandle handle = getHandle(call.mContextID, call.mHandleID);
        if (handle != null) {
            RTSQLiteService.DBState state = (RTSQLiteService.DBState)handle.getState("databaseState");
            if (state == RTSQLiteService.DBState.STATE_QUERY) {
            	RTIDatabase db = (RTIDatabase) handle.getState("databaseInst");
            	if (db != null) {
                    db.executeQuery(data.optString("query"), getQueryParams(data), new DatabaseEvent(call));
                    okay = true;
            	}
            } else if (state == RTSQLiteService.DBState.STATE_TRANSACTION) {
            	RTITransaction transaction = (RTITransaction) handle.getState("transactionInst");
            	if (transaction != null) {
                    transaction.executeQuery(data.optString("query"), getQueryParams(data), new DatabaseEvent(call));
                    okay = true;
            	}
            }
        }
        if (!okay) {
            responseInvalidHandle(call);
        }
    }
    
    protected void responseInvalidHandle(RTCall call) {
    	responseError(call, RTSQLiteError.ERROR.ERR_INVALID_HANDLE);
    }
    
    protected void responseError(RTCall call, RTSQLiteError.ERROR error) {
        // Without a callback there is no one to answer, so the error is dropped.
        if (call.mCallback != null) {
            RTCallResult result = new RTCallResult();
            result.mResultName = "failure";
            result.mResultValue = RTSQLiteError.getError(error);
            call.mCallback.onComplete(result);
        }
    }
	
	/**
	 * Forwards a query result to the waiting call; built with an upgrade handle it also settles
	 * the pending open, and mCommit says whether the operation was the commit.
	 */
	protected class DatabaseEvent implements RTIQueryCallback {
		boolean mCommit;
		
		RTCall mCall;
		// null if it's not used on upgrade
		RTServiceHandle mUpgradeHandle;
		
		DatabaseEvent(RTCall call, RTServiceHandle handle, boolean commit) {
			mCall = call;
			mUpgradeHandle = handle;
			mCommit = commit;
		}
		
        DatabaseEvent(RTCall call) {
            mCall = call;
        }
        
        public void onCompleted(final JSONObject queryResult, final JSONObject err) {
            asyncExecute(new RTTask(RTSQLiteDatabaseInterface.this) {
                @Override
                public void run() {
                    // This return also skips updateDatabaseHandle, so settling an upgrade needs a
                    // call that has a callback.
                    if (mCall == null || mCall.mCallback == null) {
                    	return;
                    }
                    
                    RTCallResult result = new RTCallResult();
                    if(err != null) {
                        result.mResultValue = err;
                        result.mResultName = "failure";
                    } else {
                        result.mResultName = "success";
                        result.mResultValue = queryResult;
                    }
                    // The caller of the query or commit is answered before the upgraded open.
                    mCall.mCallback.onComplete(result);
                    
                    if (mUpgradeHandle != null) {
                    	updateDatabaseHandle(err);
                    }
                }
            });
        }
        
        private void updateDatabaseHandle(JSONObject err) {
	    	// validate transaction and database handle
	    	if (!sHandleMap.containsKey(getInstID(mUpgradeHandle))) {
	    		Log.d(TAG, "updateDatabaseHandle() : upgrade transaction handle not valid!");
	    		return;
	    	}
	    	
	    	// Get database handle
	    	String dbID = (String)mUpgradeHandle.getState("connectionID");
	    	if (dbID == null) {
	    		Log.e(TAG, "updateDatabaseHandle() : can't find connection ID");
	    		return;
	    	}
	    	RTServiceHandle dbHandle = sHandleMap.get(dbID);
	    	if (dbHandle == null) {
	    		Log.d(TAG, "updateDatabaseHandle() : database handle not valid already!");
	    		return;
	    	}
	    	
	    	// check database state
	    	RTSQLiteService.DBState state = (RTSQLiteService.DBState)dbHandle.getState("databaseState");
	    	// Only a database in STATE_UPGRADING can be settled, so a handle already back in
	    	// STATE_QUERY is not settled twice.
	    	if (state != RTSQLiteService.DBState.STATE_UPGRADING) {
	    		Log.e(TAG, "updateDatabaseHandle() : database handle state error : " + state);
	    		return;
	    	}
	    	
        	RTIDatabase db = (RTIDatabase) dbHandle.getState("databaseInst");
        	if (db == null) {
        		Log.e(TAG, "updateDatabaseHandle() : database instance is null!");
	    		return;
        	}
        	
        	// The callback stored when the open first answered "upgrade"; it receives the final
        	// answer.
        	final RTICallback callback = (RTICallback)dbHandle.getState("callback");
            
            final RTCallResult result = new RTCallResult();
            // Only a commit without error completes the upgrade; a rollback, or a commit that
            // failed, ends in ERR_UPGRADE_FAILURE.
            if (mCommit && err == null) {
            	// commit and succeeded
                result.mResultName = "success";
                result.mResultValue = JSONHelper.writeJONObject(null, "connectionId", dbID);
                result.mData = dbHandle;
                // update version
                db.upgradeVersion();
                dbHandle.setState("databaseState", RTSQLiteService.DBState.STATE_QUERY);
            } else {
            	// failed to commit
                result.mResultName = "failure";
                result.mResultValue = RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_UPGRADE_FAILURE);
                // A failed upgrade drops the connection ID so later calls on it report an invalid
                // handle, and closes its database; the open is answered once it is closed, so a
                // later open starts again from the file.
                sHandleMap.remove(dbID);
                db.close(new RTIQueryCallback() {
                    @Override
                    public void onCompleted(JSONObject queryResult, JSONObject closeErr) {
                        // The close result is not checked; the failure answer is sent as an RTTask
                        // once the close reports back.
                        asyncExecute(new RTTask(RTSQLiteDatabaseInterface.this) {
                            @Override
                            public void run() {
                                answerUpgrade(dbHandle, callback, result);
                            }
                        });
                    }
                });
                return;
            }
            
            answerUpgrade(dbHandle, callback, result);
        }

        /**
         * Sends the open's final answer, then clears the upgrade entry for its key and starts one
         * waiting open, which chains the rest as createDatabaseHandle does.
         */
        private void answerUpgrade(RTServiceHandle dbHandle, RTICallback callback, RTCallResult result) {
            callback.onComplete(result);
            Log.d(TAG, "updateDatabaseHandle() : send tDatabase handle creation response =" + result.mResultName);
            
            // after object creation completed, start next object creation if any
            String dbKey = (String)dbHandle.getState("databaseKey");
            if (dbKey != null) {
            	// Removed before the trigger, so new opens of this key go straight to
            	// createDatabaseHandle instead of queuing.
            	sUpgradeHandleMap.remove(dbKey);
            	triggerPendingHandleCreation(dbKey);
            }
        }
    }
	

}
