/*
 * Records package update work in a database reached through the inherited mDatabaseHelper, with
 * each database step reporting back through callbacks. updateTransactionsTable is the main write
 * path: it begins one database transaction, creates the updates and transactions tables if they
 * are missing, inserts a transactions row for each incoming transaction and several updates rows
 * for each package, then commits once every transaction has reported success, or rolls back on the
 * first failure. The other public methods each run one query, or a short chain of queries, against
 * the snapshot, subscribed, packages, updates and transactions tables. They turn the helper's
 * RTCallResult into onSuccess or onFailure on an RTPackageDataModelCallback. mSnapshotName ties
 * incoming transactions and newly chosen local folders to a single snapshot.
 */
package com.yahoo.platform.mobile.crt.service.Package.database;

import android.util.Log;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTICallback;
import com.yahoo.platform.mobile.crt.service.IDL.RTTTransactionHandle;
import com.yahoo.platform.mobile.crt.service.Package.PackageFileUtil;
import com.yahoo.platform.mobile.crt.service.Package.RTPackageDataModelCallback;
import com.yahoo.platform.mobile.crt.service.Package.RTPackageServiceResult;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on RTPackageDBHandler for mDatabaseHelper, queryUpdates, the unfinished-update queries
 * and the PACKAGE_UPDATE_COMMAND_* values used when rows are written to the updates table.
 */
public class RTPackageDBUpdateHandler extends RTPackageDBHandler {
	
	private static final String TAG = "RTPackageUpdatesDBHandler";
    
	// update result string
    private static final String KEY_TRANSACTIONS = "transactions"; 
    /**
     * Keys read from each element of the transactions array. A missing key reads as an empty
     * string or null through the opt* getters.
     */
    private static final String KEY_NETWORK = "network";
    /**
     * Only these three network strings, or an empty one, are accepted. Any other non-empty value
     * marks the whole transaction as bad.
     */
    private static final String KEY_NETWORK_ANY = "any";
    private static final String KEY_NETWORK_WIFI = "wifi";
    private static final String KEY_NETWORK_CELLULAR = "cellular";
    private static final String KEY_DEPENDS = "depends";
    private static final String KEY_SNAPSHOT = "snapshot";
    private static final String KEY_SNAPSHOT_NAME = "snapshot_name";
    private static final String KEY_SNAPSHOT_TAG = "snapshot_tag";
    private static final String KEY_PACKAGES = "packages";
    private static final String KEY_PACKAGE_NAME = "name";
    private static final String KEY_PACKAGE_COMMAND = "command";
    private static final String KEY_PACKAGE_TYPE = "type";
    private static final String KEY_PACKAGE_VERSION = "version";
    private static final String KEY_PACKAGE_URL = "url";
	
    // update network code 
    private static final int UPDATE_NETWORK_ANY = 0;
    private static final int UPDATE_NETWORK_WIFI = 1;
    private static final int UPDATE_NETWORK_CELL = 3;
	
	/**
	 * Name that an incoming transaction's snapshot_name must equal. It is also passed to mFileUtil
	 * when a folder is chosen for a new package.
	 */
	private String mSnapshotName;
	/**
	 * Supplies the local folder recorded for each add or update package command.
	 */
	private PackageFileUtil mFileUtil;
	
	
	public RTPackageDBUpdateHandler(RTDomain domain, RTPackageDBHelper dbHelper, String snapshotName, PackageFileUtil fileUtil) {
		super(domain, dbHelper);
		mFileUtil = fileUtil;
		mSnapshotName = snapshotName;
	}

    /**
     * Reports {result: true} when the snapshot table has a row with partial = 1. Otherwise it
     * reports whether any subscribed package name has no row in the packages table. The two checks
     * run as a chain, so the second query is issued only when the first finds nothing.
     */
    public void isFullUpdateRequired(final RTPackageDataModelCallback callback) {
        
        final RTPackageDataModelCallback cbNewSubscribe = new RTPackageDataModelCallback() {

        	@Override
			public void onSuccess(JSONObject result) {
				
                // The flag makes sure each query result leads to exactly one onSuccess call, true
                // or false.
                boolean isNewSubscribedPkgList = false;
                JSONObject o = null;
                
                if (null != result) {
                    JSONArray array = result.optJSONArray("result");
                    if (null != array && array.length() > 0) {
                        // Yes, there are new subscribed packages
                        isNewSubscribedPkgList = true;
                        // o starts as null and takes the object returned by JSONHelper, so a fresh
                        // result object is handed on.
                        o = JSONHelper.writeJONObject(o, "result", true);
                        callback.onSuccess(o);
                    }
                }
                if (!isNewSubscribedPkgList) {
                    o = JSONHelper.writeJONObject(o, "result", false);
                    callback.onSuccess(o);
                } 
			}

			@Override
			public void onFailure(JSONObject result) {
				callback.onFailure(result);
			}
        };
        
        final RTPackageDataModelCallback cbPartail = new RTPackageDataModelCallback() {

			@Override
			public void onSuccess(JSONObject result) {
				// optBoolean yields false when result has no boolean under that key, which sends
				// control to the subscription check.
				boolean isPartial = result.optBoolean("result");
				if (isPartial) {
                    callback.onSuccess(result);
				} else {
                    // Reached only when no partial snapshot row exists. Its rows decide the final
                    // answer.
                    queryNewSubscribedPackages(cbNewSubscribe);
				}
			}

			@Override
			public void onFailure(JSONObject result) {
				callback.onFailure(result);
			}
        	
        };
        
        // Starts the chain. Every outcome reaches the caller's callback through cbPartail or
        // cbNewSubscribe.
        isSnapshotPartialUpdate(cbPartail);
    }
    
    /**
     * Answers {result: true} if at least one snapshot row is marked partial, otherwise {result:
     * false}. Only the presence of rows matters, not their contents.
     */
    public void isSnapshotPartialUpdate(final RTPackageDataModelCallback callback) {
        
    	RTICallback cbQuery = new RTICallback() {

			@Override
			public void onComplete(RTCallResult result) {
				
				// Any result not named success is treated as a failed query, and its value is
				// passed on unchanged.
				if (result.mResultName == "success") {
					
                    boolean isPartialUpdateRequired = false;
                    JSONObject o = null;
                    JSONObject newvalue = result.mResultValue;
                    if (null != newvalue) {
                        JSONArray array = newvalue.optJSONArray("result");
                        if (null != array && array.length() > 0) {
                            isPartialUpdateRequired = true;
                            o = JSONHelper.writeJONObject(o, "result", true);
                            callback.onSuccess(o);
                        }
                    }
                    if (!isPartialUpdateRequired) {
                        o = JSONHelper.writeJONObject(o, "result", false);
                        callback.onSuccess(o);
                    }
                    
				} else {
					// query failed, report the error.
                    callback.onFailure(result.mResultValue);
				}				
			}
    	};
    	
        // Runs without a transaction handle, so it is independent of any update batch in progress.
        String query = "SELECT * FROM snapshot WHERE partial = 1;";
        mDatabaseHelper.executeQuery(query, cbQuery);
    }
    
    /**
     * Writes a batch of transactions and their package commands inside one database transaction,
     * so the batch is stored completely or not at all. The caller hears once, through cbResult,
     * with the commit, rollback or early failure result.
     */
    public void updateTransactionsTable(JSONObject transactions, final RTPackageDataModelCallback callback) {
    	
    	// Final adapter for the whole batch. It receives the commit or rollback result, or a
    	// failure composed before any transaction was begun.
    	final RTICallback cbResult = new RTICallback() {

			@Override
			public void onComplete(RTCallResult result) {
				if (result.mResultName == "success") {
					callback.onSuccess(result.mResultValue);
				} else {
					callback.onFailure(result.mResultValue);
				}
			}
    	};
    	
    	// top level json object: 
        // 		{
        //				transactions:[... ]
        //		 }
        //

    	if (null == transactions) {
    		// Null input fails at once, before any database transaction is begun.
    		cbResult.onComplete(RTPackageServiceResult.composeFailureResult());
    		return;
    	}
    	
        final JSONArray transactionsArray = transactions.optJSONArray(KEY_TRANSACTIONS);
        // An empty or absent transactions array also fails early, so a transaction is begun only
        // when there is at least one element to store.
        if (null == transactionsArray || transactionsArray.length() < 1) {
        	cbResult.onComplete(RTPackageServiceResult.composeFailureResult());
        	return;
        }

        // handle the transaction table first. 
        // {
        //   	  network: "any",
        //        depends: "tid 1, tid2",
        //        snapshot: {
        //                 	snapshot_name: "us01",
        //                  snapshot_tag: "cryptic monkey",
        //        },
        //        packages: {
        //                    {name: package name, command: "add", type : package type , version : package version, url : package download site},
        //                    {name: package name, command: "update", version: package version, "url" : package download site},  
        //        }
        // }
        
        final RTICallback cbTransactionCreated = new RTICallback() {

			@Override
			public void onComplete(RTCallResult result) {
				
				if (result.mResultName == "success") {
	                // The id from beginTransaction is resolved into a handle. Every later insert
	                // uses this handle so that they commit or roll back together.
	                final String transactionID = result.mResultValue.optString("transactionId");
	                final RTTTransactionHandle.INTERFACE transactionHandle = 
	                    mDatabaseHelper.getTransactionHandleByID(transactionID);
					
	                // over-all call back functions to get a final result for the transaction.
	                // transaction only succeed till all packages insert into database
	                final RTICallback cbTransactionCompleted = new RTICallback() {
                    	// One completion is expected per array element. For example, with 3
                    	// transactions the commit runs when successCallback reaches 3, and never
                    	// if any of them failed.
                    	int expectedCallback = transactionsArray.length();
                    	int successCallback = 0;
                    	int failureCallback = 0;
						@Override
						public void onComplete(RTCallResult result) {
							if (result.mResultName == "success") {
                            	successCallback++;
								if (successCallback == expectedCallback) {
	                            	// Commit happens only after the last expected success. Its
	                            	// result goes straight to the caller through cbResult.
	                            	mDatabaseHelper.commitTransaction(transactionHandle, cbResult);
								}
							} else {
								failureCallback ++;
								// Only the first failure rolls back and reports. Later failures
								// just raise the count, so cbResult is not called a second time
								// for them.
								if (failureCallback == 1) {
	                                Log.e(TAG, "updateTransactionsTable() : insert packages update commands failure.");
	                                mDatabaseHelper.rollbackTransaction(transactionHandle, cbResult);
								}
							}							
						}	                	
	                };
	                
	                // add each transaction into the database and use return transaction id.  
	                final RTICallback cbTransactionAdded = new RTICallback() {

						@Override
						public void onComplete(RTCallResult result) {
							if (result.mResultName == "success") {
								// The tid returned by insertNewTransaction equals the array index,
								// so it finds the same transaction object again to read its
								// packages.
								int tid = result.mResultValue.optInt("tid");
                                JSONObject transInfo = transactionsArray.optJSONObject(tid);
                                JSONArray packages = transInfo.optJSONArray(KEY_PACKAGES);
                                // A transaction with no packages starts no package inserts and is done at once.
                                if (packages.length() > 0)
                                    insertNewUpdatesPackages(transactionHandle, tid, packages, cbTransactionCompleted);
                                else
                                    cbTransactionCompleted.onComplete(RTPackageServiceResult.composeSuccessResult());
							} else {
								// insert failure, stop the whole insertion process
								Log.e(TAG, "updateTransactionsTable() : add transaction failure.");
								// A failed transaction row counts as this transaction's single
								// completion, and as a failure it causes the rollback.
								cbTransactionCompleted.onComplete(result);
							}
						}
	                };

		            // Runs once both tables exist. It validates each transaction in array order
		            // and starts its insert, and it stops the loop at the first invalid entry.
		            final RTICallback cbTableCreated = new RTICallback() {

						@Override
						public void onComplete(RTCallResult result) {
							if (result.mResultName == "success") {
								// continue the insertion
								for (int tid=0; tid<transactionsArray.length(); tid++) {
									// The array index doubles as the tid stored in the
									// transactions table, so the tids in one batch run from 0 to
									// length - 1.
									JSONObject transaction =  transactionsArray.optJSONObject(tid);
									// A non-object entry fails the batch and ends the loop.
									// Inserts for the entries before it have already been started.
									if (null == transaction) {
										cbTransactionCompleted.onComplete(
												RTPackageServiceResult.composeFailureResult());
										return;
									}
									Log.d(TAG, "updateTransactionsTable() - transaction : " + transaction.toString());
									// Collects every validation problem for this entry, so one
									// check decides between inserting and failing.
									boolean badUpdate = false;
									// get network
									int networkCode = UPDATE_NETWORK_ANY;   // 0 -- any, 1 -- wifi, 3 -- cellular
									// optString returns an empty string when network is missing,
									// and that keeps the code at any.
									String network = transaction.optString(KEY_NETWORK);
									if (network.equals(KEY_NETWORK_ANY)) {
										networkCode = UPDATE_NETWORK_ANY;
									} else if (network.equals(KEY_NETWORK_WIFI)) {
										networkCode = UPDATE_NETWORK_WIFI;
									} else if (network.equals(KEY_NETWORK_CELLULAR)) {
										networkCode = UPDATE_NETWORK_CELL;
									} else if (!network.isEmpty()) {
										// For example, network "3g" matches none of the three
										// values and is not empty, so the transaction is rejected.
										badUpdate = true;
									}
									// get depends
									String depends = transaction.optString(KEY_DEPENDS);
									
									// get snapshot
									JSONObject snapshot = transaction.optJSONObject(KEY_SNAPSHOT);
									// The snapshot object is optional. When it is absent,
									// snapshotTag stays null and insertNewTransaction stores an
									// empty tag.
									String snapshotName = null;
									String snapshotTag = null;
									if (null != snapshot) {
										snapshotName = snapshot.optString(KEY_SNAPSHOT_NAME);
										snapshotTag = snapshot.optString(KEY_SNAPSHOT_TAG);
										// When present, both fields must be non-empty and the name
										// must match this handler's snapshot. For example, "us01"
										// is rejected if mSnapshotName is "us02".
										if (snapshotName.isEmpty() ||  snapshotTag.isEmpty()|| !snapshotName.equals(mSnapshotName)) {
											badUpdate = true;
										} 
									}
									
									// get packages 
									JSONArray packages = transaction.optJSONArray(KEY_PACKAGES);
									// The packages key is required, but an empty array is
									// accepted. cbTransactionAdded then reports success without
									// inserting any updates.
									if (null == packages)
										badUpdate = true;
									
									if (!badUpdate)
										insertNewTransaction(transactionHandle, tid, networkCode, depends, snapshotTag, cbTransactionAdded);
									else {
										// Returning from onComplete leaves the remaining array
										// entries unprocessed. This failure triggers the rollback.
										cbTransactionCompleted.onComplete(RTPackageServiceResult.composeFailureResult());
										return;
									}
								}
							} else {
								// create table failed. 
								Log.e(TAG, "updateTransactionsTable() : create updates and transactions table failure.");
								// A table creation failure counts as the first failure, so the
								// open transaction is rolled back.
								cbTransactionCompleted.onComplete(result);	
							}
						}		            	
		            };
		            			            
		            // create transaction and updates table if needed.
		            createUpdatesTransactionsTablesIfNotExist(transactionHandle, cbTableCreated);
	                
				} else {
                    // No handle was obtained, so nothing is rolled back. The error code is
                    // reported straight to the caller.
                    Log.e(TAG, "updateTransactionsTable() : begin transaction failure.");
					cbResult.onComplete(RTPackageServiceResult.composeErrorResponse(RTPackageServiceResult.ERROR_FAILED_BEGIN_TRANSACTION));
				}
			}
        };
       
        // start the transaction
        mDatabaseHelper.beginTransaction(null, cbTransactionCreated);
    }
    
    /**
     * Drops the transactions table and then the updates table, one after the other and outside any
     * transaction. IF EXISTS lets this succeed when either table is already gone.
     */
    public void removeUpdatesTransactionsTables(final RTPackageDataModelCallback callback) {

    	// remove updates and transactions tables
   	
	    	RTICallback cbResult = new RTICallback() {

	            @Override
	            public void onComplete(RTCallResult result) {
	                if (result.mResultName == "success") {
	                    callback.onSuccess(result.mResultValue);
	                } else {
	                    callback.onFailure(result.mResultValue);
	                }
	            }
	        };
	         String dropTransactions = "DROP TABLE IF EXISTS transactions;";
	         String dropUpdates = "DROP TABLE IF EXISTS updates;";
         
	    	RTICallback cTransactionsRemoved = new RTICallback() {
	
	            @Override
	            public void onComplete(RTCallResult result) {
	                if (result.mResultName == "success") {
	                    // The updates table is dropped only after the transactions table drop
	                    // succeeded. Its result is the one the caller receives.
	                    mDatabaseHelper.executeQuery(dropUpdates, cbResult);
	                } else {
	                    Log.e(TAG, "removeUpdatesTransactionsTables() : remove transactions table failure.");
	                    cbResult.onComplete(result);
	                }
	            }
	        };
         
         // Starts the two-step drop. If the first step fails, the second is never issued.
         mDatabaseHelper.executeQuery(dropTransactions, cTransactionsRemoved);        
    }

    /**
     * Marks a subscribed package as killed, which removes it from querySubscribedPackages results
     * because that query keeps only killed = 0.
     */
    public void setPackageAsKilled(String pkgName, final RTPackageDataModelCallback callback) {
        
    	RTICallback cbUpdates = new RTICallback() {

            @Override
            public void onComplete(RTCallResult result) {
                if (result.mResultName == "success") {
                    callback.onSuccess(result.mResultValue);
                } else {
                    callback.onFailure(result.mResultValue);
                }
            }
        };
        
        // escapeSql doubles any single quote, so a name such as o'brien is written as 'o''brien'
        // inside the literal.
        String query = "UPDATE subscribed SET killed = 1 WHERE name = '" + escapeSql(pkgName) + "';";
        mDatabaseHelper.executeQuery(query, cbUpdates);
    }
    
    /**
     * Sets skipped on one transaction. queryPreApplyUpdates and queryPendingUpdates leave out
     * skipped transactions.
     */
    public void setTransactionAsSkipped(int tid, final RTPackageDataModelCallback callback) {
        
    	RTICallback cbResult = new RTICallback() {

            @Override
            public void onComplete(RTCallResult result) {
                if (result.mResultName == "success") {
                    callback.onSuccess(result.mResultValue);
                } else {
                    callback.onFailure(result.mResultValue);
                }
            }
        };
        
        String query = "UPDATE transactions SET skipped = 1 WHERE tid = " + tid + ";";
        mDatabaseHelper.executeQuery(query, cbResult);
    }

    /**
     * Marks up to two updates rows of one transaction as done, matched by their autoincrement id.
     * Passing the same id twice marks one row. Done rows drop out of the pre-apply and pending
     * queries.
     */
    public void setUpdateCommandsDone(int tid, int command1, int command2, final RTPackageDataModelCallback callback) {
        
    	RTICallback cbResult = new RTICallback() {

            @Override
            public void onComplete(RTCallResult result) {
                if (result.mResultName == "success") {
                    callback.onSuccess(result.mResultValue);
                } else {
                    callback.onFailure(result.mResultValue);
                }
            }
        };
        
        String query = "UPDATE updates SET done = 1 WHERE tid = " + tid + 
            " AND (id = " + command1 + " OR id = " + command2 + ");";
        mDatabaseHelper.executeQuery(query, cbResult);
    }

    /**
     * Returns every row of the packages table, unfiltered.
     */
    public void queryLocalPackages(final RTPackageDataModelCallback callback) {
        
    	RTICallback cbQuery = new RTICallback() {

            @Override
            public void onComplete(RTCallResult result) {
                if (result.mResultName == "success") {
                    callback.onSuccess(result.mResultValue);
                } else {
                    callback.onFailure(result.mResultValue);
                }
            }
        };
        
        String query = "SELECT * FROM packages";
        mDatabaseHelper.executeQuery(query, cbQuery);
    }
    
    /**
     * Lists distinct non-skipped transactions (tid, network, depends) that still have an update
     * with pending = 0 and done = 0. The download and uncompress rows are written without pending,
     * so they take the default 0, while add, update and delete rows are written with pending = 1.
     */
    public void queryPreApplyUpdates(final RTPackageDataModelCallback callback) {

        final RTICallback cbHavePreUpdates = new RTICallback() {

            @Override
            public void onComplete(RTCallResult result) {
                if (result.mResultName == "success") {
                    // An empty success value is replaced by {result: []}, so the caller reads an
                    // empty array instead of null.
                    if (null == result.mResultValue) {
                        JSONObject value = null;
                        value = JSONHelper.writeJONObject(value, "result", new JSONArray());
                        result.mResultValue = value;
                    }

                    callback.onSuccess(result.mResultValue);
                } else {
                    callback.onFailure(result.mResultValue);
                }
            }
        };

        // updates pending should be 0
        String query = "SELECT distinct transactions.tid, transactions.network, transactions.depends FROM updates, transactions " +
                "WHERE updates.pending = 0 AND updates.done = 0 AND " +
                "updates.tid = transactions.tid AND " +
                "transactions.skipped = 0;";
        // queryUpdates is inherited. Its result is passed through cbHavePreUpdates.
        queryUpdates(query, cbHavePreUpdates);
    }
    
    /**
     * Returns the ids of not-done updates with pending = 1, which are the add, update and delete
     * rows, in transactions that are not skipped.
     */
    public void queryPendingUpdates(final RTPackageDataModelCallback callback) {

        final RTICallback cbHavePendingUpdates = new RTICallback() {

            @Override
            public void onComplete(RTCallResult result) {
                if (result.mResultName == "success") {
                    callback.onSuccess(result.mResultValue);
                } else {
                    callback.onFailure(result.mResultValue);
                }
            }
        };

        // updates pending should be 1
        String query = "SELECT updates.id FROM updates, transactions " +
                "WHERE updates.pending = 1 AND updates.done = 0 AND " +
                "updates.tid = transactions.tid AND " +
                "transactions.skipped = 0;";
        queryUpdates(query, cbHavePendingUpdates);
    }

    /**
     * Returns subscribed rows with killed = 0, so packages marked by setPackageAsKilled are left
     * out.
     */
    public void querySubscribedPackages(final RTPackageDataModelCallback callback) {
        
    	RTICallback cbQuery = new RTICallback() {

            @Override
            public void onComplete(RTCallResult result) {
                if (result.mResultName == "success") {
                    callback.onSuccess(result.mResultValue);
                } else {
                    callback.onFailure(result.mResultValue);
                }
            }
        };
        
        String query = "SELECT * FROM subscribed WHERE killed = 0";
        mDatabaseHelper.executeQuery(query, cbQuery);
    }
    
    /**
     * Returns the names of subscribed rows that have no row with the same name in the packages
     * table. This query has no killed filter.
     */
    public void queryNewSubscribedPackages(final RTPackageDataModelCallback callback) {
        
    	RTICallback cbQuery = new RTICallback() {

            @Override
            public void onComplete(RTCallResult result) {
                if (result.mResultName == "success") {
                    callback.onSuccess(result.mResultValue);
                } else {
                    callback.onFailure(result.mResultValue);
                }
            }
        };
        
        // The subquery is correlated on name, so each subscribed row is checked against the
        // packages rows that share its name.
        String query = "SELECT name FROM subscribed WHERE name NOT IN (SELECT name FROM packages WHERE packages.name = subscribed.name);";
        mDatabaseHelper.executeQuery(query, cbQuery);
    }
    
    
    /**
     * Delegates to the inherited queryUnfinishedUpdatesForTransaction with no transaction handle
     * and false for its flag, then maps the result onto the callback.
     */
    public void queryUnfinishedUpdatesNotPendingCommands(int tid, final RTPackageDataModelCallback callback) {
        
    	RTICallback cbUpdates = new RTICallback() {

            @Override
            public void onComplete(RTCallResult result) {
                if (result.mResultName == "success") {
                    callback.onSuccess(result.mResultValue);
                } else {
                    callback.onFailure(result.mResultValue);
                }
            }
        };

        queryUnfinishedUpdatesForTransaction(null, tid, false, cbUpdates);
    }


    
    /**
     * Delegates to the inherited queryUnfinishedNotSkippedTransactions and maps its result onto
     * the callback.
     */
    public void queryUnfinishedTransactions(final RTPackageDataModelCallback callback) {
        
    	RTICallback cbQuery = new RTICallback() {

            @Override
            public void onComplete(RTCallResult result) {
                if (result.mResultName == "success") {
                    callback.onSuccess(result.mResultValue);
                } else {
                    callback.onFailure(result.mResultValue);
                }
            }
        };
        
        queryUnfinishedNotSkippedTransactions(cbQuery);
}
    
    
    // ----
    private void createUpdatesTransactionsTablesIfNotExist(RTTTransactionHandle.INTERFACE transHandle, final RTICallback callback) {
        
    	
    	// One row per command. The autoincrement id is what setUpdateCommandsDone matches, and
    	// done and pending default to 0 when an insert leaves them out.
    	final String CREATE_TABLE_UPDATE = 
	            "CREATE TABLE IF NOT EXISTS updates (id INTEGER PRIMARY KEY AUTOINCREMENT, "+
	            "tid INT NOT NULL, " + //foreign key
	            "done INT DEFAULT 0, " + // default is not done yet  
	            "name VARCHAR(100) NOT NULL, " +
	            "command INT NOT NULL, " +
	            "pending INT DEFAULT 0, " + // consider it defaultly as not pending
	            "local TEXT, " +
	            "url TEXT, " +
	            "type TEXT, " +
	            "version TEXT);";

        // tid is supplied by the caller, not generated. Because it is the primary key, inserting a
        // tid that already exists makes that insert fail, which rolls back the batch.
        final String CREATE_TABLE_TRANSACTION = 
                "CREATE TABLE IF NOT EXISTS transactions (tid INTEGER PRIMARY KEY UNIQUE, " +
                "done INT DEFAULT 0, " +
                "skipped INT DEFAULT 0, " +
                "network INT DEFAULT 0, " +
                "depends TEXT, " +
                "tag VARCHAR(100));";

        // The updates table is created first and the transactions table only after it succeeds.
        // Both run under the same handle as the batch's inserts.
        RTICallback cbUpdatesCreated = new RTICallback() {

            @Override
            public void onComplete(RTCallResult result) {
                if (result.mResultName == "success") {
                    
                	// still need to create transactions table
                    mDatabaseHelper.executeQuery(transHandle, CREATE_TABLE_TRANSACTION, callback);
                } else {
                    // no transactions table now, execute failed.
                    
                    Log.e(TAG, "createUpdatesAndTransactionsTable() - create updates table failure. so we won't create transactions table.");
                	// The updates result is passed on, and the transactions table is not
                	// attempted.
                	callback.onComplete(result);
                }
            }
        };
        
        // start to check updates table first
        mDatabaseHelper.executeQuery(transHandle, CREATE_TABLE_UPDATE, cbUpdatesCreated);
    }
    
    /**
     * Inserts one transactions row and reports {tid: tid} on success, so the caller can find the
     * matching array entry. Any failure is replaced by a generic failure result.
     */
    private void insertNewTransaction(RTTTransactionHandle.INTERFACE handle, int tid, int networkCode, String depends, String tag, final RTICallback callback) {
        
    	final RTICallback cbTransactionAdded = new RTICallback() {

            @Override
            public void onComplete(RTCallResult result) {
                if (result.mResultName == "success") {
                    JSONObject value = null;
                    value = JSONHelper.writeJONObject(value, "tid", tid);
                    callback.onComplete(RTPackageServiceResult.composeSuccessResult(value));
                } else {
                    callback.onComplete(RTPackageServiceResult.composeFailureResult());
                }
            }
        };
        
        // A null depends is stored as "none". A null tag, as when the transaction had no snapshot,
        // is stored as an empty string.
        if (null == depends)
        	depends = "none";
        if (null == tag)
        	tag = "";
        
        // For example, tid 0, wifi, depends "tid 1, tid2" and tag "cryptic monkey" give VALUES (
        // 0, 1, 'tid 1, tid2', 'cryptic monkey' ).
        String query = "INSERT into transactions (tid, network, depends, tag) VALUES ( " + 
                tid + ", " + networkCode + 
                ", '" + escapeSql(depends) + "', '" + escapeSql(tag) + "' );";
        mDatabaseHelper.executeQuery(handle, query, cbTransactionAdded);
    }
    
    /**
     * Starts the inserts for every package of one transaction and reports to callback once:
     * success after all packages succeed, or the first failure.
     */
    private void insertNewUpdatesPackages(RTTTransactionHandle.INTERFACE handle, final int tid, final JSONArray packages, final RTICallback callback) {
        
    	
    	// over-all call back functions for insert packages command 
        final RTICallback cbInsertUpdate = new RTICallback() {
        	
        	// Each package produces exactly one completion. For add or update, that is the end of
        	// its three-insert chain; for delete, it is its single insert. For example, 2 packages
        	// need 2 successes.
        	int expectedCallback = packages.length();
        	int successCallback = 0;
        	int failureCallback = 0;
        	
			@Override
			public void onComplete(RTCallResult result) {
				
				if (result.mResultName == "success") {
					
					successCallback ++;
					
					// got all call backs, done. 
					if (expectedCallback == successCallback)
						callback.onComplete(RTPackageServiceResult.composeSuccessResult());
						
				} else {
					failureCallback ++;
					// Only the first failure is forwarded, so the transaction-level counter sees
					// this transaction fail once.
					if (failureCallback == 1) {
						callback.onComplete(result);
					}
				}
				
			}
        	
        };
        
        for (int i=0; i<packages.length(); i++) {
            JSONObject pkg = packages.optJSONObject(i);
            // A malformed entry ends the loop. Inserts already started for earlier packages still
            // report to cbInsertUpdate.
            if (null == pkg) {
            	cbInsertUpdate.onComplete(RTPackageServiceResult.composeFailureResult());
            	return;
            }
            
            String pkgName = pkg.optString("name");
            String pkgCommand = pkg.optString("command");
            
            // Both name and command are required. optString returns an empty string for a missing
            // key, so the emptiness check catches absent fields.
            if (pkgName.isEmpty() || pkgCommand.isEmpty()) {
                cbInsertUpdate.onComplete(RTPackageServiceResult.composeFailureResult());
                return;
            }

            boolean isInsertCommand = pkgCommand.equals("add");
            boolean isUpdateCommand = pkgCommand.equals("update");
            if (isInsertCommand || isUpdateCommand) {

                // A local folder is chosen only for add and update commands. A null folder fails
                // this package with its own error code.
                String localFolder = mFileUtil.getNextUnusedFolderForPackage(pkgName, mSnapshotName);
                if (null == localFolder) {
                	cbInsertUpdate.onComplete(RTPackageServiceResult.composeErrorResponse(RTPackageServiceResult.ERROR_FAILED_GENERATE_LOCAL_PACKAGE_FOLDER));
                	return;
                }
                
                String pkgType = pkg.optString("type"); // optional, may be null
                // An empty type becomes null. An update then takes the insert form without a type
                // column, while an add is rejected in insertCommandsIntoUpdates.
                if (pkgType.isEmpty())
                    pkgType = null;
                String pkgVersion = pkg.optString("version");
                String pkgUrl = pkg.optString("url");

                // isUpdateCommand false here means the command was add.
                insertCommandsIntoUpdates(handle, tid, pkgName, pkgType, pkgVersion, pkgUrl, localFolder, isUpdateCommand, cbInsertUpdate);
            } else {
                // any other command is stored as a delete command.
                
            	insertDeleteCommandIntoUpdate(handle, tid, pkgName, cbInsertUpdate);
            }           
        }
    }
    
    /**
     * A delete is stored as a single row with pending = 1 and no url, local folder or version. Its
     * insert result is this package's one completion.
     */
    private void insertDeleteCommandIntoUpdate(RTTTransactionHandle.INTERFACE transactionHandle, int tid, String pkgName, RTICallback callback) {

        // Only one command (2 -- delete)
        String query = "INSERT INTO updates (tid, name, command, pending) VALUES (" + 
                tid + ", '" + escapeSql(pkgName) + "', " + 
                PACKAGE_UPDATE_COMMAND_DELETE + ", 1);";

        mDatabaseHelper.executeQuery(transactionHandle, query, callback);
    }
    
    /**
     * Chains three inserts under one handle: download, then uncompress, then the pending add or
     * update command. Each runs only after the one before it succeeds, so callback gets exactly
     * one result: either the last insert's result or the first failure.
     */
    private void insertCommandsIntoUpdates(RTTTransactionHandle.INTERFACE transactionHandle, final int tid, 
    									   final String pkgName, final String pkgType, final String pkgVersion, 
    									   final String pkgURL, final String pkgLocal,
    									   final boolean isUpdateCommand,
    									   final RTICallback callback) {
        
    	// Each package gets a download command (3), an uncompress command (4)
    	// and a pending add (0) or update (1) command.
        final String downloadCommand = "INSERT INTO updates (tid, name, command, url) VALUES ( " + 
                tid + ", '" + escapeSql(pkgName) + "', " + 
                PACKAGE_UPDATE_COMMAND_DOWNLOAD + ", '" + escapeSql(pkgURL) + "' );";
        // The uncompress row records both the chosen local folder and the url.
        final String uncompressCommand = "INSERT INTO updates (tid, name, command, local, url) VALUES ( " + 
                tid + ", '" + escapeSql(pkgName) + "', "+
                PACKAGE_UPDATE_COMMAND_UNCOMPRESS + ", '" + escapeSql(pkgLocal) + 
                "', '" + escapeSql(pkgURL) + "' );";
        
        // An add must carry a type, while an update may omit it. Every other field is required for
        // both, and a missing one fails before any insert runs.
        if (null == pkgName || null == pkgVersion || null == pkgURL || null == pkgLocal || 
        		(!isUpdateCommand && null == pkgType)) {        	
        	callback.onComplete(RTPackageServiceResult.composeErrorResponse(RTPackageServiceResult.ERROR_UNEXPECTED_UPDATE_COMMAND));
        	return;
        }
        
        final RTICallback cbUncompressCommand = new RTICallback() {

			@Override
			public void onComplete(RTCallResult result) {
				
				if (result.mResultName == "success") {

					/* isUpdateCommand	type          version		statement
					 *     true          null             V          ---> INSERT INTO (tid, name, command, version, local, pending, url) VALUES (tid, pkgName, UPDATE, pkgVersion, pkgLocal, 1, pkgURL);
                     *     true          T                V          ---> INSERT INTO (tid, name, command, type, version, local, pending, url) VALUES (tid, pkgName, UPDATE, pkgType, pkgVersion, pkgLocal, 1, pkgURL);
                     *     false         T                V          ---> INSERT INTO (tid, name, command, type, version, local, pending, url) VALUES (tid, pkgName, ADD, pkgType, pkgVersion, pkgLocal, 1, pkgURL);
					 */						
					String pendingCommand = "INSERT INTO updates";
					if (isUpdateCommand) {

						// With no type, the type column is left out and stays NULL.
						if (null == pkgType) {
				            pendingCommand = pendingCommand + " (tid, name, command, version, local, pending, url) VALUES (" + 
				                tid + ", '" + escapeSql(pkgName) + "', " + 
				                PACKAGE_UPDATE_COMMAND_UPDATE + ", '" + escapeSql(pkgVersion) + 
				                "', '" + escapeSql(pkgLocal) + "', 1, '" + escapeSql(pkgURL) + "');";
												
						} else {
				            pendingCommand = pendingCommand + " (tid, name, command, type, version, local, pending, url) VALUES (" + 
				                tid + ", '" + escapeSql(pkgName) + "', " + 
				                PACKAGE_UPDATE_COMMAND_UPDATE + ", '" + escapeSql(pkgType) + 
				                "', '" + escapeSql(pkgVersion) + "', '" + escapeSql(pkgLocal) + "', 1, '" + escapeSql(pkgURL) + "');";
						}
					} else {
						pendingCommand = pendingCommand + " (tid, name, command, type, version, local, pending, url) VALUES (" + 
				                tid + ", '" + escapeSql(pkgName) + "', " + 
				                PACKAGE_UPDATE_COMMAND_INSERT + ", '" + escapeSql(pkgType) + 
				                "', '" + escapeSql(pkgVersion) + "', '" + escapeSql(pkgLocal) + "', 1, '" + escapeSql(pkgURL) + "');";
					}
							        
			        // The result of the last insert goes straight to the caller's callback as this
			        // package's single completion.
			        mDatabaseHelper.executeQuery(transactionHandle, pendingCommand, callback);
				} else {
					// insert uncompress command failed, stop the insertion process now.
					callback.onComplete(result);
				}
				
			}        	
        };
        
        final RTICallback cbDownloadCommand = new RTICallback() {

			@Override
			public void onComplete(RTCallResult result) {
				
				if (result.mResultName == "success") {
					 // continue to add uncompress command.
			        mDatabaseHelper.executeQuery(transactionHandle, uncompressCommand, cbUncompressCommand);
				} else {
					// download command adding failed, will stop here.
					callback.onComplete(result);
				}
			}
        	
        };
        
        // Starts the chain with the download command. The uncompress and pending inserts follow
        // only if it succeeds.
        mDatabaseHelper.executeQuery(transactionHandle, downloadCommand, cbDownloadCommand);
    }

    // doubles single quotes so a value can be placed inside a quoted SQL literal
    private static String escapeSql(String value) {
        // For example, it's becomes it''s. Null is returned unchanged, and string concatenation
        // then writes it as the text null.
        return null == value ? null : value.replace("'", "''");
    }
}
