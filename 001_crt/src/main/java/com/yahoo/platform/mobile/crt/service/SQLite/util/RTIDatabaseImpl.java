/*
 * Runs SQL against one Android SQLiteDatabase through a single first-in, first-out queue of
 * request nodes. Each node holds either one statement or one transaction's list of statements.
 * Every public call posts an RTTask through asyncExecute; the task checks mState, appends a node
 * or request to mReqQueue and calls handleQuery. handleQuery sends each statement, by its
 * DatabaseUtils type, to doSelect, doUpdate, doDDL or endTransaction, and each answers through the
 * request's callback. RTITransactionImpl keeps one node per open transaction in mTransactionMap,
 * and cursors handed out are tracked in mCursorMap so closing the database closes them too.
 */
package com.yahoo.platform.mobile.crt.service.SQLite.util;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.yahoo.platform.mobile.crt.RTAtomic;
import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.service.SQLite.RTICursor;
import com.yahoo.platform.mobile.crt.service.SQLite.RTICursorCallback;
import com.yahoo.platform.mobile.crt.service.SQLite.RTIDatabase;
import com.yahoo.platform.mobile.crt.service.SQLite.RTIQueryCallback;
import com.yahoo.platform.mobile.crt.service.SQLite.RTITransaction;
import com.yahoo.platform.mobile.crt.service.SQLite.RTSQLiteError;
import com.yahoo.platform.mobile.crt.service.SQLite.RTSQLiteService;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class RTIDatabaseImpl extends QueryExecutor implements RTIDatabase {
    private static final String TAG = "RTIDatabaseImpl";
    /**
     * Delay passed to asyncExecuteDelay before handleQuery is tried again after a step reported
     * that it could not run.
     */
    private static final long RETRY_QUERY_TIMER = 1000; // one second
    @RTAtomic
    private SQLiteDatabase mDatabase;
    /**
     * needUpgrade() reads this directly rather than through a posted task; the field is volatile
     * so that read sees the latest write from upgradeVersion().
     */
    @RTAtomic
    private volatile boolean mNeedUpgrade;
    /**
     * Version written by upgradeVersion() while mNeedUpgrade is set.
     */
    private int mVersion;
    /**
     * Only close() changes this, to STATE_INVLIAD; after that, executeQuery and getCursor calls
     * are answered with ERR_DB_NOT_OPEN instead of being queued.
     */
    private RTSQLiteService.DBState mState = RTSQLiteService.DBState.STATE_IDLE;
    /**
     * Nodes in arrival order; a node or request is removed only after it has been answered, so one
     * that hit a lock stays in place for the retry.
     */
    private List<QueryQueueNode> mReqQueue;
    /**
     * Open transaction mapped to its queued node. Commit, rollback and close remove the entry, so
     * a later request on the same transaction object starts a new node.
     */
    private HashMap<RTITransaction, QueryQueueNode> mTransactionMap;
    /**
     * Cursors given out by doSelect, kept so close() can close any that are still open.
     */
    private HashMap<RTICursor, Cursor> mCursorMap;

    /**
     * Holds either a single request in req or one transaction's ordered requests in transaction;
     * handleQuery checks req first.
     */
    private class QueryQueueNode {
        QueryReq req; // for query
        List<QueryReq> transaction; // for Transaction
        private boolean isInitialized = false;

        QueryQueueNode(QueryReq req) {
            this.req = req;
        }

        QueryQueueNode(List<QueryReq> list) {
            this.transaction = list;
        }

        /**
         * Begins the database transaction only when a transaction node reaches the head, so its
         * lock is taken when its turn comes. A single-request node is ready at once. On a locked
         * database isInitialized stays false, handleQuery schedules a retry, and the next call
         * tries to begin again.
         */
        boolean init() {
            if (!isInitialized) {
                if (this.transaction != null) {
                    try {
                        mDatabase.beginTransactionNonExclusive();
                        isInitialized = true;
                    } catch (SQLiteDatabaseLockedException e) {
                        Log.e(TAG, "beginTransaction() exception, e = " + e + ", mDatabase = " + mDatabase);
                    }
                } else {
                    isInitialized = true;
                }
            }

            return isInitialized;
        }

        /**
         * Every pending request in the node gets ERR_QUERY_CANCELLED, and requests are removed as
         * they are answered, so each callback is called at most once. A transaction the node began
         * is ended without success, so what was not committed rolls back.
         */
        void clear() {
            JSONObject err = RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_QUERY_CANCELLED);
            if (req != null) {
                req.callback.onCompleted(null, err);
            } else if (transaction != null) {
                QueryReq req = null;
                while (!transaction.isEmpty() && (req = transaction.remove(0)) != null) { // should not be null
                    req.callback.onCompleted(null, err);
                }

                // The check keeps a node that never began, or whose transaction already ended,
                // from calling endTransaction.
                if (isInitialized && mDatabase.inTransaction()) {
                    mDatabase.endTransaction();
                    isInitialized = false;
                }
            }
        }
    }

    /**
     * needUpgrade and version are only stored here; the version is written to the database later
     * by upgradeVersion().
     */
    public RTIDatabaseImpl(SQLiteDatabase database, boolean needUpgrade, int version) {
        super();
        mDatabase = database;
        mNeedUpgrade = needUpgrade;
        mVersion = version;
        mReqQueue = new ArrayList<QueryQueueNode>();
        mTransactionMap = new HashMap<RTITransaction, QueryQueueNode>();
        mCursorMap = new HashMap<RTICursor, Cursor>();
    }

    @Override
    public boolean needUpgrade() {
        return mNeedUpgrade;
    }

    @Override
    public void upgradeVersion() {
        // The flag guards the write, so calling this again after an upgrade does nothing.
        if (mNeedUpgrade) {
            mDatabase.setVersion(mVersion);
            mNeedUpgrade = false;
        }
    }

    @Override
    public void executeQuery(final String sql, final String[] params, final RTIQueryCallback callback) {
        asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                // After close the request is answered at once and never queued; a null callback is
                // tolerated in this branch.
                if (mState == RTSQLiteService.DBState.STATE_INVLIAD) {
                    if (callback != null) {
                        callback.onCompleted(null, RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_DB_NOT_OPEN));
                    }
                } else {
                    // Queued behind any transaction node already waiting, so it runs only after
                    // that transaction commits, rolls back or is closed.
                    mReqQueue.add(new QueryQueueNode(new QueryReq(sql, params, callback)));
                    handleQuery();
                }
            }
        });
    }

    @Override
    public void getCursor(final String query, final String[] params, final RTICursorCallback callback) {
        asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                if (mState == RTSQLiteService.DBState.STATE_INVLIAD) {
                    if (callback != null) {
                        callback.onCompleted(RTICursorCallback.Operation.OP_CREATE, null, RTSQLiteError
                                .getError(RTSQLiteError.ERROR.ERR_DB_NOT_OPEN));
                    }
                } else if (checkGetCursorParam(query, callback)) {
                    // checkGetCursorParam has already answered non-SELECT queries with
                    // ERR_INVALID_QUERY, so only SELECTs reach the queue here.
                    mReqQueue.add(new QueryQueueNode(new QueryReq(query, params, callback)));
                    handleQuery();
                }                
            }
        });
    }

    @Override
    public void close(final RTIQueryCallback callback) {
        asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                // The guard makes a second close skip cancelling and closing the database, while
                // it still closes cursors and answers the callback.
                if (mState != RTSQLiteService.DBState.STATE_INVLIAD) {
                    // Pending requests are cancelled before the database closes, so each callback
                    // gets ERR_QUERY_CANCELLED and a transaction the head node began is ended
                    // first.
                    clearQuery();
                    DatabaseHelper.closeDatabase(mDatabase);
                    mState = RTSQLiteService.DBState.STATE_INVLIAD;
                }

                // Cursors are closed even when the database was already closed, and the map is
                // emptied afterwards so no cursor is closed twice.
                Iterator<Map.Entry<RTICursor, Cursor>> iterator = mCursorMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<RTICursor, Cursor> entry = iterator.next();
                    Cursor cursor = entry.getValue();
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }

                mCursorMap.clear();
                callback.onCompleted(null, null);
            }
        });
    }

    @Override
    public RTITransaction getTransaction() {
        // Creating a transaction queues nothing; its node is made on its first executeQuery or
        // getCursor.
        return new RTITransactionImpl(mDomain);
    }

    private void clearQuery() {
        while (!mReqQueue.isEmpty()) {
            // remove nodes in order
            QueryQueueNode node = mReqQueue.get(0);
            node.clear();
            mReqQueue.remove(0);
        }
    }

    /**
     * Answers a non-SELECT cursor request with ERR_INVALID_QUERY and returns false, so the caller
     * does not queue it.
     */
    private boolean checkGetCursorParam(String query, RTICursorCallback callback) {

        if (DatabaseUtils.getSqlStatementType(query) != DatabaseUtils.STATEMENT_SELECT) {
            callback.onCompleted(RTICursorCallback.Operation.OP_CREATE, null,
                    RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_INVALID_QUERY));
            return false;
        }

        return true;
    }

    /**
     * Drains mReqQueue from the head. Only the head node is ever worked on, so a transaction
     * blocks all later nodes until its COMMIT or ROLLBACK has run or it is closed. When a step
     * returns false, the loop stops and the whole queue is retried after RETRY_QUERY_TIMER.
     */
    private void handleQuery() {
        // Stays true unless the last step could not run; only then is a retry scheduled below.
        boolean bQueryDone = true;
        // loop until done (true or false) or queue is empty
        boolean isEmpty = mReqQueue.isEmpty();
        // Example with queue [SELECT, transaction [INSERT, COMMIT], UPDATE]: the SELECT runs and
        // its node is removed; the transaction begins and the INSERT runs and is removed; the next
        // pass runs COMMIT and removes the node; then the UPDATE runs and the queue is empty.
        while (!isEmpty) {
            QueryQueueNode node = mReqQueue.get(0);
            QueryReq req = null;
            bQueryDone = true;
            isEmpty = true; // delay remove, reset to true
            if (node.req != null) {
                req = node.req;
                int type = DatabaseUtils.getSqlStatementType(req.sql);
                // A lone COMMIT or ROLLBACK becomes STATEMENT_OTHER, which doQuery answers with
                // ERR_INVALID_QUERY instead of ending a transaction.
                if (type == DatabaseUtils.STATEMENT_COMMIT || type == DatabaseUtils.STATEMENT_ABORT) {
                    type = DatabaseUtils.STATEMENT_OTHER; // not support
                }

                req.type = type;

                bQueryDone = doQuery(req);
                if (bQueryDone) { // delay remove, to prevent request lost
                    // task done, remove
                    mReqQueue.remove(0);
                    isEmpty = mReqQueue.isEmpty();
                }
            } else if (node.transaction != null) {
                // If beginning the transaction hits a lock, the else branch stops the loop and
                // schedules a retry.
                if (node.init()) {
                    // A transaction with no pending requests is left at the head, so later nodes
                    // wait until more requests, a commit, a rollback or a close arrive.
                    if (node.transaction.isEmpty()) {
                        isEmpty = true;
                    } else {
                        // Requests in a transaction run strictly one at a time from the front of
                        // its list.
                        req = node.transaction.get(0);
                        int type = DatabaseUtils.getSqlStatementType(req.sql);
                        req.type = type;

                        bQueryDone = doQuery(req);
                        if (bQueryDone) {
                            // task done, remove
                            node.transaction.remove(0); // first request must be handle first

                            // COMMIT or ROLLBACK finishes the node, so it leaves the queue and the
                            // next node can run; any other statement leaves the node at the head.
                            if (type == DatabaseUtils.STATEMENT_COMMIT || type == DatabaseUtils.STATEMENT_ABORT) {
                                mReqQueue.remove(0);
                            }

                            isEmpty = mReqQueue.isEmpty();                            
                        } else {
                            // database locked, query not done; retry later
                            isEmpty = true;
                        }
                    }
                } else {
                    // The node stays at the head, not yet begun, until the scheduled retry.
                    isEmpty = true;
                    bQueryDone = false;
                }
            }
        }

        if (!bQueryDone) {
            // request not done yet, send new query in a second to retry
            asyncExecuteDelay(new RTTask(this) {
                @Override
                public void run() {
                    handleQuery();
                }
            }, RETRY_QUERY_TIMER);
        }
    }

    /**
     * Answers with a cursor or with every row at once, chosen by QF_GET_CURSOR. It returns true in
     * every case, including failure, so a SELECT is never retried.
     */
    private boolean doSelect(QueryReq req) {
        boolean ret = true;

        try {
            Cursor rawCursor = mDatabase.rawQuery(req.sql, req.params);
            if ((req.flag & QueryReq.QF_GET_CURSOR) != 0) { // cursor requested
                RTICursor cursor = null;
                JSONObject err = null;
                // A result with rows is wrapped in CursorImpl and recorded for close(); a result
                // with zero rows gets ERR_EMPTY_CURSOR and no cursor.
                if (rawCursor == null || rawCursor.getCount() != 0) {
                    cursor = new CursorImpl(mDomain, rawCursor);
                    mCursorMap.put(cursor, rawCursor);
                } else {
                    err = RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_EMPTY_CURSOR);
                }
                req.cursorCallback.onCompleted(RTICursorCallback.Operation.OP_CREATE, cursor, err);
            } else {
                JSONObject result = new JSONObject();
                if (rawCursor != null) {
                    // The array from getCursorNextRows is stored under "result" and the raw cursor
                    // is closed here, since nothing keeps it; with no cursor the callback gets an
                    // empty object.
                    JSONArray rows = DatabaseHelper.getCursorNextRows(rawCursor, -1);
                    result = JSONHelper.writeJONObject(result, "result", rows);
                    rawCursor.close();
                }
                req.callback.onCompleted(result, null);
            }
        } catch (SQLiteException e) {
            JSONObject err = RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_QUERY_FAILURE);
            if ((req.flag & QueryReq.QF_GET_CURSOR) != 0) {
                req.cursorCallback.onCompleted(RTICursorCallback.Operation.OP_CREATE, null, err);
            } else {
                req.callback.onCompleted(null, err);
            }
        }

        return ret;
    }

    /**
     * Runs INSERT, UPDATE or DELETE through a compiled statement with string-bound parameters. It
     * returns false only on a lock, leaving the request queued for handleQuery to retry; other
     * errors get ERR_QUERY_FAILURE and return true.
     */
    private boolean doUpdate(QueryReq req) {
        boolean ret = true;
        // The lock exception is caught before its superclass SQLiteException; in the other order,
        // locks would be reported as failures instead of retried.
        try {
            JSONObject result = null;

            SQLiteStatement statement = mDatabase.compileStatement(req.sql);

            // Null or empty params leave the statement unbound, as SQL with no placeholders needs.
            if (req.params != null && req.params.length > 0) {
                statement.bindAllArgsAsStrings(req.params);
            }

            // The first three letters, upper-cased, pick the call: "insert into t values(1)" gives
            // "INS" and executeInsert, while "DELETE FROM t" gives "DEL" and executeUpdateDelete.
            String prefixSql = req.sql.substring(0, 3).toUpperCase(Locale.US);
            if (prefixSql.equals("INS")) { // INSERT
                long id = statement.executeInsert();
                // An insert reports the row id from executeInsert together with a fixed
                // rowsAffected of 1.
                result = JSONHelper.writeJONObject(null, "insertedRowId", id);
                JSONHelper.writeJONObject(result, "rowsAffected", 1);
            } else { // UPDATE or DELETE
                int rows = statement.executeUpdateDelete();
                result = JSONHelper.writeJONObject(null, "rowsAffected", rows);
            }

            req.callback.onCompleted(result, null);
        } catch (SQLiteDatabaseLockedException lockException) {
            // mark false (query fail) to retry later
            ret = false;
        } catch (SQLiteException e) {
            req.callback.onCompleted(null, RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_QUERY_FAILURE));
        }

        return ret;
    }

    /**
     * Runs the statement with execSQL and ignores req.params. A lock returns false for a retry;
     * other errors get ERR_QUERY_FAILURE.
     */
    private boolean doDDL(QueryReq req) {
        boolean ret = true;
        try {
            mDatabase.execSQL(req.sql);
            req.callback.onCompleted(null, null);
        } catch (SQLiteDatabaseLockedException lockException) {
            ret = false; // retry later
        } catch (SQLiteException e) {
            req.callback.onCompleted(null, RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_QUERY_FAILURE));
        }

        return ret;
    }

    /**
     * Ends the transaction open on the connection, calling setTransactionSuccessful first only for
     * a commit so a rollback discards the changes. With none open the callback gets
     * ERR_NOT_IN_TRANSACTION. It returns true either way, so handleQuery removes the request and
     * node.
     */
    private boolean endTransaction(QueryReq req, boolean commit) {
        JSONObject err = null;

        if (mDatabase.inTransaction()) {
            if (commit) {
                mDatabase.setTransactionSuccessful();
            }

            mDatabase.endTransaction();
        } else {
            err = RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_NOT_IN_TRANSACTION);
        }

        req.callback.onCompleted(null, err);
        return true;
    }

    private boolean doQuery(QueryReq req) {
        boolean ret = true;
        Log.d(TAG, "doQuery() : type =" + req.type + ", sql = " + req.sql);
        switch (req.type) {
            case DatabaseUtils.STATEMENT_SELECT:
                ret = doSelect(req);
                break;
            case DatabaseUtils.STATEMENT_UPDATE:
                ret = doUpdate(req);
                break;
            case DatabaseUtils.STATEMENT_COMMIT: {
                ret = endTransaction(req, true);
                break;
            }
            case DatabaseUtils.STATEMENT_ABORT: {
                ret = endTransaction(req, false);
                break;
            }
            case DatabaseUtils.STATEMENT_DDL:
                ret = doDDL(req);
                break;
            case DatabaseUtils.STATEMENT_ATTACH:
                // not supported for now
            default:
                req.callback.onCompleted(null, RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_INVALID_QUERY));
                break;
        }

        Log.d(TAG, "doQuery() : return [" + ret + "]");
        return ret;
    }

    /**
     * Each call posts an RTTask built on the enclosing database and works on its mReqQueue and
     * mTransactionMap.
     */
    class RTITransactionImpl extends QueryExecutor implements RTITransaction {
        /**
         * Request list of this transaction's current node, replaced whenever a new node is made.
         */
        private List<QueryReq> mReqList = new ArrayList<QueryReq>();

        RTITransactionImpl(RTDomain domain) {
            super(domain);
        }

        private QueryQueueNode getQueryQueueNode() {
            // has new node, handle query as it is in idle state
            // return for adding request in the queue
            QueryQueueNode node = mTransactionMap.get(this);
            if (node == null) {
                // Each new node gets its own list, so an earlier node of this transaction keeps
                // the requests it still holds.
                mReqList = new ArrayList<QueryReq>();
                node = new QueryQueueNode(mReqList);
                mTransactionMap.put(this, node);
                // The node joins the tail of the queue, so the transaction begins only after every
                // earlier node is done.
                mReqQueue.add(node);
            }
            return node;
        }
        @Override
        public void executeQuery(final String sql, final String[] params, final RTIQueryCallback callback) {
            asyncExecute(new RTTask(RTIDatabaseImpl.this) {
                @Override
                public void run() {
                    if (mState == RTSQLiteService.DBState.STATE_INVLIAD) {
                        if (callback != null) {
                            callback.onCompleted(null, RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_DB_NOT_OPEN));
                        }
                        return;
                    }
                    // The first request of a transaction creates and queues its node; later ones
                    // append to the same list.
                    QueryQueueNode node = getQueryQueueNode();

                    node.transaction.add(new QueryReq(sql, params, callback));
                    handleQuery();
                }
            });
        }

        @Override
        public void commit(final RTIQueryCallback callback) {
            asyncExecute(new RTTask(RTIDatabaseImpl.this) {
                @Override
                public void run() {
                    QueryQueueNode node = RTIDatabaseImpl.this.mTransactionMap.get(RTITransactionImpl.this);
                    // With no node, either nothing was run on this transaction or it already
                    // ended, so there is nothing to commit.
                    if (node == null) {
                        if (callback != null) {
                            callback.onCompleted(null,
                                    RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_NOT_IN_TRANSACTION));
                        }                        
                    } else {
                        // The map entry goes first, so a request made after commit starts a new
                        // transaction node instead of landing after COMMIT.
                        RTIDatabaseImpl.this.mTransactionMap.remove(RTITransactionImpl.this);
                        // The COMMIT runs only after every request queued before it in this
                        // transaction.
                        node.transaction.add(new QueryReq("COMMIT", null, callback));
                        RTIDatabaseImpl.this.handleQuery();
                    }
                }
            });
        }

        @Override
        public void rollback(final RTIQueryCallback callback) {
            asyncExecute(new RTTask(RTIDatabaseImpl.this) {
                @Override
                public void run() {
                    QueryQueueNode node = RTIDatabaseImpl.this.mTransactionMap.get(RTITransactionImpl.this);
                    if (node == null) {
                        if (callback != null) {
                            callback.onCompleted(null,
                                    RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_NOT_IN_TRANSACTION));
                        }    
                    } else {
                        // As with commit, ROLLBACK runs after the earlier requests, and
                        // endTransaction ends the transaction without marking it successful.
                        RTIDatabaseImpl.this.mTransactionMap.remove(RTITransactionImpl.this);
                        node.transaction.add(new QueryReq("ROLLBACK", null, callback));
                        RTIDatabaseImpl.this.handleQuery();
                    }
                }
            });
        }

        @Override
        public void close() {
            asyncExecute(new RTTask(RTIDatabaseImpl.this) {
                @Override
                public void run() {
                    QueryQueueNode node = RTIDatabaseImpl.this.mTransactionMap.get(RTITransactionImpl.this);
                    // Drops the node wherever it sits in the queue, cancels its pending requests
                    // and ends any transaction it began without success. It then drains the queue
                    // again, since later nodes may have been waiting on it.
                    if (node != null) {
                        RTIDatabaseImpl.this.mTransactionMap.remove(RTITransactionImpl.this);
                        RTIDatabaseImpl.this.mReqQueue.remove(node);
                        node.clear();
                        RTIDatabaseImpl.this.handleQuery();
                    }
                }
            });
        }
        @Override
        public void getCursor(final String query, final String[] params, final RTICursorCallback callback) {
            asyncExecute(new RTTask(RTIDatabaseImpl.this) {
                @Override
                public void run() {
                    if (mState == RTSQLiteService.DBState.STATE_INVLIAD) {
                        callback.onCompleted(RTICursorCallback.Operation.OP_CREATE, null,
                                RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_DB_NOT_OPEN));
                    } else if (checkGetCursorParam(query, callback)) {
                        // Once the SELECT check passes, the cursor request joins this
                        // transaction's list and runs inside the transaction.
                        QueryQueueNode node = getQueryQueueNode();
                        node.transaction.add(new QueryReq(query, params, callback));                        
                        handleQuery();
                    }                    
                }
            });
        }
    }
}
