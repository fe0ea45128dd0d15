/*
 * Builds the package service's database-backed data model. The constructor creates one file
 * utility from the application's files folder and assets, and one DB helper for the snapshot. It
 * passes both to the init, update, apply, clean and general handlers, which the getters expose.
 * The other methods build SQL text, run it asynchronously through that same helper and turn the
 * returned rows into results inside callbacks, so every outcome arrives through a callback rather
 * than a return value. reloadCachePackagesInfo swaps the service's in-memory package map;
 * queryPackagesWithFilter chains a filtered packages query and a subscribed-table query, then
 * merges the two into JSON.
 */
package com.yahoo.platform.mobile.crt.service.Package;

import android.content.res.AssetManager;
import android.util.Log;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.RTObject;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTICallback;
import com.yahoo.platform.mobile.crt.service.Package.database.RTPackageDBApplyHandler;
import com.yahoo.platform.mobile.crt.service.Package.database.RTPackageDBCleanHandler;
import com.yahoo.platform.mobile.crt.service.Package.database.RTPackageDBHandler;
import com.yahoo.platform.mobile.crt.service.Package.database.RTPackageDBHelper;
import com.yahoo.platform.mobile.crt.service.Package.database.RTPackageDBInitHandler;
import com.yahoo.platform.mobile.crt.service.Package.database.RTPackageDBUpdateHandler;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RTPackageDataModel extends RTObject {
    @SuppressWarnings("unused")
	private final static String TAG = "RTPackageDataModel";
    @SuppressWarnings("unused")
    final private static String KEY_QUERY_RESULT = "result";

    /**
     * The service whose cached name-to-PackageInfo map reloadCachePackagesInfo replaces.
     */
    private RTPackageService mService;

    private RTPackageDBInitHandler mDBInitHandler = null;
    private RTPackageDBUpdateHandler mDBUpdateHandler = null;
    private RTPackageDBApplyHandler mDBApplyHandler = null;
    private RTPackageDBCleanHandler mDBCleanHandler = null;
    private RTPackageDBHandler mDBHandler;
    /**
     * Shared by every handler and by the queries in this class, so they all run against the same
     * snapshot database.
     */
    private RTPackageDBHelper mDBHelper;
    private PackageFileUtil mFileUtil;

    public RTPackageDataModel(RTDomain domain, RTPackageService service,
            String snapshotName, String snapshotTag) {
        super(domain);

        this.mService = service;

        File appFileFolder = sEnvironment.getApplication().getFilesDir();
        AssetManager assetsMgr = sEnvironment.getApplication().getAssets();
        // This one PackageFileUtil instance is handed to the init, update and clean handlers
        // below.
        mFileUtil = new PackageFileUtil(appFileFolder, assetsMgr);

        // DB worker set.
        mDBHelper = new RTPackageDBHelper(domain, snapshotName);
        mDBHandler = new RTPackageDBHandler(domain, mDBHelper);
        mDBInitHandler = new RTPackageDBInitHandler(domain, mDBHelper, snapshotName, snapshotTag, mFileUtil);
        mDBUpdateHandler = new RTPackageDBUpdateHandler(domain, mDBHelper, snapshotName, mFileUtil);
        mDBApplyHandler = new RTPackageDBApplyHandler(domain, mDBHelper);
        mDBCleanHandler = new RTPackageDBCleanHandler(domain, mDBHelper, mFileUtil);
    }

    public RTPackageDBInitHandler getDBInitHandler() {
        return mDBInitHandler;
    }

    public RTPackageDBUpdateHandler getDBUpdateHandler() {
        return mDBUpdateHandler;
    }

    public RTPackageDBApplyHandler getDBApplyHandler() {
        return mDBApplyHandler;
    }

    public RTPackageDBCleanHandler getDBCleanHandler() {
        return mDBCleanHandler;
    }

    public RTPackageDBHandler getDBHandler() {
        return mDBHandler;
    }

    // Escapes single quotes so a value can be embedded in an SQL string literal.
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Reads every packages row and builds a fresh map keyed by package name. It installs that map
     * on the service and then empties the previous one. onSuccess receives the raw DB result, not
     * the map.
     */
    public void reloadCachePackagesInfo(final RTPackageDataModelCallback callback) {
        String query = "SELECT * FROM packages;";

        RTICallback cbQuery = new RTICallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onComplete(RTCallResult result) {
                // Any result name other than "success" goes to onFailure with the raw result
                // value, and the service map is left as it was.
                if (result.mResultName == "success") {
                    JSONObject dbResult = result.mResultValue;
                    JSONArray rows = dbResult.optJSONArray(KEY_QUERY_RESULT);

                    Map<String, PackageInfo> pkgInfos = new HashMap<String, PackageInfo>();

                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.optJSONObject(i);
                        PackageInfo pkgInfo = new PackageInfo();

                        pkgInfo.mPackageName = row.optString("name");
                        pkgInfo.mPackageType = row.optString("type");
                        pkgInfo.mPackageVersion = row.optString("version");

                        String pkgLocal = row.optString("local");
                        // optString gives "" for both an empty and a missing column, and both are
                        // stored as null. Consumers therefore test for null, not empty.
                        pkgInfo.mPackageLocal = pkgLocal.isEmpty() ? null : pkgLocal;
                        String pkgURL = row.optString("url");
                        pkgInfo.mPackageUrl = pkgURL.isEmpty() ? null : pkgURL;

                        // Keyed by name, so if two rows share a name the later row replaces the
                        // earlier one.
                        pkgInfos.put(pkgInfo.mPackageName, pkgInfo);
                    }

                    // free old packages info.
                    Map<String, PackageInfo> toRemoved;
                    // The old map is fetched before the new one is set and cleared only
                    // afterwards, so the service never holds an emptied map.
                    toRemoved = mService.getPackageInfo();
                    mService.setPackagesInfo(pkgInfos);
                    toRemoved.clear();
                    toRemoved = null;

                    callback.onSuccess(result.mResultValue);
                } else {
                    Log.e(TAG, "reloadCachePackagesInfo() - FATAL ERROR: failed to load package info in cache.");
                    callback.onFailure(result.mResultValue);
                }
            }
        };

        // Returns at once; the cached map changes only when cbQuery runs.
        mDBHelper.queryExistedRows(null, query, cbQuery);
    }

    /**
     * Inserts a subscribed row carrying only the name. The DB detail is dropped: the caller gets
     * either a plain success or ERROR_FAILED_DATABASE_OPERATION.
     */
    public void subscribePackageWithName(final String pkgName, final RTICallback callback) {
        RTICallback cbInsert = new RTICallback() {
            @Override
            public void onComplete(RTCallResult result) {
                if (result.mResultName == "success") {
                    callback.onComplete(RTPackageServiceResult.composeSuccessResult());
                } else {
                    callback.onComplete(RTPackageServiceResult.composeErrorResponse(RTPackageServiceResult.ERROR_FAILED_DATABASE_OPERATION));
                }
            }
        };

        // The name is escaped before it is quoted, e.g. a'b becomes 'a''b'.
        String insertQuery = "INSERT INTO subscribed (name) VALUES ('" + escapeSql(pkgName) + "');";
        mDBHelper.executeQuery(insertQuery, cbInsert);
    }

    /**
     * Deletes every subscribed row with this name and maps the outcome the same way subscribe
     * does.
     */
    public void unsubscribePackageWithName(final String pkgName, final RTICallback callback) {
        RTICallback cbDelete = new RTICallback() {
            @Override
            public void onComplete(RTCallResult result) {
                if (result.mResultName == "success") {
                    callback.onComplete(RTPackageServiceResult.composeSuccessResult());
                } else {
                    callback.onComplete(RTPackageServiceResult.composeErrorResponse(RTPackageServiceResult.ERROR_FAILED_DATABASE_OPERATION));
                }
            }
        };

        String deleteQuery = "DELETE FROM subscribed WHERE name = '" + escapeSql(pkgName) + "';";
        mDBHelper.executeQuery(deleteQuery, cbDelete);
    }

    @SuppressWarnings("unchecked")
    public void queryPackagesWithFilter(final JSONObject args, final RTICallback callback) {
        String filterName = args.has("name") ? args.optString("name") : null;
        String filterType = args.has("type") ? args.optString("type") : null;
        Boolean filterSubscribed = args.has("subscribed") ? args.optBoolean("subscribed") : null;
        Boolean filterKilled = args.has("killed") ? args.optBoolean("killed") : null;
        // The join is used only when subscribed or killed is true. For example,
        // {"subscribed":false} gives "SELECT name, type FROM packages;", which returns all
        // packages.
        boolean needSubscribedTable = (null != filterSubscribed && filterSubscribed) || (null != filterKilled && filterKilled);
        // The joined form aliases its columns so that rows from either form have name and type
        // keys.
        String query = needSubscribedTable ? "SELECT packages.name AS name, packages.type AS type FROM packages, subscribed" : "SELECT name, type FROM packages";
        // With no condition to write, the query selects every package.
        if (null == filterName && null == filterType && !needSubscribedTable) {
            // The else branch is reached only when at least one condition follows, so WHERE is
            // never left empty.
            query += ";";
        } else {
            query += " WHERE ";
        }
        // AND records whether a condition has been written. It places " AND " only between
        // conditions and appends the closing ";" once.
        boolean AND = false;
        if (null != filterName) {
            query += "packages.name = '" + escapeSql(filterName) + "'"; AND = true;
        }
        if (null != filterType) {
            if (AND) query += " AND ";
            query += "packages.type = '" + escapeSql(filterType) + "'"; AND = true;
        }
        if (needSubscribedTable) {
            if (AND) query += " AND ";
            query += "packages.name = subscribed.name"; AND = true;

            // The killed condition is only written when the subscribed table is joined, because it
            // needs the join on packages.name = subscribed.name.
            if (null != filterKilled) {
                if (AND) query += " AND ";
                // Example: {"type":"js","killed":true} gives "... FROM packages, subscribed WHERE
                // packages.type = 'js' AND packages.name = subscribed.name AND subscribed.killed =
                // 1;". subscribed=true with killed=false writes killed = 0.
                query += "subscribed.killed = " + (filterKilled ? "1" : "0"); AND = true;
            }
        }
        if (AND) {
            query += ";";
        }
        Log.d(TAG, "queryPackagesWithFilter() - query:" + query);

        // Filled by cbQueryFilter and read by cbQuerySubscribed. Order is guaranteed because the
        // second query starts only from inside the first callback.
        final List<PackageInfo> pkgInfos = new ArrayList<PackageInfo>();
        // The second stage is declared first so that the first stage's callback can refer to it.
        final RTICallback cbQuerySubscribed = new RTICallback() {
            @Override
            public void onComplete(RTCallResult result) {
                if (result.mResultName == "success") {
                    // Holds name to killed for every subscribed row, whatever the filter was.
                    Map<String, Integer> pkgSubscribed = new HashMap<String, Integer>();
                    JSONObject dbResult = result.mResultValue;
                    if (null != dbResult) {
                        JSONArray rows = dbResult.optJSONArray(KEY_QUERY_RESULT);
                        if (null != rows) {
                            for (int i = 0; i < rows.length(); i++) {
                                JSONObject row = rows.optJSONObject(i);
                                pkgSubscribed.put(row.optString("name"), row.optInt("killed"));
                            }
                        }
                    }

                    JSONArray pkgResult = new JSONArray();
                    for (Iterator<PackageInfo> iter = pkgInfos.iterator(); iter.hasNext(); ) {
                        PackageInfo pkg = iter.next();
                        JSONObject o = null;
                        o = JSONHelper.writeJONObject(o, "name", pkg.mPackageName);
                        o = JSONHelper.writeJONObject(o, "type", pkg.mPackageType);
                        // A package found in subscribed gets subscribed 1 and its stored killed
                        // value; any other package gets 0 for both. Output order follows the first
                        // query's rows.
                        if (pkgSubscribed.containsKey(pkg.mPackageName)) {
                            o = JSONHelper.writeJONObject(o, "subscribed", 1);
                            o = JSONHelper.writeJONObject(o, "killed", pkgSubscribed.get(pkg.mPackageName).intValue());
                        } else {
                            o = JSONHelper.writeJONObject(o, "subscribed", 0);
                            o = JSONHelper.writeJONObject(o, "killed", 0);
                        }
                        pkgResult.put(o);
                    }

                    // Send result to caller.
                    JSONObject value = null;
                    value = JSONHelper.writeJONObject(value, "packages", pkgResult);
                    Log.d(TAG, "queryPackagesWithFilter() - value:" + value.toString());

                    // The result shape is
                    // {"packages":[{"name","type","subscribed","killed"},...]}.
                    callback.onComplete(RTPackageServiceResult.composeSuccessResult(value));
                } else {
                    Log.e(TAG, "queryPackagesWithFilter() - query subscribed packages failure.");
                    // Unlike subscribe, a failure here passes the DB's own result through
                    // unchanged.
                    callback.onComplete(result);
                }
            }
        };

        RTICallback cbQueryFilter = new RTICallback() {
            @Override
            public void onComplete(RTCallResult result) {
                if (result.mResultName == "success") {
                    JSONObject dbResult = result.mResultValue;
                    boolean hasRows = false;
                    if (null != dbResult) {
                        JSONArray rows = dbResult.optJSONArray(KEY_QUERY_RESULT);
                        if (null != rows && rows.length() > 0) {
                            hasRows = true;
                            for (int i = 0; i < rows.length(); i++) {
                                JSONObject row = rows.optJSONObject(i);
                                PackageInfo pkg = new PackageInfo();
                                pkg.mPackageName = row.optString("name");
                                pkg.mPackageType = row.optString("type");
                                pkgInfos.add(pkg);
                            }
                        }
                    }

                    // An empty or missing row set skips the second query and answers
                    // {"packages":[]} at once.
                    if (hasRows) {
                        String subscribedQuery = "SELECT * FROM subscribed;";
                        mDBHelper.executeQuery(subscribedQuery, cbQuerySubscribed);
                    } else {
                        Log.d(TAG, "queryPackagesWithFilter() - query packages with filters empty result.");
                        JSONObject value = null;
                        value = JSONHelper.writeJONObject(value, "packages", new JSONArray());
                        callback.onComplete(RTPackageServiceResult.composeSuccessResult(value));
                    }
                } else {
                    Log.e(TAG, "queryPackagesWithFilter() - query packages with filters failure.");
                    callback.onComplete(result);
                }
            }
        };

        // Starts the chain; the caller's callback is invoked from the callback of the first or the
        // second query.
        mDBHelper.executeQuery(query, cbQueryFilter);
    }
}
