/*
 * Wraps one Android Cursor as an asynchronous result set. Each public method posts an RTTask
 * through the inherited asyncExecute, and that task checks the cursor's state, reads from it and
 * reports to the callback with the matching Operation, a JSONObject result and a JSONObject error,
 * one of which is null. All tasks share mCursor, so its position carries over from one call to the
 * next. A fresh cursor sits before the first row, so next or skip must run before the column
 * getters, which reject that position.
 */
package com.yahoo.platform.mobile.crt.service.SQLite.util;

import android.database.Cursor;

import com.yahoo.platform.mobile.crt.RTDomain;
import com.yahoo.platform.mobile.crt.dispatch.RTTask;
import com.yahoo.platform.mobile.crt.service.SQLite.RTICursor;
import com.yahoo.platform.mobile.crt.service.SQLite.RTICursorCallback;
import com.yahoo.platform.mobile.crt.service.SQLite.RTICursorCallback.Operation;
import com.yahoo.platform.mobile.crt.service.SQLite.RTSQLiteError;
import com.yahoo.platform.mobile.crt.util.JSONHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class CursorImpl extends QueryExecutor implements RTICursor {

    private Cursor mCursor;

    /**
     * Package-private, so only code in this package builds cursors; the domain goes to
     * QueryExecutor so tasks are dispatched under it.
     */
    CursorImpl(RTDomain domain, Cursor cursor) {
        super(domain);
        mCursor = cursor;
    }

    /**
     * Guards every read. A closed cursor reports ERR_RESULTSET_INVALID and a cursor past its end
     * reports the position error. In either case the callback has already been answered when false
     * comes back, so callers just return. Before-first passes, so next can start reading. An empty
     * cursor counts as after-last, so every checked operation on an empty result reports the
     * position error.
     */
    private boolean checkStatus(final Operation operation, final RTICursorCallback callback) {
        if (mCursor.isClosed()) {
            callback.onCompleted(operation, null,
                    RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_RESULTSET_INVALID));
            return false;
        }
        if (mCursor.isAfterLast()) {
            callback.onCompleted(operation, null,
                    RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_INVLID_RESULTSET_POSITION));
            return false;
        }
        return true;
    }

    /**
     * Column getters also need a real row, so before-first is rejected here as well as after-last.
     */
    private boolean validCurrentPosition(final Operation operation, final RTICursorCallback callback) {
        if (mCursor.isAfterLast() || mCursor.isBeforeFirst()) {
            callback.onCompleted(operation, null,
                    RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_INVLID_RESULTSET_POSITION));
            return false;
        }
        return true;
    }

    /**
     * Accepts 0 to getColumnCount()-1. With three columns, an index of 3 or -1 is reported as
     * ERR_INVALID_INDEX.
     */
    private boolean validIndex(final Operation operation, final RTICursorCallback callback,
            final int index) {
        if (index < 0 || index >= mCursor.getColumnCount()) {
            callback.onCompleted(operation, null,
                    RTSQLiteError.getError(RTSQLiteError.ERROR.ERR_INVALID_INDEX));
            return false;
        }

        return true;
    }

    @Override
    public void next(final int count, final RTICursorCallback callback) {
        asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                if (!checkStatus(Operation.OP_NEXT, callback)) {
                    return;
                }

                JSONObject result = null;
                JSONObject error = null;

                // A count of zero re-reads the current row without moving, so done is always false
                // here. Before any row has been read there is nothing to return, and the error
                // goes back with a null result.
                if (count == 0) {
                    // invalid position
                    if (mCursor.isBeforeFirst()) {
                        error = RTSQLiteError.getError(
                                RTSQLiteError.ERROR.ERR_INVLID_RESULTSET_POSITION);
                    } else {
                        JSONArray rows = new JSONArray();
                        rows.put(DatabaseHelper.getCursorCurrentRow(mCursor));
                        result = JSONHelper.writeJONObject(null, ConstKey.IDL_QUERY_RESULT, rows);
                        JSONHelper.writeJONObject(result, ConstKey.IDL_NEXT_DONE, false);
                    }
                } else {
                    // A negative count also lands here and reads every remaining row. With five
                    // rows and the cursor before first, next(2) returns rows 0 and 1, leaves the
                    // cursor on row 1 and gives done false. A following next(10) returns rows 2 to
                    // 4 and moves past the end, so done is true and later reads fail checkStatus.
                    JSONArray rows = DatabaseHelper.getCursorNextRows(mCursor, count);

                    result = JSONHelper.writeJONObject(null, ConstKey.IDL_QUERY_RESULT, rows);
                    // isLast covers a count that stops exactly on the final row, where moveToNext
                    // was not called again: next(5) on five rows ends on row 4 with done true.
                    JSONHelper.writeJONObject(result, ConstKey.IDL_NEXT_DONE,
                            mCursor.isAfterLast() | mCursor.isLast());
                }

                callback.onCompleted(Operation.OP_NEXT, result, error);
            }
        });
    }

    @Override
    public void skip(final int count, final RTICursorCallback callback) {
        asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                if (!checkStatus(Operation.OP_SKIP, callback)) {
                    return;
                }

                // move is relative to the current row. Overshooting the end lands after last, and
                // stepping back one clamps the cursor to the last row, so done is true and the
                // cursor stays readable. With five rows and the cursor on row 1, skip(10) ends on
                // row 4. A move before the start is not corrected and leaves the cursor before
                // first.
                mCursor.move(count);
                if (mCursor.isAfterLast()) {
                    mCursor.move(-1);
                }
                JSONObject result = new JSONObject();
                JSONHelper.writeJONObject(result, ConstKey.IDL_SKIP_DONE, mCursor.isLast());

                callback.onCompleted(Operation.OP_SKIP, result, null);
            }
        });
    }

    @Override
    public void getColumnCount(final RTICursorCallback callback) {
        asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                if (!checkStatus(Operation.OP_GET_COLUMN_COUNT, callback)) {
                    return;
                }

                // Column count is available at any position that passes checkStatus, including
                // before first.
                JSONObject result = JSONHelper.writeJONObject(null,
                        ConstKey.IDL_GET_COLUMN_COUNT_RESULT, mCursor.getColumnCount());

                callback.onCompleted(Operation.OP_GET_COLUMN_COUNT, result, null);
            }
        });
    }

    @Override
    public void getColumnType(final int index, final RTICursorCallback callback) {
        asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                if (!checkStatus(Operation.OP_GET_COLUMN_TYPE, callback)) {
                    return;
                }
                if (!validCurrentPosition(Operation.OP_GET_COLUMN_TYPE, callback)) {
                    return;
                }
                if (!validIndex(Operation.OP_GET_COLUMN_TYPE, callback, index)) {
                    return;
                }

                // reported type codes: null and unknown types become 5
                int cursorType;
                int type = mCursor.getType(index);
                // Maps Android's field type constants to the TYPE_ codes. The type comes from the
                // current row's value, so the same column can report different types on different
                // rows.
                switch (type) {
                    case Cursor.FIELD_TYPE_BLOB:
                        cursorType = TYPE_BLOB;
                        break;

                    case Cursor.FIELD_TYPE_FLOAT:
                        cursorType = TYPE_FLOAT;
                        break;

                    case Cursor.FIELD_TYPE_INTEGER:
                        cursorType = TYPE_INTEGER;
                        break;

                    case Cursor.FIELD_TYPE_STRING:
                        cursorType = TYPE_TEXT;
                        break;

                    case Cursor.FIELD_TYPE_NULL:
                        cursorType = TYPE_NULL;
                        break;

                    default:
                        cursorType = TYPE_NULL;
                        break;
                }

                JSONObject result = JSONHelper.writeJONObject(null,
                        ConstKey.IDL_GET_COLUMN_TYPE_RESULT, cursorType);
                callback.onCompleted(Operation.OP_GET_COLUMN_TYPE, result, null);
            }
        });
    }

    @Override
    public void getColumnAsDouble(final int index, final RTICursorCallback callback) {
        asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                if (!checkStatus(Operation.OP_GET_COLUMN_AS_DOUBLE, callback)) {
                    return;
                }
                if (!validCurrentPosition(Operation.OP_GET_COLUMN_AS_DOUBLE, callback)) {
                    return;
                }
                if (!validIndex(Operation.OP_GET_COLUMN_AS_DOUBLE, callback, index)) {
                    return;
                }

                // The Cursor converts the stored value to a double; no check against the column's
                // type is made here.
                JSONObject result = JSONHelper.writeJONObject(null,
                        ConstKey.IDL_GET_VALUE_RESULT, mCursor.getDouble(index));

                callback.onCompleted(Operation.OP_GET_COLUMN_AS_DOUBLE, result, null);
            }
        });
    }

    @Override
    public void getColumnAsInteger(final int index, final RTICursorCallback callback) {
        asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                if (!checkStatus(Operation.OP_GET_COLUMN_AS_INTEGER, callback)) {
                    return;
                }
                if (!validCurrentPosition(Operation.OP_GET_COLUMN_AS_INTEGER, callback)) {
                    return;
                }
                if (!validIndex(Operation.OP_GET_COLUMN_AS_INTEGER, callback, index)) {
                    return;
                }

                // Read as a 64-bit long even though the operation is named integer.
                JSONObject result = JSONHelper.writeJONObject(null,
                        ConstKey.IDL_GET_VALUE_RESULT, mCursor.getLong(index));

                callback.onCompleted(Operation.OP_GET_COLUMN_AS_INTEGER, result, null);
            }
        });
    }

    @Override
    public void getColumnAsText(final int index, final RTICursorCallback callback) {
        asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                if (!checkStatus(Operation.OP_GET_COLUMN_AS_TEXT, callback)) {
                    return;
                }
                if (!validCurrentPosition(Operation.OP_GET_COLUMN_AS_TEXT, callback)) {
                    return;
                }
                if (!validIndex(Operation.OP_GET_COLUMN_AS_TEXT, callback, index)) {
                    return;
                }

                JSONObject result = JSONHelper.writeJONObject(null,
                        ConstKey.IDL_GET_VALUE_RESULT, mCursor.getString(index));

                callback.onCompleted(Operation.OP_GET_COLUMN_AS_TEXT, result, null);
            }
        });

    }

    @Override
    public void close() {
        asyncExecute(new RTTask(this) {
            @Override
            public void run() {
                // The closed check lets close be called more than once; after it, every other
                // operation reports ERR_RESULTSET_INVALID through checkStatus.
                if (!mCursor.isClosed()) {
                    mCursor.close();
                }
            }
        });
    }

}
