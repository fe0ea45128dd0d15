/*
 * Prepares the package service's database when the data model starts. It opens a database handle,
 * then either rebuilds the tables or reads back the stored snapshot tag. A rebuild runs inside one
 * transaction as a chain of callbacks: drop every table, create snapshot and then packages and
 * subscribed, insert one row per asset package plus the application package, insert the snapshot
 * tag, and finally commit, or roll back on the first failure. Asset package data comes from each
 * top asset folder's package JSON file, and a non-empty set must contain exactly one application
 * package. mSnapshotTag and mApplicationPackageName carry state between these steps.
 */
package com.yahoo.platform.mobile.crt.service.Package.database;

import android.util.Log;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTICallback;
import com.yahoo.platform.mobile.crt.service.IDL.RTTTransactionHandle;
import com.yahoo.platform.mobile.crt.service.Package.PackageFileUtil;
import com.yahoo.platform.mobile.crt.service.Package.PackageInfo;
import com.yahoo.platform.mobile.crt.service.Package.RTPackageDataModelCallback;
import com.yahoo.platform.mobile.crt.service.Package.RTPackageServiceResult;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All handle, transaction and query work goes through the inherited mDatabaseHelper and is
 * asynchronous, so each step starts the next one from its callback.
 */
public class RTPackageDBInitHandler extends RTPackageDBHandler {
	private static final String TAG = "RTPackageDBInitHandler";
	/**
	 * Set while importing assets when the single application-type package is met; it becomes the
	 * only row of the subscribed table. It starts null, and finding a second application package
	 * while it is set makes the import fail.
	 */
	private String mApplicationPackageName = null;
	private PackageFileUtil mFileUtil;
	/**
	 * Selects which snapshot packages folder is cleaned on first launch.
	 */
	private String mSnapshotName;
	/**
	 * Written into the snapshot table on rebuild, or replaced by the tag read from that table when
	 * no rebuild is done.
	 */
	private String mSnapshotTag;
	/**
	 * Copied from initDataModel's argument and cleared on the upgrade path; while false, a
	 * successful handle creation leads to a rebuild.
	 */
	private boolean mDBInitialized;

	/**
	 * A database handler for package service, which will initialize the
	 * database with needed tables.
	 * 
	 * @param domain
	 *            runtime domain
	 * @param dbHelper
	 *            database helper
	 * @param snapshotName
	 *            snapshot name
	 * @param snapshotTag
	 *            snapshot tag
	 * @param fileUtil
	 *            package directory utility
	 */
	public RTPackageDBInitHandler(RTDomain domain, RTPackageDBHelper dbHelper, String snapshotName, String snapshotTag,
			PackageFileUtil fileUtil) {
		super(domain, dbHelper);
		mSnapshotName = snapshotName;
		mSnapshotTag = snapshotTag;
		mFileUtil = fileUtil;
	}

	/**
	 * The helper reports handle creation through one of three callbacks (success, upgrade,
	 * failure). The caller's callback gets an object holding the tag on success, or the failing
	 * result's value on failure.
	 */
	public void initDataModel(boolean firstLaunch, boolean dbInitialized,
			final RTPackageDataModelCallback callback) {
		mDBInitialized = dbInitialized;

		RTICallback cbCreateHandleSuccess = new RTICallback() {
			@Override
			public void onComplete(RTCallResult result) {
				Log.d(TAG,
						"initDataModel() - create database handle callback as success. Import assets packages info into tables.");

				RTICallback cbInitTables = new RTICallback() {
					@Override
					public void onComplete(RTCallResult result) {
						// After a rebuild the reported tag is the current mSnapshotTag, which is
						// the tag just inserted into the snapshot table.
						if (result.mResultName == "success") {
							Log.d(TAG, "initDataModel() - Package service database initial success.");
							JSONObject o = null;
							o = JSONHelper.writeJONObject(o, "tag", mSnapshotTag);
							callback.onSuccess(o);
						} else {
							Log.e(TAG, "initDataModel() - Fetal error: package service database initial failed.");
							callback.onFailure(result.mResultValue);
						}
					}
				};

				RTICallback cbSnapshotTag = new RTICallback() {
					@Override
					public void onComplete(RTCallResult result) {
						if (result.mResultName == "success") {
							String tag = null;
							JSONObject o = null;
							// Only the first row of the "result" array is used. For example,
							// [{"tag":"v1"}] sets mSnapshotTag to "v1" and passes that row to
							// onSuccess; no rows or an empty tag leaves tag null and reports
							// failure.
							if (result.mResultName == "success" && result.mResultValue != null) {
								JSONArray ret = result.mResultValue.optJSONArray("result");
								if (ret != null && ret.length() > 0) {
									o = (JSONObject) ret.opt(0);
									tag = o.optString("tag");
									tag = tag.isEmpty() ? null : tag;
									mSnapshotTag = tag;
								}
							}

							if (null == tag) {
								callback.onFailure(result.mResultValue);
							} else {
								callback.onSuccess(o);
							}
						} else {
							Log.e(TAG, "initDataModel() - Fetal error: failed to get snapshot tag from table");
							callback.onFailure(result.mResultValue);
						}
					}
				};

				// Rebuild when the database isn't marked initialized or on first launch. With
				// firstLaunch false and dbInitialized true, the tag is only read back.
				if (!mDBInitialized || firstLaunch) {
					initDatabaseTables(firstLaunch, cbInitTables);
				} else {
					queryTagFromSnapshot(cbSnapshotTag);
				}
			}
		};

		RTICallback cbCreateHandleUpgrade = new RTICallback() {
			@Override
			public void onComplete(RTCallResult result) {
				Log.d(TAG,
						"initDataModel(): create database handle callback as upgrade. Set mDBInitialized=false as we need to update tables."
								+ "Create a transaction and just commit it.");
				// If the success callback runs after this, the cleared flag makes it rebuild the
				// tables rather than read the tag.
				mDBInitialized = false;

				RTICallback cbUpgradeTransaction = new RTICallback() {
					@Override
					public void onComplete(RTCallResult result) {
						if (result.mResultName == "success") {
							// The "upgrade" transaction is committed at once with no statements
							// and a null callback, so only a failure to begin it reaches the
							// caller.
							String transactionID = result.mResultValue.optString("transactionId");
							RTTTransactionHandle.INTERFACE transactionHandle = mDatabaseHelper
									.getTransactionHandleByID(transactionID);
							mDatabaseHelper.commitTransaction(transactionHandle, null);
						} else {
							Log.e(TAG, "initDataModel() - Fetal error: db handle upgrade transaction failure.");
							callback.onFailure(result.mResultValue);
						}
					}
				};

				mDatabaseHelper.beginTransaction("upgrade", cbUpgradeTransaction);
			}
		};

		RTICallback cbCreateHandleFailure = new RTICallback() {
			@Override
			public void onComplete(RTCallResult result) {
				Log.e(TAG, "initDataModel() - Fetal error: create database handle failure.");
				callback.onFailure(result.mResultValue);
			}
		};

		mDatabaseHelper.createDatabaseHandle(cbCreateHandleSuccess, cbCreateHandleUpgrade, cbCreateHandleFailure);
	}

	/**
	 * Hands the caller exactly one result: either a transaction-begin failure or the outcome of
	 * the final commit or rollback.
	 */
	private void initDatabaseTables(final boolean firstLaunch, final RTICallback callback) {

		RTICallback cbTransactionCreated = new RTICallback() {

			@Override
			public void onComplete(RTCallResult result) {
				if (result.mResultName == "success") {
					String transactionID = result.mResultValue.optString("transactionId");
					final RTTTransactionHandle.INTERFACE transactionHandle = mDatabaseHelper
							.getTransactionHandleByID(transactionID);

					/**
					 * Release/Abort transaction and callback.
					 */
					RTICallback cbTransaction = new RTICallback() {

						@Override
						public void onComplete(RTCallResult result) {
							if (result.mResultName == "success") {
								// The caller's callback goes to commit or rollback, so it is
								// reported through those calls.
								mDatabaseHelper.commitTransaction(transactionHandle, callback);
							} else {
								mDatabaseHelper.rollbackTransaction(transactionHandle, callback);
							}
						}
					};

					/**
					 * Update table with assets packages information
					 */
					RTICallback cbTablesCreated = new RTICallback() {

						@Override
						public void onComplete(RTCallResult result) {
							if (result.mResultName == "success") {
								updateTablesWithAssetPackages(transactionHandle, cbTransaction);
							} else {
								// A failed create skips the asset inserts and goes to the rollback
								// path.
								cbTransaction.onComplete(result);
							}
						}
					};

					/**
					 * Create tables after all tables are removed
					 */
					RTICallback cbTablesRemoved = new RTICallback() {
						@Override
						public void onComplete(RTCallResult result) {
							if (result.mResultName == "success") {
								createSnapshotPackagesSubscribedTables(transactionHandle, cbTablesCreated);
							} else {
								// A failed drop ends the chain in a rollback without creating any
								// table.
								cbTransaction.onComplete(result);
							}
						}
					};

					// Clean package root folder if firstLaunch
					if (firstLaunch) {
						// Folder cleaning runs outside the database transaction, so it runs before
						// the drop and is not undone by a rollback.
						mFileUtil.cleanSnapshotPackagesFolder(mSnapshotName);
					}
					// Every table is dropped first because the plain CREATE TABLE statements that
					// follow would fail on existing tables.
					mDatabaseHelper.removeAllTables(transactionHandle, cbTablesRemoved);
				} else {
					// Create transaction failure.
					Log.e(TAG, "initDatabaseTables(): create transaction handle failure.");
					callback.onComplete(result);
				}
			}

		};

		// Create a transaction for table initialization.
		mDatabaseHelper.beginTransaction(null, cbTransactionCreated);
	}

	private void createSnapshotPackagesSubscribedTables(RTTTransactionHandle.INTERFACE transactionHandle,
			final RTICallback callback) {
		// The snapshot table holds the tag and a partial flag. Packages are keyed by name and
		// version defaults to '0'. Subscribed rows carry a killed flag defaulting to 0.
		final String CREATE_TABLE_SNAPSHOT = "CREATE TABLE snapshot (tag VARCHAR(100), partial INT DEFAULT 0)";
		final String CREATE_TABLE_PACKAGES = "CREATE TABLE packages (name VARCHAR(100) PRIMARY KEY UNIQUE, version VARCHAR(64) NOT NULL DEFAULT '0', type VARCHAR(100), local TEXT, url TEXT)";
		final String CREATE_TABLE_SUBSCRIBED = "CREATE TABLE subscribed (name VARCHAR(100) PRIMARY KEY UNIQUE, killed int DEFAULT 0)";

		/* Individual query callback */
		final RTICallback cbQueries = new RTICallback() {
			// Shared by the packages and subscribed creates. With one callback per query, the
			// caller is called exactly once: on the second success, or on the first failure, after
			// which a lone success can never reach two.
			final int mExpectedCallbacks = 2;
			int mSuccessCallbacks = 0;
			int mFailureCallbacks = 0;

			@Override
			public void onComplete(RTCallResult result) {
				if (result.mResultName == "success") {
					mSuccessCallbacks++;
					if (mExpectedCallbacks == mSuccessCallbacks) {
						callback.onComplete(RTPackageServiceResult.composeSuccessResult());
					}
				} else {
					mFailureCallbacks++;
					if (mFailureCallbacks == 1) {
						callback.onComplete(result);
					}
				}
			}
		};

		/* Snapshot table creation callback: creates packages and subscribed tables */
		RTICallback cbSnapshotCreated = new RTICallback() {

			@Override
			public void onComplete(RTCallResult result) {
				if (result.mResultName == "success") {
					// Both statements are issued without waiting for each other and complete in
					// either order.
					mDatabaseHelper.executeQuery(transactionHandle, CREATE_TABLE_PACKAGES, cbQueries);
					mDatabaseHelper.executeQuery(transactionHandle, CREATE_TABLE_SUBSCRIBED, cbQueries);
				} else {
					Log.e(TAG,
							"createSnapshotPackagesSubscribedTables() : create snapshot table failed. we won't create other tables.");
					callback.onComplete(result);
				}
			}
		};

		// Create the snapshot table first; the other tables follow on success.
		mDatabaseHelper.executeQuery(transactionHandle, CREATE_TABLE_SNAPSHOT, cbSnapshotCreated);
	}

	private void updateTablesWithAssetPackages(RTTTransactionHandle.INTERFACE transactionHandle,
			final RTICallback callback) {
		RTICallback cbTablesUpdated = new RTICallback() {
			@Override
			public void onComplete(RTCallResult result) {
				if (result.mResultName == "success") {
					insertTagIntoSnapshot(transactionHandle, callback);
				} else {
					callback.onComplete(result);
				}
			}
		};

		// A null map means the asset data was invalid. An empty map (no top folders) skips the
		// inserts, but the tag is still inserted.
		Map<String, PackageInfo> packagesInfo = importAssetPackagesInfo();
		if (packagesInfo == null) {
			callback.onComplete(RTPackageServiceResult.composeFailureResult());
		} else {
			updateTablesWithAssetPackagesInfo(transactionHandle, packagesInfo, cbTablesUpdated);
		}
	}

	private void insertTagIntoSnapshot(RTTTransactionHandle.INTERFACE transHandle, RTICallback callback) {
		// The tag is escaped so a quote in it cannot end the SQL literal early.
		String query = "INSERT INTO snapshot (tag) VALUES ('" + escapeSql(mSnapshotTag) + "');";
		mDatabaseHelper.executeQuery(transHandle, query, callback);
	}

	/* Escapes a value for use inside a single-quoted SQL literal. */
	private static String escapeSql(String value) {
		// Doubles each single quote, so "it's" becomes "it''s"; a null value becomes the text
		// null.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Returns a map from package name to info, an empty map when there are no top folders, or null
	 * on any invalid package.
	 */
	private Map<String, PackageInfo> importAssetPackagesInfo() {
		Map<String, PackageInfo> packagesInfo = new HashMap<String, PackageInfo>();

		String[] topFolder = mFileUtil.getAssetsTopPackages();
		Log.d(TAG, "importAssetPackages() - top folder number:" + (null == topFolder ? 0 : topFolder.length));
		// Returning here skips the application package check at the end.
		if (null == topFolder || topFolder.length < 1) {
			return packagesInfo;
		}

		JSONObject jsonFile;
		for (int i = 0; i < topFolder.length; i++) {
			// One missing or unreadable package JSON fails the whole import.
			jsonFile = mFileUtil.loadPackageJsonFile(topFolder[i]);
			if (jsonFile == null) {
				Log.e(TAG, "importAssetPackages() : miss package file - " + topFolder[i]);
				return null;
			}

			PackageInfo pkgInfo = new PackageInfo();
			pkgInfo.mPackageName = jsonFile.optString("name");
			// optString yields "" for a missing key, so {"type":"app"} with no pkg_type gives type
			// "app".
			pkgInfo.mPackageType = jsonFile.optString("pkg_type");
			if (pkgInfo.mPackageType.isEmpty()) {
				pkgInfo.mPackageType = jsonFile.optString("type");
			}
			pkgInfo.mPackageVersion = jsonFile.optString("version");

			// Validates the folder name together with name, type and version in one call. The else
			// branch re-checks each field only to log the first bad one, then fails the import.
			if (PackageInfo.assertPackageInfo(topFolder[i], pkgInfo.mPackageName, pkgInfo.mPackageType,
					pkgInfo.mPackageVersion)) {
				if (PackageInfo.isApplicationPackage(pkgInfo.mPackageType)) {
					if (null != mApplicationPackageName) {
						Log.e(TAG, "importAssetPackages() : multiple application packages found.");
						return null;
					} else {
						mApplicationPackageName = pkgInfo.mPackageName;
					}
				}

				// Keyed by package name, so two folders declaring the same name keep only the
				// later one.
				packagesInfo.put(pkgInfo.mPackageName, pkgInfo);
			} else {
				if (!PackageInfo.assertPackageName(topFolder[i], pkgInfo.mPackageName)) {
					Log.e(TAG, "importAssetPackages() : bad package name - " + pkgInfo.mPackageName);
				} else if (!PackageInfo.assertPackageType(pkgInfo.mPackageType)) {
					Log.e(TAG,
							"importAssetPackages() : bad package type - " + pkgInfo.mPackageName + " - "
									+ pkgInfo.mPackageType);
				} else if (!PackageInfo.assertPackageVersion(pkgInfo.mPackageVersion)) {
					Log.e(TAG,
							"importAssetPackages() : bad package version - " + pkgInfo.mPackageName + " - "
									+ pkgInfo.mPackageVersion);
				}
				return null;
			}
		}

		// Any non-empty asset set needs one application package, since it becomes the subscribed
		// entry.
		if (null == mApplicationPackageName) {
			Log.e(TAG, "importAssetPackages() : miss application package.");
			return null;
		}

		return packagesInfo;
	}

	/**
	 * Update packages table with every asset package and subscribed table with
	 * the application package.
	 * 
	 * @param callback
	 *            return successful if and only if we modify both packages table
	 *            and subscribed table.
	 */
	private void updateTablesWithAssetPackagesInfo(RTTTransactionHandle.INTERFACE transactionHandle,
			Map<String, PackageInfo> packagesInfo, final RTICallback callback) {
		// An empty map counts as success without issuing any insert.
		if (packagesInfo.size() < 1) {
			Log.d(TAG, "updateTablesWithAssetPackagesInfo() : asset packages not exist.");
			callback.onComplete(RTPackageServiceResult.composeSuccessResult());
			return;
		}

		final int nPackages = packagesInfo.size();
		RTICallback cbQuery = new RTICallback() {
			// One insert per package plus the subscribed insert; with 3 packages, success is
			// reported on the 4th success. The first failure is reported once, and later results
			// are ignored.
			int mPackagesNum = nPackages + 1;
			int mRecievedSuccess = 0;
			int mRecievedFailure = 0;

			@Override
			public void onComplete(RTCallResult result) {
				if (result.mResultName == "success") {
					mRecievedSuccess++;
					if (mRecievedSuccess == mPackagesNum) {
						callback.onComplete(RTPackageServiceResult.composeSuccessResult());
					}
				} else {
					mRecievedFailure++;
					if (mRecievedFailure == 1) {
						Log.e(TAG, "updateTablesWithAssetPackagesInfo() - failed to insert package info into table.");
						callback.onComplete(RTPackageServiceResult.composeFailureResult());
					}
				}
			}
		};

		// HashMap iteration order is unspecified, so the package inserts are issued in no fixed
		// order.
		for (Iterator<String> iter = packagesInfo.keySet().iterator(); iter.hasNext();) {
			String pkgName = iter.next();
			PackageInfo pkgInfo = packagesInfo.get(pkgName);

			String query = "INSERT into packages (name, version, type) VALUES " + "('"
					+ escapeSql(pkgInfo.mPackageName) + "', '" + escapeSql(pkgInfo.mPackageVersion) + "', '"
					+ escapeSql(pkgInfo.mPackageType) + "');";
			mDatabaseHelper.executeQuery(transactionHandle, query, cbQuery);
		}

		// Subscribes the application package found during import.
		String query = "INSERT into subscribed (name) VALUES " + "('" + escapeSql(mApplicationPackageName) + "');";
		mDatabaseHelper.executeQuery(transactionHandle, query, cbQuery);
	}
}
