/*
 * Turns SQLite error kinds into JSON error objects for callers of the sSQLite service. Each ERROR
 * constant's ordinal is handed to RTError together with the whole message table and the root
 * handle name, so a constant and its message are paired only by position.
 */
package com.yahoo.platform.mobile.crt.service.SQLite;

import com.yahoo.platform.mobile.crt.RTError;

import org.json.JSONObject;

/**
 * sSQLite module error definition
 */
public class RTSQLiteError {


    /**
     * Order is significant because getError sends ordinal(); a new constant must be added at the
     * same position in ERR_MSG, or every message after it shifts by one.
     */
    public static enum ERROR {
        ERR_OK, // 0
        ERR_DEL_DB_FAILURE,// 1
        ERR_OPEN_DB_FAILURE,//2
        ERR_DB_NOT_OPEN,//3
        ERR_NOT_IN_TRANSACTION,//4
        ERR_QUERY_FAILURE,//5
        ERR_INVALID_HANDLE,//6
        ERR_INVALID_QUERY,//7
        ERR_QUERY_CANCELLED,//8
        ERR_INVALID_CONNECTION_ID,//9
        ERR_INVALID_DB_NAME,//10
        ERR_UPGRADE_FAILURE,//11
        ERR_DB_UPGRADING,//12
        ERR_DB_NEED_NOT_UPGRADE,//13
        ERR_INVALID_TRANSACTION_ID,//14
        ERR_RESULTSET_INVALID,//15
        ERR_INVLID_RESULTSET_POSITION,//16
        ERR_INVALID_COUNT,//17
        ERR_INVALID_INDEX,//18
        ERR_EMPTY_CURSOR,//19
    }

    /**
     * One message per ERROR constant, at the index of that constant's ordinal; for example
     * ERR_INVALID_QUERY is ordinal 7 and pairs with "invalid query request".
     */
    private static final String[] ERR_MSG = {
            "ok",
            "can not delete database",
            "open database failure",
            "database not open",
            "not in a transaction",
            "query failure",
            "invalid handle id",
            "invalid query request",
            "query be cancelled",
            "invalid connection id",
            "invalid database name",
            "upgrade failure",
            "database is upgrading",
            "database needn't upgrade",
            "invalid transaction id",
            "resultSet invalid",
            "invalid resultSet position",
            "invalid count",
            "invalid index",
            "empty cursor",
    };

    /**
     * Builds a fresh JSON object on each call, tagged with HANDLE_SQLITE, so every SQLite error
     * reports the root service handle whatever handle raised it.
     */
    public static JSONObject getError(ERROR err) {

        return new RTError(
                RTSQLiteService.HANDLE_SQLITE,
                err.ordinal(),
                ERR_MSG,
                null).createErrorJSONObject();
    }
}
