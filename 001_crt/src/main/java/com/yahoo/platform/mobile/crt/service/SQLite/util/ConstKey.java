/*
 * Defines the string keys read and written in JSON objects exchanged with callers; CursorImpl
 * writes its results under the IDL_ result keys such as done and result. Keys are compared by
 * value, so two constants holding the same string are the same key at runtime.
 */
package com.yahoo.platform.mobile.crt.service.SQLite.util;

public class ConstKey {
	public static final String IDL_DB_NAME = "name";
	public static final String IDL_DB_VERSION = "version";
	public static final String IDL_DB_DISPLAY_NAME = "displayName";
	public static final String IDL_DB_DOMAIN = "domain";
	public static final String IDL_DB_LOCATION = "location";
	public static final String IDL_DB_LOCATION_SDCARD = "SDCard";
	public static final String IDL_DB_LOCATION_FLASH = "InternalFlash";

	/**
	 * IDL_LIST_DB_RESULT and IDL_DEL_DB_REQ share the value databases, and the two locations keys
	 * below share locations, so either name reads the same field.
	 */
	public static final String IDL_LIST_DB_RESULT = "databases";
	public static final String IDL_DEL_DB_REQ = "databases";

	public static final String IDL_LIST_DB_LOCATION = "locations";
	public static final String IDL_DEL_DB_LOCATION = "locations";

	public static final String IDL_CONNECTION_ID = "connectionId";

	public static final String IDL_TRANSACTION_ID = "transactionId";

	/**
	 * Same value as IDL_TRANSACTION_TYPE_UPGRADE; IDL_TRANSACTION_TYPE and
	 * IDL_GET_COLUMN_TYPE_RESULT likewise both hold type.
	 */
	public static final String IDL_CALLBACK_UPGRADE = "upgrade";

	public static final String IDL_TRANSACTION_TYPE = "type";
	public static final String IDL_TRANSACTION_TYPE_UPGRADE = "upgrade";

	public static final String IDL_QUERY_CMD = "query";
	public static final String IDL_QUERY_PARAM = "parameters";

	public static final String IDL_QUERY_RESULT = "result";
	public static final String IDL_QUERY_INSERTED_ID = "insertedRowId";
	public static final String IDL_QUERY_ROWS_AFFECTED = "rowsAffected";

	public static final String IDL_RESULT_SET_ID = "resultSetId";

	/**
	 * The strings count, done and result are each reused by the next, skip and column-count keys,
	 * so one object cannot carry two of these keys with different values.
	 */
	public static final String IDL_NEXT_COUNT = "count";
	public static final String IDL_NEXT_DONE = "done";

	public static final String IDL_SKIP_COUNT = "count";
	public static final String IDL_SKIP_DONE = "done";

	public static final String IDL_NEXT_RESULT = "result";

	public static final String IDL_GET_COLUMN_COUNT_RESULT = "count";

	public static final String IDL_GET_COLUMN_TYPE_RESULT = "type";
	public static final String IDL_GET_VALUE_RESULT = "value";

	public static final String IDL_RESULT_SET_INDEX = "index";

	/**
	 * KEY_CONNECTION_ID differs from IDL_CONNECTION_ID only in the case of its last letter, which
	 * makes them distinct keys.
	 */
	public static final String KEY_DB_INST = "databaseInst";
	public static final String KEY_TRANSACTION_INST = "transactionInst";

	public static final String KEY_DB_STATE = "databaseState";
	public static final String KEY_DB_KEY = "databaseKey";
	public static final String KEY_DB_LOCATION = "databaseLocation";
	public static final String KEY_DB_VERSION = "dbVersion";
	public static final String KEY_CREATE_HANDLE_CB = "callback";
	public static final String KEY_TRANSACTION_TYPE = "tranType";
	public static final String KEY_CONNECTION_ID = "connectionID";

	public static final String KEY_RESULT_SET_INST = "resultSetInst";
}
