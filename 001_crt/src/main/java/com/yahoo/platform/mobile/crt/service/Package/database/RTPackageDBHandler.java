/*
 * Builds SQL text for the package snapshot database and hands it to an RTPackageDBHelper, which
 * runs it and reports through an RTICallback. Each method picks a helper entry point. Package
 * lookup goes through queryExistedRows, so an empty match arrives as a failure. Other queries use
 * executeQuery, with or without a transaction handle, and queryUpdates first checks that its
 * tables exist. The helper is given at construction, and its database handle must have been
 * created before any query here runs without a transaction handle.
 */
package com.yahoo.platform.mobile.crt.service.Package.database;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.RTObject;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTICallback;
import com.yahoo.platform.mobile.crt.service.IDL.RTTTransactionHandle;
import com.yahoo.platform.mobile.crt.service.Package.RTPackageServiceResult;

import java.util.ArrayList;
import java.util.List;

public class RTPackageDBHandler extends RTObject {

	public static final String TABLE_NAME_SNAPSHOT = "snapshot";
	public static final String TABLE_NAME_PACKAGES = "packages";
	public static final String TABLE_NAME_SUBSCRIBED = "subscribed";
	public static final String TABLE_NAME_UPDATES = "updates";
	public static final String TABLE_NAME_TRANSACTIONS = "transactions";

	public static final String KEY_TRANSACTION_TID = "tid";
	public static final String KEY_QUERY_RESULT = "result";
	public static final String KEY_QUERY_TAG = "tag";

	public static final String KEY_PACKAGE_COMMAND_ADD = "add";
	public static final String KEY_PACKAGE_COMMAND_UPDATE = "update";

	/**
	 * Numeric codes for a package update command, distinct values from 0 to 4.
	 */
	public static final int PACKAGE_UPDATE_COMMAND_INSERT = 0;
	public static final int PACKAGE_UPDATE_COMMAND_UPDATE = 1;
	public static final int PACKAGE_UPDATE_COMMAND_DELETE = 2;
	public static final int PACKAGE_UPDATE_COMMAND_DOWNLOAD = 3;
	public static final int PACKAGE_UPDATE_COMMAND_UNCOMPRESS = 4;

	protected RTPackageDBHelper		mDatabaseHelper		=	null;

	public RTPackageDBHandler(RTDomain domain, RTPackageDBHelper dbHelper) {
		super(domain);

		mDatabaseHelper = dbHelper;
	}

	/**
	 * A null name is concatenated as the text null, so the query looks for a package literally
	 * named null. With a match the callback gets the helper's success result; otherwise it gets a
	 * failure result.
	 */
	protected void queryPackageInfoWithName(String pkgName, RTICallback callback) {
		// quotes are doubled so the name stays inside the SQL string literal
		String query = "SELECT name, version, type, local FROM packages WHERE name = '"
					+ (null == pkgName ? null : pkgName.replace("'", "''")) + "';";
	
		mDatabaseHelper.queryExistedRows(null, query, callback);
	}
	
	/**
	 * Selects updates of transaction tid that are not done, whose transaction is not skipped and
	 * whose pending flag matches. For tid 7 and pending true the clause reads updates.tid = 7 ...
	 * updates.pending = 1. A non-null handle runs the query inside that transaction.
	 */
	protected void queryUnfinishedUpdatesForTransaction(RTTTransactionHandle.INTERFACE handle, int tid, boolean pending, RTICallback callback) {
		String query = "SELECT updates.id, updates.tid, updates.name, updates.command, updates.type, updates.version, updates.local, updates.url "
					+ "FROM updates, transactions WHERE updates.tid = " + tid 
					+ " AND updates.tid = transactions.tid AND transactions.skipped = 0 AND updates.done = 0 "
					+ "AND updates.pending = " + (pending ? 1 : 0) + ";";
		
		if (null != handle) {
			mDatabaseHelper.executeQuery(handle, query, callback);
		} else {
			mDatabaseHelper.executeQuery(query, callback);
		}
	}
	
	protected void queryTagFromSnapshot(RTICallback callback) {
		String query = "SELECT tag FROM " + TABLE_NAME_SNAPSHOT;
		
		mDatabaseHelper.executeQuery(query, callback);
	}
	
	protected void queryUnfinishedNotSkippedTransactions(RTICallback callback) {
		String query = "SELECT * FROM " + TABLE_NAME_TRANSACTIONS + " WHERE done = 0 AND skipped = 0;";
		
		mDatabaseHelper.executeQuery(query, callback);
	}
	
	protected void queryUpdates(final String query, final RTICallback callback) {
		RTICallback cbHaveUpdatesTable = new RTICallback() {

			@Override
			public void onComplete(RTCallResult result) {
				// If either table is missing, the callback still gets a success result, built
				// without a value, so a success carrying no query result means no updates can
				// exist yet.
				if (result.mResultName == "success") {
					mDatabaseHelper.executeQuery(query, callback);
				} else {
					callback.onComplete(RTPackageServiceResult.composeSuccessResult());
				}
			}
		};

		List<String> tables = new ArrayList<String>();
		tables.add(TABLE_NAME_UPDATES);
		tables.add(TABLE_NAME_TRANSACTIONS);
		
		mDatabaseHelper.isTablesExist(tables, cbHaveUpdatesTable);
	}
}
