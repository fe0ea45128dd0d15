/*
 * Owns one database handle for the package snapshot database and the transaction handles opened on
 * it, and turns their results into RTPackageServiceResult values. createDatabaseHandle must run
 * first: it sets the handle that executeQuery without a transaction uses, and it stores the
 * connection id that beginTransaction sends. beginTransaction records each opened handle under its
 * transaction id for getTransactionHandleByID, while commit and rollback take a handle directly.
 * Most handle results are re-posted through asyncExecute as RTTask jobs before the caller's
 * callback runs, and the table helpers build on executeQuery by reading sqlite_master.
 */
package com.yahoo.platform.mobile.crt.service.Package.database;

import android.util.Log;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.RTObject;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTICallback;
import com.yahoo.platform.mobile.crt.kernel.RTKernel;
import com.yahoo.platform.mobile.crt.service.IDL.RTTDatabaseHandle;
import com.yahoo.platform.mobile.crt.service.IDL.RTTTransactionHandle;
import com.yahoo.platform.mobile.crt.service.Package.RTPackageServiceResult;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RTPackageDBHelper extends RTObject {

	private final String TAG = "RTPackageDBHelper";

	public static final String KEY_TRANSACTION_ID = "transactionId";
	public static final String KEY_DATABASE_UPGRADE = "upgrade";

	private static final String KEY_DATABASE_NAME = "name";
	private static final String KEY_DATABASE_VERSION = "version";
	private static final String KEY_DATABASE_DISPLAY_NAME = "displayName";
	private static final String KEY_DATABASE_CONNECTION_ID = "connectionId";
	private static final String KEY_TRANSACTION_TYPE = "type";
	private static final String KEY_QUERY_RESULT = "result";

	private RTKernel mKernel;
	private RTTDatabaseHandle.INTERFACE	mDatabaseHandle;
	private String 		mDBName;
	private String		mDBDisplayName;
	/**
	 * Set from the handle's result in createDatabaseHandle and null until then; beginTransaction
	 * sends whatever it holds.
	 */
	private String 		mDatabaseConnectionID = null;
	private int 		mDBVersion = 0;
	/**
	 * Transaction handles keyed by the transactionId from a successful beginTransaction; entries
	 * are only added, never removed.
	 */
	private Map<String, RTTTransactionHandle.INTERFACE> mTransactionHandles = 
			new HashMap<String, RTTTransactionHandle.INTERFACE>();

	public RTPackageDBHelper(RTDomain domain, String snapshotName) {
		super(domain);

		mKernel = sEnvironment.getKernel();
		mDBName = getDBNameFromSnapshotName(snapshotName);
		mDBDisplayName = mDBName;
	}
	
	public String getDatabaseConnectionID() {
		return mDatabaseConnectionID;
	}
	
	public RTTTransactionHandle.INTERFACE getTransactionHandleByID(String id) {
		return mTransactionHandles.get(id);
	}
	
	/**
	 * For snapshot name main this gives pkg_main.db.
	 */
	public String getDBNameFromSnapshotName(String snapshotName) {
		return "pkg_" + snapshotName + ".db";
	}
	
	/**
	 * Reports success only if every named table appears in sqlite_master. The size check is only a
	 * shortcut. With tables updates and transactions and a database holding android_metadata and
	 * packages, sizes 2 and 2 pass it, then updates is not found and the result is failure.
	 */
	public void isTablesExist(final List<String> tables, final RTICallback callback) {

		RTICallback cbQuery = new RTICallback() {

			@Override
			public void onComplete(RTCallResult result) {
				boolean allOK = false;
				
				// A failed query or a missing result leaves allOK false, so the caller gets a
				// plain failure result rather than the query error.
				if (result.mResultName == "success") {
					JSONObject dbResult = result.mResultValue;

					if (null != dbResult) {
						JSONArray rows = dbResult.optJSONArray(KEY_QUERY_RESULT);
						Set<String> dbTables = new HashSet<String>();

						for (int i = 0; i < rows.length(); i++) {
							JSONObject row = rows.optJSONObject(i);

							dbTables.add(row.optString("name"));
						}
						
						if (dbTables.size() >= tables.size()) {
							allOK = true;

							Iterator<String> iter = tables.iterator();
							while (iter.hasNext()) {
								String tableName = iter.next();
								
								if (!dbTables.contains(tableName)) {
									Log.d(TAG, "isTablesExist() - table not exist:" + tableName);
									allOK = false;
									break;
								}
							}
						}
					}
				}

				if (allOK) {
					callback.onComplete(RTPackageServiceResult.composeSuccessResult());
				} else {
					callback.onComplete(RTPackageServiceResult.composeFailureResult());
				}
			}
			
		};
		
		String query = "SELECT name FROM sqlite_master WHERE type = 'table';";
		executeQuery(query, cbQuery);
	}
	
	/**
	 * Drops every table listed in sqlite_master except android_metadata, all through transHandle.
	 * It reports success once the expected number of drops succeed, or passes on the first failed
	 * drop's result.
	 */
	public void removeAllTables(final RTTTransactionHandle.INTERFACE transHandle, final RTICallback callback) {
		
		RTICallback cbQuery = new RTICallback () {

			@Override
			public void onComplete(RTCallResult result) {
				if (result.mResultName == "success") {
					JSONObject dbResult = result.mResultValue;
					
					if (null == dbResult) {
						Log.e(TAG, "removeAllTables() : query tables from sqlite_master no result.");
						callback.onComplete(result);
						return;
					}
					
					try {
						final JSONArray rows = dbResult.getJSONArray(KEY_QUERY_RESULT);
						
						RTICallback cbRemoveQuery = new RTICallback() {
							// One less than the row count, matching the android_metadata row that
							// is not dropped. With rows android_metadata, packages and updates, it
							// expects 2 successes.
							int mExpectedCallback = rows.length() - 1;
							int mSuccessCallback = 0;
							int mFailureCallback = 0;

							@Override
							public void onComplete(RTCallResult result) {
								if (result.mResultName == "success") {
									mSuccessCallback++;
									if (mSuccessCallback == mExpectedCallback) {
										callback.onComplete(RTPackageServiceResult.composeSuccessResult());
									}
								} else {
									mFailureCallback++;
									// Only the first failure is passed on; later failures just
									// increment the count.
									if (mFailureCallback == 1) {
										callback.onComplete(result);
									}
								}
							}
						};

						// A single row is taken to be android_metadata alone, so success is
						// reported at once with nothing to drop.
						if (rows.length() == 1) {
							callback.onComplete(RTPackageServiceResult.composeSuccessResult());
						}
						
						for (int i = 0; i < rows.length(); i++) {
							JSONObject row = rows.optJSONObject(i);
							String name = row.optString("name");
							
							if (!name.equals("android_metadata")) {
								Log.d(TAG, "removeAllTables() - table : " + name);

								String query = "DROP TABLE IF EXISTS " + name;
								executeQuery(transHandle, query, cbRemoveQuery);
							}
						}
						
					} catch (JSONException e) {
						Log.e(TAG, "isTablesExist() : json exception.");
						callback.onComplete(RTPackageServiceResult.composeFailureResult());
					}
				} else {
					callback.onComplete(result);
				}
			}
		
		};
		
		String query = "SELECT name FROM sqlite_master WHERE type = 'table';";
		executeQuery(transHandle, query, cbQuery);
		
	}

	/**
	 * Passes the query result on only when it holds at least one row. An empty result, a missing
	 * result or a failed query all reach the callback as a failure result, so callers use this as
	 * an existence check. A null handle runs the query on the database handle instead of a
	 * transaction.
	 */
	public void queryExistedRows(RTTTransactionHandle.INTERFACE handle, String query, final RTICallback callback) {
		RTICallback cbQuery = new RTICallback() {

			@Override
			public void onComplete(RTCallResult result) {
				boolean hasRows = false;

				if (result.mResultName == "success") {
					JSONObject dbResult = result.mResultValue;
					
					if (null != dbResult) {
						JSONArray rows = dbResult.optJSONArray(KEY_QUERY_RESULT);

						// has rows
						if (null != rows && rows.length() > 0) {
							callback.onComplete(result);
							hasRows = true;
						}
					}
				}

				if (!hasRows) {
					callback.onComplete(RTPackageServiceResult.composeFailureResult());
				}
			}
		};

		if (null != handle) {
			executeQuery(handle, query, cbQuery);
		} else {
			executeQuery(query, cbQuery);
		}
	}

	/**
	 * Requests the database handle with name, version and display name, then routes the outcome.
	 * Success or upgrade stores the connection id and calls success or upgrade. Any other result
	 * clears the handle and calls failure with ERROR_FAILED_DATABASE_OPERATION. One of the three
	 * callbacks runs for each result delivered, always from an RTTask.
	 */
	public void createDatabaseHandle(final RTICallback success, final RTICallback upgrade, final RTICallback failure) {

		RTICallback cbAsyncHandle = new RTICallback() {

			public void onComplete(final RTCallResult result) {
				asyncExecute(new RTTask(RTPackageDBHelper.this) {

					@Override
					public void run() {

						if (result.mResultName == "success") {
							JSONObject dbResult = result.mResultValue;

							mDatabaseConnectionID = dbResult.optString(KEY_DATABASE_CONNECTION_ID);
							success.onComplete(RTPackageServiceResult.composeSuccessResult());
						} else if (result.mResultName == KEY_DATABASE_UPGRADE) {
							JSONObject dbResult = result.mResultValue;

							mDatabaseConnectionID = dbResult.optString(KEY_DATABASE_CONNECTION_ID);
							upgrade.onComplete(RTPackageServiceResult.composeSuccessResult());
						} else {
							Log.e(TAG, "createDatabaseHandle() - create database handle failure for:" + mDBName);
							mDatabaseHandle = null;
							failure.onComplete(RTPackageServiceResult.composeErrorResponse(RTPackageServiceResult.ERROR_FAILED_DATABASE_OPERATION));
						}
					}

				});
			}

		};

		JSONObject args = null;
		args = JSONHelper.writeJONObject(args, KEY_DATABASE_NAME, mDBName);
		args = JSONHelper.writeJONObject(args, KEY_DATABASE_VERSION, mDBVersion);
		args = JSONHelper.writeJONObject(args, KEY_DATABASE_DISPLAY_NAME, mDBDisplayName);

		JSONArray cbNames = new JSONArray();

		cbNames.put(KEY_DATABASE_UPGRADE);
		cbNames.put("failure");

		// create database handle
		Log.d(TAG, "createDatabaseHandle() - create database handle for:" + mDBName);
		// When non-null, the handle is stored here before any result arrives, so executeQuery can
		// use it as soon as this returns.
		mDatabaseHandle = RTTDatabaseHandle.createHandle(mKernel, args, cbNames, null, cbAsyncHandle);

		// A null handle is reported through the same path as a delivered failure, so failure still
		// runs from an RTTask.
		if (null == mDatabaseHandle) {
			cbAsyncHandle.onComplete(RTPackageServiceResult.composeFailureResult());
		}
	}

	/**
	 * Runs query on the database handle, so createDatabaseHandle must have set it. Success wraps
	 * the raw result value as a success result. Failure drops the handle's result and gives
	 * ERROR_FAILED_DATABASE_OPERATION. Both re-post through asyncExecute before the callback.
	 */
	public void executeQuery(String query, final RTICallback callback) {
		RTICallback cbAsyncSuccessHandle = new RTICallback() {

			public void onComplete(final RTCallResult result) {
				asyncExecute(new RTTask(RTPackageDBHelper.this) {

					@Override 
					public void run() {
						callback.onComplete(RTPackageServiceResult.composeSuccessResult(result.mResultValue));
					}

				});
			}

		};

		RTICallback cbAsyncFailureHandle = new RTICallback() {

			public void onComplete(final RTCallResult result) {

				asyncExecute(new RTTask(RTPackageDBHelper.this) {

					@Override
					public void run() {
						callback.onComplete(RTPackageServiceResult.composeErrorResponse(RTPackageServiceResult.ERROR_FAILED_DATABASE_OPERATION));
					}

				});
			}

		};
		
		Log.d(TAG, "executeQuery() - with database handle, query:" + query);
		mDatabaseHandle.executeQuery(query, null, cbAsyncSuccessHandle, cbAsyncFailureHandle);
	}
	
	/**
	 * Same as the other executeQuery, but the query runs inside the given transaction handle,
	 * which must not be null.
	 */
	public void executeQuery(RTTTransactionHandle.INTERFACE handle, String query, final RTICallback callback) {
		RTICallback cbAsyncSuccessHandle = new RTICallback() {

			public void onComplete(final RTCallResult result) {
				asyncExecute(new RTTask(RTPackageDBHelper.this) {

					@Override
					public void run() {
						callback.onComplete(RTPackageServiceResult.composeSuccessResult(result.mResultValue));
					}

				});
			}

		};

		RTICallback cbAsyncFailureHandle = new RTICallback() {

			public void onComplete(final RTCallResult result) {
				asyncExecute(new RTTask(RTPackageDBHelper.this) {

					@Override
					public void run() {
						callback.onComplete(RTPackageServiceResult.composeErrorResponse(RTPackageServiceResult.ERROR_FAILED_DATABASE_OPERATION));
					}

				});
			}

		};
		
		Log.d(TAG, "executeQuery() - with transaction handle, query:" + query);
		handle.executeQuery(query, null, cbAsyncSuccessHandle, cbAsyncFailureHandle);
	}

	/**
	 * BeginTransactionCallback is made first because createHandle needs it. It receives the caller
	 * callback and the handle only after createHandle returns, and its onComplete reads them later
	 * inside an RTTask. On success the handle is stored under the transactionId from the result,
	 * and the original result goes to the caller.
	 */
	public void beginTransaction(String transactionType, final RTICallback callback) {
		final RTICallback cbAsyncHandle = new BeginTransactionCallback();

		RTICallback cbBeginTransaction = new RTICallback() {

			@Override
			public void onComplete(RTCallResult result) {
				if (result.mResultName == "success") {
					JSONObject resultValue = result.mResultValue;
					String transactionID = resultValue.optString(KEY_TRANSACTION_ID);
					RTTTransactionHandle.INTERFACE handle = ((BeginTransactionCallback)cbAsyncHandle).getTransactionHandle();
					
					mTransactionHandles.put(transactionID, handle);
					callback.onComplete(result);
				} else {
					callback.onComplete(RTPackageServiceResult.composeErrorResponse(RTPackageServiceResult.ERROR_FAILED_BEGIN_TRANSACTION));
				}
			}
			
		};
		
		JSONObject args = new JSONObject();
		args = JSONHelper.writeJONObject(args, KEY_DATABASE_CONNECTION_ID, mDatabaseConnectionID);
		if (null != transactionType) {
			args = JSONHelper.writeJONObject(args, KEY_TRANSACTION_TYPE, transactionType);
		}

		JSONArray cbNames = new JSONArray();
		cbNames.put("success");
		cbNames.put("failure");

		Log.d(TAG, "beginTransaction() - create transaction handle, db connection id:" + mDatabaseConnectionID);
		RTTTransactionHandle.INTERFACE transactionHandle = RTTTransactionHandle.createHandle(mKernel, args, cbNames, null, cbAsyncHandle);

		// If handle creation fails, this returns at once with ERROR_FAILED_BEGIN_TRANSACTION
		// through cbBeginTransaction, without an RTTask.
		if (null == transactionHandle) {
			cbBeginTransaction.onComplete(RTPackageServiceResult.composeFailureResult());
			return;
		}

		((BeginTransactionCallback) cbAsyncHandle).setCallback(cbBeginTransaction);
		((BeginTransactionCallback) cbAsyncHandle).setTransactionHandle(transactionHandle);
	}
	
	/**
	 * callback may be null. Success passes on the commit's result value; failure becomes
	 * ERROR_FAILED_COMMIT_TRANSACTION.
	 */
	public void commitTransaction(RTTTransactionHandle.INTERFACE transactionHandle, final RTICallback callback) {
		RTICallback cbAsyncSuccessHandle = new RTICallback() {

			public void onComplete(final RTCallResult result) {
				asyncExecute(new RTTask(RTPackageDBHelper.this) {

					@Override
					public void run() {
						if (null != callback)
							callback.onComplete(RTPackageServiceResult.composeSuccessResult(result.mResultValue));
					}

				});
			}

		};

		RTICallback cbAsyncFailureHandle = new RTICallback() {

			public void onComplete(final RTCallResult result) {
				asyncExecute(new RTTask(RTPackageDBHelper.this) {

					@Override
					public void run() {
						if (null != callback)
							callback.onComplete(RTPackageServiceResult.composeErrorResponse(RTPackageServiceResult.ERROR_FAILED_COMMIT_TRANSACTION));
					}

				});
			}

		};

		Log.d(TAG, "commitTransaction()");
		transactionHandle.commit(cbAsyncSuccessHandle, cbAsyncFailureHandle);
	}

	/**
	 * One callback serves both outcomes, so the caller gets ERROR_FAILED_DATABASE_OPERATION
	 * whether the rollback succeeds or fails; callback may be null.
	 */
	public void rollbackTransaction(RTTTransactionHandle.INTERFACE transactionHandle, final RTICallback callback) {
		RTICallback cbAsyncHandle = new RTICallback() {

			public void onComplete(final RTCallResult result) {
				asyncExecute(new RTTask(RTPackageDBHelper.this) {

					@Override
					public void run() {
						if (null != callback)
							callback.onComplete(RTPackageServiceResult.composeErrorResponse(RTPackageServiceResult.ERROR_FAILED_DATABASE_OPERATION));
					}

				});
			}

		};

		transactionHandle.rollback(cbAsyncHandle, cbAsyncHandle);
	}
	
	/**
	 * Bridges createHandle's result to the caller: a success result keeps its value, and anything
	 * else becomes ERROR_FAILED_DATABASE_OPERATION.
	 */
	private class BeginTransactionCallback implements RTICallback {

		private RTTTransactionHandle.INTERFACE mTransactionHandle;
		private RTICallback mCallback;

		public BeginTransactionCallback() {
			super();
		}
		
		public void setTransactionHandle(RTTTransactionHandle.INTERFACE transactionHandle) {
			mTransactionHandle = transactionHandle;
		}
		
		public void setCallback(RTICallback callback) {
			mCallback = callback;
		}
		
		public RTTTransactionHandle.INTERFACE getTransactionHandle() {
			return mTransactionHandle;
		}

		@Override
		public void onComplete(final RTCallResult result) {
			asyncExecute(new RTTask(RTPackageDBHelper.this) {

				@Override
				public void run() {
					if (result.mResultName == "success") {
						mCallback.onComplete(RTPackageServiceResult.composeSuccessResult(result.mResultValue));
					} else {
						Log.e(TAG, "beginTransaction() - createHandle for transaction failure, " +
								"db connection id:" + mDatabaseConnectionID);
						mCallback.onComplete(RTPackageServiceResult.composeErrorResponse(RTPackageServiceResult.ERROR_FAILED_DATABASE_OPERATION));
					}
				}
				
			});

		}

	}

}
