package com.yahoo.platform.mobile.crt.service.SQLite;

import org.json.JSONObject;

/**
 * Receives the outcome of a cursor operation. On success the result is an RTICursor for OP_CREATE
 * and a JSONObject for every other operation.
 */
public interface RTICursorCallback {
	public static enum Operation {
		OP_CREATE,
		OP_NEXT,
		OP_SKIP,
		OP_GET_COLUMN_COUNT,
		OP_GET_COLUMN_TYPE,
		OP_GET_COLUMN_AS_DOUBLE,
		OP_GET_COLUMN_AS_INTEGER,
		OP_GET_COLUMN_AS_TEXT
	};
	/**
	 * Callback method to indicate the operation is completed
	 * @param op - operation code
	 * @param result - execution result. It could be one of the following types : JSONObject, RTICursor for cursor creation
	 * @param err
	 */
	void onCompleted(Operation op, Object result, JSONObject err);
}
