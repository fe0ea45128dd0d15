/*
 * Applies the queued package transactions to the package database as a single asynchronous chain
 * of callbacks. applyPendingUpdates reads the unfinished, non-skipped transactions, opens a
 * database transaction, checks whether any transaction was skipped, runs each transaction's
 * insert/update/delete commands and tag updates, commits, and then reads the snapshot tag. Nested
 * RTICallback objects carry control from step to step, and they share one transaction handle and
 * one result holder. The counting callbacks merge many concurrent statement results into one
 * added/deleted/updated report. A failure along the chain rolls the transaction back or is passed
 * straight to the caller.
 */
package com.yahoo.platform.mobile.crt.service.Package.database;

import android.util.Log;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.kernel.RTCallResult;
import com.yahoo.platform.mobile.crt.kernel.RTICallback;
import com.yahoo.platform.mobile.crt.service.IDL.RTTTransactionHandle;
import com.yahoo.platform.mobile.crt.service.Package.PackageInfo;
import com.yahoo.platform.mobile.crt.service.Package.RTPackageDataModelCallback;
import com.yahoo.platform.mobile.crt.service.Package.RTPackageServiceResult;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies pending package transactions to the package database
 */
public class RTPackageDBApplyHandler extends RTPackageDBHandler
{
    private static final String TAG = "RTPackageDBApplyHandler";

    /**
     * Constructor
     *
     * @param rt            - runtime domain object
     * @param dbHelper      - Package Database helper
     */
    public RTPackageDBApplyHandler(RTDomain rt, RTPackageDBHelper dbHelper)
    {
        super(rt, dbHelper);
    }

    //======================================================================
    // Package Data Model Task Executor
    //======================================================================
    /**
     * Apply all the pending transactions to package database
     *
     * @param callback  - operation result callback
     */
    public void applyPendingUpdates(final RTPackageDataModelCallback callback)
    {
        // Collects the key/value pairs "result" and then "tag" as the chain proceeds; on success
        // they replace the final call result before the caller's onSuccess runs, and any
        // non-success outcome becomes onFailure.
        final RTPackageCallbackWithValue cbResult = new RTPackageCallbackWithValue(callback);

        RTICallback cbUnfinishedTransaction = new RTICallback() {
            @Override
            public void onComplete(RTCallResult cr) {
                // Stays false unless the query succeeded and returned at least one row, and that
                // decides whether the empty report below is sent.
                boolean hasRows = false;

                if (cr.mResultName == "success") {
                    final JSONObject dbResult = cr.mResultValue;
                    if (null != dbResult) {
                        final JSONArray rows = dbResult.optJSONArray("result");
                        if (null != rows && rows.length() > 0) {
                            hasRows = true;

                            // Each step runs only from the completion of the one before: begin,
                            // skipped check, execute, commit, tag query. The callbacks are
                            // therefore declared innermost-first and started from the bottom.
                            RTICallback cbBeginTransaction = new RTICallback() {
                                @Override
                                public void onComplete(RTCallResult cr) {
                                    if (cr.mResultName == "success") {
                                        final String transactionID = cr.mResultValue.optString("transactionId");
                                        // The handle is captured by every later callback so that
                                        // all statements of this batch, as well as the commit or
                                        // rollback, run inside the same database transaction.
                                        final RTTTransactionHandle.INTERFACE handle = mDatabaseHelper.getTransactionHandleByID(transactionID);

                                        RTICallback cbQueryTag = new RTICallback() {
                                            @Override
                                            public void onComplete(RTCallResult cr) {
                                                if (cr.mResultName == "success") {
                                                    // Only the first row's tag is used. An empty tag is
                                                    // not stored, so the final success value then holds
                                                    // only "result".
                                                    JSONArray ret = cr.mResultValue.optJSONArray("result");
                                                    if (ret != null && ret.length() > 0) {
                                                        JSONObject o = (JSONObject) ret.opt(0);
                                                        String tag = o.optString("tag");
                                                        if (!tag.isEmpty()) {
                                                            cbResult.setKeyValue("tag", tag);
                                                        }
                                                    }

                                                    // On success the caller gets {"result": {added,
                                                    // deleted, updated}, "tag": tag}, because cbResult
                                                    // swaps in its collected value for the query's own
                                                    // result.
                                                    cbResult.onComplete(cr);
                                                } else {
                                                    cbResult.onComplete(cr);
                                                }
                                            }
                                        };

                                        RTICallback cbTransactionComplete = new RTICallback() {
                                            @Override
                                            public void onComplete(RTCallResult cr) {
                                                if (cr.mResultName == "success") {
                                                    // Keeps the merged added/deleted/updated report here
                                                    // before committing, because the commit and the tag
                                                    // query produce results of their own that would
                                                    // otherwise be what reaches the caller.
                                                    cbResult.setKeyValue("result", cr.mResultValue);

                                                    commitPendingUpdates(handle, new RTICallback() {
                                                        @Override
                                                        public void onComplete(RTCallResult cr) {
                                                            if (cr.mResultName == "success") {
                                                                // The tag is read only after the commit succeeds, so
                                                                // it reflects the tag written by this batch's
                                                                // updateTagOfSnapshot calls.
                                                                queryTagFromSnapshot(cbQueryTag);
                                                            } else {
                                                                cbResult.onComplete(cr);
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    // Any failure while executing discards this batch's
                                                    // changes. The outcome of the rollback itself is
                                                    // then handed to the caller through cbResult.
                                                    mDatabaseHelper.rollbackTransaction(handle, cbResult);
                                                }
                                            }
                                        };

                                        RTICallback cbHaveSkippedTransaction = new RTICallback() {
                                            @Override
                                            public void onComplete(RTCallResult cr) {
                                                // Only a success result counts as "some transaction
                                                // was skipped"; an error from the check is treated
                                                // the same as finding none.
                                                boolean haveSkipped = false;
                                                if (cr.mResultName == "success") {
                                                    haveSkipped = true;
                                                }

                                                // rows is the list of transactions from the first
                                                // query, captured from the enclosing scope. It is
                                                // not the command rows, which are fetched later for
                                                // each transaction.
                                                executePendingTransactions(handle, rows, haveSkipped, cbTransactionComplete);
                                             }
                                        };

                                        haveSkippedTransactions(handle,cbHaveSkippedTransaction);
                                    } else {
                                        cbResult.onComplete(cr);
                                    }
                                }
                            };

                            // No existing handle is passed here; the id of the new transaction
                            // comes back in the "transactionId" field of the result.
                            mDatabaseHelper.beginTransaction(null, cbBeginTransaction);
                        }
                    }
                }

                if (!hasRows) {
                    JSONObject value = null;
                    value = JSONHelper.writeJONObject(value, "added", new JSONArray());
                    value = JSONHelper.writeJONObject(value, "deleted", new JSONArray());
                    value = JSONHelper.writeJONObject(value, "updated", new JSONArray());

                    // This report has the bare {added, deleted, updated} shape, with no "result"
                    // or "tag" wrapper, unlike the full path through cbResult.
                    callback.onSuccess(value);
                }
            }
        };

        // Starts the whole chain. Nothing else runs until this query completes.
        queryUnfinishedNotSkippedTransactions(cbUnfinishedTransaction);
    }

    //======================================================================
    // Package Data Model DB Operations
    //======================================================================
    /**
     * Escape a value for use inside a single-quoted SQL literal
     *
     * @param value     - raw value
     */
    private static String escapeSqlString(String value)
    {
        // Doubles each single quote, so it's becomes it''s and stays inside the quoted SQL
        // literal. A null value becomes the text "null".
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Set partial flag to snapshot table
     *
     * @param callback      - operation result callback
     */
    private void setSnapshotPartialUpdate(RTTTransactionHandle.INTERFACE transHandle, RTICallback callback)
    {
        // Has no WHERE clause, so every snapshot row is flagged.
        String query = "UPDATE snapshot SET partial = 1;";
        mDatabaseHelper.executeQuery(transHandle, query, callback);
    }

    /**
     * Update the tag of the snapshot
     *
     * @param tag       - tag of the root package
     * @param callback  - operation result callback
     */
    private void updateTagOfSnapshot(RTTTransactionHandle.INTERFACE transHandle, String tag, RTICallback callback)
    {
        // Writing a tag also clears the partial flag. For this reason setSnapshotPartialUpdate
        // must run after all tag updates when transactions were skipped.
        String query = "UPDATE snapshot SET tag = '"+escapeSqlString(tag)+"', partial = 0;";
        mDatabaseHelper.executeQuery(transHandle, query, callback);
    }

    /**
     * Commit all the changes of current transaction
     *
     * @param handle    - transaction handle
     * @param callback  - operation result callback
     */
    private void commitPendingUpdates(final RTTTransactionHandle.INTERFACE handle, final RTICallback callback)
    {
        RTICallback cbQueryAppPackage = new RTICallback() {
            @Override
            public void onComplete(RTCallResult cr) {
                if (cr.mResultName == "success") {
                    JSONArray value = cr.mResultValue.optJSONArray("result");
                    JSONObject o = null;
                    // For example, a result of [{"name":"app1","type":"application"}] yields
                    // {"result":"app1"}. With no application row the success value is null.
                    if (value.length() > 0) {
                        String appName = value.optJSONObject(0).optString("name");
                        o = JSONHelper.writeJONObject(o, "result", appName);
                    }

                    callback.onComplete(RTPackageServiceResult.composeSuccessResult(o));
                } else {
                    Log.e(TAG, "commitPendingUpdates() - failed to query application package on COMMIT.");
                    callback.onComplete(cr);
                }
            }
        };

        RTICallback cbCommit = new RTICallback() {
            @Override
            public void onComplete(RTCallResult cr) {
                if (cr.mResultName == "success") {
                    // This query runs without the handle because the transaction has already been
                    // committed at this point.
                    String query = "SELECT name, type FROM packages WHERE packages.type = 'application';";
                    mDatabaseHelper.executeQuery(query, cbQueryAppPackage);
                } else {
                    Log.e(TAG, "commitPendingUpdates() - failed to commit pending updates.");
                    // The caller gets the rollback's outcome, not the failed commit result.
                    mDatabaseHelper.rollbackTransaction(handle, callback);
                }
            }
        };

        mDatabaseHelper.commitTransaction(handle, cbCommit);
    }

    /**
     * Execute all the left pending transactions
     *
     * @param handle    - transaction handle
     * @param rows      - pending transactions
     * @param skipped   - whether skipped transactions exist; if so the snapshot is marked as partial
     * @param callback  - Pending transactions complete callback
     */
    private void executePendingTransactions(final RTTTransactionHandle.INTERFACE handle, final JSONArray rows, final boolean skipped, final RTICallback callback)
    {
        // With no transactions the caller sees success at once and no statement is issued.
        if (null == rows || rows.length() < 1) {
            callback.onComplete(RTPackageServiceResult.composeSuccessResult());
            return;
        }

        // Used only when transactions were skipped: it keeps the merged report and puts it in
        // place of the result of the partial-flag update.
        final RTCallbackWithValue cbResult = new RTCallbackWithValue(callback);

        RTICallback cbExecuted = new RTICallback() {
            @Override
            public void onComplete(RTCallResult cr) {
                if (cr.mResultName == "success") {
                    // cbExecuted fires only after every counted tag update and command set has
                    // finished. Setting partial = 1 here therefore overrides the partial = 0
                    // written by updateTagOfSnapshot.
                    if (skipped) {
                        cbResult.setResultValue(cr.mResultValue);
                        setSnapshotPartialUpdate(handle, cbResult);
                    } else {
                        callback.onComplete(cr);
                    }
                } else {
                    callback.onComplete(cr);
                }
            }
        };

        // A single counter is shared by all tag updates and all per-transaction command runs in
        // the loop below. It reports to cbExecuted once the number of successes equals the number
        // of calls counted.
        final RTExecuteTransactionCallback cbExecutePendingUpdates = new RTExecuteTransactionCallback(cbExecuted);
        RTICallback cbQueryUnfinishedUpdates = new RTICallback() {
            @Override
            public void onComplete(RTCallResult cr) {
                if (cr.mResultName == "success") {
                    final JSONObject dbResult = cr.mResultValue;
                    boolean hasRows = false;

                    if (null != dbResult) {
                        // Shadows the transaction list; these are the command rows of one
                        // transaction.
                        final JSONArray rows = dbResult.optJSONArray("result");
                        if (null != rows && rows.length() > 0) {
                            hasRows = true;
                            executePendingCommands(handle, rows, cbExecutePendingUpdates);
                        }
                    }

                    if (!hasRows) {
                        // A transaction with no pending commands still counts as one success, so
                        // the expected count can be reached.
                        cbExecutePendingUpdates.onComplete(RTPackageServiceResult.composeSuccessResult());
                    }
                } else {
                    cbExecutePendingUpdates.onComplete(cr);
                }
            }
        };

        // Example: with skipped true, transaction 1 has tag "t1" and depends "", and transaction 2
        // has depends "all". The expected count becomes 2 (the tag update plus the command query
        // of transaction 1), and transaction 2's commands are not run.
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            int tid = row.optInt("tid");
            String depends = row.optString("depends");
            boolean isDependsAll = depends.equals("all");
            String tag = row.optString("tag");

            if (!tag.isEmpty()) {
                // The count is raised before the call is issued so that its completion is already
                // expected.
                cbExecutePendingUpdates.increaseExpectedCallback();
                updateTagOfSnapshot(handle, tag, cbExecutePendingUpdates);
            }

            // Equivalent to !isDependsAll || !skipped. A transaction that depends on "all" is
            // executed only when nothing was skipped.
            if (!isDependsAll || (isDependsAll && !skipped)) {
                cbExecutePendingUpdates.increaseExpectedCallback();
                queryUnfinishedUpdatesForTransaction(handle, tid, true, cbQueryUnfinishedUpdates);
            }
        }
    }

    /**
     * Query if we have skipped any transactions
     *
     * @param handle    - transaction handle
     * @param callback  - operation result callback
     */
    private void haveSkippedTransactions(RTTTransactionHandle.INTERFACE handle, RTICallback callback)
    {
        // LIMIT 1 is enough because only the existence of a skipped transaction is needed.
        String query = "SELECT * FROM transactions WHERE skipped = 1 LIMIT 1;";
        mDatabaseHelper.queryExistedRows(handle, query, callback);
    }

    /**
     * Execute all the left pending commands
     *
     * @param handle    - transaction handle
     * @param rows      - pending commands
     * @param callback  - operation result callback
     */
    private void executePendingCommands(final RTTTransactionHandle.INTERFACE handle, final JSONArray rows, final RTICallback callback)
    {
        if (null == rows || rows.length() < 1)  {
            callback.onComplete(RTPackageServiceResult.composeSuccessResult());
            return;
        }

        // Expects exactly one completion per command row. On success it delivers {"result":
        // [...]}, an array of the {command, name} objects from each command. Only the first
        // failure is forwarded and later failures are dropped.
        RTICallback cbExecutePendingCommands = new RTICallback() {
            int expectCallback = rows.length();
            int successCallback = 0;
            int failureCallback = 0;
            JSONObject value = null;
            JSONArray array = new JSONArray();
            @Override
            public void onComplete(RTCallResult cr) {
                if (cr.mResultName == "success") {
                    successCallback++;
                    array.put(cr.mResultValue);
                    // The array order follows completion order, which may differ from the order of
                    // the rows.
                    if (successCallback == expectCallback) {
                        value = JSONHelper.writeJONObject(value, "result", array);
                        cr.mResultValue = value;
                        callback.onComplete(cr);
                    }
                } else {
                    failureCallback++;
                    if (failureCallback == 1) {
                        callback.onComplete(cr);
                    }
                }
            }
        };

        // Every row issues one call into cbExecutePendingCommands, including unknown command
        // types, so expectCallback matches rows.length().
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            PackageInfo pkgInfo = new PackageInfo();
            int commandType = row.optInt("command");
            pkgInfo.mPackageName = row.optString("name");

            // 0: insert, 1: update, 2: delete
            switch (commandType) {
                case PACKAGE_UPDATE_COMMAND_INSERT:
                    pkgInfo.mPackageType = row.optString("type");
                    pkgInfo.mPackageVersion = row.optString("version");
                    pkgInfo.mPackageLocal = row.optString("local");
                    pkgInfo.mPackageUrl = row.optString("url");

                    insertPackageWithCommand(handle, pkgInfo, cbExecutePendingCommands);
                    break;
                case PACKAGE_UPDATE_COMMAND_UPDATE:
                    pkgInfo.mPackageType = row.optString("type");
                    pkgInfo.mPackageVersion = row.optString("version");
                    pkgInfo.mPackageLocal = row.optString("local");
                    pkgInfo.mPackageUrl = row.optString("url");

                    updatePackageWithCommand(handle, pkgInfo, cbExecutePendingCommands);
                    break;
                case PACKAGE_UPDATE_COMMAND_DELETE:
                    deletePackageWithName(handle, pkgInfo.mPackageName, cbExecutePendingCommands);
                    break;
                default:
                    // An unknown command type counts as a failure, so this transaction's command
                    // set reports an error.
                    cbExecutePendingCommands.onComplete(RTPackageServiceResult.composeErrorResponse(RTPackageServiceResult.ERROR_UNEXPECTED_UPDATE_COMMAND));
                    break;
            }
        }
    }

    //======================================================================
    // Package Data Model DML Operations
    //======================================================================
    /**
     * Insert new package
     *
     * @param handle    - transaction handle
     * @param pkg       - package info
     * @param callback  - operation result callback
     */
    private void insertPackageWithCommand(RTTTransactionHandle.INTERFACE handle, final PackageInfo pkg, final RTICallback callback)
    {
        RTICallback cbExecuted = new RTICallback() {
            @Override
            public void onComplete(RTCallResult cr) {
                if (cr.mResultName == "success") {
                    JSONObject value = null;
                    // RTExecuteTransactionCallback reads this {command, name} pair to sort the
                    // package name into the added list.
                    value = JSONHelper.writeJONObject(value, "command", PACKAGE_UPDATE_COMMAND_INSERT);
                    value = JSONHelper.writeJONObject(value, "name", pkg.mPackageName);
                    cr.mResultValue = value;

                    callback.onComplete(cr);
                } else {
                    callback.onComplete(cr);
                }

            }
        };

        // Every value is escaped because package fields come from stored transaction rows and may
        // contain single quotes.
        String query = "INSERT INTO packages (name, version, type, local, url) VALUES ('"+escapeSqlString(pkg.mPackageName)+"', '"+escapeSqlString(pkg.mPackageVersion)+"', '"+escapeSqlString(pkg.mPackageType)+"', '"+escapeSqlString(pkg.mPackageLocal)+"', '"+escapeSqlString(pkg.mPackageUrl)+"');";
        mDatabaseHelper.executeQuery(handle, query, cbExecuted);
    }

    /**
     * Update changed package
     *
     * @param handle    - transaction handle
     * @param pkg       - package info
     * @param callback  - operation result callback
     */
    private void updatePackageWithCommand(RTTTransactionHandle.INTERFACE handle, final PackageInfo pkg, final RTICallback callback)
    {
        RTICallback cbExecuted = new RTICallback() {
            @Override
            public void onComplete(RTCallResult cr) {
                if (cr.mResultName == "success") {
                    JSONObject value = null;
                    // Marks this package for the updated list of the final report.
                    value = JSONHelper.writeJONObject(value, "command", PACKAGE_UPDATE_COMMAND_UPDATE);
                    value = JSONHelper.writeJONObject(value, "name", pkg.mPackageName);
                    cr.mResultValue = value;

                    callback.onComplete(cr);
                } else {
                    callback.onComplete(cr);
                }
            }
        };

        String query;
        // When the type is null the type column keeps its stored value and only version, local and
        // url change.
        if (null != pkg.mPackageType) {
            query = "UPDATE packages SET version = '"+escapeSqlString(pkg.mPackageVersion)+"', type = '"+escapeSqlString(pkg.mPackageType)+"', local = '"+escapeSqlString(pkg.mPackageLocal)+"', url = '"+escapeSqlString(pkg.mPackageUrl)+"' WHERE name = '"+escapeSqlString(pkg.mPackageName)+"';";
        } else {
            query = "UPDATE packages SET version = '"+escapeSqlString(pkg.mPackageVersion)+"', local = '"+escapeSqlString(pkg.mPackageLocal)+"', url = '"+escapeSqlString(pkg.mPackageUrl)+"' WHERE name = '"+escapeSqlString(pkg.mPackageName)+"';";
        }
        mDatabaseHelper.executeQuery(handle, query, cbExecuted);
    }

    /**
     * Delete package
     *
     * @param handle    - transaction handle
     * @param pkgName   - package name
     * @param callback  - operation result callback
     */
    private void deletePackageWithName(RTTTransactionHandle.INTERFACE handle, final String pkgName, final RTICallback callback)
    {
        RTICallback cbExecuted = new RTICallback() {
            @Override
            public void onComplete(RTCallResult cr) {
                if (cr.mResultName == "success") {

                    JSONObject value = null;
                    // Marks this package for the deleted list of the final report.
                    value = JSONHelper.writeJONObject(value, "command", PACKAGE_UPDATE_COMMAND_DELETE);
                    value = JSONHelper.writeJONObject(value, "name", pkgName);
                    cr.mResultValue = value;

                    callback.onComplete(cr);
                } else {
                    callback.onComplete(cr);
                }
            }
        };

        // Deletes by name alone, so every row with that name is removed.
        String query = "DELETE FROM packages WHERE name = '"+escapeSqlString(pkgName)+"';";
        mDatabaseHelper.executeQuery(handle, query, cbExecuted);
    }

    //======================================================================
    // Internal Classes
    //======================================================================
    /**
     * Internal class wrapper of RTCallback object
     *
     * @param mValue        - result value
     * @param mCallback     - asynchronous callback
     */
    private class RTCallbackWithValue implements RTICallback {
        /**
         * While null, the wrapper passes results through unchanged. Once it is set, the value
         * replaces the result on both success and failure.
         */
        JSONObject mValue = null;
        RTICallback mCallback;

        public RTCallbackWithValue(RTICallback callback) {
            mCallback = callback;
        }

        public void setResultValue(JSONObject v) {
            mValue = v;
        }

        public void onComplete(RTCallResult cr) {
            if (mValue != null) {
                cr.mResultValue = mValue;
            }

            mCallback.onComplete(cr);
        }
    }

    /**
     * Adapts an RTICallback result to the caller's RTPackageDataModelCallback. A collected value,
     * when present, replaces the success result, while a failure passes its own value to
     * onFailure.
     */
    private class RTPackageCallbackWithValue implements RTICallback {

        JSONObject mValue = null;
        RTPackageDataModelCallback mCallback;

        public RTPackageCallbackWithValue(RTPackageDataModelCallback callback) {
            mCallback = callback;
            mValue = null;
        }

        public void setKeyValue(String key, Object value) {
            // Repeated calls add keys to the same object, so "result" and "tag" end up side by
            // side.
            mValue = JSONHelper.writeJONObject(mValue, key, value);
        }

        @Override
        public void onComplete(RTCallResult cr) {
            if (cr.mResultName == "success") {
                if (mValue != null) {
                    cr.mResultValue = mValue;
                }
                mCallback.onSuccess(cr.mResultValue);
            } else {
                mCallback.onFailure(cr.mResultValue);
            }
        }
    }

    /**
     * Internal class implementation of `RTICallback` interface
     *
     * @param expectCallback    - total callbacks
     * @param successCallback   - success callbacks
     * @param failureCallback   - failure callbacks
     * @param mValue            - callback result value
     * @param mAdded            - JSONArray to store added packages
     * @param mUpdated          - JSONArray to store updated packages
     * @param mDeleted          - JSONArray to store deleted packages
     */
    private class RTExecuteTransactionCallback implements RTICallback {
        /**
         * expectCallback is raised by the caller, once per issued call. successCallback is
         * compared with it to detect the last completion, and failureCallback ensures that only
         * the first failure is forwarded.
         */
        int expectCallback = 0;
        int successCallback = 0;
        int failureCallback = 0;
        RTICallback mCallback;
        JSONObject mValue = null;
        JSONArray mAdded = new JSONArray();
        JSONArray mUpdated = new JSONArray();
        JSONArray mDeleted = new JSONArray();

        public RTExecuteTransactionCallback(RTICallback callback) {
            mCallback = callback;
        }

        public void increaseExpectedCallback() {
            expectCallback++;
        }

        @Override
        public void onComplete(RTCallResult cr) {
            // Example: results [{command: insert, name: "a"}, {command: delete, name: "b"}] add
            // "a" to mAdded and "b" to mDeleted.
            if (cr.mResultName == "success") {
                successCallback++;

                if (cr.mResultValue != null) {
                    JSONArray results = cr.mResultValue.optJSONArray("result");
                    if (null != results) {
                        for(int i = 0; i < results.length(); i++) {
                            String pkgName = results.optJSONObject(i).optString("name");
                            int cmdType = results.optJSONObject(i).optInt("command");

                            switch(cmdType)
                            {
                                case PACKAGE_UPDATE_COMMAND_INSERT:
                                    mAdded.put(pkgName);
                                    break;
                                case PACKAGE_UPDATE_COMMAND_UPDATE:
                                    mUpdated.put(pkgName);
                                    break;
                                case PACKAGE_UPDATE_COMMAND_DELETE:
                                    mDeleted.put(pkgName);
                                    break;
                                default:
                                    // An unknown command reports an error at once and stops
                                    // reading the rest of the array. The success count has already
                                    // been raised for this call.
                                    mCallback.onComplete(RTPackageServiceResult.composeErrorResponse(RTPackageServiceResult.ERROR_UNEXPECTED_UPDATE_COMMAND));
                                    return;
                            }
                        }
                    }
                }

                // The merged lists are written only on the last expected success. Results from tag
                // updates add nothing unless they carry a "result" array.
                if (successCallback == expectCallback) {
                    mValue = JSONHelper.writeJONObject(mValue, "added", mAdded);
                    mValue = JSONHelper.writeJONObject(mValue, "deleted", mDeleted);
                    mValue = JSONHelper.writeJONObject(mValue, "updated", mUpdated);
                    cr.mResultValue = mValue;

                    mCallback.onComplete(cr);
                }
            } else {
                // The first failure is sent to the caller at once. Later failures are only
                // counted, so the caller hears about failure once.
                failureCallback++;
                if (failureCallback == 1) {
                    mCallback.onComplete(cr);
                }
            }
        }
    }
}
